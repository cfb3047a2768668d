/*
 * Stand-in for the analysis platform's licence exception: the licence service refused an item.
 */
package com.kingdee.bos.qing.common.exception;

public class QingLicenseException extends AbstractQingException {

    private static final long serialVersionUID = 1L;

    private static final int ERROR_CODE = 1100;

    public QingLicenseException(String message) {
        super(message, ERROR_CODE);
    }
}
