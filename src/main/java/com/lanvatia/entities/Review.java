/*
 * Holds a user review and turns it into a map for the database.
 */
package com.lanvatia.entities;

import android.util.ArrayMap;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Map;

@IgnoreExtraProperties
public class Review {
    private String authorName;
    private float rating;
    private String body;
    private long timeStampMillis;

    public Review(String body, float rating, String authorName) {
        this.rating = rating;
        this.body = body;
        this.authorName = authorName;
        // The time is taken at construction, not when the review is written.
        this.timeStampMillis = System.currentTimeMillis();
    }

    @Exclude
    public Map<String, Object> toMap() {
        ArrayMap<String, Object> result = new ArrayMap<>();
        // The timestamp is stored under "datetime", not under the field's own name.
        result.put("datetime", timeStampMillis);
        result.put("body", body);
        result.put("rating", rating);
        result.put("authorName", authorName);
        return result;
    }
}
