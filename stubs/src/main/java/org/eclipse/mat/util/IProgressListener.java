// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.util;

/**
 * Unlike the Memory Analyzer interface, this one has no cancellation methods.
 */
public interface IProgressListener {

    void beginTask(String name, int totalWork);

    void subTask(String name);

    void worked(int work);

    void done();
}
