/*
 * Mutable record of one thread in a dump. A header parser fills it first, then
 * BaseFastThreadParser.parseThread sets the state and the stack trace. Every field holds its Java
 * default until a setter runs.
 */
package com.renvalor.fastthread.entity;

/**
 * One thread of a thread dump: its header values, state and stack trace.
 */
public class FThread {
    private String name;
    /**
     * Stored as text; nothing here parses it as a number.
     */
    private String priority;
    /**
     * Boxed so an absent os_prio can stay null, unlike the primitives below, which read 0 when
     * never set.
     */
    private Integer osPriority;
    private double cpuTime; // ms
    private double elapsedTime; // s
    private float allocatedMem; // KB
    private int definedClasses;
    private String threadId;
    private String nativeId;
    private boolean daemon;
    /**
     * Null when the thread's block had no state line, or when ThreadState.fromString recognised
     * none.
     */
    private ThreadState state;
    /**
     * The trimmed stack lines joined by newlines; an empty string when the block had none.
     */
    private String stackTrace;

    /**
     * Name, thread id and native id: the same text for the same thread within a dump.
     */
    public String uniqueId() {
        // Nulls appear as the text "null". E.g. name main, threadId 0x1 and nativeId 0x2 give
        // "main|0x1|0x2".
        return name + "|" + threadId + "|" + nativeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Integer getOsPriority() {
        return osPriority;
    }

    public void setOsPriority(Integer osPriority) {
        this.osPriority = osPriority;
    }

    public double getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(double cpuTime) {
        this.cpuTime = cpuTime;
    }

    public double getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(double elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public float getAllocatedMem() {
        return allocatedMem;
    }

    public void setAllocatedMem(float allocatedMem) {
        this.allocatedMem = allocatedMem;
    }

    public int getDefinedClasses() {
        return definedClasses;
    }

    public void setDefinedClasses(int definedClasses) {
        this.definedClasses = definedClasses;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getNativeId() {
        return nativeId;
    }

    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
    }

    public boolean isDaemon() {
        return daemon;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public ThreadState getState() {
        return state;
    }

    public void setState(ThreadState state) {
        this.state = state;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
