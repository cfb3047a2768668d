/*
 * An upload that may not be stored, such as a file of a refused type.
 */
package kd.bos.web.qing.exception;

import com.kingdee.bos.qing.common.exception.AbstractQingException;

public class FileUploadFailException extends AbstractQingException {

    private static final long serialVersionUID = 1L;

    private static final int ERROR_CODE = 2002;

    public FileUploadFailException(String message) {
        super(message, ERROR_CODE);
    }
}
