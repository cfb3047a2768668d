/*
 * A failed call to a back-end service, or any other error that is not a Qing exception, carried
 * with an error code so that the error pages can show it.
 */
package kd.bos.web.qing.exception;

import com.kingdee.bos.qing.common.exception.AbstractQingException;

public class RemoteCallFailException extends AbstractQingException {

    private static final long serialVersionUID = 1L;

    private static final int ERROR_CODE = 2001;

    public RemoteCallFailException(Throwable cause) {
        super(cause, ERROR_CODE);
    }
}
