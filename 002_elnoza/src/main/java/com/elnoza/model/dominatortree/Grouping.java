/*
 * Chooses between object rows (DominatorTreeData) and class rows (ClassDTData) in dominator tree
 * queries.
 */
package com.elnoza.model.dominatortree;

/**
 * How the dominator tree rows are shown: one row an object, or one row a class.
 */
public enum Grouping {
    NONE, BY_CLASS
}
