/*
 * Base of the Qing web actions. It builds the redirect URLs to the HTML pages, turns errors into a
 * redirect to the error page or a JSON error body, calls the back-end QingService, parses, checks,
 * stores and serves uploaded files, and asks the licence service before a licensed entry runs.
 * Service answers are JSON bytes of a map that holds "data" on success and "errorCode" and
 * "errorMessage" on failure.
 */
package kd.bos.web.qing;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.exception.IntegratedRuntimeException;
import com.kingdee.bos.qing.common.exception.QingLicenseException;
import com.kingdee.bos.qing.data.model.runtime.plugin.QingFileContext;
import com.kingdee.bos.qing.response.ResponseErrorWrap;
import com.kingdee.bos.qing.response.ResponseUtil;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.StringUtils;
import com.kingdee.bos.qing.util.URLUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.web.qing.exception.FileUploadFailException;
import kd.bos.web.qing.exception.RemoteCallFailException;
import kd.bos.web.qing.i18n.Messages;
import kd.bos.web.qing.impl.QingMServiceDispatcher;
import kd.bos.web.qing.plugin.file.wrapper.FileItemWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import stub.LicenseServer;

/**
 * Subclasses supply getAppID. The checkLicense, embedded, push and GPT licence items are built on
 * it, so changing that id changes which licences those entries ask for.
 */
public abstract class QingSharedAction {

    /**
     * Back-end service that uploadFile and writeStoredFile call, using the two method names below.
     */
    private static final String QING_SERVICE = "QingService";
    private static final String UPLOAD_FILE_METHOD = "uploadFile";
    private static final String LOAD_FILE_METHOD = "loadFile";

    /**
     * The error page is reached by a relative redirect unless a subclass overrides
     * getQingErrorUrl.
     */
    private static final String QING_ERROR_HTML = "qing-error.html";
    private static final String TITLE = "title";
    /**
     * These keys are shared by the error-page query and by the error map of
     * handlerQingMServiceDispatcher, so pages and callers read the same names.
     */
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String ERROR_STACK_MESSAGE = "errorStackMessage";
    private static final String CLOSABLE = "closable";
    private static final String FILE_NAME = "fileName";

    private static final String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";
    /**
     * Sent for downloads, and whenever a stored file's type cannot be guessed from its name.
     */
    private static final String BINARY_CONTENT_TYPE = "application/octet-stream";

    /**
     * Code of the error thrown by checkAnonymousUser; the exception classes of this package use
     * 2001 and 2002.
     */
    private static final int ANONYMOUS_USER_ERROR_CODE = 2003;

    /**
     * Script and executable file types, compared with the lower-case text after the last dot of
     * the uploaded file's name.
     */
    private static final Set<String> REFUSED_FILE_TYPES = new HashSet<String>(Arrays.asList(
            "exe", "dll", "msi", "com", "bat", "cmd", "sh", "ps1", "vbs", "js", "jsp", "php", "asp",
            "aspx", "htm", "html"));

    protected abstract String getAppID();

    /**
     * handlerException, handlerQingMServiceDispatcher and writeErrorJsonResponse all log through
     * here, and handlerError does not log at all. Overriding this method changes the logging of
     * all three.
     */
    public void doLogException(Throwable e) {
        LogUtil.error(e.getMessage(), e);
    }

    protected ISafetyURL createSafetyURL(HttpServletRequest request, String title, String page) {
        return createSafetyURL(request, title, page, null);
    }

    /**
     * Without a base path the page is relative to the request, so /qing/x.do leads to
     * /qing/page; the title is the first parameter.
     */
    protected ISafetyURL createSafetyURL(HttpServletRequest request, String title, String page,
            String basePath) {
        ISafetyURL safetyURL = new SafetyURL(basePath == null ? page : basePath + page);
        // A null title adds nothing to the URL, since SafetyURL skips null values.
        safetyURL.appendParamToUrl(TITLE, title);
        return safetyURL;
    }

    /**
     * A subclass may override this to point every error redirect at another page.
     */
    protected String getQingErrorUrl() {
        return QING_ERROR_HTML;
    }

    protected void handlerError(HttpServletRequest request, HttpServletResponse response,
            String errorCode) {
        handlerError(request, response, errorCode, null);
    }

    /**
     * Redirects without logging. A null message leaves the errorMessage parameter out of the URL,
     * so the page then gets only title and errorCode.
     */
    protected void handlerError(HttpServletRequest request, HttpServletResponse response,
            String errorCode, String errorMessage) {
        redirectToErrorPage(request, response, errorCode, errorMessage, false);
    }

    protected void handlerException(HttpServletRequest request, HttpServletResponse response,
            Throwable e) {
        handlerException(request, response, e, false);
    }

    /**
     * Same as handlerException, and the error page is told that it may close itself.
     */
    protected void handlerExceptionForClosable(HttpServletRequest request,
            HttpServletResponse response, Throwable e) {
        handlerException(request, response, e, true);
    }

    /**
     * Logs the error through doLogException and shows it on the error page; an error that is not
     * a Qing exception is wrapped in IntegratedRuntimeException for its code.
     */
    private void handlerException(HttpServletRequest request, HttpServletResponse response,
            Throwable e, boolean closable) {
        // Logging comes before wrapping, so the log holds the original throwable rather than the
        // IntegratedRuntimeException around it.
        doLogException(e);
        AbstractQingException error = toQingException(e);
        // The numeric code becomes text because URL parameters are strings; for example, code 2002
        // becomes errorCode=2002.
        redirectToErrorPage(request, response, String.valueOf(error.getErrorCode()),
                error.getMessage(), closable);
    }

    private void redirectToErrorPage(HttpServletRequest request, HttpServletResponse response,
            String errorCode, String errorMessage, boolean closable) {
        // The title is looked up in the shared bundle on each call and falls back to the default
        // text when no bundle holds errorPage.
        ISafetyURL safetyURL = createSafetyURL(request, Messages.getMLS("errorPage", "错误页面",
                Messages.ProjectName.QING_SHARED_WEBACTIONS), getQingErrorUrl());
        safetyURL.appendParamToUrl(ERROR_CODE, errorCode);
        safetyURL.appendParamToUrl(ERROR_MESSAGE, errorMessage);
        // The flag is added only when true; otherwise no closable parameter is sent.
        if (closable) {
            safetyURL.appendParamToUrl(CLOSABLE, "true");
        }
        try {
            safetyURL.sendRedirect(response);
        } catch (IOException e) {
            LogUtil.error(e.getMessage(), e);
        }
    }

    private AbstractQingException toQingException(Throwable e) {
        // A Qing exception keeps its own code and message; anything else takes the code of
        // IntegratedRuntimeException.
        return e instanceof AbstractQingException ? (AbstractQingException) e
                : new IntegratedRuntimeException(e);
    }

    protected void dispatcherToUrl(HttpServletRequest request, HttpServletResponse response,
            String page) throws ServletException, IOException {
        // This is a server-side forward: the page is rendered within the same request and the
        // browser keeps the .do address, unlike the redirects used elsewhere.
        request.getRequestDispatcher(page).forward(request, response);
    }

    /**
     * Decodes the service's JSON bytes into a map. A call that fails gives a map with errorCode,
     * errorMessage and errorStackMessage instead of an exception.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> handlerQingMServiceDispatcher(String appId, String serviceName,
            String methodName, Object[] args) {
        try {
            // A null answer makes the String constructor throw NullPointerException. The catch
            // below turns that into an error map, like any other RuntimeException.
            byte[] result = (byte[]) QingMServiceDispatcher.dispatch(appId, serviceName,
                    methodName, args);
            return (Map<String, Object>) JsonUtil.decodeFromString(
                    new String(result, StandardCharsets.UTF_8), Map.class);
        } catch (RuntimeException e) {
            doLogException(e);
            // Built only to borrow its error code (2001) and its message for the map.
            RemoteCallFailException error = new RemoteCallFailException(e);
            StringWriter stackMessage = new StringWriter();
            e.printStackTrace(new PrintWriter(stackMessage));
            Map<String, Object> resultMap = new HashMap<String, Object>();
            // Callers tell failure from success by the presence of errorCode, because no
            // RuntimeException leaves this method.
            resultMap.put(ERROR_CODE, error.getErrorCode());
            resultMap.put(ERROR_MESSAGE, error.getMessage());
            resultMap.put(ERROR_STACK_MESSAGE, stackMessage.toString());
            return resultMap;
        }
    }

    protected void checkAnonymousUser() throws AbstractQingException {
        // A user id that StringUtils.isBlank rejects counts as anonymous and stops the entry with
        // code 2003.
        if (StringUtils.isBlank(RequestContext.get().getUserId())) {
            throw new AbstractQingException(Messages.getMLS("anonymousUser", "请先登录",
                    Messages.ProjectName.QING_SHARED_WEBACTIONS), ANONYMOUS_USER_ERROR_CODE);
        }
    }

    protected List<FileItem> getFileItem(HttpServletRequest request) throws FileUploadException {
        // DiskFileItemFactory with its default settings decides which parts stay in memory and
        // which go to temporary files.
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        // UTF-8 header decoding lets non-ASCII file names in the part headers come through intact.
        upload.setHeaderEncoding(StandardCharsets.UTF_8.name());
        // The list holds every part of the multipart body, form fields as well as files.
        return upload.parseRequest(request);
    }

    protected void checkUploadFile(FileItem fileItem) throws FileUploadFailException {
        // String.valueOf turns a null name into the text "null", so a nameless item gets type
        // "null" and passes the check.
        String name = String.valueOf(fileItem.getName());
        // Only the text after the last dot counts, and a name without a dot is taken whole. So
        // "a.tar.exe" gives "exe", "Report.JSP" gives "jsp", and a file named "bat" gives "bat";
        // all three are refused.
        String fileType = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (REFUSED_FILE_TYPES.contains(fileType)) {
            throw new FileUploadFailException(Messages.getMLS("refusedFileType",
                    "不支持上传该类型的文件：", Messages.ProjectName.QING_SHARED_WEBACTIONS) + name);
        }
    }

    /**
     * Stores the file through the back end of appId and returns its JSON answer, whose "data" is
     * the stored file's name. A FileItemWrapper's context receives the extension-plugin
     * information of the upload.
     */
    protected byte[] uploadFile(QingContext qingContext, String appId, FileItem fileItem) {
        // A plain FileItem sends a null context to the back end.
        QingFileContext qingFileContext = fileItem instanceof FileItemWrapper
                ? ((FileItemWrapper) fileItem).getQingFileContext() : null;
        // get() hands over the whole content as one array, so the file is held in memory for the
        // duration of the call.
        return (byte[]) QingMServiceDispatcher.dispatch(appId, QING_SERVICE, UPLOAD_FILE_METHOD,
                new Object[] {fileItem.getName(), fileItem.get(), qingFileContext});
    }

    protected void writeSuccessJsonResponse(byte[] result, HttpServletResponse response,
            boolean setContentType) throws IOException {
        // Pass false when the caller has already set another content type; the bytes are written
        // unchanged either way.
        if (setContentType) {
            response.setContentType(JSON_CONTENT_TYPE);
        }
        response.getOutputStream().write(result);
        // Flushing commits the response, so headers can no longer be changed after this call.
        response.getOutputStream().flush();
    }

    protected void writeErrorJsonResponse(Exception e, HttpServletResponse response)
            throws IOException {
        doLogException(e);
        AbstractQingException error = toQingException(e);
        // The body is the JSON of the error code and message, built by ResponseUtil, and it always
        // carries the JSON content type.
        writeSuccessJsonResponse(ResponseUtil.output(
                new ResponseErrorWrap(error.getErrorCode(), error.getMessage())), response, true);
    }

    protected void protectedLoadImg(QingContext qingContext, String appId,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        // No content type is given, so writeStoredFile guesses one from the file name; for
        // example, chart.png becomes image/png.
        writeStoredFile(appId, request, response, null, false);
    }

    protected void protectedLoadCode(QingContext qingContext, String appId,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        writeStoredFile(appId, request, response, "text/plain;charset=UTF-8", false);
    }

    protected void protectedDownload(QingContext qingContext, String appId,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The only loader that marks its answer as an attachment.
        writeStoredFile(appId, request, response, BINARY_CONTENT_TYPE, true);
    }

    protected void loadFontFile(QingContext qingContext, String appId,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        // As with protectedLoadImg, the type is guessed from the name.
        writeStoredFile(appId, request, response, null, false);
    }

    protected void loadFontLibCss(QingContext qingContext, String appId,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        writeStoredFile(appId, request, response, "text/css;charset=UTF-8", false);
    }

    protected void loadFontLibJs(QingContext qingContext, String appId,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        writeStoredFile(appId, request, response, "application/javascript;charset=UTF-8", false);
    }

    /**
     * Streams the stored file named by the fileName parameter, or answers 404 when the back end
     * holds no such file. A null content type is taken from the file's name.
     */
    private void writeStoredFile(String appId, HttpServletRequest request,
            HttpServletResponse response, String contentType, boolean attachment)
            throws IOException {
        // The same name serves for the back-end lookup, the guessed type and the attachment's file
        // name.
        String fileName = request.getParameter(FILE_NAME);
        byte[] content = (byte[]) QingMServiceDispatcher.dispatch(appId, QING_SERVICE,
                LOAD_FILE_METHOD, new Object[] {fileName});
        // A file the back end does not hold ends with 404, before any header is set.
        if (content == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (contentType == null) {
            // guessContentTypeFromName maps by extension; an extension it does not know gives
            // null, which falls through to the default below.
            contentType = URLConnection.guessContentTypeFromName(fileName);
        }
        // For example, "notes.xyz" is sent as application/octet-stream.
        response.setContentType(contentType == null ? BINARY_CONTENT_TYPE : contentType);
        if (attachment) {
            // Makes browsers save the file under its stored name instead of displaying it.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }
        response.getOutputStream().write(content);
    }

    protected void checkLicense() throws QingLicenseException {
        checkLicenseItem(getAppID());
    }

    protected void checkLicenseForPublish(String appId, String publishId)
            throws QingLicenseException {
        // The item joins the given app id, not getAppID, with ".publish"; for example, app id
        // qing_rpt needs qing_rpt.publish.
        checkLicenseItem(appId + ".publish");
    }

    protected void checkLicenseForEmbeded(String billFormId, String pageId, String ctrKey)
            throws QingLicenseException {
        checkLicenseItem(getAppID() + ".embedded");
    }

    protected void checkLicenseForPush(String pushTarget, String configId)
            throws QingLicenseException {
        // For pushTarget "email", the item is getAppID() followed by ".push.email".
        checkLicenseItem(getAppID() + ".push." + pushTarget);
    }

    protected void checkQingGPTLicense() throws QingLicenseException {
        checkLicenseItem(getAppID() + ".gpt");
    }

    protected void checkQingReportLicense() throws QingLicenseException {
        // These three items are fixed and do not depend on getAppID.
        checkLicenseItem("qing_rpt");
    }

    protected void checkQingModelerLicense() throws QingLicenseException {
        checkLicenseItem("qing_modeler");
    }

    protected void checkQingDwLicense() throws QingLicenseException {
        checkLicenseItem("qing_dw");
    }

    private void checkLicenseItem(String item) throws QingLicenseException {
        // The refused item's name ends the message, so the error shows which licence is missing.
        if (!LicenseServer.isLicensed(item)) {
            throw new QingLicenseException(Messages.getMLS("noLicense", "没有许可：",
                    Messages.ProjectName.QING_SHARED_WEBACTIONS) + item);
        }
    }

    /**
     * Each appended parameter replaces url with a longer string, so parameters appear in call
     * order, with the title first.
     */
    private static class SafetyURL implements ISafetyURL {

        private String url;

        SafetyURL(String url) {
            this.url = url;
        }

        @Override
        public void appendParamToUrl(String name, String value) {
            // Skipping null lets callers pass optional values without checking them first.
            if (value != null) {
                url = URLUtil.appendParamToUrl(url, name, value);
            }
        }

        @Override
        public void sendRedirect(HttpServletResponse response) throws IOException {
            response.sendRedirect(url);
        }
    }
}
