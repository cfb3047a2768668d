/*
 * Stand-in for the analysis platform's wrapper of an error that is not a Qing exception, so that
 * it can be shown with an error code.
 */
package com.kingdee.bos.qing.common.exception;

public class IntegratedRuntimeException extends AbstractQingException {

    private static final long serialVersionUID = 1L;

    private static final int ERROR_CODE = 1000;

    public IntegratedRuntimeException(Throwable cause) {
        super(cause, ERROR_CODE);
    }
}
