// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.snapshot.model;

import java.util.LinkedHashSet;
import java.util.Set;

/** Why an object is a GC root. */
public class GCRootInfo {

    /** Root types, one bit each. */
    public interface Type {
        int UNKNOWN = 1;
        int SYSTEM_CLASS = 2;
        int NATIVE_LOCAL = 4;
        int NATIVE_STATIC = 8;
        int THREAD_BLOCK = 16;
        int BUSY_MONITOR = 32;
        int JAVA_LOCAL = 64;
        int NATIVE_STACK = 128;
        int THREAD_OBJ = 256;
    }

    private final int type;

    public GCRootInfo(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    private static String getTypeAsString(int type) {
        switch (type) {
            case Type.SYSTEM_CLASS : return "System Class";
            case Type.NATIVE_LOCAL : return "JNI Local";
            case Type.NATIVE_STATIC : return "JNI Global";
            case Type.THREAD_BLOCK : return "Thread Block";
            case Type.BUSY_MONITOR : return "Busy Monitor";
            case Type.JAVA_LOCAL : return "Java Local";
            case Type.NATIVE_STACK : return "Native Stack";
            case Type.THREAD_OBJ : return "Thread";
            default : return "Unknown";
        }
    }

    /** The distinct type names of the given roots, in order, joined by ", ". */
    public static String getTypeSetAsString(GCRootInfo[] roots) {
        Set<String> names = new LinkedHashSet<>();
        for (GCRootInfo root : roots)
            names.add(getTypeAsString(root.getType()));
        return String.join(", ", names);
    }
}
