/*
 * Fetches parking places within 2000 metres of a point from the Google Places nearby search and
 * turns each result into a NearByObject. doInBackground takes the coordinates, the language and
 * the API key in that order. It reads the whole response, then walks the "results" array. The list
 * it returns is never null, though it may be empty or cut short.
 */
package com.lanvatia.googleplaces;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lanvatia.entities.NearByObject;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearByPlacesGet extends AsyncTask<String, Void, List<NearByObject>> {

    @Override
    protected List<NearByObject> doInBackground(String... strings) {
        // Spaces are removed so that "48.85, 2.35" goes into the query as "48.85,2.35"; these
        // reads sit outside the try, so a null or missing argument throws.
        String coordinates = strings[0].replace(" ", "");
        String language = strings[1];
        String googlePlacesKey = strings[2];
        List<NearByObject> nearByObjects = new ArrayList<>();
        try {
            // -- Form the URL
            URL url = new URL(String.format("https://maps.googleapis.com/maps/api/place/nearbysearch/json" +
                            "?location=%s" +
                            "&radius=2000" +
                            "&types=parking" +
                            "&sensor=false" +
                            "&key=%s" +
                            "&language=%s" +
                            "&pagetoken=",
                    coordinates, googlePlacesKey, language));

            // Set the "InputStream" from the parsed URL then read it with the StringBuilder
            HttpURLConnection httpCon = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A slow read (over 2 s) or connect (over 3 s) throws and is caught below, giving an
            // empty list.
            httpCon.setReadTimeout(2000);
            httpCon.setConnectTimeout(3000);
            httpCon.setDoOutput(false);
            httpCon.connect();
            // Lines are joined with "\n", so the JSON parser sees the body as it was sent.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            reader.close();

            // -- The response array from Google API
            JSONArray jsonArray = new JSONObject(stringBuilder.toString()).getJSONArray("results");

            // Create objects and return it
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i += 1) {
                    NearByObject newEntry = new NearByObject();

                    // Decompress the JSON object stored in the JSONArray
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Geometry, location, lat, lng, name and vicinity are all required. If one is
                    // missing, the exception leaves the loop through the outer catch, so earlier
                    // places are kept and every later one is dropped.
                    JSONObject geometry = jsonObject.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");
                    double latitude = location.getDouble("lat");
                    double longitude = location.getDouble("lng");
                    LatLng coord = new LatLng(latitude, longitude);
                    String name = jsonObject.getString("name");
                    String vicinity = jsonObject.getString("vicinity");
                    // A place without "types" is rejected as a whole
                    jsonObject.getJSONArray("types").toString();

                    // Add fields
                    newEntry.setCoordinates(coord);
                    newEntry.setName(name);
                    newEntry.setVicinity(vicinity);
                    // Optional fields
                    try { newEntry.setRating(jsonObject.getDouble("rating")); } catch (Exception e) {/*Ignore field*/}
                    try { newEntry.setOpenNow(jsonObject.getJSONObject("opening_hours").getBoolean("open_now")); } catch (Exception e) {/*Ignore field*/}

                    // Append created object to the list of places
                    nearByObjects.add(newEntry);
                }
            }
        } catch (Exception e) {
            /* return the places collected so far */
        }
        // On an empty "results" array or any network or parse error, this returns whatever was
        // collected before the failure.
        return nearByObjects;
    }
}
