/*
 * Holds one castle for the map and its lists, built either with a bundled image resource id or
 * with an image path, plus a coordinate string that is parsed once into the position used for
 * clustering. The clustering library reads getPosition, getTitle and getSnippet through
 * ClusterItem. getTitle packs several fields into one semicolon-separated string. The other
 * getters return the stored values, with the id trimmed.
 */
package com.lanvatia.entities;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class CastleItem implements ClusterItem {
    private LatLng latLng;
    private String coord;
    private String uId;
    private String title;
    private String desc;
    private int usersLiked;
    private String dist;
    private float rating;
    private int imageId;
    private String imagePath;
    private boolean isPremium;

    // Castle with a bundled image resource
    public CastleItem(int imageId, String uId, String title, String desc, String dist, float rating, int usersLiked, String coord, boolean isPremium) {
        this.imageId = imageId;
        this.uId = uId;
        this.title = title;
        this.desc = desc;
        this.dist = dist;
        this.rating = rating;
        this.usersLiked = usersLiked;
        // The coordinate string must be "lat,lng": "48.85, 2.35" becomes LatLng(48.85, 2.35),
        // because parseDouble ignores the surrounding spaces. A string without a comma, or with a
        // part that is not a number, throws out of the constructor.
        this.latLng = new LatLng(Double.parseDouble(coord.split(",")[0]), Double.parseDouble(coord.split(",")[1]));
        this.coord = coord;
        this.isPremium = isPremium;
    }

    // Castle with an image path
    public CastleItem(String imagePath, String uId, String title, String desc, String dist, float rating, int usersLiked, String coord, boolean isPremium) {
        this.imagePath = imagePath;
        this.uId = uId;
        this.title = title;
        this.desc = desc;
        this.dist = dist;
        this.rating = rating;
        this.usersLiked = usersLiked;
        this.latLng = new LatLng(Double.parseDouble(coord.split(",")[0]), Double.parseDouble(coord.split(",")[1]));
        this.coord = coord;
        this.isPremium = isPremium;
    }

    public int getImageId() {
        return imageId;
    }

    public String getUniqueId() {
        // Trims on every call, so ids stored with stray spaces still compare equal; getId does the
        // same.
        return uId.trim();
    }

    public String getDescription() {
        return desc;
    }

    public String getDistance() {
        return dist;
    }

    public float getRating() {
        return rating;
    }

    public int getUsersLiked() {
        return usersLiked;
    }

    @Override
    public LatLng getPosition() {
        return latLng;
    }

    @Override
    public String getTitle() {
        // Semicolons are stripped only from desc; a semicolon in uId or title would add extra
        // fields. %f writes the rating with six decimals in the default locale, so 4.5 gives
        // "4.500000". The last field is always empty. A null desc throws here.
        return String.format("%d;%s;%s;%s;%f;%d;%s",
                imageId, uId, title, desc.replace(";", ""), rating, usersLiked, "");
    }

    public String getCoordinates() {
        return coord;
    }

    public String getName() {
        return title;
    }

    public String getId() {
        return uId.trim();
    }

    @Override
    public String getSnippet() {
        return desc;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title + "\n" + desc;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isPremium() {
        return isPremium;
    }
}
