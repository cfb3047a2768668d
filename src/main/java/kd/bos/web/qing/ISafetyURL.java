/*
 * A redirect target being built: a page with URL-encoded query parameters.
 */
package kd.bos.web.qing;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface ISafetyURL {

    /**
     * Appends the parameter encoded in UTF-8; a null value is left out.
     */
    void appendParamToUrl(String name, String value);

    void sendRedirect(HttpServletResponse response) throws IOException;
}
