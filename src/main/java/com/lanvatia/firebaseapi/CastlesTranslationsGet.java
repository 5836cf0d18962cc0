package com.lanvatia.firebaseapi;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CastlesTranslationsGet extends AsyncTask<String, Void, String> {
    // Download a translation for the description of a castle in a given country for a given language
    @Override
    protected String doInBackground(String... strings) {
        // Arguments are country, castleId, language, authToken. Fewer than four throws before the
        // try.
        String country = strings[0];
        String castleId = strings[1];
        String language = strings[2];
        String authToken = strings[3];

        try {
            // Create the URL and Parse it
            URL url = new URL(String.format("https://content-store.example/translation/%s/%s/%s/description.json?auth=%s",
                    country, castleId, language, authToken));

            // Set the "InputStream" from the parsed URL then read it with the StringBuilder
            HttpURLConnection httpCon = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // These timeouts apply to httpCon, whose body is read below.
            httpCon.setReadTimeout(2000);
            httpCon.setConnectTimeout(3000);
            httpCon.setDoOutput(false);
            httpCon.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // The trailing newline added here is removed again by trim.
                stringBuilder.append(line).append("\n");
            }
            // Only the \n and \" escapes are undone; other escapes stay literal. A body of just
            // null, as for a missing node, returns null. Otherwise the outer quotes are cut off.
            reader.close();

            // String content = "\"abc\"\n" -> removing "\" and "\n" and first, last
            String translationText = stringBuilder.toString()
                    .trim()
                    .replace("\\n", "\n")
                    .replace("\\\"", "\"");

            // Return the translation entry
            return !translationText.equals("null")
                    ?
                    // I am creating the substring with first, last characters that are "
                    translationText.substring(1, translationText.length()-1)
                    : null;
        } catch (Exception e) {
            // Network errors, and a body under two characters where substring fails, return null
            // just like a missing entry.
            return null;
        }
    }
}
