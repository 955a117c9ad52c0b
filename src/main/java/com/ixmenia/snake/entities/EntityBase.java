/*
 * Base for every stored entity, giving each row an ORMLite-generated local key that is separate
 * from the id columns some subclasses declare.
 */
package com.ixmenia.snake.entities;

import com.j256.ormlite.field.DatabaseField;

public class EntityBase {

    @DatabaseField(generatedId = true)
    public long _id;
}
