/*
 * Unchecked exception raised when building the call-flow graph fails, with or without an
 * underlying cause.
 */
package com.telralix.insight.scanner.call.flow.analyzer;

public class CallFlowGraphBuildException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CallFlowGraphBuildException(final String message) {
        super(message);
    }

    public CallFlowGraphBuildException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
