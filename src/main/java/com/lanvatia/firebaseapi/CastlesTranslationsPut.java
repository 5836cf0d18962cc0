package com.lanvatia.firebaseapi;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CastlesTranslationsPut extends AsyncTask<String, Void, Boolean> {
    // Upload at the Firebase Database a description in a given language and country

    @Override
    protected Boolean doInBackground(String... strings) {
        // Arguments are country, castleId, language, description, authToken. Fewer than five
        // throws before the try.
        String country = strings[0];
        String castleId = strings[1];
        String language = strings[2];
        String description = strings[3];
        String authToken = strings[4];

        // Writing {"description": ...} to <language>.json fills the same <language>/description
        // node that CastlesTranslationsGet reads, and replaces the whole language node.
        try {
            // Create the URL and Parse it
            URL url = new URL(String.format("https://content-store.example/translation/%s/%s/%s.json?auth=%s",
                    country, castleId, language, authToken));

            try {
                // Create the JSON Object that we need to PUT into Firebase
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("description", description);

                // Write the object to the Firebase Endpoint using a PUT method
                HttpURLConnection httpCon = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Only HTTP 200 counts as success below.
                httpCon.setRequestMethod("PUT");
                httpCon.setDoOutput(true);
                httpCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String data = new JSONObject(parameters).toString();
                OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());
                out.write(data);
                out.flush();
                out.close();

                // If the response is OK it is a success!
                return httpCon.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                // Any I/O failure ends here as false.
                Log.w("TRANSLATION", "Impossible to POST the translation for castle " + castleId);
                return false;
            }
        } catch (Exception e) {
            // Reached only for a malformed URL.
            return false;
        }
    }
}
