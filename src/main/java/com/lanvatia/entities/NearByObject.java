/*
 * Mutable holder for one nearby place, filled through setters by the places search and read by
 * DetailsActivity.showParking. Only name, vicinity and open state have getters; coordinates and
 * rating can be set but not read back.
 */
package com.lanvatia.entities;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place near a castle, as the places search returns it. Rating and opening state are optional.
 */
public class NearByObject {
    private LatLng coordinates;
    private String name;
    private String vicinity;
    private double rating;
    /**
     * Unset fields keep Java defaults, so a place without opening data reads as not open and gets
     * no note.
     */
    private boolean openNow;

    public void setCoordinates(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public boolean isOpenNow() {
        return openNow;
    }

    public void setOpenNow(boolean openNow) {
        this.openNow = openNow;
    }
}
