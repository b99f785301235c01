/*
 * Collects the blocked threads for one lock.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The threads blocked on one lock.
 */
public class BlockerBlocked {
    private List<FThread> blockeds = new ArrayList<>();

    /**
     * Returns the live list; callers fill it directly.
     */
    public List<FThread> getBlockeds() {
        return blockeds;
    }
}
