/*
 * Stand-in for the analysis platform's success answer: {"data": ...}.
 */
package com.kingdee.bos.qing.response;

public class ResponseSuccessWrap {

    private Object data;

    public ResponseSuccessWrap(Object data) {
        this.data = data;
    }
}
