/*
 * Immutable slice set only by its constructor: a label, the object id it stands for, a size value
 * and a description.
 */
package com.elnoza.model.topconsumer;

/**
 * A slice of the biggest objects overview.
 */
public class LargeObject {

    private String label;
    private int objectId;
    private double value;
    private String description;

    public LargeObject(String label, int objectId, double value, String description) {
        this.label = label;
        this.objectId = objectId;
        this.value = value;
        this.description = description;
    }
}
