// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.query.results;

import org.eclipse.mat.query.IResult;

public class TextResult implements IResult {

    private final String text;

    public TextResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
