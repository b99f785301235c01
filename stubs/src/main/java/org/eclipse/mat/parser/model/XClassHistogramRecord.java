// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.parser.model;

/** Only tested for by type: no query here hands out histogram records. */
public class XClassHistogramRecord {
}
