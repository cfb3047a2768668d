/*
 * Stand-in for the analysis platform's upload exception.
 */
package com.kingdee.bos.qing.resource.exception;

import com.kingdee.bos.qing.common.exception.AbstractQingException;

public class UploadFileException extends AbstractQingException {

    private static final long serialVersionUID = 1L;

    private static final int NO_ACCESS_ERROR_CODE = 1200;

    private UploadFileException(String message, int errorCode) {
        super(message, errorCode);
    }

    public static UploadFileException noAccessUploadFileException(String message) {
        return new UploadFileException(message, NO_ACCESS_ERROR_CODE);
    }
}
