/*
 * Runs off the main thread to fetch a country's premium-castle list as JSON and return the castle
 * ids. The single argument is the country code, which selects the file. The response is an object
 * whose keys are ids and whose values are flags. Only flagged ids are kept, with every hyphen
 * removed. Any failure yields an empty list.
 */
package com.lanvatia.utils;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class PremiumCastles extends AsyncTask<String, Void, ArrayList<String>> {
    // Download the ids of the premium castles of a country, without the ruin mark "-"
    @Override
    protected ArrayList<String> doInBackground(String... strings) {
        // Exactly one argument, the country code, is expected.
        String country = strings[0];
        ArrayList<String> premiumCastles = new ArrayList<>();

        try {
            URL url = new URL(String.format("https://content-store.example/premium-castles/%s.json", country));

            // The connection is wrapped by Firebase Performance Monitoring so that this request is
            // measured.
            HttpURLConnection httpCon = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A read timeout of 2 s and a connect timeout of 3 s bound how long the task can
            // block. A timeout throws and lands in the empty-list path.
            httpCon.setReadTimeout(2000);
            httpCon.setConnectTimeout(3000);
            httpCon.setDoOutput(false);
            httpCon.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            reader.close();

            // {"id": true, ...}; a missing node ("null") throws and gives the empty list
            JSONObject castles = new JSONObject(stringBuilder.toString());
            Iterator<String> keys = castles.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                // optBoolean is false for false or non-boolean values, so those ids are skipped.
                // For example, "-45": true becomes "45".
                if (castles.optBoolean(id)) {
                    premiumCastles.add(id.replace("-", ""));
                }
            }
        } catch (Exception e) {
            // Network, HTTP and JSON errors are all reported the same way as a country with no
            // premium castles: an empty list.
            return new ArrayList<>();
        }
        return premiumCastles;
    }
}
