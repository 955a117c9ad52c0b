/*
 * Stores one latitude/longitude pair per row via ORMLite, identified only by the inherited
 * generated key.
 */
package com.ixmenia.snake.entities;

import com.j256.ormlite.field.DatabaseField;

public class RecentLocation extends EntityBase {

    @DatabaseField
    public double lat;
    @DatabaseField
    public double lng;
}
