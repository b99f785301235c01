package com.elnoza.listener;

import org.eclipse.mat.util.IProgressListener;

/**
 * Prints the progress of parsing a heap dump to the console: each task and sub-task, a dot for
 * every tenth of the task's work and the end of the task.
 */
public class SysOutProgressListener implements IProgressListener {

    private int totalWork;
    private int worked;
    private int dots;

    @Override
    public void beginTask(String name, int totalWork) {
        this.totalWork = totalWork;
        worked = 0;
        dots = 0;
        System.out.println(name);
    }

    @Override
    public void subTask(String name) {
        System.out.println("  " + name);
    }

    @Override
    public void worked(int work) {
        worked += work;
        int tenths = totalWork > 0 ? (int) Math.min(10, 10L * worked / totalWork) : 0;
        for (; dots < tenths; dots++)
            System.out.print('.');
    }

    @Override
    public void done() {
        System.out.println(" done");
    }
}
