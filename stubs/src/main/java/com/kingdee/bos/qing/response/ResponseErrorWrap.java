/*
 * Stand-in for the analysis platform's error answer: {"errorCode": ..., "errorMessage": ...}.
 */
package com.kingdee.bos.qing.response;

public class ResponseErrorWrap {

    private int errorCode;
    private String errorMessage;

    public ResponseErrorWrap(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
