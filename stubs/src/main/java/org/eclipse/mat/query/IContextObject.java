// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.query;

/** The object a result row stands for. */
public interface IContextObject {

    int getObjectId();
}
