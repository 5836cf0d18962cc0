/*
 * Sends a castle's aggregate rating to the ratings store as a background task and reports success
 * as a Boolean. doInBackground takes six strings in a fixed order, builds a PUT URL from the
 * country, castle id and auth token, and writes a JSON body with rating, counter and scores. Any
 * failure ends in false, not in an exception.
 */
package com.lanvatia.firebaseapi;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CastlesRatingPut extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... strings) {
        // At least six arguments are needed; these reads sit outside the try blocks, so a shorter
        // array throws.
        String country = strings[0];
        String castleId = strings[1];
        String rating = strings[2];
        String counter = strings[3];
        String scores = strings[4];
        String authToken = strings[5];

        // The outer catch covers only a malformed URL; parsing and network errors are caught by
        // the inner one, which also logs.
        try {
            // Create the URL and Parse it
            URL url = new URL(String.format("https://ratings-store.example/castles-ratings/%s/%s/rating.json?auth=%s",
                    country, castleId, authToken));

            try {
                // Create the JSON Object that we need to PUT into Firebase
                float ratingToFirebase = Float.parseFloat(new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(Double.parseDouble(rating)));
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("rating", ratingToFirebase);
                parameters.put("counter", Integer.parseInt(counter));
                parameters.put("scores", Integer.parseInt(scores));

                // Write the object to the Firebase Endpoint using a PUT method
                HttpURLConnection httpCon = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                httpCon.setRequestMethod("PUT");
                httpCon.setDoOutput(true);
                httpCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String data = new JSONObject(parameters).toString();
                // The writer is closed before the response code is read, so the full body is sent
                // first.
                OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());
                out.write(data);
                out.flush();
                out.close();

                // If the response is OK it is a success!
                return httpCon.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                Log.w("TRANSLATION", "Impossible to PUT the rating for castle " + castleId);
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
