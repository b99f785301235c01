/*
 * Immutable name and value pair for the inspector; the search matches the field name, not its
 * value.
 */
package com.elnoza.model.inspector;

import com.elnoza.util.Searchable;

/**
 * A field of the inspected object and its value as text.
 */
public class AttributeWrapper implements Searchable {

    private String name;
    /**
     * The value is already rendered as text, so an int field holding 3 arrives as "3".
     */
    private String value;

    public AttributeWrapper(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Object getLabelData() {
        return name;
    }
}
