// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.query;

public class Bytes {

    private final long value;

    public Bytes(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
