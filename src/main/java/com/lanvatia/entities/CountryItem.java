/*
 * Describes a country entry with a code, a display name, a package name and an active flag. Each
 * constructor sets only some of these, so the field defaults fill the rest.
 */
package com.lanvatia.entities;

public class CountryItem {
    private String countryCode;
    private String countryName;
    private String packageName = "com.lanvatia.app.castles.free";
    private boolean isActive = true;

    /**
     * Leaves isActive at its default of true.
     */
    public CountryItem(String countryCode, String packageName, String countryName) {
        this.countryCode = countryCode;
        this.packageName = packageName;
        this.countryName = countryName;
    }

    /**
     * Leaves packageName at its field default.
     */
    public CountryItem(String countryCode, String countryName, boolean isActive) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.isActive = isActive;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCountryName() {
        return countryName;
    }

    public boolean isActive() {
        return isActive;
    }
}
