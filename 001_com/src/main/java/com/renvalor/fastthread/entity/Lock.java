/*
 * Names one lock by the identifier text found in the dump.
 */
package com.renvalor.fastthread.entity;

/**
 * A lock (monitor) of a thread dump, such as 0x000000076ab62208.
 */
public class Lock {
    private String lockId;

    public Lock(String lockId) {
        this.lockId = lockId;
    }

    public String getLockId() {
        return lockId;
    }
}
