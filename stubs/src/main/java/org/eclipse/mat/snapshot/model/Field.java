// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.model;

/** A field with its value: a boxed primitive, an ObjectReference, or null for a null reference. */
public class Field {

    /**
     * No field type is held here, whereas MAT's Field also carries one from its FieldDescriptor
     * base.
     */
    private final String name;
    private final Object value;

    public Field(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
