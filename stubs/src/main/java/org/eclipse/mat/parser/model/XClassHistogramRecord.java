// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.parser.model;

/** Only tested for by type: no query here hands out histogram records. */
public class XClassHistogramRecord {
}
