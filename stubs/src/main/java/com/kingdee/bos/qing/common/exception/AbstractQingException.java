/*
 * Stand-in for the analysis platform's base exception: a checked exception that carries a numeric
 * error code beside its message.
 */
package com.kingdee.bos.qing.common.exception;

public class AbstractQingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public AbstractQingException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Wraps another error; the message is the cause's message, or the cause itself as text when
     * it has none, so it is never null.
     */
    protected AbstractQingException(Throwable cause, int errorCode) {
        this(cause.getMessage() == null ? cause.toString() : cause.getMessage(), errorCode);
        initCause(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
