/*
 * Selects histogram rows per class, or per package with class rows beneath each package.
 */
package com.elnoza.model.histogram;

public enum HistogramGroupType {
    BY_CLASS, BY_PACKAGE
}
