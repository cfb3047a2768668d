/*
 * Handles browser requests for analysis pages, file upload and resource loading, mostly by running
 * license, login and permission checks and then redirecting to an HTML page with query parameters.
 * Most entry methods follow one order: return early through isUpgrading, run the license and
 * replicated-login checks, call a QingService method through QingMServiceDispatcher or
 * handlerQingMServiceDispatcher, then build an ISafetyURL with createSafetyURL or
 * createLappSafetyURL, append parameters and call sendRedirect. Service results are JSON maps that
 * carry an "errorCode" key on failure and a "data" key on success, and failures go to handlerError
 * or an error page instead of the target page. The only mutable shared state is the static
 * presetCacheMap, which records per tenant and account that preset import has finished. Exceptions
 * are mostly caught inside each entry and turned into error redirects or JSON error responses.
 */
package kd.bos.web.qing;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.exception.IntegratedRuntimeException;
import com.kingdee.bos.qing.common.exception.QingLicenseException;
import com.kingdee.bos.qing.common.framework.web.dependency.QingWebRequestDispatcher;
import com.kingdee.bos.qing.common.network.blacklist.IpBlackList;
import com.kingdee.bos.qing.data.model.runtime.plugin.QingFileContext;
import com.kingdee.bos.qing.resource.exception.UploadFileException;
import com.kingdee.bos.qing.response.ResponseErrorWrap;
import com.kingdee.bos.qing.response.ResponseSuccessWrap;
import com.kingdee.bos.qing.response.ResponseUtil;
import com.kingdee.bos.qing.util.HttpUtil;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.SphixUtil;
import com.kingdee.bos.qing.util.StringUtils;
import com.kingdee.bos.qing.util.SystemPropertyUtil;
import com.kingdee.bos.qing.util.URLUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;
import kd.bos.mservice.qingshared.common.login.LoginUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.web.qing.exception.FileUploadFailException;
import kd.bos.web.qing.exception.RemoteCallFailException;
import kd.bos.web.qing.i18n.Messages;
import kd.bos.web.qing.impl.QingMServiceDispatcher;
import kd.bos.web.qing.plugin.file.wrapper.FileItemWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Relies on inherited helpers (createSafetyURL, handlerError, handlerException,
 * handlerExceptionForClosable, the checkLicense family, getFileItem, uploadFile and the JSON
 * writers); the private methods here only resolve app ids, build tag strings or pick the redirect
 * page and its parameters.
 */
public class QingAction extends QingSharedAction {

    private static final String DEFAULT_APP_ID = "qing";
    private static final String APP_ID = "appID";
    private static final String APP_TYPE = "appType";

    private static final String QING_WEBACTIONS = "qing-webactions";

    private static final String DEV_CTRL = "devctrl";
    private static final String CTR_KEY = "ctrKey";
    private static final String MOBILE_CTRL = "mobileCtrl";
    private static final String QING_ANALYSIS_CONTROL = "qingAnalysisControl";
    private static final String QING_VIEW_VALUE = "qingView";
    private static final String QING_VIEW_ID = "qingAnalysisView";
    private static final String PAGE_ID = "pageId";
    private static final String ROOT_PAGE_ID = "rootPageId";
    private static final String FROM_PAGE_CLIENT_ID = "fromPageClientId";
    private static final String CURRENT_PAGE_CLIENT_ID = "currentPageClientId";

    private static final String CHECK_THEME_PERMISSION = "checkThemePermission";

    private static final String CHECK_DASHBOARD_PERMISSION = "checkDashboardPermission";

    private static final String IS_ANONYMOUS_VIEW = "isAnonymousView";

    private static final String BIZ_TAG = "bizTag";

    private static final String THEME_NAME = "themeName";

    private static final String CARD_SCENE = "cardScene";

    private static final String SCHEMA_ADDITIONAL_TAG = "schemaAdditionalTag";

    /**
     * THEME_Id ("themeId") and THEME_ID ("themeID") differ only in case and are separate request
     * keys: the data-modeling entry reads and forwards THEME_ID, while theme, subject-card and
     * card-edit entries use THEME_Id, so swapping them changes which parameter the page receives.
     */
    private static final String THEME_Id = "themeId";
    private static final String THEME_ID = "themeID";
    private static final String SPACE_ID = "spaceId";
    private static final String SPACE_TYPE = "spaceType";
    private static final String SPACE_CREATOR_ID = "spaceCreatorId";
    private static final String SPACE_ROLE_TYPE = "spaceRoleType";
    private static final String HAS_MAIN_VIEW = "hasMainView";

    private static final String QING_HOME_PAGE_ID = "qingHomePage";

    private static final String SUBSCRIBE_KEY = "subscribeKey";

    private static final String SINGLE_SELECT = "singleSelect";
    private static final String SUPPORT_DSB = "supportDsb";

    private static final String FROM_PAGE_ID = "fromPageId";

    private static final String ACCESS_TOKEN = "access_token";

    private static final String REFERENCE = "ref";
    private static final String REFERENCE_UUID = "refUid";
    private static final String DSB_PUBLISH_ID = "dsbPublishId";
    private static final String REF_PK = "refPK";
    private static final String SCHEMA_TAG = "schemaTag";
    private static final String CHECK_MAP_PERMISSION = "checkMapPermission";
    private static final String MAP_HOME_PAGE_ID = "mapLibHomePage";
    private static final String MAP_ID = "mapId";
    private static final String IS_USER = "isUser";

    private static final String FILE_NAME = "fileName";
    private static final String DO_IMPORT = "doImport";
    private static final String IMPORT_QHF_ID = "importQHF";
    private static final String SCENE_TYPE = "sceneType";

    private static final String DASHBOARD_UNIQUE_ID = "dashboardUniqueId";
    private static final String ERROR_PAGE_ID = "errorPage";

    private static final String DOC_ID_TYPE = "docIdType";
    private static final String DOC_TYPE = "docType";
    private static final String PRODUCT_ID = "productId";

    private static final String MANAGE_TYPE = "manageType";
    private static final String PUBLISH_TARGET_TYPE = "publishTargetType";

    private static final String CARD_ID = "cardId";

    private static final String PUBLISH_NAME = "publishName";

    private static final String PUBLISH_ID = "publishId";

    private static final String CARD_NAME = "cardName";

    private static final String PUBLISH_SOURCE_TYPE = "publishSourceType";

    private static final String QING_ANALYSIS_CENTER_ID = "qingAnalysisCenter";

    /**
     * The request value under "timedPush" is forwarded unchanged to the publish pages; this class
     * never reads its content.
     */
    private static final String EMAIL_TIMED_PUSH_SCENE = "timedPush";

    private static final String QING_NOCODE_CARD_ID = "qingNocodeCard";

    private static final String QING_CARDS_SETTING_ID = "qingAnalysisCardConfiguration";
    private static final String QING_ANALYSIS_CARDS_ID = "qingAnalysisCard";
    private static final String QING_ANALYSIS_ID = "analysisId";
    private static final String REFRESH = "refresh";
    private static final String PORTRAIT = "portrait";
    private static final String PUSH_TARGET = "pushTarget";
    private static final String CONFIG_ID = "configId";
    private static final String LONGER = "longer";
    private static final String SQUARE = "square";
    private static final String DASHBOARD = "dashboard";
    private static final String DASHBOARD_ID = "dsbId";
    private static final String SUBJECT = "subject";
    private static final String BILL = "bill";
    private static final String BILL_FORM_ID = "billFormId";
    private static final String EXTREPORT = "extreport";
    private static final String QING_REPORT_APPID = "qing_rpt";
    private static final String QING_MODELER_APPID = "qing_modeler";
    private static final String QING_DW_APPID = "qing_dw";
    private static final String EXTREPORT_ID = "extReportId";
    private static final String EXTREPORT_PAGE_ID = "extPageId";
    private static final String EXTREPORT_NAME = "extReportName";
    private static final String IS_QINGREPORT_IN_DSB = "isQingreportInDsb";
    private static final String EXHIBITION_SCENE = "exhibitionScene";
    private static final String HYPER_LINK_LEVEL = "hyperlinkLevel";
    private static final String HAS_SCHEME_EDIT_PERM = "hasSchemeEditPerm";
    private static final String EXTREPORT_WIDGET_ID = "extreportWidgetId";
    private static final String TOP_EXTREPORT_WIDGET_ID = "extreportTopWidgetId";
    private static final String IS_FULL_SCREEN = "isFullScreen";

    private static final String QING_LIGHTAPP_HTML = "qing-lightapp.html";
    private static final String LIGHTAPP_RESOURCE_ID = "lightapp";
    private static final String LAPP_ID = "lappId";
    private static final String LAPP_USER_TYPE = "lappUserType";
    private static final String QING_LAPP_CARDS_ID = "qingLightAPPCard";
    private static final String HAVE_TO_CARRY_DATA = "haveToCarryData";
    private static final String IS_PRESET = "isPreset";

    private static final String FORM_TYPE = "formType";
    private static final String SCHEMA_TYPE = "schemaType";
    private static final String SCHEMA_ID = "schemaId";
    private static final String IS_FILE_UPGRADING = "isFileUpgrading";
    private static final String UPGRADING = "upgrading";
    private static final String SHARING_TARGET_ID = "sharingTargetId";

    private static final String LAPP_HOME_PAGE_URL = "lappHomePageUrl";

    private static final String DINGDING_OFFLINE = "dingdingoffline";
    /**
     * Compared against the lowercase "apptype" parameter (DING_DING_APP_TYPE), which is a
     * different request key from APP_TYPE ("appType").
     */
    private static final String DINGDING = "dd";
    private static final String DINGDING_ORIENTATION = "dd_orientation";

    private static final String YZJ_PORTAL = "yzjPortal";
    private static final String IS_MOBILE = "isMobile";
    private static final String LAPP = "lapp";
    private static final String EMAIL = "email";
    private static final String LAPP_TIMED_PUSH = "lappTimedPush";
    private static final String PUSH_TARGET_TYPE = "pushTargetType";
    private static final String EMAIL_TIMED_PUSH = "emailTimedPush";
    private static final String DING_DING_APP_TYPE = "apptype";
    private static final String QING_APP_TYPE = "qingAppType";
    private static final String QING_LIGHT_APP_HOME_PAGE = "qingLightAppHomePage";

    private static final String QING_GALLERY_CLOUD_HTML = "qing-gallery.html";
    private static final String QING_GALLERY_CLOUD_ENTRANCE_HTML = "qing-gallery-entrance.html";
    private static final String GALLERY_IS_GROUP = "isGroup";
    private static final String IS_GALLERY_ENTRANCE = "isEntrance";
    private static final String GALLERY_RESOURCE_ID = "resourceId";
    private static final String GALLERY_NAME = "name";
    /**
     * Fixed base handed to the gallery pages as the galleryUrl parameter; doGalleryEntrance
     * appends it as is.
     */
    private static final String QING_GALLERY_URL = "https://q.vendor.example/qing-gallery/";
    private static final String QING_GALLERY_URL_KEY = "qing.gallery.apiserver";
    private static final String GALLERY_HOME_URL = "galleryUrl";
    private static final String AI_ANALYSIS_ENTRANCE_KEY = "qing.ai.analysis.enable";

    private static final String CARD_CTRL_REF = "ctrlRefId";
    private static final String DEV_CTRL_ID = "ctrlId";
    private static final String DEV_FORM_ID = "formId";
    private static final String CARD_CTRL_PAGE_ID = "cardCtrlPageId";
    private static final String HAS_CUSTOM_SCHEMA = "hasCustomSchema";

    private static final String CARD_CTRL = "cardctrl";
    private static final String DESIGN_TIME = "designTime";
    private static final String CTRL_NAME = "ctrlName";
    private static final String MOBILE_CTRL_FULLSCREEN = "mobileCtrl_FullScreen";
    private static final String FULLSCREEN = "fullScreen";
    private static final String PARENT_PAGEID = "parentPageId";

    private static final String TITLE = "title";
    private static final String SKIN = "skin";

    private static final String IS_HYPER_LINK = "isHyperlink";
    private static final String DEFAULT = "default";
    private static final String TIME = "time";
    private static final String TAG = "tag";
    private static final String TAG_ID = "tagId";
    private static final String TOKEN = "token";
    private static final String DATACENTERUUID = "datacenterUUID";

    /**
     * Used as a query-parameter name by EncryptAccessTokenURLAppender; its value there is the
     * Base64 text, so the page must look up this exact name.
     */
    private static final String TOKEN_PREFIX = "kdedcba";


    /**
     * REMOTE_METHOD ("rm") selects the DPI branch in doLappEntrance, and LICENSE ("li") carries
     * the value passed to SphixUtil.aa in the light-app entries.
     */
    private static final String REMOTE_METHOD = "rm";
    private static final String VIEW = "view";
    private static final String LICENSE = "li";
    private static final String DPI = "dpi";
    private static final String FID = "fid";

    /**
     * UNDEFINED and NULL are the literal texts "undefined" and "null" as a client may send them;
     * ctrlRefId and hasCustomSchema treat them the same as a missing value.
     */
    private static final String UNDEFINED = "undefined";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String NULL = "null";

    /**
     * Default host for doOfficialArticleEntrance, used when the system property named by
     * QING_ARTICLE_URL_KEY is not set.
     */
    private static final String QING_ARTICLE_URL = "https://q.vendor.example";
    private static final String QING_ARTICLE_URL_KEY = "qing.article.apiserver";

    private static final String PARAM_VALUES = "paramValues";
    private static final String PARAM_CACHE_ID = "paramCacheId";
    private static final String METRIC_LIB_ID = "metricLibId";
    private static final String REFTYPE = "refType";
    private static final String WIDGET_BIZ_ID = "widgetBizId";
    private static final String WORKBENCH_ID = "workbenchId";
    private static final String OPEN_FROM = "openFrom";


    //embeded assistant
    private static final String SKILL_ID = "skillId";
    private static final String SESSION_ID = "sessionId";
    private static final String DIALOG_ID = "dialogId";
    private static final String DIALOG_CONTENT = "dialogContent";

    private static final String DELETE_PUBLISH_INFO_METHOD = "deletePublishInfo";
    private static final String INIT_EXTREPORT_METHOD = "initExtReport";
    private static final String GET_RUNTIME_PUBLISH_INFO_FOR_LAPPDSB = "getRuntimePublishInfoForLappDsb";
    private static final String GET_RUNTIME_PUBLISH_INFO = "getRuntimePublishInfo";
    private static final String GET_PUBLISH_INFO_FOR_EDIT_SCHEMA_METHOD = "getPublishInfoForEditSchema";
    private static final String GET_LAPP_CONTEXT_TOKEN = "getLappContextToken";
    private static final String CHECK_LAPP_PUSH_OWNERSHIP_METHOD = "checkLappPushOwnership";
    private static final String CHECK_EMAIL_PUSH_OWNERSHIP_METHOD = "checkEmailPushOwnership";
    private static final String CHECK_MACRO_PERMISSION_METHOD = "checkMacroPermission";
    private static final String CHECK_HANDOVER_MANAGE_PERMISSION_METHOD = "checkHandOverManagePermission";
    private static final String CHECK_DBMANAGE_PERMISSION_METHOD = "checkDBManagePermission";
    private static final String CHECK_FONT_LIBRARY_PERMISSION_METHOD = "checkFontLibManagePermission";
    private static final String CHECK_CODE_LIBRARY_PERMISSION_METHOD = "checkCodeLibPermission";
    private static final String GET_PUBLISH_DSB_REF_INFO_METHOD = "getPublishDsbRefInfo";
    private static final String GET_REF_INFO_BY_REFID = "getRefInfoByRefId";
    private static final String GET_CARD_CTRL_REF_INFO_BY_CTRLID = "getRefInfoByCtrlId";
    private static final String CLEAR_INVALID_CARD_CTRL_REF = "clearInvalidCardCtrlRef";
    private static final String CACHE_PARAM_VALUES = "cacheParamValues";
    private static final String LOAD_CARD_INFO = "loadCardInfo";
    private static final String UNSET_CARD_SOURCE = "unsetCardSource";
    private static final String IERP_BLUE = "ierp_blue";
    private static final String IS_FIRST_FROM_CACHE = "isFirstFromCache";
    private static final String GRID_CONTAINER_PAGE_ID = "gridContainerPageId";
    private static final String GRID_CONTAINER_CARD_ID = "gridContainerCardId";

    private static final String QING_THEME_ANALYSIS_HTML = "qing-theme-analysis.html";
    private static final String QING_THEME_SQUARE_HTML = "qing-theme-square.html";
    private static final String QING_THEME_DASHBOARD_HTML = "qing-theme-dashboard.html";
    private static final String QING_THEME_MANAGE_HTML = "qing-theme-manage.html";
    private static final String QING_ANALYSISCENTER_HTML = "qing-analysiscenter.html";
    private static final String QING_DB_MANAGE_HTML = "qing-db-manage.html";
    private static final String QING_CARD_SELECT_HTML = "qing-cardselect.html";
    private static final String QING_CARD_ERROR_HTML = "qing-card-error.html";
    private static final String QING_CARD_DSB_HTML = "qing-card-dsb.html";
    private static final String QING_CARD_HTML = "qing-card.html";
    private static final String QING_CARD_SUBJECT_HTML = "qing-card-subject.html";
    private static final String QING_CARD_SQUARE_HTML = "qing-card-square.html";
    private static final String QING_CARD_ANALYSIS_HTML = "qing-card-analysis.html";
    private static final String QING_EMBEDDED_VIEW_HTML = "qing-embedded-view.html";
    private static final String QING_EMBEDDED_CTRL_HTML = "qing-embedded-ctrl.html";
    private static final String QING_DATA_MODELING_HTML = "qing-data-modeling.html";

    private static final String QING_PUBLISH_EMAIL_ANALYSIS_HTML = "qing-publish-email-analysis.html";
    private static final String QING_PUBLISH_DASHBOARD_HTML = "qing-publish-dashboard.html";
    private static final String QING_PUBLISH_ANALYSIS_HTML = "qing-publish-analysis.html";

    private static final String QING_PUBLISH_EDITCONTENT_HTML = "qing-publish-editcontent.html";

    private static final String QING_PUBLISH_DASHBOARD_ANALYSIS_HTML = "qing-publish-dashboard-analysis.html";

    private static final String QING_MAP_MANAGE_HTML = "qing-map-manage.html";

    private static final String QING_MAP_DESIGNER_HTML = "qing-map-designer.html";

    private static final String QING_QHF_DM_HTML = "qing-qhf-dm.html";

    private static final String QING_QHF_HTML = "qing-qhf.html";

    private static final String QING_QHF_PUBLISHED_DSB_ANALYSIS_HTML = "qing-qhf-published-dsb-analysis.html";

    private static final String QING_MANAGEMENT_HAND_OVER_HTML = "qing-management-hand-over.html";

    private static final String EXTREPORT_RUNTIME_HTML = "extreport-runtime.html";

    private static final String EXTREPORT_RUNTIME_HTML_CARD = "extreport-runtime-card.html";

    private static final String QING_MACRO_DESIGNER_HTML = "qing-macro-designer.html";

    private static final String QING_IMAGE_LIBRARY_HTML = "qing-image-library.html";

    private static final String QING_ACCESSANALYSIS_HTML = "qing-accessanalysis.html";

    private static final String QING_RESOURCE_STATISTICS_HTML = "qing-resource-statistics.html";

    private static final String QING_FONT_LIBRARY_HTML = "qing-font-library.html";
    private static final String QING_FONT_LIBRARY_DETAIL = "qing-font-library-detail.html";
    private static final String QING_CODE_LIBRARY_HTML = "qing-code-library.html";

    private static final String QING_WORKBENCH_HTML = "qing-workbench.html";

    private static final String QING_WORKBENCH_WIDGET_ANALYSIS_HTML = "qing-workbench-widget-analysis.html";

    private static final String QING_EMBEDDED_ASSISTANT = "qing-embedded-assistant.html";
    private static final String QING_EMBEDDED_ASSISTANT_DESIGNER = "qing-embedded-ai-designer.html";

    private static final String QING_METRIC_SQUARE_HTML = "qing-metric-square.html";

    private static final String QING_PUBLISH_PERM_QUERY_HTML = "qing-publishperm-query.html";

    private static final String QING_PUBLISH_ORDER_HTML = "qing-publish-order.html";

    private static final String QING_MY_RESOURCE_HTML = "qing-my-resource.html";

    /**
     * Shared by every instance for the life of the class; keys are CACHE_KEY_FINISHED + tenantId +
     * "-" + accountId and the only value stored is STATUS_FINISHED, written by
     * syncExecutePresetPkg after a successful import and removed when the import throws.
     */
    private static Map<String, String> presetCacheMap = new ConcurrentHashMap<String, String>(16);
    private static final String QING_APP_ID = "qing";
    private static final String CACHE_KEY_FINISHED = "Qing.Preset.Finished";
    private static final String STATUS_FINISHED = "FINISHED";
    private static final String FILTER_CACHE_KEY = "filterCacheKey";

    @Override
    protected String getAppID() {
        // Always "qing"; the same value is the fallback app id used throughout this class.
        return DEFAULT_APP_ID;
    }

    /**
     * Returns true after it has already written the "upgrading" error through handlerError, so
     * callers must return at once without touching the response. Only appID "qing_rpt" is kept;
     * every other value, including "qing_modeler" and "qing_dw", is asked about under "qing",
     * unlike getCurrentAppId.
     */
    private boolean isUpgrading(HttpServletRequest request, HttpServletResponse response) {
        String appId = request.getParameter(APP_ID);
        if (appId == null || !QING_REPORT_APPID.equals(appId)) {
            appId = DEFAULT_APP_ID;
        }
        // The service answers with a Boolean; true means files are being upgraded and no entry
        // page should open.
        Boolean isUpgrading = (Boolean) QingMServiceDispatcher.dispatch(appId, "QingService",
                IS_FILE_UPGRADING, new Object[] {});
        if (isUpgrading) {
            handlerError(request, response, UPGRADING);
            return true;
        }
        return false;

    }

    /**
     * Keeps only the three known app ids and maps everything else to "qing". Example: "qing_dw"
     * stays "qing_dw", "foo" becomes "qing", null becomes "qing" (the equals calls on constants
     * handle null, and the null test then catches it).
     */
    private String getCurrentAppId(String appId) {
        boolean isOtherAppId = !QING_REPORT_APPID.equals(appId) && !QING_MODELER_APPID.equals(appId)
                && !QING_DW_APPID.equals(appId);
        if (appId == null || isOtherAppId) {
            appId = DEFAULT_APP_ID;
        }
        return appId;
    }

    /**
     * Uploads only the first multipart item. The steps run in order: anonymous-user check, parse
     * items, resolve the app id, reject an empty file with a 400 JSON error, run checkUploadFile,
     * upload, and write either the service bytes or a 500 JSON error when the upload yields null.
     * The listed exceptions are caught and written as JSON errors, so the caller only sees
     * failures of those writes.
     */
    public void upload(HttpServletRequest request, HttpServletResponse response)
            throws IOException, FileUploadException, FileUploadFailException {
        try {
            checkAnonymousUser();
            QingContext qingContext = new QingIntegratedContext();
            // Items are parsed before the empty check, so a parse failure surfaces as
            // FileUploadException and goes to writeErrorJsonResponse.
            List<FileItem> fileItems = getFileItem(request);
            String appId = request.getParameter(APP_ID);
            appId = getCurrentAppId(appId);
            // With no items the method returns without writing anything to the response.
            if (fileItems.isEmpty()) {
                return;
            }
            FileItem fileItem = fileItems.get(0);
            // 空文件不允许上传，直接返回400错误
            if (fileItem.getSize() == 0L) {
                LogUtil.warn("[QingAction] upload rejected: empty file, name="
                        + fileItem.getName() + ", appId=" + appId);
                byte[] errResult = ResponseUtil.output(
                        new ResponseErrorWrap(400, "上传失败：文件内容为空，不支持上传空文件"));
                response.setHeader("Content-Type", "application/json;charset=UTF-8");
                response.getOutputStream().write(errResult);
                response.getOutputStream().flush();
                return;
            }
            // Runs only on a non-empty item; if it throws an AbstractQingException, the catch
            // below writes the error and nothing is uploaded.
            checkUploadFile(fileItem);
            byte[] result = uploadFile(qingContext, appId, fileItem);
            // A null result is turned into a 500 JSON error so the client always receives a body
            // once an upload was attempted.
            if (result == null) {
                LogUtil.warn("[QingAction] upload result is null, appId=" + appId);
                byte[] errResult = ResponseUtil.output(
                        new ResponseErrorWrap(500, "上传失败：服务器返回空结果，请稍后重试"));
                response.setHeader("Content-Type", "application/json;charset=UTF-8");
                response.getOutputStream().write(errResult);
                response.getOutputStream().flush();
                return;
            }
            // The service bytes are passed through unchanged as the success body.
            writeSuccessJsonResponse(result, response, true);
        } catch (IOException e) {
            writeErrorJsonResponse(e, response);
        } catch (FileUploadException e) {
            writeErrorJsonResponse(e, response);
        } catch (FileUploadFailException e) {
            writeErrorJsonResponse(e, response);
        } catch (AbstractQingException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    /**
     * Rejects clients on the file blacklist before parsing anything, then uploads the first item
     * through a FileItemWrapper so that extension-plugin information produced during the upload
     * can be returned with the file URL as {"fileUrl": ..., "extensionPluginInfo": ...}.
     */
    public void parseAndUploadFile(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String remoteClientIp = HttpUtil.getRemoteClientIp(request);
        // The blacklist test uses the client IP from HttpUtil.getRemoteClientIp; a match writes a
        // no-access UploadFileException as JSON and stops.
        if (IpBlackList.getInstance().isInFileBlackList(remoteClientIp)) {
            writeErrorJsonResponse(
                    UploadFileException.noAccessUploadFileException(
                            "No access to upload file"), response);
            return;
        }
        try {
            List<FileItem> fileItems = getFileItem(request);
            if (fileItems.isEmpty()) {
                return;
            }
            FileItem fileItem = fileItems.get(0);

            // The wrapper is what checkUploadFile and uploadFile receive, and getQingFileContext
            // is read from the same wrapper afterwards, so it must stay one object across both
            // steps.
            FileItemWrapper fileItemWrapper = new FileItemWrapper(fileItem);
            checkUploadFile(fileItemWrapper);

            QingContext qingContext = new QingIntegratedContext();
            String appId = request.getParameter(APP_ID);
            appId = getCurrentAppId(appId);
            byte[] uploadResult = uploadFile(qingContext, appId, fileItemWrapper);
            if (uploadResult == null) {
                writeSuccessJsonResponse(ResponseUtil.output(
                        new ResponseErrorWrap(500, "上传失败：服务器返回空结果，请稍后重试")), response, true);
                return;
            }
            String uploadResultJson = new String(uploadResult, StandardCharsets.UTF_8);
            // Any result text containing "errorCode" or "errorMessage" is treated as a failure and
            // sent back unchanged through writeSuccessJsonResponse, leaving the service's error
            // body for the client to read.
            if (uploadResultJson.contains("errorCode")
                    || uploadResultJson.contains(ERROR_MESSAGE)) {
                writeSuccessJsonResponse(uploadResult, response, true);
                return;
            }

            Map<String, String> result = new HashMap<String, String>();

            HashMap<String, String> uploadResultMap = (HashMap<String, String>)
                    JsonUtil.decodeFromString(uploadResultJson, HashMap.class);
            // The upload result's "data" entry is taken as the file URL.
            result.put("fileUrl", uploadResultMap.get("data"));

            QingFileContext qingFileContext = fileItemWrapper.getQingFileContext();
            String extensionInfo = qingFileContext.getExtensionInfo();
            // Blank extension info becomes null; otherwise it is Base64-encoded with
            // StringUtils.encodeToBase64String before being returned.
            result.put("extensionPluginInfo", StringUtils.isBlank(extensionInfo) ? null
                    : StringUtils.encodeToBase64String(extensionInfo));

            writeSuccessJsonResponse(ResponseUtil.output(new ResponseSuccessWrap(result)),
                    response, true);
        } catch (IOException e) {
            writeErrorJsonResponse(e, response);
        } catch (FileUploadException e) {
            writeErrorJsonResponse(e, response);
        } catch (AbstractQingException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    /**
     * loadImg, loadCode, loadFontFile, loadFontLibCss and loadFontLibJs share one shape:
     * checkAnonymousUser, a fresh QingIntegratedContext, then the inherited loader under "qing",
     * with an AbstractQingException written as a JSON error.
     */
    public void loadImg(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            checkAnonymousUser();
            QingContext qingContext = new QingIntegratedContext();
            protectedLoadImg(qingContext, DEFAULT_APP_ID, request, response);
        } catch (AbstractQingException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    public void loadCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            checkAnonymousUser();
            QingContext qingContext = new QingIntegratedContext();
            protectedLoadCode(qingContext, DEFAULT_APP_ID, request, response);
        } catch (AbstractQingException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    /**
     * Builds a context and hands the request to protectedDownload under "qing"; any exception
     * other than the declared IOException propagates.
     */
    public void download(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        QingContext qingContext = new QingIntegratedContext();
        protectedDownload(qingContext, DEFAULT_APP_ID, request, response);
    }

    /**
     * Forwards to the light-app page with dispatcherToUrl instead of a redirect, after the upgrade
     * check.
     */
    public void doLappPreviewEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            dispatcherToUrl(request, response, QING_LIGHTAPP_HTML);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Opens a published analysis in the light app. Private accounts are handed off first; then a
     * home-page request goes to the light-app home with a context token; otherwise the license is
     * checked unless the "li" value matches, and either the publish is removed (rm=dpi) or the
     * runtime publish info is loaded and the client is redirected to the light-app page with its
     * parameters.
     */
    public void doLappEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        // isLappPrivateEntrance decides from a system property and the current account; when it is
        // true the private flow handles the whole request.
        if (isLappPrivateEntrance(request)) {
            doLappPrivateEntrance(request, response);
            return;
        }
        String appType = request.getParameter(APP_TYPE);
        String sharingTargetId = request.getParameter(SHARING_TARGET_ID);
        String dingdingAppType = request.getParameter(DING_DING_APP_TYPE);
        String qingLightAppHomePage = request.getParameter(QING_LIGHT_APP_HOME_PAGE);
        String qingAppType = request.getParameter(QING_APP_TYPE);
        // "qingAppType" is used only as a fallback when appType is blank.
        if (StringUtils.isBlank(appType) && StringUtils.isNotBlank(qingAppType)) {
            appType = qingAppType;
        }

        boolean isQingLightAppHomePage = false;
        // When the lowercase apptype parameter equals DINGDING and there is no sharingTargetId,
        // appType is forced to "dingdingoffline" and the home-page branch is taken regardless of
        // qingLightAppHomePage.
        if (DINGDING.equals(dingdingAppType) && StringUtils.isBlank(sharingTargetId)) {
            appType = DINGDING_OFFLINE;
            isQingLightAppHomePage = true;
        } else {
            isQingLightAppHomePage = TRUE.equals(qingLightAppHomePage);
        }
        if (isQingLightAppHomePage) {
            try {
                // GET_LAPP_CONTEXT_TOKEN returns data with lappHomePageUrl, token and
                // datacenterUUID; the redirect is that home URL with appType, token and
                // datacenterUUID appended. An IOException here is only logged, so the client
                // receives no redirect.
                Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService",
                        GET_LAPP_CONTEXT_TOKEN, new Object[] {appType});
                Map<String, String> data = (Map<String, String>) resultMap.get("data");
                String redirect = data.get(LAPP_HOME_PAGE_URL);
                redirect = URLUtil.appendParamToUrl(redirect, APP_TYPE, appType);
                redirect = URLUtil.appendParamToUrl(redirect, TOKEN, data.get(TOKEN));
                redirect = URLUtil.appendParamToUrl(redirect, DATACENTERUUID, data.get(DATACENTERUUID));
                response.sendRedirect(redirect);
                return;
            } catch (IOException e) {
                LogUtil.error(e.getMessage(), e);
                return;
            }
        }

        boolean checkForShare = true;
        String analysisId = request.getParameter(QING_ANALYSIS_ID);
        String li = request.getParameter(LICENSE);
        // If "li" is present, the value returned by SphixUtil.aa must start with the analysisId
        // and end with "f" to skip the publish license check; a mismatch leaves checkForShare
        // true, and an InvalidCipherTextException sends the request to handlerException.
        if (li != null) {
            try {
                li = SphixUtil.aa(li);
                if (li.startsWith(analysisId) && li.endsWith("f")) {
                    checkForShare = false;
                }
            } catch (InvalidCipherTextException e) {
                handlerException(request, response, e);
                return;
            }
        }
        try {
            String fId = request.getParameter(PUBLISH_ID);
            // checkLicenseForPublish runs against "qing" with the publishId parameter; a failure
            // lands in handlerLappException.
            if (checkForShare) {
                checkLicenseForPublish(DEFAULT_APP_ID, fId);
            }
            String remoteMethod = request.getParameter(REMOTE_METHOD);
            String view = request.getParameter(VIEW);
            // With rm=dpi the publish info is deleted using fid and publishTargetType "2", and the
            // service bytes are written as JSON instead of a redirect.
            if (DPI.equals(remoteMethod)) {
                // 禁用分享
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(FID, fId);
                params.put(PUBLISH_TARGET_TYPE, "2");

                byte[] result = (byte[]) QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService",
                        DELETE_PUBLISH_INFO_METHOD, new Object[] {params});
                writeSuccessJsonResponse(result, response, true);
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(PUBLISH_ID, fId);
                // "shared" is "true" whenever the converted li value is non-blank, which tells the
                // service the request came through a shared link.
                params.put("shared", String.valueOf(StringUtils.isNotBlank(li)));
                byte[] result = (byte[]) QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService",
                        GET_RUNTIME_PUBLISH_INFO_FOR_LAPPDSB, new Object[] {params});
                String res = new String(result, Charset.forName("utf-8"));
                Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
                // An error result is decoded a second time as ResponseErrorWrap so its numeric
                // code and message reach handlerError.
                if (resultMap.containsKey("errorCode")) {
                    ResponseErrorWrap responseErrorWrap = (ResponseErrorWrap) JsonUtil.decodeFromString(res,
                            ResponseErrorWrap.class);
                    handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()),
                            responseErrorWrap.getErrorMessage());
                    return;
                }

                Map<String, Object> data = (Map) resultMap.get("data");
                String publishName = data.get(PUBLISH_NAME).toString();

                String title = Messages.getMLS(LIGHTAPP_RESOURCE_ID, "移动轻应用-", Messages.ProjectName.QING_WEBACTIONS);
                // The page title is the localized prefix plus the publish name, and the URL base
                // comes from createLappSafetyURL.
                ISafetyURL safetyURL = createLappSafetyURL(request, title + publishName, QING_LIGHTAPP_HTML);
                safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
                safetyURL.appendParamToUrl(PUBLISH_ID, fId);
                safetyURL.appendParamToUrl(BIZ_TAG, fId);
                safetyURL.appendParamToUrl(QING_ANALYSIS_ID, analysisId);
                safetyURL.appendParamToUrl(REFRESH, request.getParameter(REFRESH));
                safetyURL.appendParamToUrl(PORTRAIT, request.getParameter(PORTRAIT));
                safetyURL.appendParamToUrl(ACCESS_TOKEN, request.getParameter(ACCESS_TOKEN));
                String publishSourceType = data.get(PUBLISH_SOURCE_TYPE).toString();
                // Only dashboard and extreport sources put publishSourceType on the URL; extreport
                // also passes the report id from tagId, a fixed "card-mobile" scene and the
                // isFullScreen flag.
                if (DASHBOARD.equals(publishSourceType) || EXTREPORT.equals(publishSourceType)) {
                    safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
                }
                if (EXTREPORT.equals(publishSourceType)) {
                    safetyURL.appendParamToUrl(EXTREPORT_ID, (String) data.get(TAG_ID));
                    safetyURL.appendParamToUrl(EXHIBITION_SCENE, "card-mobile");
                    safetyURL.appendParamToUrl(IS_FULL_SCREEN, request.getParameter(IS_FULL_SCREEN));
                }
                if (!StringUtils.isEmpty(sharingTargetId)) {
                    safetyURL.appendParamToUrl(SHARING_TARGET_ID, sharingTargetId);
                }
                if (!StringUtils.isEmpty(view)) {
                    safetyURL.appendParamToUrl(VIEW, view);
                }
                if (!StringUtils.isEmpty(appType)) {
                    safetyURL.appendParamToUrl(APP_TYPE, appType);
                }
                String ddOrientation = request.getParameter(DINGDING_ORIENTATION);
                if (StringUtils.isNotBlank(ddOrientation)) {
                    safetyURL.appendParamToUrl(DINGDING_ORIENTATION, ddOrientation);
                }
                safetyURL.appendParamToUrl(ACCESS_TOKEN, RequestContext.get().getGlobalSessionId());
                safetyURL.appendParamToUrl(TIME, request.getParameter(TIME));
                safetyURL.appendParamToUrl(YZJ_PORTAL, request.getParameter(YZJ_PORTAL));
                safetyURL.sendRedirect(response);
            }
        } catch (Exception e) {
            // Every failure in this flow goes to the light-app error page rather than the standard
            // one.
            handlerLappException(request, response, e);
        }
    }

    /**
     * Redirects to the card selection page, passing singleSelect and supportDsb through from the
     * request.
     */
    public void doCardSelectEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkAnonymousUser();
            ISafetyURL safetyURL = createSafetyURL(request,
                    Messages.getMLS(QING_CARDS_SETTING_ID, "轻分析卡片配置",
                            Messages.ProjectName.QING_WEBACTIONS),
                    QING_CARD_SELECT_HTML);

            safetyURL.appendParamToUrl(SINGLE_SELECT, request.getParameter(SINGLE_SELECT));
            safetyURL.appendParamToUrl(SUPPORT_DSB, request.getParameter(SUPPORT_DSB));
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }

    }

    /**
     * Imports preset content once per tenant and account for the life of the class. Missing tenant
     * or account ids skip the import. Example: tenant "t1" and account "a1" give the key
     * "Qing.Preset.Finishedt1-a1"; once it maps to "FINISHED", later calls return at once.
     */
    public void syncExecutePresetPkg() {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        if (tenantId == null || accountId == null) {
            return;
        }
        String finishedCacheKey = CACHE_KEY_FINISHED + tenantId + "-" + accountId;
        if (null != finishedCacheKey) {
            String status = presetCacheMap.get(finishedCacheKey);
            if (STATUS_FINISHED.equals(status)) {
                return;
            }
            // The key is marked finished only after invokeBOSService returns; an exception is
            // swallowed and the key removed, so the next call tries the import again.
            try {
                DispatchServiceHelper.invokeBOSService(QING_APP_ID, "QingService",
                        "importPreset", new Object[] {});
                presetCacheMap.put(finishedCacheKey, STATUS_FINISHED);
            } catch (Exception e) {
                presetCacheMap.remove(finishedCacheKey);
            }
        }
    }

    /**
     * Opens a published card. After the upgrade, license and replicated-login checks it loads the
     * runtime publish info and picks one of three pages: the dashboard card page for dashboard
     * sources, the desktop card page, or the light-app page when isMobile is "true". Any error
     * ends on the card error page, never on handlerError.
     */
    public void doCardEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        String cardName = request.getParameter(CARD_NAME);
        try {
            String isMobile = request.getParameter(IS_MOBILE);
            String publishId = request.getParameter(PUBLISH_ID);
            // License then replicated login run before the service call; an exception from either
            // goes straight to the catch below.
            checkLicenseForPublish(DEFAULT_APP_ID, publishId);
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID,
                    "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] {publishId});
            String title = Messages.getMLS(QING_ANALYSIS_CARDS_ID, "轻分析卡片-",
                    Messages.ProjectName.QING_WEBACTIONS);
            ISafetyURL safetyURL = null;
            // A service error goes to the card error page with errorCode and, when present,
            // errorMessage; the card name there is still the raw request value.
            if (resultMap.containsKey("errorCode")) {
                safetyURL = createSafetyURL(request, title + cardName, QING_CARD_ERROR_HTML);
                safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
                safetyURL.appendParamToUrl("errorCode",
                        resultMap.get("errorCode").toString());
                Object errorMessage = resultMap.get(ERROR_MESSAGE);
                if (errorMessage != null) {
                    safetyURL.appendParamToUrl(ERROR_MESSAGE, errorMessage.toString());
                }
                safetyURL.appendParamToUrl(CARD_NAME, cardName);
                safetyURL.sendRedirect(response);
                return;
            }
            Map<String, Object> data = (Map) resultMap.get("data");
            cardName = data.get(PUBLISH_NAME).toString();
            String publishSourceType = data.get(PUBLISH_SOURCE_TYPE).toString();
            String publishTargetType = data.get(PUBLISH_TARGET_TYPE).toString();
            String haveToCarryData = data.get(HAVE_TO_CARRY_DATA).toString();
            String isPreset = data.get(IS_PRESET).toString();
            // From here on, cardName is the Base64 form of the publish name; the dashboard branch
            // uses it alone as the title, while the others prefix the localized title.
            cardName = StringUtils.encodeToBase64String(cardName);
            if (DASHBOARD.equals(publishSourceType)) {
                safetyURL = createSafetyURL(request, cardName, QING_CARD_DSB_HTML);
                safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
                safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
                safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);
                safetyURL.appendParamToUrl(IS_PRESET, isPreset);
                safetyURL.appendParamToUrl(CARD_NAME, cardName);
            } else if (!Boolean.parseBoolean(isMobile)) {
                safetyURL = createSafetyURL(request, title + cardName, QING_CARD_HTML);
                String tag = UUID.randomUUID().toString();
                safetyURL.appendParamToUrl(TAG, tag);
                safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
                safetyURL.appendParamToUrl(BIZ_TAG, publishId);
                String cardId = request.getParameter(CARD_ID);
                // The request's cardId becomes schemaAdditionalTag, so separate cards of the same
                // publish can keep separate schemas under the same bizTag.
                safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, cardId);
                safetyURL.appendParamToUrl(CARD_NAME, cardName);
            } else {
                safetyURL = createLappSafetyURL(request, title + cardName, QING_LIGHTAPP_HTML);
                safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
                safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
                safetyURL.appendParamToUrl(BIZ_TAG, publishId);
                safetyURL.appendParamToUrl(SKIN, IERP_BLUE);
                safetyURL.appendParamToUrl(VIEW, "10");
                safetyURL.appendParamToUrl(CARD_NAME, cardName);
                // The mobile page also receives the encoded session token under TOKEN_PREFIX; view
                // "10" and skin ierp_blue are fixed values for this page.
                EncryptAccessTokenURLAppender.appendParamToUrl(safetyURL);
            }
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            // Non-Qing exceptions are wrapped in RemoteCallFailException so that an error code is
            // always available. If the failure came after the Base64 step, cardName already holds
            // the encoded publish name here.
            Throwable error = e;
            ISafetyURL safetyURL = createSafetyURL(request, cardName, QING_CARD_ERROR_HTML);

            if (!(error instanceof AbstractQingException)) {
                error = new RemoteCallFailException(error);
            }
            safetyURL.appendParamToUrl("errorCode", "" +
                    ((AbstractQingException) error).getErrorCode());
            safetyURL.appendParamToUrl(ERROR_MESSAGE, error.getMessage());
            safetyURL.appendParamToUrl(CARD_NAME, cardName);
            try {
                safetyURL.sendRedirect(response);
            } catch (IOException e1) {
                LogUtil.error(e1.getMessage(), e1);
            }
        }
    }

    /**
     * Opens a card placed as a form control. It cleans invalid control references, resolves
     * ctrlRefId to publishId, ctrlId and formId, checks the publish license, loads runtime publish
     * info and redirects to the card page with scene, bizTag and schemaAdditionalTag derived from
     * the control when the request lacks them.
     */
    public void doDevCtrlCardEntrance(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (isUpgrading(request, response)) {
            return;
        }
        String cardName = request.getParameter(CTRL_NAME);
        try {
            boolean mobileCtrl = Boolean.parseBoolean(request.getParameter(MOBILE_CTRL));

            // 移动端控件不校验重复登录
            if (!mobileCtrl) {
                LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            }
            // 清理无效引用
            QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", CLEAR_INVALID_CARD_CTRL_REF,
                    new Object[] {});

            // The cleanup dispatch just above runs before this lookup, so a reference removed by
            // it is reported as an unset card source.
            String ctrlRefId = request.getParameter(CARD_CTRL_REF);
            String title = Messages.getMLS(QING_ANALYSIS_CARDS_ID, "轻分析卡片-",
                    Messages.ProjectName.QING_WEBACTIONS);
            // Empty, "undefined" and "null" all count as no reference and lead to the error page
            // with errorCode unsetCardSource.
            if (StringUtils.isEmpty(ctrlRefId) || UNDEFINED.equals(ctrlRefId)
                    || NULL.equals(ctrlRefId)) {
                // 未设置
                ISafetyURL safetyURL = createSafetyURL(request, title, QING_CARD_ERROR_HTML);
                safetyURL.appendParamToUrl("errorCode", UNSET_CARD_SOURCE);
                safetyURL.sendRedirect(response);
                return;
            }

            Map<String, String> refInfo = (Map<String, String>)
                    QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService",
                            GET_REF_INFO_BY_REFID, new Object[] {ctrlRefId});

            // A null or empty map from the lookup means the reference no longer resolves, and it
            // is handled the same as an unset source.
            if (refInfo == null || refInfo.isEmpty()) {
                ISafetyURL safetyURL = createSafetyURL(request, title, QING_CARD_ERROR_HTML);
                safetyURL.appendParamToUrl("errorCode", UNSET_CARD_SOURCE);
                safetyURL.sendRedirect(response);
                return;
            }

            String publishId = refInfo.get(PUBLISH_ID);
            String ctrlId = refInfo.get(DEV_CTRL_ID);
            String formId = refInfo.get(DEV_FORM_ID);

            // The license check uses the publishId from the reference, not a request parameter.
            checkLicenseForPublish(DEFAULT_APP_ID, publishId);
            Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID,
                    "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] {publishId});
            ISafetyURL safetyURL = null;
            // Unlike doCardEntrance, the error page here gets no errorMessage.
            if (resultMap.containsKey("errorCode")) {
                safetyURL = createSafetyURL(request, title + cardName, QING_CARD_ERROR_HTML);
                safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
                safetyURL.appendParamToUrl("errorCode",
                        resultMap.get("errorCode").toString());
                safetyURL.appendParamToUrl(CARD_NAME, cardName);
                safetyURL.sendRedirect(response);
            } else {
                safetyURL = createSafetyURL(request, title + cardName, QING_CARD_HTML);
                String tag = UUID.randomUUID().toString();
                safetyURL.appendParamToUrl(TAG, tag);
                safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
                safetyURL.appendParamToUrl(CARD_NAME, StringUtils.encodeToBase64String(cardName));
                safetyURL.appendParamToUrl(CARD_CTRL_REF, ctrlRefId);
                safetyURL.appendParamToUrl(HAS_CUSTOM_SCHEMA,
                        request.getParameter(HAS_CUSTOM_SCHEMA));
                safetyURL.appendParamToUrl(CTRL_NAME, request.getParameter(CTRL_NAME));

                // A request bizTag wins; only when it is empty is one built by
                // getCardCtrlSchemaBizTag from publishId, formId and ctrlId.
                String bizTag = request.getParameter(BIZ_TAG);
                if (StringUtils.isEmpty(bizTag)) {
                    // 未传bizTag时按发布ID和控件信息生成
                    bizTag = getCardCtrlSchemaBizTag(publishId, formId, ctrlId, request);
                }

                safetyURL.appendParamToUrl(BIZ_TAG, bizTag);
                // Mobile controls get the mobileCtrl or mobileCtrl_FullScreen scene and no
                // schemaAdditionalTag; desktop controls get the devctrl scene, a
                // schemaAdditionalTag and hasMainView.
                if (mobileCtrl) {
                    boolean fullScreen = Boolean.parseBoolean(
                            request.getParameter(FULLSCREEN));
                    if (fullScreen) {
                        safetyURL.appendParamToUrl(CARD_SCENE, MOBILE_CTRL_FULLSCREEN);
                    } else {
                        safetyURL.appendParamToUrl(CARD_SCENE, MOBILE_CTRL);
                    }
                } else {
                    safetyURL.appendParamToUrl(CARD_SCENE, DEV_CTRL);

                    String schemaAdditionalTag = request.getParameter(SCHEMA_ADDITIONAL_TAG);
                    if (StringUtils.isEmpty(schemaAdditionalTag)) {
                        schemaAdditionalTag = getCardCtrlSchemaAdditionalTag(formId, ctrlId, request);
                    }
                    safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, schemaAdditionalTag);
                    safetyURL.appendParamToUrl(HAS_MAIN_VIEW, request.getParameter(HAS_MAIN_VIEW));
                }

                // 有pageId时附带消息节点ID
                String pageId = request.getParameter(PAGE_ID);
                // The reference id is passed as qingMsgNodeId only when the request has a pageId.
                if (StringUtils.isNotEmpty(pageId)) {
                    safetyURL.appendParamToUrl("qingMsgNodeId", ctrlRefId);
                }
                String parentPageId = request.getParameter(PARENT_PAGEID);
                if (StringUtils.isNotEmpty(parentPageId)) {
                    safetyURL.appendParamToUrl(PARENT_PAGEID, parentPageId);
                }
                safetyURL.sendRedirect(response);
            }
        } catch (Exception e) {
            // Same recovery as doCardEntrance: wrap non-Qing errors in RemoteCallFailException and
            // redirect to the card error page, only logging if that redirect fails.
            Throwable error = e;
            ISafetyURL safetyURL = createSafetyURL(request, cardName, QING_CARD_ERROR_HTML);

            if (!(error instanceof AbstractQingException)) {
                error = new RemoteCallFailException(error);
            }
            safetyURL.appendParamToUrl("errorCode", "" +
                    ((AbstractQingException) error).getErrorCode());
            safetyURL.appendParamToUrl(ERROR_MESSAGE, error.getMessage());
            safetyURL.appendParamToUrl(CARD_NAME, cardName);
            try {
                safetyURL.sendRedirect(response);
            } catch (IOException e1) {
                LogUtil.error(e1.getMessage(), e1);
            }
        }
    }

    /**
     * Checks the general license and theme permission, then opens the subject card page with
     * schema, cache and filter parameters passed through.
     */
    public void doSubjectCardEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            String themeId = request.getParameter(THEME_Id);
            byte[] result = (byte[]) QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService",
                    CHECK_THEME_PERMISSION, new Object[] {themeId});
            String res = new String(result, StandardCharsets.UTF_8);
            Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
            // The permission result is JSON text; an errorCode key means no access, and the text
            // is decoded again as ResponseErrorWrap for handlerError.
            if (resultMap.containsKey("errorCode")) {
                ResponseErrorWrap responseErrorWrap = (ResponseErrorWrap) JsonUtil.decodeFromString(res,
                        ResponseErrorWrap.class);
                handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()),
                        responseErrorWrap.getErrorMessage());
            } else {
                String tag = request.getParameter(TAG);
                String schemaType = request.getParameter(SCHEMA_TYPE);
                String schemaId = request.getParameter(SCHEMA_ID);
                String isFirstFromCache = request.getParameter(IS_FIRST_FROM_CACHE);
                String filterCacheKey = request.getParameter(FILTER_CACHE_KEY);
                String title = Messages.getMLS(QING_ANALYSIS_CARDS_ID, "轻分析卡片-",
                        Messages.ProjectName.QING_WEBACTIONS);
                // A missing or empty tag is replaced by a random UUID, and the tag is also
                // appended to the page title.
                if (StringUtils.isEmpty(tag)) {
                    tag = UUID.randomUUID().toString();
                }
                ISafetyURL safetyURL = createSafetyURL(request, title + tag, QING_CARD_SUBJECT_HTML);
                safetyURL.appendParamToUrl(TAG, tag);
                safetyURL.appendParamToUrl(THEME_Id, themeId);
                safetyURL.appendParamToUrl(SCHEMA_TYPE, schemaType);
                safetyURL.appendParamToUrl(SCHEMA_ID, schemaId);
                safetyURL.appendParamToUrl(IS_FIRST_FROM_CACHE, isFirstFromCache);
                safetyURL.appendParamToUrl(FILTER_CACHE_KEY, filterCacheKey);
                safetyURL.sendRedirect(response);
            }
        } catch (Exception e) {
            handlerException(request, response, e);
        }

    }

    public void doEditSquareCardEntrance(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
        doEditSquareAndAnalysisCardEntrance(request, response, QING_CARD_SQUARE_HTML);
    }

    public void doEditAnalysisCardEntrance(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
        doEditSquareAndAnalysisCardEntrance(request, response, QING_CARD_ANALYSIS_HTML);
    }

    /**
     * Shared by the square and analysis card editors. After license, login and publish-permission
     * checks it loads card info for the publishId and redirects to htmlName with theme and publish
     * data. The card scene decides where bizTag and schemaAdditionalTag come from.
     */
    private void doEditSquareAndAnalysisCardEntrance(HttpServletRequest request,
            HttpServletResponse response, String htmlName) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            String publishId = request.getParameter(PUBLISH_ID);
            checkLicenseForPublish(DEFAULT_APP_ID, publishId);
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            // getRuntimePublishInfoAndCheckPerm has already written the error when it returns
            // null, so this method must stop without writing again.
            if (null == getRuntimePublishInfoAndCheckPerm(request, response)) {
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put(PUBLISH_ID, publishId);

            Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService",
                    LOAD_CARD_INFO, new Object[] {params});
            if (resultMap.containsKey("errorCode")) {
                String errorCode = resultMap.get("errorCode").toString();
                handlerError(request, response, errorCode, "");
                return;
            }

            Map<String, String> data = (Map<String, String>) resultMap.get("data");
            String title = request.getParameter(TITLE);

            ISafetyURL safetyURL = createSafetyURL(request, title, htmlName);

            String tag = request.getParameter(TAG);
            if (tag == null) {
                tag = UUID.randomUUID().toString();
            }
            safetyURL.appendParamToUrl(TAG, tag);
            safetyURL.appendParamToUrl(PUBLISH_ID, publishId);

            String themeId = data.get(THEME_Id);
            String themeName = data.get(THEME_NAME);
            safetyURL.appendParamToUrl(THEME_Id, themeId);
            safetyURL.appendParamToUrl(THEME_NAME, themeName);
            String publishSourceType = data.get(PUBLISH_SOURCE_TYPE);
            safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);

            String haveToCarryData = data.get(HAVE_TO_CARRY_DATA);
            safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);

            String isPreset = data.get(IS_PRESET);
            safetyURL.appendParamToUrl(IS_PRESET, isPreset);

            // isFirstFromCache is always "true" for this editor.
            safetyURL.appendParamToUrl(IS_FIRST_FROM_CACHE, TRUE);

            String cardScene = request.getParameter(CARD_SCENE);
            // For the devctrl scene the request's bizTag and schemaAdditionalTag are forwarded as
            // is; only the square page also receives the scene, cardCtrlPageId and hasMainView.
            if (DEV_CTRL.equals(cardScene)) {
                if (QING_CARD_SQUARE_HTML.equals(htmlName)) {
                    safetyURL.appendParamToUrl(CARD_SCENE, cardScene);
                    safetyURL.appendParamToUrl(CARD_CTRL_PAGE_ID, request.getParameter(CARD_CTRL_PAGE_ID));
                    safetyURL.appendParamToUrl(HAS_MAIN_VIEW, request.getParameter(HAS_MAIN_VIEW));
                }

                // 补bizTag和schemaAdditionalTag
                safetyURL.appendParamToUrl(BIZ_TAG, request.getParameter(BIZ_TAG));
                safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG,
                        request.getParameter(SCHEMA_ADDITIONAL_TAG));
            } else {
                // Outside the devctrl scene, the square page gets the grid container ids, and both
                // pages use publishId as bizTag and cardId as schemaAdditionalTag.
                if (QING_CARD_SQUARE_HTML.equals(htmlName)) {
                    String gridContainerPageId = request.getParameter(GRID_CONTAINER_PAGE_ID);
                    String gridContainerCardId = request.getParameter(GRID_CONTAINER_CARD_ID);
                    safetyURL.appendParamToUrl(GRID_CONTAINER_PAGE_ID, gridContainerPageId);
                    safetyURL.appendParamToUrl(GRID_CONTAINER_CARD_ID, gridContainerCardId);
                }
                // 以发布ID作为bizTag
                String cardId = request.getParameter(CARD_ID);
                safetyURL.appendParamToUrl(BIZ_TAG, publishId);
                safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, cardId);
            }

            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Builds the schema additional tag for a desktop card control from the control and the current
     * user. Example: formId "f1", ctrlId "c1", tenant "t", account "a", user "u" gives
     * "_cardctrl_f1_c1_t_a_u"; with a custom schema the control part is dropped, giving "_t_a_u";
     * at design time the result is "".
     */
    private String getCardCtrlSchemaAdditionalTag(String formId, String ctrlId,
            HttpServletRequest request) {
        // 设计态不区分additionalTag
        if (Boolean.parseBoolean(request.getParameter(DESIGN_TIME))) {
            return "";
        }
        QingIntegratedContext qingContext = new QingIntegratedContext();
        StringBuilder sb = new StringBuilder();
        // 非自定义视图时附带控件标识
        if (!this.hasCustomSchema(request)) {
            sb.append("_");
            sb.append(CARD_CTRL);
            sb.append('_');
            sb.append(formId);
            sb.append('_');
            sb.append(ctrlId);
        }
        // The tenant, account and user suffix is always added outside design time, so each user
        // gets an own schema slot.
        sb.append("_");
        sb.append(qingContext.getTenantId());
        sb.append('_');
        sb.append(qingContext.getAccountId());
        sb.append('_');
        sb.append(qingContext.getUserId());
        return sb.toString();
    }

    /**
     * Example: publishId "p1", formId "f1", ctrlId "c1" gives "p1_cardctrl_f1_c1" when
     * hasCustomSchema is true and plain "p1" otherwise.
     */
    private String getCardCtrlSchemaBizTag(String publishId, String formId, String ctrlId,
            HttpServletRequest request) {
        // 自定义布局时bizTag为 publishId_cardctrl_formId_ctrlId
        String bizTag = publishId;
        if (hasCustomSchema(request)) {
            StringBuilder sb = new StringBuilder();
            sb.append(bizTag);
            sb.append('_');
            sb.append(CARD_CTRL);
            sb.append('_');
            sb.append(formId);
            sb.append('_');
            sb.append(ctrlId);
            bizTag = sb.toString();
        }
        return bizTag;
    }

    /**
     * True for any non-empty value other than "false", "undefined" and "null"; for example "0" or
     * "yes" count as a custom schema.
     */
    private boolean hasCustomSchema(HttpServletRequest request) {
        String hasCustomSchema = request.getParameter(HAS_CUSTOM_SCHEMA);
        return StringUtils.isNotEmpty(hasCustomSchema)
                && !FALSE.equals(hasCustomSchema)
                && !UNDEFINED.equals(hasCustomSchema)
                && !NULL.equals(hasCustomSchema);
    }

    // 开发态编辑，根据表单ID和控件ID查询引用信息
    public void doEditCardCtrlAPEntrance(HttpServletRequest request, HttpServletResponse response) {
        // Looks up the reference by formId and ctrlId; a null map or an empty ctrlRefId is
        // reported as an unset card source before any license check.
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            String ctrlId = request.getParameter(DEV_CTRL_ID);
            String formId = request.getParameter(DEV_FORM_ID);
            Map<String, String> refInfos = (Map<String, String>) QingMServiceDispatcher
                    .dispatch(DEFAULT_APP_ID, "QingService",
                            GET_CARD_CTRL_REF_INFO_BY_CTRLID, new Object[] {formId, ctrlId});

            if (refInfos == null || StringUtils.isEmpty(refInfos.get(CARD_CTRL_REF))) {
                // 未设置卡片来源
                handlerError(request, response, UNSET_CARD_SOURCE, "");
                return;
            }

            String publishId = refInfos.get(PUBLISH_ID);

            checkLicenseForPublish(DEFAULT_APP_ID, publishId);

            Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID,
                    "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] {publishId});
            // An errorMessage that is absent is passed to handlerError as an empty string.
            if (resultMap.containsKey("errorCode")) {
                String errorCode = resultMap.get("errorCode").toString();
                Object errorMsg = resultMap.get(ERROR_MESSAGE);
                String errMsg = errorMsg == null ? "" : errorMsg.toString();
                handlerError(request, response, errorCode, errMsg);
                return;
            }

            ISafetyURL safetyURL =
                    createSafetyURL(request, (String) ((Map) resultMap.get("data")).get(PUBLISH_NAME),
                            QING_CARD_SQUARE_HTML);

            String tag = request.getParameter(TAG);
            if (tag == null) {
                tag = UUID.randomUUID().toString();
            }
            // Always opens the square editor, with publishId as bizTag and the control's reference
            // id from the lookup.
            safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
            safetyURL.appendParamToUrl(BIZ_TAG, publishId);
            safetyURL.appendParamToUrl(IS_FIRST_FROM_CACHE, TRUE);
            safetyURL.appendParamToUrl(TAG, tag);
            safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG,
                    request.getParameter(SCHEMA_ADDITIONAL_TAG));
            safetyURL.appendParamToUrl(CARD_CTRL_REF,
                    refInfos.get(CARD_CTRL_REF));
            String cardScene = request.getParameter(CARD_SCENE);
            safetyURL.appendParamToUrl(CARD_SCENE, cardScene);

            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Opens the embedded view for a bill form after the replicated-login and embedded license
     * checks; pageId doubles as the tag, billFormId as bizTag, and the request's "appId" is
     * forwarded as refAppId.
     */
    public void doQingViewEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            String billFormId = request.getParameter(BILL_FORM_ID);
            String pageId = request.getParameter(PAGE_ID);
            String refAppId = request.getParameter("appId");
            checkLicenseForEmbeded(billFormId, pageId, null);
            String title = Messages.getMLS(QING_VIEW_ID, "轻分析视图-",
                    Messages.ProjectName.QING_WEBACTIONS);
            ISafetyURL safetyURL = createSafetyURL(request, title + billFormId,
                    QING_EMBEDDED_VIEW_HTML);
            safetyURL.appendParamToUrl(PAGE_ID, pageId);
            safetyURL.appendParamToUrl(TAG, pageId);
            safetyURL.appendParamToUrl(BIZ_TAG, billFormId);
            safetyURL.appendParamToUrl(FORM_TYPE, QING_VIEW_VALUE);
            safetyURL.appendParamToUrl("refAppId", refAppId);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            // handlerExceptionForClosable is used for the embedded and standalone pages instead of
            // handlerException.
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Same as doQingViewEntrance but for a control: ctrKey joins the license check and the title
     * and is forwarded, and schemaAdditionalTag comes from the request.
     */
    public void doQingControlEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            String billFormId = request.getParameter(BILL_FORM_ID);
            String schemaAdditionalTag = request.getParameter(SCHEMA_ADDITIONAL_TAG);
            String pageId = request.getParameter(PAGE_ID);
            String refAppId = request.getParameter("appId");
            String ctrKey = request.getParameter(CTR_KEY);
            checkLicenseForEmbeded(billFormId, pageId, ctrKey);
            String title = Messages.getMLS(QING_ANALYSIS_CONTROL, "轻分析控件-",
                    Messages.ProjectName.QING_WEBACTIONS);
            ISafetyURL safetyURL = createSafetyURL(request, title + billFormId + "-" + ctrKey,
                    QING_EMBEDDED_CTRL_HTML);
            safetyURL.appendParamToUrl(TAG, pageId);
            safetyURL.appendParamToUrl(PAGE_ID, pageId);
            safetyURL.appendParamToUrl(BIZ_TAG, billFormId);
            safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, schemaAdditionalTag);
            safetyURL.appendParamToUrl(FORM_TYPE, QING_VIEW_VALUE);
            safetyURL.appendParamToUrl(CTR_KEY, ctrKey);
            safetyURL.appendParamToUrl("refAppId", refAppId);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Opens the no-code card designer for cardId; the tag falls back to a random UUID only when
     * the parameter is absent, and the parameter cache id and client id are passed through.
     */
    public void doNocodecardDesignerEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkAnonymousUser();
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            String cardId = request.getParameter(CARD_ID);
            String paramCacheId = request.getParameter(PARAM_CACHE_ID);
            String kdString = Messages.getMLS(QING_NOCODE_CARD_ID, "无代码统计卡片-",
                    Messages.ProjectName.QING_WEBACTIONS);
            ISafetyURL safetyURL = createSafetyURL(request, kdString + cardId,
                    "qing-nocode-card-designer.html");
            safetyURL.appendParamToUrl(CARD_ID, cardId);
            safetyURL.appendParamToUrl(PARAM_CACHE_ID, paramCacheId);
            String tag = request.getParameter(TAG);
            if (tag == null) {
                tag = UUID.randomUUID().toString();
            }
            safetyURL.appendParamToUrl(TAG, tag);
            safetyURL.appendParamToUrl("cardClientId",
                    request.getParameter("cardClientId"));
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Opens the theme management home page. The AI analysis entrance flag is "true" only when
     * checkQingGPTLicense succeeds; its failure is caught locally and does not block the page.
     */
    public void doThemeManageEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            String defaultThemeGroupName = request.getParameter(DEFAULT);
            ISafetyURL safetyURL = createSafetyURL(request,
                    Messages.getMLS(QING_HOME_PAGE_ID, "轻分析应用首页",
                            Messages.ProjectName.QING_WEBACTIONS),
                    QING_THEME_MANAGE_HTML);
            safetyURL.appendParamToUrl(DEFAULT, defaultThemeGroupName);
            String hasAIAnalysisEntrance;
            try {
                checkQingGPTLicense();
                hasAIAnalysisEntrance = TRUE;
            } catch (AbstractQingException exception) {
                hasAIAnalysisEntrance = FALSE;
            }
            safetyURL.appendParamToUrl("hasAIAnalysisEntrance", hasAIAnalysisEntrance);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Checks the general license, replicated login and theme permission for the themeID key, then
     * opens the data-modeling page with theme and space parameters.
     */
    public void doDataModelingEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());

            String themeId = request.getParameter(THEME_ID);
            byte[] result = (byte[]) QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService",
                    CHECK_THEME_PERMISSION, new Object[] {themeId});
            String res = new String(result, Charset.forName("utf-8"));
            Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
            if (resultMap.containsKey("errorCode")) {
                ResponseErrorWrap responseErrorWrap = (ResponseErrorWrap) JsonUtil.decodeFromString(res,
                        ResponseErrorWrap.class);
                handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()),
                        responseErrorWrap.getErrorMessage());
            } else {
                String title = request.getParameter(TITLE);
                ISafetyURL safetyURL = createSafetyURL(request, title,
                        QING_DATA_MODELING_HTML);
                String themeID = request.getParameter(THEME_ID);
                String isPreset = request.getParameter(IS_PRESET);
                String spaceId = request.getParameter(SPACE_ID);
                String spaceType = request.getParameter(SPACE_TYPE);
                String spaceCreatorId = request.getParameter(SPACE_CREATOR_ID);
                safetyURL.appendParamToUrl(THEME_ID, themeID);
                safetyURL.appendParamToUrl(IS_PRESET, isPreset);
                safetyURL.appendParamToUrl(SPACE_ID, spaceId);
                safetyURL.appendParamToUrl(SPACE_TYPE, spaceType);
                safetyURL.appendParamToUrl(SPACE_CREATOR_ID, spaceCreatorId);
                safetyURL.sendRedirect(response);
            }
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * doThemeAnalysisEntrance and doThemeSquareEntrance differ only in the page passed to the
     * shared routine.
     */
    public void doThemeAnalysisEntrance(HttpServletRequest request, HttpServletResponse response) {
        doThemeSquareAndAnalysisEntrance(request, response, QING_THEME_ANALYSIS_HTML);
    }

    public void doThemeSquareEntrance(HttpServletRequest request, HttpServletResponse response) {
        doThemeSquareAndAnalysisEntrance(request, response, QING_THEME_SQUARE_HTML);
    }

    /**
     * Runs the upgrade and general-license checks before the shared routine; any exception becomes
     * a closable error page.
     */
    private void doThemeSquareAndAnalysisEntrance(HttpServletRequest request,
            HttpServletResponse response, String htmlName) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            doThemeSquareAndAnalysisEntranceWithoutLicense(request, response, htmlName);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Needs the caller to have checked the license first: it only does the replicated-login check
     * and the theme permission. A fresh UUID tag is made on every call, and themeId is sent both
     * as themeId and bizTag, so theme pages store schemas per theme.
     */
    private void doThemeSquareAndAnalysisEntranceWithoutLicense(HttpServletRequest request,
            HttpServletResponse response, String htmlName)
            throws QingLicenseException, IOException {
        LoginUtil.checkReplicatedLogin(new QingIntegratedContext());

        String themeId = request.getParameter(THEME_Id);
        byte[] result = (byte[]) QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService",
                CHECK_THEME_PERMISSION, new Object[] {themeId});
        String res = new String(result, Charset.forName("utf-8"));
        Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
        if (resultMap.containsKey("errorCode")) {
            ResponseErrorWrap responseErrorWrap = (ResponseErrorWrap) JsonUtil.decodeFromString(res,
                    ResponseErrorWrap.class);
            handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()),
                    responseErrorWrap.getErrorMessage());
        } else {
            String title = request.getParameter(TITLE);
            ISafetyURL safetyURL = createSafetyURL(request, title, htmlName);
            String tag = UUID.randomUUID().toString();
            String themeName = request.getParameter(THEME_NAME);
            String isPreset = request.getParameter(IS_PRESET);
            String spaceId = request.getParameter(SPACE_ID);
            String spaceType = request.getParameter(SPACE_TYPE);
            String spaceCreatorId = request.getParameter(SPACE_CREATOR_ID);
            String spaceRoleType = request.getParameter(SPACE_ROLE_TYPE);
            safetyURL.appendParamToUrl(TAG, tag);
            safetyURL.appendParamToUrl(THEME_Id, themeId);
            safetyURL.appendParamToUrl(BIZ_TAG, themeId);
            safetyURL.appendParamToUrl(THEME_NAME, themeName);
            safetyURL.appendParamToUrl(IS_PRESET, isPreset);
            safetyURL.appendParamToUrl(SPACE_ID, spaceId);
            safetyURL.appendParamToUrl(SPACE_TYPE, spaceType);
            safetyURL.appendParamToUrl(SPACE_CREATOR_ID, spaceCreatorId);
            safetyURL.appendParamToUrl(SPACE_ROLE_TYPE, spaceRoleType);
            safetyURL.sendRedirect(response);
        }
    }

    /**
     * Parameters are read before the try so they stay the same for the permission call and the
     * redirect; dashboard permission is checked with dsbId.
     */
    public void doDashboardEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        String dsbId = request.getParameter(DASHBOARD_ID);
        String isPreset = request.getParameter(IS_PRESET);
        String spaceId = request.getParameter(SPACE_ID);
        String spaceType = request.getParameter(SPACE_TYPE);
        String spaceCreatorId = request.getParameter(SPACE_CREATOR_ID);
        String spaceRoleType = request.getParameter(SPACE_ROLE_TYPE);
        try {
            checkLicense();
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            byte[] result = (byte[]) QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService",
                    CHECK_DASHBOARD_PERMISSION, new Object[] {dsbId});
            String res = new String(result, Charset.forName("utf-8"));
            Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
            if (resultMap.containsKey("errorCode")) {
                ResponseErrorWrap responseErrorWrap = (ResponseErrorWrap) JsonUtil.decodeFromString(res,
                        ResponseErrorWrap.class);
                handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()),
                        responseErrorWrap.getErrorMessage());
            } else {
                String title = request.getParameter(TITLE);
                ISafetyURL safetyURL = createSafetyURL(request, title,
                        QING_THEME_DASHBOARD_HTML);
                safetyURL.appendParamToUrl(DASHBOARD_ID, dsbId);
                safetyURL.appendParamToUrl(IS_PRESET, isPreset);
                safetyURL.appendParamToUrl(SPACE_ID, spaceId);
                safetyURL.appendParamToUrl(SPACE_TYPE, spaceType);
                safetyURL.appendParamToUrl(SPACE_CREATOR_ID, spaceCreatorId);
                safetyURL.appendParamToUrl(SPACE_ROLE_TYPE, spaceRoleType);
                safetyURL.sendRedirect(response);
            }
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Requires both the general and the AI license before the shared theme routine opens the AI
     * analysis page.
     */
    public void doThemeAIAnalysisEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            checkQingGPTLicense();
            this.doThemeSquareAndAnalysisEntranceWithoutLicense(request, response,
                    "qing-theme-ai-analysis.html");
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Opens the analysis center after the anonymous-user and replicated-login checks; no license
     * check runs here.
     */
    public void doAnalysisCenterEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkAnonymousUser();
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            ISafetyURL safetyURL = createSafetyURL(request,
                    Messages.getMLS(QING_ANALYSIS_CENTER_ID, "轻分析中心",
                            Messages.ProjectName.QING_WEBACTIONS),
                    QING_ANALYSISCENTER_HTML);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * The appId is normalized by getCurrentAppId for the license check, but
     * getRuntimePublishInfoAndCheckPerm reads the raw appID parameter again for the service call.
     */
    public void doPublishEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            String publishId = request.getParameter(PUBLISH_ID);
            String appId = request.getParameter(APP_ID);
            appId = getCurrentAppId(appId);
            checkLicenseForPublish(appId, publishId);
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            Map<String, Object> publishInfoMap = getRuntimePublishInfoAndCheckPerm(request, response);
            sendRedirectToPublishEntrance(request, response, publishInfoMap);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Unlike doPublishEntrance, no replicated-login check runs, and the license is always checked
     * under "qing".
     */
    public void doPublishedEmailEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            String publishId = request.getParameter(PUBLISH_ID);
            checkLicenseForPublish(DEFAULT_APP_ID, publishId);
            Map<String, Object> publishInfoMap = getRuntimePublishInfoAndCheckPerm(request, response);
            sendRedirectToPublishEntrance(request, response, publishInfoMap);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Picks the publish page from publishTargetType and publishSourceType; a null map means the
     * error was already written. Target type "6" uses the email pages and adds isAnonymousView;
     * other types use the dashboard or analysis page or hand extreport sources to openExtReport.
     */
    private void sendRedirectToPublishEntrance(HttpServletRequest request,
            HttpServletResponse response, Map<String, Object> publishInfoMap) throws Exception {
        if (null != publishInfoMap) {
            String publishId = request.getParameter(PUBLISH_ID);
            String timedPush = request.getParameter(EMAIL_TIMED_PUSH_SCENE);
            String openFrom = request.getParameter(OPEN_FROM);
            Map<String, Object> data = (Map<String, Object>) publishInfoMap.get("data");
            ISafetyURL safetyURL = null;
            String publishName = data.get(PUBLISH_NAME).toString();
            String publishSourceType = data.get(PUBLISH_SOURCE_TYPE).toString();
            String publishTargetType = data.get(PUBLISH_TARGET_TYPE).toString();
            String haveToCarryData = data.get(HAVE_TO_CARRY_DATA).toString();
            String isPreset = data.get(IS_PRESET).toString();
            String tagId = data.get(TAG_ID).toString();
            // Every data field above is read with toString before branching, so each must be
            // present in the publish data for any branch to run.
            if ("6".equals(publishTargetType)) {

                String isAnonymousView = data.get(IS_ANONYMOUS_VIEW).toString();
                if (SUBJECT.equals(publishSourceType) || BILL.equals(publishSourceType)) {
                    safetyURL = createSafetyURL(request, publishName,
                            QING_PUBLISH_EMAIL_ANALYSIS_HTML);
                    safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
                    safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
                    safetyURL.appendParamToUrl(BIZ_TAG, publishId);
                    safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
                    safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);
                    safetyURL.appendParamToUrl(IS_ANONYMOUS_VIEW, isAnonymousView);
                    safetyURL.appendParamToUrl(EMAIL_TIMED_PUSH_SCENE, timedPush);
                } else if (DASHBOARD.equals(publishSourceType)) {
                    safetyURL = createSafetyURL(request, publishName, QING_PUBLISH_DASHBOARD_HTML);
                    safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
                    safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
                    safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
                    safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);
                    safetyURL.appendParamToUrl(IS_ANONYMOUS_VIEW, isAnonymousView);
                    safetyURL.appendParamToUrl(EMAIL_TIMED_PUSH_SCENE, timedPush);
                }
            } else {
                if (DASHBOARD.equals(publishSourceType)) {
                    safetyURL = createSafetyURL(request, publishName, QING_PUBLISH_DASHBOARD_HTML);
                    safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
                    safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
                    safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);
                    safetyURL.appendParamToUrl(IS_PRESET, isPreset);
                    safetyURL.appendParamToUrl(EMAIL_TIMED_PUSH_SCENE, timedPush);
                } else if (SUBJECT.equals(publishSourceType) || BILL.equals(publishSourceType)) {
                    safetyURL = createSafetyURL(request, publishName, QING_PUBLISH_ANALYSIS_HTML);
                    safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
                    safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
                    safetyURL.appendParamToUrl(BIZ_TAG, publishId);
                    safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
                    safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);
                    safetyURL.appendParamToUrl(IS_PRESET, isPreset);
                    safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
                    safetyURL.appendParamToUrl(EMAIL_TIMED_PUSH_SCENE, timedPush);
                    safetyURL.appendParamToUrl(OPEN_FROM, openFrom);
                } else if (EXTREPORT.equals(publishSourceType)) {
                    // openExtReport sends its own redirect or error, so safetyURL stays null and
                    // no second redirect happens.
                    openExtReport(request, response, publishId, tagId, publishName, publishTargetType);
                }
            }
            // A source type matched by no branch leaves safetyURL null, and this method writes
            // nothing at all.
            if (safetyURL != null) {
                safetyURL.sendRedirect(response);
            }
        }
    }

    /**
     * With publishTargetType present the report is opened as published content: license by app id,
     * an optional login check, then the report id is taken from the publish info's tagId instead
     * of the request. Without it, only the report license is checked and extReportId comes from
     * the request.
     */
    public void doExtreportEntrance(HttpServletRequest request, HttpServletResponse response) {
        String publishId = request.getParameter(PUBLISH_ID);
        String extReportId = request.getParameter(EXTREPORT_ID);
        String extReportName = request.getParameter(EXTREPORT_NAME);
        try {
            String publishTargetType = request.getParameter(PUBLISH_TARGET_TYPE);
            if (null != publishTargetType) {
                String appId = request.getParameter(APP_ID);
                appId = getCurrentAppId(appId);
                checkLicenseForPublish(appId, publishId);
                // The replicated-login check runs only when exhibitionScene is present and does
                // not contain "mobile"; a missing scene skips it.
                if (request.getParameter(EXHIBITION_SCENE) != null && !request.getParameter(EXHIBITION_SCENE).contains("mobile")) {
                    LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
                }
                byte[] result = (byte[]) QingMServiceDispatcher.dispatch(appId, "QingService",
                        GET_RUNTIME_PUBLISH_INFO, new Object[] {publishId});
                String res = new String(result, Charset.forName("utf-8"));
                Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
                if (resultMap.containsKey("errorCode")) {
                    handlerExtreportError(request, response, extReportName,
                            resultMap.get("errorCode").toString(), "");
                    return;
                }
                Map<String, Object> data = (Map) resultMap.get("data");
                extReportId = data.get(TAG_ID).toString();
            } else {
                checkQingReportLicense();
            }
            openExtReport(request, response, publishId, extReportId, extReportName, publishTargetType);
        } catch (Exception e) {
            // Errors are wrapped in RemoteCallFailException when needed, and handlerExtreportError
            // chooses between the card error page and handlerError.
            Throwable error = e;
            if (!(error instanceof AbstractQingException)) {
                error = new RemoteCallFailException(error);
            }
            String errorCode = String.valueOf(((AbstractQingException) error).getErrorCode());
            handlerExtreportError(request, response, extReportName, errorCode, error.getMessage());
        }
    }

    /**
     * Caches paramValues when given, calls the report service's init method, and redirects to the
     * card runtime page when exhibitionScene is present or to the full runtime page otherwise. A
     * Double errorCode from init, or any Throwable, ends on an error page instead.
     */
    private void openExtReport(HttpServletRequest request, HttpServletResponse response, String publishId,
                               String extReportId, String extReportName, String publishTargetType) {
        Map<String, String> parameters = new HashMap<String, String>();
        boolean isHyperlink = Boolean.parseBoolean(request.getParameter(IS_HYPER_LINK));
        String paramCacheId = request.getParameter(PARAM_CACHE_ID);
        String paramValues = request.getParameter(PARAM_VALUES);
        parameters.put(EXTREPORT_ID, extReportId);
        parameters.put(IS_HYPER_LINK, isHyperlink ? TRUE : FALSE);
        // parameters captures the request's paramCacheId now; an id produced by cacheParamValues
        // below only reaches the redirect URL, not the init call.
        parameters.put(PARAM_CACHE_ID, paramCacheId);
        try {
            // 提前调用init接口初始化扩展报表服务
            QingContext qingContext = new QingIntegratedContext();
            if (StringUtils.isNotBlank(paramValues)) {
                paramCacheId = cacheParamValues(qingContext, paramValues);
            }

            // Init is called synchronously on /qing_rpt/runtime.do before any redirect, and an
            // empty or null reply is taken as success.
            byte[] data = (byte[]) QingWebRequestDispatcher.syncDispatcher(qingContext, QING_REPORT_APPID,
                    "/qing_rpt/runtime.do", INIT_EXTREPORT_METHOD, new Object[] {parameters});

            if (data != null && data.length > 0) {
                String res = new String(data, StandardCharsets.UTF_8);
                Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
                Object errCodeObj = resultMap.get("errorCode");
                // 如果有错误信息，跳转到异常页面
                if (errCodeObj instanceof Double) {
                    // Only a Double errorCode counts as an error; its integer part becomes the
                    // code, for example 404.0 becomes "404".
                    String errorCode = String.valueOf(((Double) errCodeObj).intValue());
                    Object errorMsg = resultMap.get(ERROR_MESSAGE);
                    this.handlerExtreportError(request, response, extReportName, errorCode, errorMsg == null ? "" : String.valueOf(errorMsg));
                    return;
                }
            }

            // 有展示场景时跳转到卡片页面
            if (request.getParameter(EXHIBITION_SCENE) != null) {
                // The card page receives the scene, hyperlink level, widget ids and appType;
                // schemaBiztagId and isFullScreen are added only when the request has them.
                ISafetyURL safetyURL = createSafetyURL(request, extReportName,
                        EXTREPORT_RUNTIME_HTML_CARD);
                safetyURL.appendParamToUrl(EXHIBITION_SCENE, request.getParameter(EXHIBITION_SCENE));
                safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
                safetyURL.appendParamToUrl(EXTREPORT_ID, extReportId);
                safetyURL.appendParamToUrl(EXTREPORT_NAME, extReportName);
                safetyURL.appendParamToUrl(PARAM_CACHE_ID, paramCacheId);
                safetyURL.appendParamToUrl(APP_ID, QING_REPORT_APPID);
                safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
                safetyURL.appendParamToUrl(IS_HYPER_LINK, isHyperlink ? TRUE : FALSE);
                safetyURL.appendParamToUrl(HYPER_LINK_LEVEL, request.getParameter(HYPER_LINK_LEVEL));
                safetyURL.appendParamToUrl(EXTREPORT_WIDGET_ID, request.getParameter(EXTREPORT_WIDGET_ID));
                safetyURL.appendParamToUrl(TOP_EXTREPORT_WIDGET_ID, request.getParameter(TOP_EXTREPORT_WIDGET_ID));
                String schemaBiztagId = request.getParameter("schemaBiztagId");
                if(!StringUtils.isEmpty(schemaBiztagId)) {
                    safetyURL.appendParamToUrl("schemaBiztagId", schemaBiztagId);
                }
                if (StringUtils.isNotBlank(request.getParameter(IS_FULL_SCREEN))) {
                    safetyURL.appendParamToUrl(IS_FULL_SCREEN, request.getParameter(IS_FULL_SCREEN));
                }
                String sharingTargetId = request.getParameter(SHARING_TARGET_ID);
                String dsbPublishTargetType = request.getParameter("dsbPublishTargetType");
                // When a sharing target is given and the dashboard publish target type is "6", the
                // page is told that scheme editing is not permitted.
                if (!StringUtils.isEmpty(sharingTargetId) && "6".equals(dsbPublishTargetType)) {
                    safetyURL.appendParamToUrl(HAS_SCHEME_EDIT_PERM, FALSE);
                }
                safetyURL.appendParamToUrl(APP_TYPE, request.getParameter(APP_TYPE));
                safetyURL.sendRedirect(response);
            } else {
                // The full runtime page always uses publishId as schemaBiztagId and adds
                // hideExitBtn only when it is non-empty.
                String hideExitBtn = request.getParameter("hideExitBtn");
                ISafetyURL safetyURL = createSafetyURL(request, extReportName,
                        EXTREPORT_RUNTIME_HTML);
                safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
                safetyURL.appendParamToUrl(EXTREPORT_ID, extReportId);
                safetyURL.appendParamToUrl(PARAM_CACHE_ID, paramCacheId);
                safetyURL.appendParamToUrl(APP_ID, QING_REPORT_APPID);
                safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
                safetyURL.appendParamToUrl("schemaBiztagId", publishId);
                if (StringUtils.isNotEmpty(hideExitBtn)) {
                    safetyURL.appendParamToUrl("hideExitBtn", hideExitBtn);
                }
                safetyURL.sendRedirect(response);
            }
        } catch (Throwable e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Returns the cache id from the service's "data" entry, or null when paramValues is blank or
     * the reply is empty. A Double errorCode is turned into an AbstractQingException that carries
     * the message and integer code, so the caller's catch handles it.
     */
    private String cacheParamValues(QingContext qingContext, String paramValues) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>(1);
        String paramCacheId = null;

        if (StringUtils.isNotBlank(paramValues)) {
            parameters.put(PARAM_VALUES, paramValues);
            byte[] data = (byte[]) QingWebRequestDispatcher.syncDispatcher(qingContext, QING_REPORT_APPID,
                    "/qing_rpt/runtime.do", CACHE_PARAM_VALUES, new Object[] {parameters});
            if (data != null && data.length > 0) {
                Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(new String(data, StandardCharsets.UTF_8), Map.class);
                Object errCodeObj = resultMap.get("errorCode");
                if (errCodeObj instanceof Double) {
                    int errorCode = ((Double) errCodeObj).intValue();
                    String errorMsg = (String) resultMap.get(ERROR_MESSAGE);
                    throw new AbstractQingException(errorMsg, errorCode);
                } else {
                    paramCacheId = (String) resultMap.get("data");
                }
            }
        }
        return paramCacheId;
    }

    /**
     * Wraps the content-edit redirect so that any exception goes to handlerException.
     */
    public void doPublishContentEditEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            sendRedirectToPublishContentEditEntrance(request, response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * After the license and replicated-login checks, loads the publish info for schema editing and
     * opens the content editor with the schemaId as bizTag. The request's currentPageClientId is
     * forwarded as fromPageClientId, the other ids under their own names.
     */
    private void sendRedirectToPublishContentEditEntrance(HttpServletRequest request,
            HttpServletResponse response) throws IOException, AbstractQingException {
        String publishId = request.getParameter(PUBLISH_ID);
        checkLicenseForPublish(DEFAULT_APP_ID, publishId);
        LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
        byte[] result = (byte[]) QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService",
                GET_PUBLISH_INFO_FOR_EDIT_SCHEMA_METHOD, new Object[] {publishId});
        String res = new String(result, Charset.forName("utf-8"));
        Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
        if (resultMap.containsKey("errorCode")) {
            ResponseErrorWrap responseErrorWrap = (ResponseErrorWrap) JsonUtil.decodeFromString(res,
                    ResponseErrorWrap.class);
            handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()),
                    responseErrorWrap.getErrorMessage());
        } else {
            Map<String, String> publishInfo = (Map<String, String>) resultMap.get("data");
            String schemaId = publishInfo.get(SCHEMA_ID);
            String title = request.getParameter(TITLE);

            ISafetyURL safetyURL =
                    createSafetyURL(request, title, QING_PUBLISH_EDITCONTENT_HTML);

            safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
            safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
            safetyURL.appendParamToUrl(BIZ_TAG, schemaId);
            safetyURL.appendParamToUrl(SCHEMA_ID, schemaId);
            safetyURL.appendParamToUrl(SCHEMA_TYPE, publishInfo.get(SCHEMA_TYPE));
            safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishInfo.get(PUBLISH_SOURCE_TYPE));
            safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishInfo.get(PUBLISH_TARGET_TYPE));
            safetyURL.appendParamToUrl(FROM_PAGE_ID, request.getParameter(FROM_PAGE_ID));
            safetyURL.appendParamToUrl(LAPP_ID, request.getParameter(LAPP_ID));
            safetyURL.appendParamToUrl(LAPP_USER_TYPE, request.getParameter(LAPP_USER_TYPE));
            safetyURL.appendParamToUrl(SUBSCRIBE_KEY, request.getParameter(SUBSCRIBE_KEY));
            safetyURL.appendParamToUrl(FROM_PAGE_CLIENT_ID, request.getParameter(CURRENT_PAGE_CLIENT_ID));
            safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, publishInfo.get(HAVE_TO_CARRY_DATA));
            safetyURL.appendParamToUrl(SPACE_ID, request.getParameter(SPACE_ID));
            safetyURL.appendParamToUrl(SPACE_TYPE, request.getParameter(SPACE_TYPE));
            safetyURL.appendParamToUrl(IS_PRESET, request.getParameter(IS_PRESET));

            safetyURL.sendRedirect(response);
        }
    }

    /**
     * Checks the push license for the target and config before the replicated-login check, then
     * delegates.
     */
    public void doTimedPushContentEditEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            String pushTarget = request.getParameter(PUSH_TARGET);
            String configId = request.getParameter(CONFIG_ID);
            checkLicenseForPush(pushTarget, configId);
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            sendRedirectToTimedPushContentEditEntrance(request, response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Opens the content editor for a timed push after an ownership check that depends on
     * pushTarget ("lapp" or "email"). The URL is built before the errorCode check, and a non-blank
     * errorCode parameter ends in handlerError without a redirect. Any other target skips the
     * ownership check and goes straight to the common parameters.
     */
    private void sendRedirectToTimedPushContentEditEntrance(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        String pushTarget = request.getParameter(PUSH_TARGET);
        String configId = request.getParameter(CONFIG_ID);
        String title = request.getParameter(TITLE);
        ISafetyURL safetyURL =
                createSafetyURL(request, title, QING_PUBLISH_EDITCONTENT_HTML);
        safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());

        String error = request.getParameter("errorCode");
        if (!StringUtils.isBlank(error)) {
            handlerError(request, response, error, "");
            return;
        }

        String schemaType = request.getParameter(SCHEMA_TYPE);
        String spaceId = request.getParameter(SPACE_ID);
        String spaceType = request.getParameter(SPACE_TYPE);
        // A lapp push maps the numeric schemaType: "0" to longer, "1" to square, "2" to dashboard;
        // other values pass through unchanged.
        if (pushTarget.equals(LAPP)) {
            Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID,
                    "QingService", CHECK_LAPP_PUSH_OWNERSHIP_METHOD,
                    new Object[] {configId});
            if (resultMap.containsKey("errorCode")) {
                handlerError(request, response, resultMap.get("errorCode").toString(),
                        "");
                return;
            }
            // The ownership answer is a Boolean in "data"; false gives the noPermission error and
            // no redirect.
            Boolean haveAuthority = (Boolean) resultMap.get("data");
            if (!haveAuthority) {
                handlerError(request, response, "noPermission", "");
                return;
            }
            safetyURL.appendParamToUrl(MANAGE_TYPE, LAPP_TIMED_PUSH);
            safetyURL.appendParamToUrl(PUSH_TARGET_TYPE,
                    request.getParameter(PUSH_TARGET_TYPE));

            if ("0".equals(schemaType)) {
                schemaType = LONGER;
            } else if ("1".equals(schemaType)) {
                schemaType = SQUARE;
            } else if ("2".equals(schemaType)) {
                schemaType = DASHBOARD;
            }
        } else if (pushTarget.equals(EMAIL)) {
            Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID,
                    "QingService", CHECK_EMAIL_PUSH_OWNERSHIP_METHOD,
                    new Object[] {configId});
            if (resultMap.containsKey("errorCode")) {
                handlerError(request, response, resultMap.get("errorCode").toString(),
                        "");
                return;
            }
            Boolean haveAuthority = (Boolean) resultMap.get("data");
            if (!haveAuthority) {
                handlerError(request, response, "noPermission", "");
                return;
            }
            safetyURL.appendParamToUrl(MANAGE_TYPE, EMAIL_TIMED_PUSH);
            String publishSourceType = request.getParameter(PUBLISH_SOURCE_TYPE);
            safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);

            // For an email push a dashboard source always gives schemaType dashboard, and
            // otherwise only "0" is mapped, to longer.
            if (publishSourceType.equals(DASHBOARD)) {
                schemaType = DASHBOARD;
            } else if ("0".equals(schemaType)) {
                schemaType = LONGER;
            }
        }

        safetyURL.appendParamToUrl(SCHEMA_TYPE, schemaType);
        safetyURL.appendParamToUrl(CONFIG_ID, configId);
        safetyURL.appendParamToUrl(SPACE_ID, spaceId);
        safetyURL.appendParamToUrl(SPACE_TYPE, spaceType);

        safetyURL.sendRedirect(response);
    }

    /**
     * Checks the dashboard publish, its permission and the reference, then opens the analysis page
     * for one item of a published dashboard with the reference's uid, key, theme and publish data.
     */
    public void doPublishedDashboardAnalysisEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            String dsbPublishId = request.getParameter(PUBLISH_ID);
            checkLicenseForPublish(DEFAULT_APP_ID, dsbPublishId);
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            if (null == getRuntimePublishInfoAndCheckPerm(request, response)) {
                return;
            }
            String ref = request.getParameter(REFERENCE);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(PUBLISH_ID, dsbPublishId);
            params.put(REFERENCE, ref);

            Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID,
                    "QingService", GET_PUBLISH_DSB_REF_INFO_METHOD, new Object[] {params});
            // On a reference error both errorCode and errorMessage are read from the result and
            // passed to handlerError.
            if (resultMap.containsKey("errorCode")) {
                String errorCode = resultMap.get("errorCode").toString();
                String errorMessage = resultMap.get(ERROR_MESSAGE).toString();
                handlerError(request, response, errorCode, errorMessage);
                return;
            }

            Map<String, String> data = (Map<String, String>) resultMap.get("data");
            String title = request.getParameter(TITLE);
            ISafetyURL safetyURL =
                    createSafetyURL(request, title, QING_PUBLISH_DASHBOARD_ANALYSIS_HTML);

            String tag = request.getParameter(TAG);
            if (tag == null) {
                tag = UUID.randomUUID().toString();
            }
            // refUid and refPK come from the reference data; refPK is sent as schemaTag and
            // publishId from that data, not the dashboard publish id.
            String refUid = data.get(REFERENCE_UUID);
            safetyURL.appendParamToUrl(TAG, tag);
            safetyURL.appendParamToUrl(DSB_PUBLISH_ID, dsbPublishId);
            safetyURL.appendParamToUrl(REFERENCE, ref);
            safetyURL.appendParamToUrl(REFERENCE_UUID, refUid);
            String schemaTag = data.get(REF_PK);
            safetyURL.appendParamToUrl(SCHEMA_TAG, schemaTag);

            String themeId = data.get(THEME_Id);
            String themeName = data.get(THEME_NAME);
            safetyURL.appendParamToUrl(THEME_Id, themeId);
            safetyURL.appendParamToUrl(THEME_NAME, themeName);

            String bizTag = data.get(BIZ_TAG);
            safetyURL.appendParamToUrl(BIZ_TAG, bizTag);

            String publishSourceType = data.get(PUBLISH_SOURCE_TYPE);
            safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);

            String haveToCarryData = data.get(HAVE_TO_CARRY_DATA);
            safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);

            String isPreset = data.get(IS_PRESET);
            safetyURL.appendParamToUrl(IS_PRESET, isPreset);

            String publishTargetType = data.get(PUBLISH_TARGET_TYPE);
            safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
            String publishId = data.get(PUBLISH_ID);
            safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
            String timedPush = request.getParameter(EMAIL_TIMED_PUSH_SCENE);
            safetyURL.appendParamToUrl(EMAIL_TIMED_PUSH_SCENE, timedPush);

            safetyURL.appendParamToUrl(OPEN_FROM, request.getParameter(OPEN_FROM));
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Checks map permission before the license, so a user without permission is rejected even when
     * the license would fail; only then do the license and replicated-login checks run.
     */
    public void doMapManageEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID,
                "QingService", CHECK_MAP_PERMISSION,
                new Object[] {});
        if (resultMap.containsKey("errorCode")) {
            handlerError(request, response, resultMap.get("errorCode").toString(), "");
            return;
        }
        Boolean haveAuthority = (Boolean) resultMap.get("data");
        if (!haveAuthority) {
            handlerError(request, response, "noPermission", "");
        } else {
            try {
                checkLicense();
                LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
                ISafetyURL safetyURL = createSafetyURL(request,
                        Messages.getMLS(MAP_HOME_PAGE_ID, "地图库首页", Messages.ProjectName.QING_WEBACTIONS),
                        QING_MAP_MANAGE_HTML);
                safetyURL.sendRedirect(response);
            } catch (Exception e) {
                handlerExceptionForClosable(request, response, e);
            }
        }
    }

    /**
     * Opens the map designer with mapId and isUser from the request after the license and
     * replicated-login checks.
     */
    public void doMapDesignerEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        String mapId = request.getParameter(MAP_ID);
        String isUser = request.getParameter(IS_USER);
        try {
            checkLicense();
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            String title = request.getParameter(TITLE);
            ISafetyURL safetyURL = createSafetyURL(request, title,
                    QING_MAP_DESIGNER_HTML);
            safetyURL.appendParamToUrl(MAP_ID, mapId);
            safetyURL.appendParamToUrl(IS_USER, isUser);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }

    }

    /**
     * Imports the file named by fileName through the service and opens the import page with the
     * tag and sceneType it returns; an error goes to handlerError with the message text.
     */
    public void doImportQHFEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            String fileName = request.getParameter(FILE_NAME);
            Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID,
                    "QingService", DO_IMPORT, new Object[] {fileName});
            if (resultMap.containsKey("errorCode")) {
                String errorCode = resultMap.get("errorCode").toString();
                String errorMessage = String.valueOf(resultMap.get(ERROR_MESSAGE));
                handlerError(request, response, errorCode, errorMessage);
            } else {
                Map<String, String> dataMap = (Map) resultMap.get("data");
                ISafetyURL safetyURL = createSafetyURL(request,
                        Messages.getMLS(IMPORT_QHF_ID, "全信息模板导入",
                                Messages.ProjectName.QING_WEBACTIONS),
                        QING_QHF_HTML);
                safetyURL.appendParamToUrl(TAG, dataMap.get(TAG));
                safetyURL.appendParamToUrl(SCENE_TYPE, dataMap.get(SCENE_TYPE));
                safetyURL.sendRedirect(response);
            }
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Both entries check only the general license; the first builds its redirect in
     * sendRedirectToQHFDm, the second forwards tag, dashboardUniqueId and ref.
     */
    public void doExhibitionQHFDmEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            sendRedirectToQHFDm(request, response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    public void doExhibitionQHFPublishedDsbAnalysisEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            String tag = request.getParameter(TAG);
            String dashboardUniqueId = request.getParameter(DASHBOARD_UNIQUE_ID);
            String ref = request.getParameter(REFERENCE);
            String title = request.getParameter(TITLE);
            ISafetyURL safetyURL = createSafetyURL(request, title,
                    QING_QHF_PUBLISHED_DSB_ANALYSIS_HTML);
            safetyURL.appendParamToUrl(TAG, tag);
            safetyURL.appendParamToUrl(DASHBOARD_UNIQUE_ID, dashboardUniqueId);
            safetyURL.appendParamToUrl(REFERENCE, ref);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }

    }

    /**
     * The handover permission check runs under the normalized app id before doCommonEntrance,
     * which does the upgrade check, license and page redirect and adds pageId for this page.
     */
    public void doManagementHandOverEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        String appId = request.getParameter(APP_ID);
        appId = getCurrentAppId(appId);
        Map<String, Object> resultMap = handlerQingMServiceDispatcher(appId, "QingService",
                CHECK_HANDOVER_MANAGE_PERMISSION_METHOD, new Object[] {});
        if (resultMap.containsKey("errorCode")) {
            handlerError(request, response, resultMap.get("errorCode").toString(), "");
            return;
        }
        Boolean haveAuthority = (Boolean) resultMap.get("data");
        if (!haveAuthority) {
            handlerError(request, response, "noHandOverPerm", Messages
                    .getMLS("noHandOverPerm", "没有移交权限，请联系管理员分配权限",
                            Messages.ProjectName.QING_SHARED_WEBACTIONS));
        } else {
            doCommonEntrance(request, response, QING_MANAGEMENT_HAND_OVER_HTML);
        }
    }

    /**
     * Builds the URL before the try; checkAnonymousUser runs inside it, and on failure the same
     * no-code card URL gets errorCode, errorMessage and the card name and is redirected, so the
     * page shows the error itself.
     */
    public void doNocodeCardEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        String cardName = request.getParameter(CARD_NAME);
        String cardId = request.getParameter(CARD_ID);
        String cardScene = request.getParameter(CARD_SCENE);

        String kdString = Messages.getMLS(
                QING_NOCODE_CARD_ID,
                "无代码统计卡片-",
                Messages.ProjectName.QING_WEBACTIONS);
        ISafetyURL safetyURL = createSafetyURL(request, kdString + cardName, "qing-nocode-card.html");
        safetyURL.appendParamToUrl(CARD_ID, cardId);
        safetyURL.appendParamToUrl(CARD_NAME, cardName);
        if (cardScene != null) {
            safetyURL.appendParamToUrl(CARD_SCENE, cardScene);
        }
        try {
            checkAnonymousUser();
            String tag = UUID.randomUUID().toString();
            safetyURL.appendParamToUrl(TAG, tag);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            Throwable error = e;
            if (!(error instanceof AbstractQingException)) {
                error = new RemoteCallFailException(error);
            }
            safetyURL.appendParamToUrl("errorCode",
                    "" + ((AbstractQingException) error).getErrorCode());
            safetyURL.appendParamToUrl(ERROR_MESSAGE, error.getMessage());
            safetyURL.appendParamToUrl(CARD_NAME, cardName);
            try {
                safetyURL.sendRedirect(response);
            } catch (IOException e1) {
                LogUtil.error(e1.getMessage(), e1);
            }
        }
    }

    /**
     * Forwards only tag and title; no checks run here, they are left to the caller.
     */
    private void sendRedirectToQHFDm(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String tag = request.getParameter(TAG);
        String title = request.getParameter(TITLE);
        ISafetyURL safetyURL = createSafetyURL(request, title, QING_QHF_DM_HTML);
        safetyURL.appendParamToUrl(TAG, tag);

        safetyURL.sendRedirect(response);
    }

    /**
     * Logs the error, then redirects to the error URL from getQingErrorUrl under the light-app
     * base, wrapping non-Qing errors in IntegratedRuntimeException so an error code is always
     * present.
     */
    private final void handlerLappException(HttpServletRequest request,
            HttpServletResponse response, Throwable e) {
        Throwable error = e;
        LogUtil.error(error.getMessage(), error);
        try {
            String errorURL = getQingErrorUrl();
            ISafetyURL safetyURL = createLappSafetyURL(request,
                    Messages.getMLS(ERROR_PAGE_ID, "错误页面", Messages.ProjectName.QING_WEBACTIONS),
                    errorURL);
            if (!(error instanceof AbstractQingException)) {
                error = new IntegratedRuntimeException(error);
            }
            safetyURL.appendParamToUrl("errorCode", "" +
                    ((AbstractQingException) error).getErrorCode());
            safetyURL.appendParamToUrl(ERROR_MESSAGE, error.getMessage());
            safetyURL.sendRedirect(response);
        } catch (IOException e1) {
            LogUtil.error(e1.getMessage(), e1);
        }
    }

    /**
     * Returns the decoded runtime publish info, or null after writing the error through
     * handlerError; callers must stop on null. A missing appID becomes "qing", but any other value
     * is used as given.
     */
    private final Map<String, Object> getRuntimePublishInfoAndCheckPerm(HttpServletRequest request,
            HttpServletResponse response) {
        String publishId = request.getParameter(PUBLISH_ID);
        String appId = request.getParameter(APP_ID);
        if (appId == null) {
            appId = DEFAULT_APP_ID;
        }
        byte[] result = (byte[]) QingMServiceDispatcher.dispatch(appId, "QingService",
                GET_RUNTIME_PUBLISH_INFO, new Object[] {publishId});
        String res = new String(result, Charset.forName("utf-8"));
        Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
        if (resultMap.containsKey("errorCode")) {
            ResponseErrorWrap responseErrorWrap = (ResponseErrorWrap) JsonUtil.decodeFromString(res,
                    ResponseErrorWrap.class);
            handlerError(request, response,
                    String.valueOf(responseErrorWrap.getErrorCode()),
                    responseErrorWrap.getErrorMessage());
            resultMap = null;
        }
        return resultMap;
    }

    /**
     * The base path comes from the system property "qing.lightapp.publishurl" and is passed to the
     * four-argument createSafetyURL.
     */
    protected final ISafetyURL createLappSafetyURL(HttpServletRequest request, String title,
            String targetURL) {
        String path = System.getProperty("qing.lightapp.publishurl");
        return createSafetyURL(request, title, targetURL, path);
    }

    /**
     * Adds the current global session id as a Base64 token under TOKEN_PREFIX. The text is the
     * session id, "~~" and the current time in milliseconds, encoded from its UTF-8 bytes, so two
     * calls differ even for one session.
     */
    private static class EncryptAccessTokenURLAppender {

        public static void appendParamToUrl(ISafetyURL baseURL) {
            try {
                String accessToken = RequestContext.get().getGlobalSessionId();
                String value = accessToken + "~~" + System.currentTimeMillis();
                Base64.Encoder encoder = Base64.getEncoder();
                String encodeValue = encoder.encodeToString(value.getBytes("utf-8"));
                baseURL.appendParamToUrl(TOKEN_PREFIX, encodeValue);
            } catch (UnsupportedEncodingException e) {
                LogUtil.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Passes the normalized app id both as the routing app and inside the params map; only a true
     * "data" answer leads to doCommonEntrance, which also does the upgrade check.
     */
    public void doMacroDesignerEntrance(HttpServletRequest request, HttpServletResponse response) {
        String appId = request.getParameter(APP_ID);
        appId = getCurrentAppId(appId);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(APP_ID, appId);
        Map<String, Object> resultMap = handlerQingMServiceDispatcher(appId, "QingService",
                CHECK_MACRO_PERMISSION_METHOD, new Object[] {params});
        if (resultMap.containsKey("errorCode")) {
            handlerError(request, response, resultMap.get("errorCode").toString(), "");
            return;
        }
        Boolean haveAuthority = (Boolean) resultMap.get("data");
        if (!haveAuthority) {
            handlerError(request, response, "noPermission", "");
        } else {
            doCommonEntrance(request, response, QING_MACRO_DESIGNER_HTML);
        }
    }

    /**
     * Opens resource statistics after the upgrade and general-license checks; no replicated-login
     * check runs here.
     */
    public void doResourceStatisticsEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            String title = request.getParameter(TITLE);
            ISafetyURL safetyURL =
                    createSafetyURL(request, title, QING_RESOURCE_STATISTICS_HTML);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }

    }

    /**
     * Same flow as the macro designer entry, with the DB-management permission check and page.
     */
    public void doDBManageEntrance(HttpServletRequest request, HttpServletResponse response) {
        String appId = request.getParameter(APP_ID);
        appId = getCurrentAppId(appId);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put(APP_ID, appId);
        Map<String, Object> resultMap = handlerQingMServiceDispatcher(appId, "QingService",
                CHECK_DBMANAGE_PERMISSION_METHOD, new Object[] {params});
        if (resultMap.containsKey("errorCode")) {
            handlerError(request, response, resultMap.get("errorCode").toString(), "");
            return;
        }
        Boolean haveAuthority = (Boolean) resultMap.get("data");
        if (!haveAuthority) {
            handlerError(request, response, "noPermission", "");
        } else {
            doCommonEntrance(request, response, QING_DB_MANAGE_HTML);
        }
    }

    /**
     * No permission check of its own; doCommonEntrance does the upgrade, license and login checks.
     */
    public void doImageLibEntrance(HttpServletRequest request, HttpServletResponse response) {
        doCommonEntrance(request, response, QING_IMAGE_LIBRARY_HTML);
    }

    /**
     * Shared last step for the management pages. A blank appID becomes "qing". qing_rpt gets the
     * report license plus replicated login, qing_modeler and qing_dw get only their own license,
     * and any other value gets the general license plus replicated login; the app id is then
     * appended to the URL as given.
     */
    private void doCommonEntrance(HttpServletRequest request, HttpServletResponse response,
            String htmlName) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            String appId = request.getParameter(APP_ID);
            appId = StringUtils.isBlank(appId) ? DEFAULT_APP_ID : appId;
            if (appId.equals(QING_REPORT_APPID)) {
                checkQingReportLicense();
                LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            } else if (appId.equals(QING_MODELER_APPID)) {
                checkQingModelerLicense();
            } else if (appId.equals(QING_DW_APPID)) {
                checkQingDwLicense();
            } else {
                checkLicense();
                LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            }
            String title = request.getParameter(TITLE);
            ISafetyURL safetyURL = createSafetyURL(request, title, htmlName);
            if (QING_MANAGEMENT_HAND_OVER_HTML.equals(htmlName)) {
                String pageId = request.getParameter(PAGE_ID);
                safetyURL.appendParamToUrl(PAGE_ID, pageId);
            }

            // Only the qing_dw page gets isDataCloud, read from the system property
            // "qing.datatcloud" with false as the default.
            if (appId.equals(QING_DW_APPID)) {
                boolean isDataCloudEnv = SystemPropertyUtil.getBoolean("qing.datatcloud", false);
                safetyURL.appendParamToUrl("isDataCloud", String.valueOf(isDataCloudEnv));
            }

            safetyURL.appendParamToUrl(APP_ID, appId);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * The isEntrance parameter only has to be present to choose the entrance page; its value is
     * not read.
     */
    public void doGalleryEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            String title = request.getParameter(TITLE);
            String isGroup = request.getParameter(GALLERY_IS_GROUP);
            String isEntrance = request.getParameter(IS_GALLERY_ENTRANCE);
            String resourceId = request.getParameter(GALLERY_RESOURCE_ID);
            String name = request.getParameter(GALLERY_NAME);
            ISafetyURL safetyURL = createSafetyURL(request, title,
                    isEntrance == null ? QING_GALLERY_CLOUD_HTML : QING_GALLERY_CLOUD_ENTRANCE_HTML);
            safetyURL.appendParamToUrl(GALLERY_HOME_URL, QING_GALLERY_URL);
            safetyURL.appendParamToUrl(GALLERY_RESOURCE_ID, resourceId);
            safetyURL.appendParamToUrl(GALLERY_IS_GROUP, isGroup);
            if (StringUtils.isNotEmpty(name)) {
                safetyURL.appendParamToUrl(GALLERY_NAME, name);
            }
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Redirects to the external article service. The host comes from the system property named by
     * QING_ARTICLE_URL_KEY with QING_ARTICLE_URL as the default; docIdType is always appended,
     * while docType and the product id are appended only when present.
     */
    public void doOfficialArticleEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            String appID = request.getParameter(APP_ID);
            if (QING_REPORT_APPID.equals(appID)) {
                checkQingReportLicense();
            } else {
                checkLicense();
            }

            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            String docIdType = request.getParameter(DOC_ID_TYPE);
            String docType = request.getParameter(DOC_TYPE);

            String host = SystemPropertyUtil.getString(QING_ARTICLE_URL_KEY, QING_ARTICLE_URL);
            String articleUrl = host + "/qing-releasenote/officialArticleUrlEntrance.do";
            articleUrl =
                    URLUtil.appendParamToUrl(articleUrl, DOC_ID_TYPE, docIdType);
            if (null != docType) {
                articleUrl = URLUtil.appendParamToUrl(articleUrl, DOC_TYPE, docType);
            }
            if (null != appID) {
                articleUrl = URLUtil.appendParamToUrl(articleUrl, PRODUCT_ID, appID);
            }
            response.sendRedirect(articleUrl);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * True only when the current account is listed in the comma-separated system property
     * "qing.lightapp.private.accountids" and the request either has no publishId or has
     * qingLightAppShare "true". Entries are compared exactly without trimming, so with "a1,a2" the
     * account "a2" matches but the entry " a2" would not.
     */
    private boolean isLappPrivateEntrance(HttpServletRequest request) {
        String isQingLightAppShare = request.getParameter("qingLightAppShare");
        String publishId = request.getParameter(PUBLISH_ID);
        String accountIdsStr = System.getProperty("qing.lightapp.private.accountids");
        boolean isPrivate = false;
        if (StringUtils.isNotBlank(accountIdsStr)) {
            String[] accountIds = accountIdsStr.split(",");
            RequestContext requestContext = RequestContext.get();
            String currentAccountId = requestContext.getAccountId();
            for (String accountId : accountIds) {
                if (currentAccountId.equals(accountId)) {
                    isPrivate = true;
                }
            }
        }

        if (isPrivate && (StringUtils.isBlank(publishId) || TRUE.equals(isQingLightAppShare))) {
            return true;
        }
        return false;
    }

    /**
     * Handles the light-app flow for listed accounts. A request whose URL contains sharingTargetId
     * is resolved to a share URL by the service; any other request goes to the private light-app
     * page with appType and the session id.
     */
    private void doLappPrivateEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            String appType = request.getParameter(APP_TYPE);
            // The full request URI plus query string is both searched for the text
            // "sharingTargetId" and sent to the service as requestUrl.
            String requestUrl = request.getRequestURI() + "?" + request.getQueryString();
            // 移动端访问分享链接时的处理
            if (requestUrl.contains(SHARING_TARGET_ID)) {
                // 校验li值
                String li = request.getParameter(LICENSE);
                // Here the "id" parameter is compared with the value returned by SphixUtil.aa; a
                // mismatch throws InvalidCipherTextException, which handlerLappException turns
                // into the light-app error page.
                String analysisId = request.getParameter("id");
                li = SphixUtil.aa(li);
                if (!li.startsWith(analysisId)) {
                    InvalidCipherTextException exception = new InvalidCipherTextException();
                    throw exception;
                }
                HashMap<String, String[]> parameterMap = new HashMap<String, String[]>();
                // serviceType is sent Base64-encoded, and appType defaults to "yzj" when blank.
                String serviceType = StringUtils.encodeToBase64String("/sharing/getShareUrlById");
                parameterMap.put("serviceType", new String[] {serviceType});
                parameterMap.put("requestUrl", new String[] {requestUrl});
                if (StringUtils.isBlank(appType)) {
                    appType = "yzj";
                }
                parameterMap.put(APP_TYPE, new String[] {appType});

                Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID,
                        "QingService", "doLappPrivateInfo", new Object[] {parameterMap});
                String redirectUrl = (String) resultMap.get("data");
                // The service returns a URL; if it contains "errorCode", that parameter is
                // extracted and shown through handlerError instead of redirecting.
                if (redirectUrl.contains("errorCode")) {
                    String errorCode = URLUtil.getUrlParam(redirectUrl, "errorCode");
                    this.handlerError(request, response, errorCode);
                } else {
                    response.sendRedirect(redirectUrl);
                }
                return;
            }
            ISafetyURL safetyURL =
                    createLappSafetyURL(request, Messages.getMLS(LIGHTAPP_RESOURCE_ID, "移动轻应用-",
                            Messages.ProjectName.QING_WEBACTIONS), "qing-lightapp-private.html");
            safetyURL.appendParamToUrl(APP_TYPE, appType);
            safetyURL.appendParamToUrl(ACCESS_TOKEN, RequestContext.get().getGlobalSessionId());
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerLappException(request, response, e);
        }
    }

    /**
     * Passes the raw request parameter map straight to the service and writes its bytes as the
     * JSON response.
     */
    @SuppressWarnings("unchecked")
    public void doLappPrivateInfo(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Map<String, String[]> parameterMap = request.getParameterMap();

        byte[] result = (byte[]) QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService",
                "doLappPrivateInfo", new Object[] {parameterMap});
        writeSuccessJsonResponse(result, response, true);
    }

    /**
     * Serves only fileType "lapp-thumbnail"; any other type returns without writing a response.
     */
    public void loadLappImg(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String fileType = request.getParameter("fileType");
        if ("lapp-thumbnail".equals(fileType)) {
            QingContext qingContext = new QingIntegratedContext();
            protectedLoadImg(qingContext, DEFAULT_APP_ID, request, response);
        }
    }

    /**
     * Opens access analysis after the upgrade, license and replicated-login checks.
     */
    public void doAccessAnalysisEntrance(HttpServletRequest request, HttpServletResponse response) {
        if (isUpgrading(request, response)) {
            return;
        }
        try {
            checkLicense();
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            String title = request.getParameter(TITLE);
            ISafetyURL safetyURL =
                    createSafetyURL(request, title, QING_ACCESSANALYSIS_HTML);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Scenes containing "widget" or "card", case-insensitive, get the report card page with the
     * error so it renders inside the card, plus the widget id when present. Other scenes use
     * handlerError, with the message only when it is non-empty. IOExceptions from the redirect are
     * only logged.
     */
    private final void handlerExtreportError(HttpServletRequest request,
            HttpServletResponse response, String extReportName, String errorCode,
            String errorMessage) {
        try {
            //卡片详情，特殊处理处error code 报错
            String exhibitionScene = request.getParameter(EXHIBITION_SCENE);
            if (exhibitionScene != null && (exhibitionScene.toLowerCase().contains("widget") || exhibitionScene.toLowerCase().contains("card"))) {
                ISafetyURL safetyURL = createSafetyURL(request, extReportName,
                        EXTREPORT_RUNTIME_HTML_CARD);
                safetyURL.appendParamToUrl(APP_ID, QING_REPORT_APPID);
                safetyURL.appendParamToUrl(CARD_NAME, request.getParameter(EXTREPORT_NAME));
                safetyURL.appendParamToUrl(EXHIBITION_SCENE, request.getParameter(EXHIBITION_SCENE));
                safetyURL.appendParamToUrl("errorCode", errorCode);
                safetyURL.appendParamToUrl(ERROR_MESSAGE, errorMessage);
                String extreportWidgetId = request.getParameter(EXTREPORT_WIDGET_ID);
                if (extreportWidgetId != null) {
                    safetyURL.appendParamToUrl(EXTREPORT_WIDGET_ID, extreportWidgetId);
                }
                safetyURL.sendRedirect(response);
            } else {
                if (!errorMessage.equals("")) {
                    handlerError(request, response, errorCode, errorMessage);
                } else {
                    handlerError(request, response, errorCode);
                }
            }
        } catch (IOException e1) {
            LogUtil.error(e1.getMessage(), e1);
        }
    }

    /**
     * On a permission error the "errorStackMessage" entry is passed as the message; a true "data"
     * answer continues to doCommonEntrance.
     */
    public void doFontLibEntrance(HttpServletRequest request, HttpServletResponse response) {
        String appId = request.getParameter(APP_ID);
        appId = getCurrentAppId(appId);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put(APP_ID, appId);
        Map<String, Object> resultMap = handlerQingMServiceDispatcher(appId, "QingService",
                CHECK_FONT_LIBRARY_PERMISSION_METHOD, new Object[] {params});
        if (resultMap.containsKey("errorCode")) {
            handlerError(request, response, resultMap.get("errorCode").toString(),
                    resultMap.get("errorStackMessage").toString());
            return;
        }
        Boolean isAuthorized = (Boolean) resultMap.get("data");
        if (isAuthorized) {
            doCommonEntrance(request, response, QING_FONT_LIBRARY_HTML);
        } else {
            handlerError(request, response, "noPermission", "Not font library manage permission...");
        }
    }

    /**
     * Reads the title from the "TITLE" parameter (upper case), unlike the other entries, and
     * forwards fontId to the detail page.
     */
    public void doFontLibDetail(HttpServletRequest request, HttpServletResponse response) {
        try {
            checkAnonymousUser();
            String title = request.getParameter("TITLE");
            String fontId = request.getParameter("fontId");
            ISafetyURL safetyURL = createSafetyURL(request, title, QING_FONT_LIBRARY_DETAIL);
            safetyURL.appendParamToUrl("fontId", fontId);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    public void loadFontFile(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            checkAnonymousUser();
            QingContext qingContext = new QingIntegratedContext();
            loadFontFile(qingContext, DEFAULT_APP_ID, request, response);
        } catch (AbstractQingException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    public void loadFontLibCss(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            checkAnonymousUser();
            QingContext qingContext = new QingIntegratedContext();
            loadFontLibCss(qingContext, DEFAULT_APP_ID, request, response);
        } catch (AbstractQingException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    public void loadFontLibJs(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            checkAnonymousUser();
            QingContext qingContext = new QingIntegratedContext();
            loadFontLibJs(qingContext, DEFAULT_APP_ID, request, response);
        } catch (AbstractQingException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    /**
     * Boolean.TRUE.equals makes a missing or non-Boolean "data" count as no permission.
     */
    public void doCodeLibEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            String appId = request.getParameter(APP_ID);
            appId = getCurrentAppId(appId);

            HashMap<String, String> params = new HashMap<>();
            params.put(APP_ID, appId);
            Map<String, Object> resultMap = handlerQingMServiceDispatcher(appId, "QingService",
                    CHECK_CODE_LIBRARY_PERMISSION_METHOD, new Object[] {params});
            if (resultMap.containsKey("errorCode")) {
                handlerError(request, response, resultMap.get("errorCode").toString(),
                        resultMap.get("errorStackMessage").toString());
                return;
            }

            Boolean isAuthorized = Boolean.TRUE.equals(resultMap.get("data"));
            if (!isAuthorized) {
                handlerError(request, response, "noPermission", "No code library manage permission...");
                return;
            }

            doCommonEntrance(request, response, QING_CODE_LIBRARY_HTML);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Opens the data workbench; showAssistantEntrance comes from the system property
     * "qing.ai.analysis.dev" (default "false"), while showAssistantPanel is always "true".
     */
    public void doWorkbenchEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            checkAnonymousUser();
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
            String title = Messages.getMLS("dataWorkbench", "数据工作台", Messages.ProjectName.QING_WEBACTIONS);
            ISafetyURL safetyURL = createSafetyURL(request, title, QING_WORKBENCH_HTML);
            safetyURL.appendParamToUrl("showAssistantEntrance",
                    SystemPropertyUtil.getString("qing.ai.analysis.dev", FALSE));
            safetyURL.appendParamToUrl("showAssistantPanel", TRUE);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }

    }

    /**
     * No upgrade, license or login checks run here; page, tag, control and dialog parameters are
     * forwarded unchanged to the embedded assistant page.
     */
    public void doEmbeddedAssistantEntrance(HttpServletRequest request, HttpServletResponse response){
        try {
            String title = Messages.getMLS("embeddedAIAssistant", "嵌入式AI助手",
                    Messages.ProjectName.QING_WEBACTIONS);
            ISafetyURL safetyURL = createSafetyURL(request, title, QING_EMBEDDED_ASSISTANT);
            String pageId = request.getParameter(PAGE_ID);
            String bizTag = request.getParameter(BIZ_TAG);
            String tag = request.getParameter(TAG);
            String ctrKey = request.getParameter(CTR_KEY);

            String skillId = request.getParameter(SKILL_ID);
            String sessionId = request.getParameter(SESSION_ID);
            String dialogId = request.getParameter(DIALOG_ID);
            String dialogContent = request.getParameter(DIALOG_CONTENT);
            String rootPageId = request.getParameter(ROOT_PAGE_ID);

            safetyURL.appendParamToUrl(PAGE_ID, pageId);
            safetyURL.appendParamToUrl(BIZ_TAG, bizTag);
            safetyURL.appendParamToUrl(TAG, tag);
            safetyURL.appendParamToUrl(CTR_KEY, ctrKey);

            safetyURL.appendParamToUrl(SKILL_ID, skillId);
            safetyURL.appendParamToUrl(SESSION_ID, sessionId);
            safetyURL.appendParamToUrl(DIALOG_ID, dialogId);
            safetyURL.appendParamToUrl(DIALOG_CONTENT, dialogContent);
            safetyURL.appendParamToUrl(ROOT_PAGE_ID, rootPageId);

            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    public void doEmbeddedAIDesignerEntrance(HttpServletRequest request, HttpServletResponse response){
        try {
            String title = request.getParameter(TITLE);
            ISafetyURL safetyURL = createSafetyURL(request, title, QING_EMBEDDED_ASSISTANT_DESIGNER);
            safetyURL.appendParamToUrl(TAG, request.getParameter(TAG));
            safetyURL.appendParamToUrl(DIALOG_ID, request.getParameter(DIALOG_ID));
            safetyURL.appendParamToUrl(PAGE_ID, request.getParameter(PAGE_ID));
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Opens the metric square for metricLibId after the general license check, with a fresh UUID
     * tag every time.
     */
    public void doMetricSquareEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            checkLicense();
            String title = request.getParameter(TITLE);
            ISafetyURL safetyURL = createSafetyURL(request, title, QING_METRIC_SQUARE_HTML);
            safetyURL.appendParamToUrl(METRIC_LIB_ID, request.getParameter(METRIC_LIB_ID));
            safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * Checks the general license and login, adds the report license for appmenu_rpt and
     * qingcenter_rpt and the modeler license for metric_library, then opens the widget analysis
     * page.
     */
    public void doWorkbenchWidgetAnalysisEntrance(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            checkLicense();
            LoginUtil.checkReplicatedLogin(new QingIntegratedContext());

            String refType = request.getParameter(REFTYPE);
            if ("appmenu_rpt".equals(refType) || "qingcenter_rpt".equals(refType)) {
                checkQingReportLicense();
            }
            if ("metric_library".equals(refType)) {
                checkQingModelerLicense();
            }
            String title = request.getParameter(TITLE);
            ISafetyURL safetyURL = createSafetyURL(request, title, QING_WORKBENCH_WIDGET_ANALYSIS_HTML);
            String widgetBizId = request.getParameter(WIDGET_BIZ_ID);
            // Only appmenu_qing, card and qingcenter_qing references fetch publish info, and then
            // widgetBizId is used as the publish id to add publishSourceType.
            if ("appmenu_qing".equals(refType) || "card".equals(refType) || "qingcenter_qing".equals(refType)) {
                // 获取发布信息
                Map<String, Object> resultMap =
                        handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] {widgetBizId});
                if (resultMap.containsKey("errorCode")) {
                    String errorCode = resultMap.get("errorCode").toString();
                    handlerError(request, response, errorCode, "");
                    return;
                }
                Map<String, Object> data = (Map<String, Object>) resultMap.get("data");
                String publishSourceType = data.get(PUBLISH_SOURCE_TYPE).toString();
                safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
            }
            safetyURL.appendParamToUrl(REFTYPE, refType);
            safetyURL.appendParamToUrl(WIDGET_BIZ_ID, widgetBizId);
            safetyURL.appendParamToUrl(WORKBENCH_ID, request.getParameter(WORKBENCH_ID));
            safetyURL.appendParamToUrl(OPEN_FROM, request.getParameter(OPEN_FROM));
            String tag = request.getParameter(TAG);
            if (tag == null) {
                tag = UUID.randomUUID().toString();
            }
            safetyURL.appendParamToUrl(TAG, tag);
            // widgetBizId doubles as bizTag, so schemas are kept per widget.
            safetyURL.appendParamToUrl(BIZ_TAG, widgetBizId);
            safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG,
                    request.getParameter(SCHEMA_ADDITIONAL_TAG));
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * License exceptions are logged at info level with the message only; everything else is logged
     * as an error with its stack trace.
     */
    public void doLogException(Throwable e) {
        if (e instanceof QingLicenseException) {
            LogUtil.info("QingLicenseException occurred: " + e.getMessage());
        } else {
            LogUtil.error(e.getMessage(), e);
        }
    }

    /**
     * The three query entries differ only in title and page: they normalize the app id, check the
     * report license for qing_rpt and the general license otherwise, run the replicated-login
     * check and catch any Throwable.
     */
    public void doQueryPublishPermEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            QingIntegratedContext qingIntegratedContext = new QingIntegratedContext();
            String appId = request.getParameter(APP_ID);
            appId = getCurrentAppId(appId);
            if (QING_REPORT_APPID.equals(appId)) {
                checkQingReportLicense();
            } else {
                checkLicense();
            }
            LoginUtil.checkReplicatedLogin(qingIntegratedContext);
            String title = Messages.getMLS("publishPermQuery", "发布内容权限查询", Messages.ProjectName.QING_WEBACTIONS);
            ISafetyURL safetyURL = createSafetyURL(request, title, QING_PUBLISH_PERM_QUERY_HTML);
            safetyURL.sendRedirect(response);
        } catch (Throwable e) {
            handlerException(request, response, e);
        }
    }

    public void doQueryPublishOrderEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            QingIntegratedContext qingIntegratedContext = new QingIntegratedContext();
            String appId = request.getParameter(APP_ID);
            appId = getCurrentAppId(appId);
            if (QING_REPORT_APPID.equals(appId)) {
                checkQingReportLicense();
            } else {
                checkLicense();
            }
            LoginUtil.checkReplicatedLogin(qingIntegratedContext);
            String title = Messages.getMLS("publishOrder", "发布目录排序管理", Messages.ProjectName.QING_WEBACTIONS);
            ISafetyURL safetyURL = createSafetyURL(request, title, QING_PUBLISH_ORDER_HTML);
            safetyURL.sendRedirect(response);
        } catch (Throwable e) {
            handlerException(request, response, e);
        }
    }

    public void doQueryMyResourceEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            QingIntegratedContext qingIntegratedContext = new QingIntegratedContext();
            String appId = request.getParameter(APP_ID);
            appId = getCurrentAppId(appId);
            if (QING_REPORT_APPID.equals(appId)) {
                checkQingReportLicense();
            } else {
                checkLicense();
            }
            LoginUtil.checkReplicatedLogin(qingIntegratedContext);
            String title = Messages.getMLS("myResource", "我的资源", Messages.ProjectName.QING_WEBACTIONS);
            ISafetyURL safetyURL = createSafetyURL(request, title, QING_MY_RESOURCE_HTML);
            safetyURL.sendRedirect(response);
        } catch (Throwable e) {
            handlerException(request, response, e);
        }
    }

}
