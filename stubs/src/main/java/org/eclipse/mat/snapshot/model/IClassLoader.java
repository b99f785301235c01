// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.model;

/**
 * No methods are declared here, whereas MAT's IClassLoader also gives the classes a loader
 * defined.
 */
public interface IClassLoader extends IInstance {
}
