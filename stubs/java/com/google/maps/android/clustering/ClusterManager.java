// Stand-in for the maps utility library's ClusterManager: groups items lying within ~100 m of each other and has the renderer draw the groups.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener {
    /**
     * This is a fixed ground distance, whereas the library measures its grouping distance on
     * screen, so the library's groups change with zoom.
     */
    private static final double CLUSTER_METRES = 100;

    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private boolean changed;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void addItem(T item) {
        items.add(item);
        changed = true;
    }

    public void clearItems() {
        items.clear();
        changed = true;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    /** Each item joins the first group whose first item lies within CLUSTER_METRES of it. */
    public void cluster() {
        List<Group<T>> groups = new ArrayList<>();
        for (T item : items) {
            Group<T> home = null;
            for (Group<T> group : groups) {
                if (distanceMetres(group.items.get(0).getPosition(), item.getPosition()) <= CLUSTER_METRES) {
                    home = group;
                    break;
                }
            }
            if (home == null) {
                home = new Group<>();
                groups.add(home);
            }
            home.items.add(item);
        }
        changed = false;
        // The markers are drawn at once on the calling thread, while the library clusters in a
        // background task.
        renderer.onClustersChanged(new LinkedHashSet<Cluster<T>>(groups));
    }

    /** Grouping does not depend on the camera here, so only changed items need a new pass. */
    @Override
    public void onCameraIdle() {
        if (changed) {
            cluster();
        }
    }

    private static double distanceMetres(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static class Group<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<>();

        @Override
        public LatLng getPosition() {
            double lat = 0;
            double lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            // A cluster sits at the mean of its item positions here, while the library's default
            // algorithm places a cluster at one of its items' positions.
            return new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
