/*
 * Keeps the most recent map position as a single RecentLocation row: it reads whichever row comes
 * first and updates that same row on save rather than adding new ones.
 */
package com.ixmenia.snake.db;

import com.amap.api.maps2d.model.LatLng;
import com.ixmenia.snake.entities.RecentLocation;

import java.sql.SQLException;

public class RecentLocationDao extends DaoBase<RecentLocation> {
    public RecentLocationDao(AppDatabaseHelper helper) {
        super(helper);
    }

    public RecentLocation getRecentLocation() {
        RecentLocation r = null;
        try {
            r = dao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return r;
    }

    public LatLng getRecentLatLng() {
        RecentLocation rl = getRecentLocation();
        if (rl != null) return new LatLng(rl.lat, rl.lng);
        return null;
    }

    /**
     * latLng must not be null. Reusing the fetched row keeps the table at one record.
     */
    public void saveLocation(LatLng latLng) {
        RecentLocation rl = getRecentLocation();
        if (rl == null) rl = new RecentLocation();
        rl.lat = latLng.latitude;
        rl.lng = latLng.longitude;
        createOrUpdate(rl);
    }
}
