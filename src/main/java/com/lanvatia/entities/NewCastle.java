/*
 * Carries a user's suggestion of a new castle (title, body and "lat, lng" coordinates) and turns
 * it into a map for writing to Firebase.
 */
package com.lanvatia.entities;

import android.util.ArrayMap;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Map;

/**
 * A castle a user suggests adding, with the coordinates where it was suggested ("lat, lng").
 */
@IgnoreExtraProperties
public class NewCastle {
    private String title;
    private String body;
    private String coordinates;

    public NewCastle(String title, String body, String coordinates) {
        this.title = title;
        this.body = body;
        this.coordinates = coordinates;
    }

    @Exclude
    public Map<String, Object> toMap() {
        ArrayMap<String, Object> result = new ArrayMap<>();
        result.put("title", title);
        result.put("body", body);
        result.put("coordinates", coordinates);
        return result;
    }
}
