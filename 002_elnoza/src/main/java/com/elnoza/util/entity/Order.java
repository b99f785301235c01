/*
 * Sort direction in a PaginationRequest; ASC puts the smallest values first.
 */
package com.elnoza.util.entity;

public enum Order {
    ASC, DESC
}
