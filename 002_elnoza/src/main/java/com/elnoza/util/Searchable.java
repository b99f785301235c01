/*
 * Single-method contract shared by every row type that supports search filtering.
 */
package com.elnoza.util;

/**
 * A row that Helper.createSearchPredicate can match: its label is tested against the search text.
 */
public interface Searchable {

    Object getLabelData();
}
