/*
 * Unchecked, so callers need not declare it; it is built either from a message or by wrapping an
 * underlying cause.
 */
package com.elnoza.exception;

/**
 * An analysis step that could not be carried out.
 */
public class AnalysisException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AnalysisException(String message) {
        super(message);
    }

    public AnalysisException(Throwable cause) {
        super(cause);
    }
}
