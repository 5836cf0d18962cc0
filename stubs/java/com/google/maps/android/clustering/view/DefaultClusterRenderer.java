// Stand-in for the maps utility library's DefaultClusterRenderer: one marker per lone item (its title and position), one untitled marker per cluster.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final List<Marker> drawn = new ArrayList<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /** Called by ClusterManager.cluster(): replaces the markers this renderer drew before. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : drawn) {
            marker.remove();
        }
        drawn.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                // This is a plain default marker, where the library draws a cluster icon showing
                // the count.
                drawn.add(map.addMarker(new MarkerOptions().position(cluster.getPosition())));
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle());
                    onBeforeClusterItemRendered(item, options);
                    drawn.add(map.addMarker(options));
                }
            }
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Two items already make a cluster here, while the library's default draws items singly
        // until a cluster holds four.
        return cluster.getSize() > 1;
    }
}
