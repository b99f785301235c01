// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.query;

public interface IContextObject {

    int getObjectId();
}
