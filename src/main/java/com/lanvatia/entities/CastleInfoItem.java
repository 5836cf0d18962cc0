/*
 * Holds one castle's address, phone and opening hours as DetailsActivity reads them from the
 * database; missing or NULL columns arrive as empty strings, and nothing changes after
 * construction.
 */
package com.lanvatia.entities;

/**
 * Address, phone and opening hours ("days;hours") of a castle; empty strings when unknown.
 */
public class CastleInfoItem {
    private String castleId;
    private String address;
    private String phone;
    private String hours;

    /**
     * Values are kept as given; the hours string keeps its "days;hours" form for the reader to
     * split.
     */
    public CastleInfoItem(String castleId, String address, String phone, String hours) {
        this.castleId = castleId;
        this.address = address;
        this.phone = phone;
        this.hours = hours;
    }

    public String getCastleId() {
        return castleId;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getHours() {
        return hours;
    }
}
