/*
 * Console progress reporter. beginTask resets the running total, worked adds to it, and subTask
 * prints how much of the task is done so far.
 */
package com.elnoza.listener;

import org.eclipse.mat.util.IProgressListener;

/**
 * Prints the progress of parsing a heap dump to the console: the task, then each sub-task with the
 * share of the task's work done when it starts.
 */
public class SysOutProgressListener implements IProgressListener {

    private int totalWork;
    private int worked;

    @Override
    public void beginTask(String name, int totalWork) {
        this.totalWork = totalWork;
        worked = 0;
        System.out.println(name);
    }

    @Override
    public void subTask(String name) {
        // Integer percent done: with totalWork 200 and 50 worked, 100 * 50 / 200 prints "  25%
        // name". A zero or negative total prints 0% instead of dividing by zero.
        System.out.println("  " + (totalWork > 0 ? 100 * worked / totalWork : 0) + "% " + name);
    }

    @Override
    public void worked(int work) {
        worked += work;
    }

    @Override
    public void done() {
        System.out.println("  100% done");
    }
}
