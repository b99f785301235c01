// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.snapshot.model;

/** An instance of java.lang.ClassLoader or of one of its subclasses. */
public interface IClassLoader extends IInstance {
}
