/*
 * Stand-in for the back-end QingService of the apps qing, qing_rpt, qing_modeler and qing_dw. It
 * answers from its arguments, the signed-in user of RequestContext and the JSON data file named by
 * the setting qing.data (stubs/qing-data.json by default), and keeps uploaded files in memory.
 * Answers that the actions decode are ResponseUtil.output bytes of a ResponseSuccessWrap or a
 * ResponseErrorWrap.
 */
package stub;

import com.kingdee.bos.qing.data.model.runtime.plugin.QingFileContext;
import com.kingdee.bos.qing.response.ResponseErrorWrap;
import com.kingdee.bos.qing.response.ResponseSuccessWrap;
import com.kingdee.bos.qing.response.ResponseUtil;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.URLUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;

public class QingService {

    static final int NO_PERMISSION = 403;
    static final int NOT_FOUND = 404;

    private static final String PUBLISH_ID = "publishId";
    private static final String SHARE_URL_SERVICE = "/sharing/getShareUrlById";

    /**
     * The sections of the data file.
     */
    static class Data {
        boolean fileUpgrading;
        String lappHomePageUrl;
        String datacenterUUID;
        /** publishId to its fields; "users" are those who may see it. */
        Map<String, Map<String, Object>> publishes;
        /** themeId and dashboard id to their users. */
        Map<String, List<String>> themes;
        Map<String, List<String>> dashboards;
        /** card-control reference id to publishId, formId and ctrlId. */
        Map<String, Map<String, String>> cardCtrlRefs;
        /** dashboard publishId to its item references, each with refUid, refPK, bizTag, publishId. */
        Map<String, Map<String, Map<String, String>>> dashboardRefs;
        /** push target ("lapp" or "email") to config id to the owner's user id. */
        Map<String, Map<String, String>> pushConfigs;
        /** management permission to its users. */
        Map<String, List<String>> permissions;
        List<String> reports;
        /** sharing target id to its share URL. */
        Map<String, String> sharingTargets;
    }

    final Data data;

    private final Map<String, byte[]> files = Collections.synchronizedMap(
            new HashMap<String, byte[]>());

    public QingService(String dataFile) throws IOException {
        data = JsonUtil.decodeFromString(new String(Files.readAllBytes(Paths.get(dataFile)),
                StandardCharsets.UTF_8), Data.class);
    }

    public Boolean isFileUpgrading() {
        return data.fileUpgrading;
    }

    public byte[] getLappContextToken(String appType) {
        Map<String, String> contextToken = new HashMap<String, String>();
        contextToken.put("lappHomePageUrl", data.lappHomePageUrl);
        contextToken.put("datacenterUUID", data.datacenterUUID);
        contextToken.put("token", UUID.randomUUID().toString());
        return success(contextToken);
    }

    @SuppressWarnings("unchecked")
    public byte[] getRuntimePublishInfo(String publishId) {
        Map<String, Object> publish = data.publishes.get(publishId);
        if (publish == null) {
            return error(NOT_FOUND, "Publish not found: " + publishId);
        }
        return isUser((List<String>) publish.get("users")) ? success(publish)
                : error(NO_PERMISSION, "No permission to view publish " + publishId);
    }

    public byte[] getRuntimePublishInfoForLappDsb(Map<String, String> params) {
        return getRuntimePublishInfo(params.get(PUBLISH_ID));
    }

    public byte[] loadCardInfo(Map<String, String> params) {
        return getRuntimePublishInfo(params.get(PUBLISH_ID));
    }

    public byte[] getPublishInfoForEditSchema(String publishId) {
        return getRuntimePublishInfo(publishId);
    }

    public byte[] deletePublishInfo(Map<String, String> params) {
        return success(data.publishes.remove(params.get("fid")) != null);
    }

    public void importPreset() {
        RequestContext requestContext = RequestContext.get();
        LogUtil.info("Presets imported for tenant " + requestContext.getTenantId() + ", account "
                + requestContext.getAccountId());
    }

    /**
     * Removes the card-control references whose publish no longer exists.
     */
    public void clearInvalidCardCtrlRef() {
        data.cardCtrlRefs.values().removeIf(ref -> !data.publishes.containsKey(ref.get(PUBLISH_ID)));
    }

    public Map<String, String> getRefInfoByRefId(String refId) {
        Map<String, String> ref = data.cardCtrlRefs.get(refId);
        return ref == null ? new HashMap<String, String>() : ref;
    }

    public Map<String, String> getRefInfoByCtrlId(String formId, String ctrlId) {
        for (Map.Entry<String, Map<String, String>> entry : data.cardCtrlRefs.entrySet()) {
            Map<String, String> ref = entry.getValue();
            if (ref.get("formId").equals(formId) && ref.get("ctrlId").equals(ctrlId)) {
                Map<String, String> refInfo = new HashMap<String, String>();
                refInfo.put("ctrlRefId", entry.getKey());
                refInfo.put(PUBLISH_ID, ref.get(PUBLISH_ID));
                return refInfo;
            }
        }
        return null;
    }

    public byte[] checkThemePermission(String themeId) {
        return isUser(data.themes.get(themeId)) ? success(true)
                : error(NO_PERMISSION, "No permission for theme " + themeId);
    }

    public byte[] checkDashboardPermission(String dsbId) {
        return isUser(data.dashboards.get(dsbId)) ? success(true)
                : error(NO_PERMISSION, "No permission for dashboard " + dsbId);
    }

    /**
     * The item publish's fields with the reference's own fields over them.
     */
    public byte[] getPublishDsbRefInfo(Map<String, String> params) {
        Map<String, Map<String, String>> refs = data.dashboardRefs.get(params.get(PUBLISH_ID));
        Map<String, String> ref = refs == null ? null : refs.get(params.get("ref"));
        if (ref == null) {
            return error(NOT_FOUND, "Dashboard reference not found: " + params.get("ref"));
        }
        Map<String, Object> refInfo = new HashMap<String, Object>(
                data.publishes.get(ref.get(PUBLISH_ID)));
        refInfo.putAll(ref);
        return success(refInfo);
    }

    public byte[] checkLappPushOwnership(String configId) {
        return success(isOwner("lapp", configId));
    }

    public byte[] checkEmailPushOwnership(String configId) {
        return success(isOwner("email", configId));
    }

    private boolean isOwner(String pushTarget, String configId) {
        String owner = data.pushConfigs.get(pushTarget).get(configId);
        return owner != null && owner.equals(RequestContext.get().getUserId());
    }

    public byte[] checkMapPermission() {
        return success(isUser(data.permissions.get("map")));
    }

    public byte[] checkHandOverManagePermission() {
        return success(isUser(data.permissions.get("handOver")));
    }

    public byte[] checkMacroPermission(Map<String, String> params) {
        return success(isUser(data.permissions.get("macro")));
    }

    public byte[] checkDBManagePermission(Map<String, String> params) {
        return success(isUser(data.permissions.get("dbManage")));
    }

    public byte[] checkFontLibManagePermission(Map<String, String> params) {
        return success(isUser(data.permissions.get("fontLib")));
    }

    public byte[] checkCodeLibPermission(Map<String, String> params) {
        return success(isUser(data.permissions.get("codeLib")));
    }

    private boolean isUser(List<String> users) {
        return users != null && users.contains(RequestContext.get().getUserId());
    }

    /**
     * Imports a stored template file, a JSON object that names its sceneType.
     */
    @SuppressWarnings("unchecked")
    public byte[] doImport(String fileName) {
        byte[] file = files.get(fileName);
        if (file == null) {
            return error(NOT_FOUND, "Template file not found: " + fileName);
        }
        Map<String, Object> template = JsonUtil.decodeFromString(
                new String(file, StandardCharsets.UTF_8), Map.class);
        Map<String, Object> imported = new HashMap<String, Object>();
        imported.put("tag", UUID.randomUUID().toString());
        imported.put("sceneType", template.get("sceneType"));
        return success(imported);
    }

    /**
     * Runs the light-app service named by the Base64 serviceType; the share-URL service answers
     * the URL of the sharingTargetId in requestUrl, or an error page URL with its errorCode.
     */
    public byte[] doLappPrivateInfo(Map<String, String[]> parameterMap) {
        String serviceType = new String(Base64.getDecoder().decode(
                parameterMap.get("serviceType")[0]), StandardCharsets.UTF_8);
        if (!SHARE_URL_SERVICE.equals(serviceType)) {
            return error(NOT_FOUND, "Unknown light-app service: " + serviceType);
        }
        String sharingTargetId = URLUtil.getUrlParam(parameterMap.get("requestUrl")[0],
                "sharingTargetId");
        String shareUrl = data.sharingTargets.get(sharingTargetId);
        return success(shareUrl != null ? shareUrl
                : URLUtil.appendParamToUrl("qing-error.html", "errorCode", "sharingTargetNotFound"));
    }

    /**
     * Stores the file under a new name that keeps its type, and tells the file context what was
     * stored.
     */
    public byte[] uploadFile(String originalName, byte[] content, QingFileContext fileContext) {
        int typeStart = originalName.lastIndexOf('.');
        String storedName = UUID.randomUUID() + (typeStart < 0 ? "" : originalName.substring(typeStart));
        files.put(storedName, content);
        if (fileContext != null) {
            Map<String, Object> extensionInfo = new HashMap<String, Object>();
            extensionInfo.put("fileName", storedName);
            extensionInfo.put("size", content.length);
            fileContext.setExtensionInfo(JsonUtil.encodeToString(extensionInfo));
        }
        return success(storedName);
    }

    public byte[] loadFile(String fileName) {
        return files.get(fileName);
    }

    static byte[] success(Object data) {
        return ResponseUtil.output(new ResponseSuccessWrap(data));
    }

    static byte[] error(int errorCode, String errorMessage) {
        return ResponseUtil.output(new ResponseErrorWrap(errorCode, errorMessage));
    }
}
