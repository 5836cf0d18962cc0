/*
 * Holds a castle's aggregate rating and turns it into a map for the database.
 */
package com.lanvatia.entities;

import android.util.ArrayMap;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Map;

@IgnoreExtraProperties
public class Rating {
    private float rating;
    private int counter;
    private int scores;

    public Rating(float rating, int counter, int scores) {
        this.rating = rating;
        this.counter = counter;
        this.scores = scores;
    }

    @Exclude
    public Map<String, Object> toMap() {
        ArrayMap<String, Object> result = new ArrayMap<>();
        result.put("rating", rating);
        result.put("counter", counter);
        result.put("scores", scores);
        return result;
    }
}
