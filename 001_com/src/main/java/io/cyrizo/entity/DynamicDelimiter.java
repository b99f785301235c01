package io.cyrizo.entity;

/**
 * What ends a column of a delimited log: a SingleDynamicDelimiter or a ComboDynamicDelimiter.
 */
public interface DynamicDelimiter {
}
