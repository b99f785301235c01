// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot;

public class SnapshotInfo {

    /**
     * Path, class count and GC root count are read only by toString here, whereas MAT's
     * SnapshotInfo has getters for them.
     */
    private final String path;
    private final int numberOfObjects;
    private final int numberOfClasses;
    private final int numberOfGCRoots;
    private final long usedHeapSize;

    public SnapshotInfo(String path, int numberOfObjects, int numberOfClasses, int numberOfGCRoots,
            long usedHeapSize) {
        this.path = path;
        this.numberOfObjects = numberOfObjects;
        this.numberOfClasses = numberOfClasses;
        this.numberOfGCRoots = numberOfGCRoots;
        this.usedHeapSize = usedHeapSize;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }

    public long getUsedHeapSize() {
        return usedHeapSize;
    }

    @Override
    public String toString() {
        return "Heap dump " + path + ": " + numberOfObjects + " objects, " + numberOfClasses + " classes, "
                + numberOfGCRoots + " GC roots, " + usedHeapSize + " bytes used heap";
    }
}
