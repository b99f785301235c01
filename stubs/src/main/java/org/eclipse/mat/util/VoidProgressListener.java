// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.util;

public class VoidProgressListener implements IProgressListener {

    @Override
    public void beginTask(String name, int totalWork) {
    }

    @Override
    public void subTask(String name) {
    }

    @Override
    public void worked(int work) {
    }

    @Override
    public void done() {
    }
}
