/*
 * One test for each job of QingAction, through the host stand-in and the example data of
 * stubs/qing-data.json. Licensed entries run on LicensedQingAction, the others on QingAction as it
 * ships.
 */
package kd.bos.web.qing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import kd.bos.web.qing.QingClient.Answer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Three actions run side by side: shipped keeps every licence check as it ships, licensed passes
 * all of them, and analysisLicensedOnly passes only checkLicense. Comparing the last two shows
 * which answers need a further licence.
 */
class QingActionJobsTest {

    /**
     * Sample file content; the tests compare it back byte for byte after storing.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private static QingClient shipped;
    private static QingClient licensed;
    private static QingClient analysisLicensedOnly;

    @BeforeAll
    static void startHosts() throws Exception {
        // Each action gets its own running host for the whole class; the hosts start once here and
        // stop after the last test.
        shipped = QingClient.start(new QingAction());
        licensed = QingClient.start(new LicensedQingAction());
        // Only checkLicense is overridden, so the other licence checks behave as shipped.
        analysisLicensedOnly = QingClient.start(new QingAction() {
            @Override
            protected void checkLicense() {
            }
        });
    }

    @AfterAll
    static void stopHosts() throws Exception {
        shipped.stop();
        licensed.stop();
        analysisLicensedOnly.stop();
    }

    @BeforeEach
    void signIn() {
        // Runs before each test. Several tests set or clear System properties such as
        // qing.tenantId, qing.accountId and qing.userId, so each test relies on this call rather
        // than on test order.
        QingClient.resetSettings();
    }

    @Test
    void uploadAnswersTheStoredNameAndRefusesAnEmptyFile() throws Exception {
        // The stored name keeps the uploaded extension: chart.png gives a name ending in .png.
        assertTrue(((String) shipped.upload("upload.do", "chart.png", PNG).json().get("data"))
                .endsWith(".png"));
        Map<String, Object> empty = shipped.upload("upload.do", "chart.png", new byte[0]).json();
        // An empty upload answers a JSON error instead of a stored name. The expected code is the
        // Double 400.0, so the decoded map must hold a Double; an Integer 400 would not be equal.
        assertEquals(400.0, empty.get("errorCode"));
    }

    @Test
    void parseAndUploadFileAnswersFileUrlAndExtensionPluginInfo() throws Exception {
        // The answer's data is a map holding fileUrl and extensionPluginInfo.
        Map<?, ?> data = (Map<?, ?>) shipped.upload("parseAndUploadFile.do", "chart.png", PNG)
                .json().get("data");
        String fileUrl = (String) data.get("fileUrl");
        // extensionPluginInfo arrives Base64-encoded. Decoded as UTF-8, it must contain the file
        // url, so the plugin information names the stored file.
        String extensionInfo = new String(Base64.getDecoder().decode(
                (String) data.get("extensionPluginInfo")), StandardCharsets.UTF_8);
        assertTrue(extensionInfo.contains(fileUrl));
        // The file url is also a name that loadImg accepts, and the bytes come back unchanged.
        assertArrayEquals(PNG, shipped.get("loadImg.do?fileName=" + fileUrl).body);
    }

    @Test
    void storedFilesAreServedWithTheContentTypeOfTheirKind() throws Exception {
        // store saves the bytes and returns the name that every loader below asks for.
        String name = shipped.store("chart.png", PNG);
        String query = ".do?fileName=" + name;
        assertEquals("image/png", shipped.get("loadImg" + query).header("Content-Type"));
        // loadLappImg serves the file only for fileType lapp-thumbnail; with any other type, here
        // "other", the body is empty.
        assertArrayEquals(PNG, shipped.get("loadLappImg" + query + "&fileType=lapp-thumbnail").body);
        assertEquals(0, shipped.get("loadLappImg" + query + "&fileType=other").body.length);
        assertTrue(shipped.get("loadCode" + query).header("Content-Type").startsWith("text/plain"));
        // download is the only loader checked for the attachment header.
        assertTrue(shipped.get("download" + query).header("Content-Disposition").startsWith("attachment"));
        assertArrayEquals(PNG, shipped.get("loadFontFile" + query).body);
        assertTrue(shipped.get("loadFontLibCss" + query).header("Content-Type").startsWith("text/css"));
        assertTrue(shipped.get("loadFontLibJs" + query).header("Content-Type")
                .startsWith("application/javascript"));
        // A name the back end does not hold answers 404.
        assertEquals(404, shipped.get("loadImg.do?fileName=unknown.png").status);
    }

    @Test
    void lappPreviewForwardsToTheLightAppPage() throws Exception {
        // The page is forwarded rather than redirected, so the status is 200 and the page text
        // comes back in the same answer.
        Answer answer = shipped.get("doLappPreviewEntrance.do");
        assertEquals(200, answer.status);
        assertTrue(answer.text().contains("qing-lightapp"));
    }

    @Test
    void lappEntranceOpensHomePagePublishPrivateAccountsAndRemovesAPublish() throws Exception {
        // The home page for appType yzj carries the data-center id and a token.
        Answer home = shipped.get("doLappEntrance.do?qingLightAppHomePage=true&appType=yzj");
        assertEquals("qing-lightapp-home.html", home.page());
        assertEquals("dc-0001", home.param("datacenterUUID"));
        assertNotNull(home.param("token"));

        // A publish entry needs the licensed action. The title is a fixed prefix joined to the
        // publish's name by a hyphen, and the source type and sharing target travel on as
        // parameters.
        Answer publish = licensed.get("doLappEntrance.do?publishId=pub-dsb&sharingTargetId=share-1");
        assertEquals("qing-lightapp.html", publish.page());
        assertEquals("移动轻应用-Sales dashboard", publish.param("title"));
        assertEquals("dashboard", publish.param("publishSourceType"));
        assertEquals("share-1", publish.param("sharingTargetId"));

        // rm=dpi removes pub-old and answers JSON true. The next request for the same publish then
        // lands on the error page with code 404, so these two lines must stay in this order.
        assertEquals(true, licensed.get("doLappEntrance.do?publishId=pub-old&rm=dpi").json().get("data"));
        assertEquals("404", licensed.get("doLappEntrance.do?publishId=pub-old").param("errorCode"));

        // The list includes a1, the account that the presets test sees before it sets
        // qing.accountId, so this yzj entry opens the private page with an access token. The
        // property is set last so that the home-page request above is not affected.
        System.setProperty("qing.lightapp.private.accountids", "a0,a1");
        Answer privateAccount = shipped.get("doLappEntrance.do?appType=yzj");
        assertEquals("qing-lightapp-private.html", privateAccount.page());
        assertNotNull(privateAccount.param("access_token"));
    }

    @Test
    void lappPrivateInfoAnswersTheShareUrlOfTheSharingTarget() throws Exception {
        // serviceType is passed Base64-encoded and requestUrl URL-encoded. The sharing target
        // share-1 in that url leads to the share url of pub-dsb.
        Answer answer = shipped.get("doLappPrivateInfo.do?serviceType="
                + QingClient.base64("/sharing/getShareUrlById") + "&requestUrl="
                + QingClient.encode("/qing/doLappEntrance.do?sharingTargetId=share-1"));
        assertEquals("/qing/qing-lightapp.html?publishId=pub-dsb", answer.json().get("data"));
    }

    @Test
    void cardSelectOpensItsPage() throws Exception {
        // Both flags reach the page unchanged, false as well as true.
        Answer answer = shipped.get("doCardSelectEntrance.do?singleSelect=true&supportDsb=false");
        assertEquals("qing-cardselect.html", answer.page());
        assertEquals("true", answer.param("singleSelect"));
        assertEquals("false", answer.param("supportDsb"));
    }

    @Test
    void presetsAreImportedOncePerTenantAndAccount() throws Exception {
        // Three visits under tenant t8: the first two share account a1 and import once, and the
        // third runs under a8 and imports again. Each message is therefore logged exactly once.
        System.setProperty("qing.tenantId", "t8");
        List<LogRecord> records = QingClient.logDuring(() -> {
            shipped.get("doAnalysisCenterEntrance.do");
            shipped.get("doAnalysisCenterEntrance.do");
            System.setProperty("qing.accountId", "a8");
            shipped.get("doAnalysisCenterEntrance.do");
        });
        assertEquals(1, countMessages(records, "Presets imported for tenant t8, account a1"));
        assertEquals(1, countMessages(records, "Presets imported for tenant t8, account a8"));
    }

    private static long countMessages(List<LogRecord> records, String message) {
        // Counts only exact message matches, so other log lines written during the visits are
        // ignored.
        return records.stream().filter(record -> message.equals(record.getMessage())).count();
    }

    @Test
    void cardEntranceOpensDashboardDesktopAndMobilePages() throws Exception {
        Answer dashboard = licensed.get("doCardEntrance.do?publishId=pub-dsb");
        assertEquals("qing-card-dsb.html", dashboard.page());
        // The card name reaches the page Base64-encoded.
        assertEquals(QingClient.base64("Sales dashboard"), dashboard.param("cardName"));

        // A subject publish with a cardId opens the desktop card page and carries the card id as
        // schemaAdditionalTag.
        Answer desktop = licensed.get("doCardEntrance.do?publishId=pub-subject&cardId=c7");
        assertEquals("qing-card.html", desktop.page());
        assertEquals("c7", desktop.param("schemaAdditionalTag"));

        // With isMobile, the same publish opens the light-app page with view 10 instead.
        Answer mobile = licensed.get("doCardEntrance.do?publishId=pub-subject&isMobile=true");
        assertEquals("qing-lightapp.html", mobile.page());
        assertEquals("10", mobile.param("view"));
        assertNotNull(mobile.param("kdedcba"));
    }

    @Test
    void cardControlAndItsEditorResolveTheReference() throws Exception {
        // ref-1 resolves to publish pub-subject. The tag joins cardctrl, the form and control of
        // the reference, and three further values, each after an underscore.
        Answer control = licensed.get("doDevCtrlCardEntrance.do?ctrlRefId=ref-1&ctrlName=Sales");
        assertEquals("qing-card.html", control.page());
        assertEquals("pub-subject", control.param("publishId"));
        assertEquals("devctrl", control.param("cardScene"));
        assertEquals("_cardctrl_form-1_ctrl-1_t1_a1_u1", control.param("schemaAdditionalTag"));
        // A reference without a card source, ref-old, answers unsetCardSource on the error page.
        assertEquals("unsetCardSource",
                shipped.get("doDevCtrlCardEntrance.do?ctrlRefId=ref-old").param("errorCode"));

        // The editor finds the reference from form and control: form-1 with ctrl-1 gives ref-1,
        // while ctrl-2 has no card source.
        Answer editor = licensed.get("doEditCardCtrlAPEntrance.do?formId=form-1&ctrlId=ctrl-1");
        assertEquals("qing-card-square.html", editor.page());
        assertEquals("Sales analysis", editor.param("title"));
        assertEquals("ref-1", editor.param("ctrlRefId"));
        assertEquals("unsetCardSource",
                shipped.get("doEditCardCtrlAPEntrance.do?formId=form-1&ctrlId=ctrl-2").param("errorCode"));
    }

    @Test
    void subjectCardOpensWithItsTag() throws Exception {
        // The title is a fixed prefix joined to the tag by a hyphen, here t5.
        Answer answer = licensed.get("doSubjectCardEntrance.do?themeId=theme-1&tag=t5");
        assertEquals("qing-card-subject.html", answer.page());
        assertEquals("轻分析卡片-t5", answer.param("title"));
        assertEquals("theme-1", answer.param("themeId"));
    }

    @Test
    void cardEditorsCarryThePublishAndTheScene() throws Exception {
        // The square editor takes the theme name from the subject publish and uses the publish id
        // as bizTag.
        Answer square = licensed.get("doEditSquareCardEntrance.do?publishId=pub-subject&cardId=c1"
                + "&gridContainerPageId=g1");
        assertEquals("qing-card-square.html", square.page());
        assertEquals("Sales", square.param("themeName"));
        assertEquals("pub-subject", square.param("bizTag"));
        assertEquals("g1", square.param("gridContainerPageId"));

        // The analysis editor keeps the given bizTag but does not pass cardScene on, so that
        // parameter is absent.
        Answer analysis = licensed.get("doEditAnalysisCardEntrance.do?publishId=pub-subject"
                + "&cardScene=devctrl&bizTag=b1");
        assertEquals("qing-card-analysis.html", analysis.page());
        assertEquals("b1", analysis.param("bizTag"));
        assertNull(analysis.param("cardScene"));
    }

    @Test
    void embeddedViewAndControlOpenForTheBillForm() throws Exception {
        // The page id becomes the tag, and appId reaches the page as refAppId.
        Answer view = licensed.get("doQingViewEntrance.do?billFormId=bf1&pageId=pg1&appId=app9");
        assertEquals("qing-embedded-view.html", view.page());
        assertEquals("pg1", view.param("tag"));
        assertEquals("app9", view.param("refAppId"));

        Answer control = licensed.get("doQingControlEntrance.do?billFormId=bf1&pageId=pg1&ctrKey=k1");
        assertEquals("qing-embedded-ctrl.html", control.page());
        // The title joins a fixed prefix, the bill form and the control key with hyphens.
        assertEquals("轻分析控件-bf1-k1", control.param("title"));
    }

    @Test
    void nocodeCardAndDesignerOpen() throws Exception {
        // Both nocode pages open on the shipped action, so neither needs a licence.
        Answer card = shipped.get("doNocodeCardEntrance.do?cardId=c1&cardName=Count");
        assertEquals("qing-nocode-card.html", card.page());
        assertNotNull(card.param("tag"));

        Answer designer = shipped.get("doNocodecardDesignerEntrance.do?cardId=c1&paramCacheId=pc1");
        assertEquals("qing-nocode-card-designer.html", designer.page());
        assertEquals("pc1", designer.param("paramCacheId"));
    }

    @Test
    void themeManageShowsTheAIEntranceOnlyWithItsLicence() throws Exception {
        // With every licence the page offers the AI entrance; with only checkLicense passing it
        // reports false, so that flag depends on a further licence check.
        Answer answer = licensed.get("doThemeManageEntrance.do");
        assertEquals("qing-theme-manage.html", answer.page());
        assertEquals("true", answer.param("hasAIAnalysisEntrance"));
        assertEquals("false", analysisLicensedOnly.get("doThemeManageEntrance.do")
                .param("hasAIAnalysisEntrance"));
    }

    @Test
    void dataModelingOpensForTheTheme() throws Exception {
        Answer answer = licensed.get("doDataModelingEntrance.do?themeID=theme-1&spaceId=s1");
        assertEquals("qing-data-modeling.html", answer.page());
        assertEquals("theme-1", answer.param("themeID"));
        assertEquals("s1", answer.param("spaceId"));
    }

    @Test
    void themeAnalysisSquareAndAIAnalysisOpenForTheTheme() throws Exception {
        assertEquals("qing-theme-analysis.html",
                licensed.get("doThemeAnalysisEntrance.do?themeId=theme-1").page());
        assertEquals("qing-theme-square.html",
                licensed.get("doThemeSquareEntrance.do?themeId=theme-1").page());
        // AI analysis carries the theme as bizTag.
        Answer ai = licensed.get("doThemeAIAnalysisEntrance.do?themeId=theme-1");
        assertEquals("qing-theme-ai-analysis.html", ai.page());
        assertEquals("theme-1", ai.param("bizTag"));
    }

    @Test
    void dashboardOpens() throws Exception {
        Answer answer = licensed.get("doDashboardEntrance.do?dsbId=dsb-1");
        assertEquals("qing-theme-dashboard.html", answer.page());
        assertEquals("dsb-1", answer.param("dsbId"));
    }

    @Test
    void analysisCenterOpens() throws Exception {
        // Opens on the shipped action, without any licence override.
        assertEquals("qing-analysiscenter.html", shipped.get("doAnalysisCenterEntrance.do").page());
    }

    @Test
    void publishedContentOpensOnThePageOfItsSourceAndTarget() throws Exception {
        // An email publish opens its email page as an anonymous view.
        Answer email = licensed.get("doPublishedEmailEntrance.do?publishId=pub-bill");
        assertEquals("qing-publish-email-analysis.html", email.page());
        assertEquals("true", email.param("isAnonymousView"));
        // The page depends on the publish's source: dashboard, subject and report publishes each
        // open their own page.
        assertEquals("qing-publish-dashboard.html",
                licensed.get("doPublishEntrance.do?publishId=pub-dsb").page());
        Answer subject = licensed.get("doPublishEntrance.do?publishId=pub-subject");
        assertEquals("qing-publish-analysis.html", subject.page());
        assertEquals("pub-subject", subject.param("bizTag"));
        Answer report = licensed.get("doPublishEntrance.do?publishId=pub-rpt");
        // A report publish carries its report id, rpt-1 for pub-rpt.
        assertEquals("extreport-runtime.html", report.page());
        assertEquals("rpt-1", report.param("extReportId"));
    }

    @Test
    void extreportCachesParametersAndOpensTheCardOrTheRuntimePage() throws Exception {
        // paramValues is an encoded empty JSON object. The entrance caches the parameters and
        // passes on only a cache id, together with app id qing_rpt.
        Answer runtime = licensed.get("doExtreportEntrance.do?extReportId=rpt-2&paramValues=%7B%7D");
        assertEquals("extreport-runtime.html", runtime.page());
        assertNotNull(runtime.param("paramCacheId"));
        assertEquals("qing_rpt", runtime.param("appID"));

        // exhibitionScene=card switches to the runtime card page.
        Answer card = licensed.get("doExtreportEntrance.do?extReportId=rpt-2&exhibitionScene=card");
        assertEquals("extreport-runtime-card.html", card.page());
        // A publish of target type 1 resolves to its report, as the report publish above does.
        Answer published = licensed.get("doExtreportEntrance.do?publishId=pub-rpt&publishTargetType=1");
        assertEquals("rpt-1", published.param("extReportId"));
        // An unknown report answers 404 on the error page.
        assertEquals("404", licensed.get("doExtreportEntrance.do?extReportId=rpt-9").param("errorCode"));
    }

    @Test
    void publishContentEditorOpensTheSchema() throws Exception {
        // bizTag is the publish's schema, and currentPageClientId comes back as fromPageClientId.
        Answer answer = licensed.get("doPublishContentEditEntrance.do?publishId=pub-subject"
                + "&currentPageClientId=cp1");
        assertEquals("qing-publish-editcontent.html", answer.page());
        assertEquals("schema-1", answer.param("bizTag"));
        assertEquals("cp1", answer.param("fromPageClientId"));
    }

    @Test
    void timedPushEditorOpensForTheOwner() throws Exception {
        // For a light-app push, schemaType 1 becomes "square"; for email, the source type
        // dashboard is used as schemaType.
        Answer lapp = licensed.get("doTimedPushContentEditEntrance.do?pushTarget=lapp"
                + "&configId=push-lapp-1&schemaType=1");
        assertEquals("lappTimedPush", lapp.param("manageType"));
        assertEquals("square", lapp.param("schemaType"));
        Answer email = licensed.get("doTimedPushContentEditEntrance.do?pushTarget=email"
                + "&configId=push-email-1&publishSourceType=dashboard");
        assertEquals("emailTimedPush", email.param("manageType"));
        assertEquals("dashboard", email.param("schemaType"));
        // push-email-2 opens no editor for this user and answers noPermission.
        assertEquals("noPermission", licensed.get("doTimedPushContentEditEntrance.do?pushTarget=email"
                + "&configId=push-email-2&publishSourceType=subject").param("errorCode"));
    }

    @Test
    void publishedDashboardItemOpensWithItsReference() throws Exception {
        // The dashboard reference item-1 resolves to schema tag pk-1 and the subject publish it
        // shows, while the dashboard's own publish travels as dsbPublishId.
        Answer answer = licensed.get("doPublishedDashboardAnalysisEntrance.do?publishId=pub-dsb&ref=item-1");
        assertEquals("qing-publish-dashboard-analysis.html", answer.page());
        assertEquals("pub-dsb", answer.param("dsbPublishId"));
        assertEquals("pk-1", answer.param("schemaTag"));
        assertEquals("pub-subject", answer.param("publishId"));
        // An unknown reference puts its id into the error message.
        assertEquals("Dashboard reference not found: item-9", licensed.get(
                "doPublishedDashboardAnalysisEntrance.do?publishId=pub-dsb&ref=item-9").param("errorMessage"));
    }

    @Test
    void mapLibraryAndDesignerOpen() throws Exception {
        assertEquals("qing-map-manage.html", licensed.get("doMapManageEntrance.do").page());
        Answer designer = licensed.get("doMapDesignerEntrance.do?mapId=m1&isUser=true");
        assertEquals("qing-map-designer.html", designer.page());
        assertEquals("m1", designer.param("mapId"));
    }

    @Test
    void templateImportAndExhibitionPagesOpen() throws Exception {
        // The JSON of the stored template sets the scene type that the import page receives.
        String name = shipped.store("sales.qhf", "{\"sceneType\":\"dashboard\"}".getBytes(StandardCharsets.UTF_8));
        Answer imported = licensed.get("doImportQHFEntrance.do?fileName=" + name);
        assertEquals("qing-qhf.html", imported.page());
        assertEquals("dashboard", imported.param("sceneType"));
        assertEquals("qing-qhf-dm.html", licensed.get("doExhibitionQHFDmEntrance.do?tag=t1").page());
        Answer published = licensed.get("doExhibitionQHFPublishedDsbAnalysisEntrance.do?tag=t1"
                + "&dashboardUniqueId=d1&ref=r1");
        assertEquals("qing-qhf-published-dsb-analysis.html", published.page());
        assertEquals("d1", published.param("dashboardUniqueId"));
    }

    @Test
    void managementPagesOpenUnderTheirPermission() throws Exception {
        // Each pair is an entrance request and the page it must open.
        String[][] pages = {
            {"doManagementHandOverEntrance.do?pageId=p1", "qing-management-hand-over.html"},
            {"doMacroDesignerEntrance.do", "qing-macro-designer.html"},
            {"doDBManageEntrance.do?appID=qing_dw", "qing-db-manage.html"},
            {"doFontLibEntrance.do", "qing-font-library.html"},
            {"doCodeLibEntrance.do", "qing-code-library.html"},
            {"doImageLibEntrance.do", "qing-image-library.html"},
        };
        for (String[] page : pages) {
            // The request serves as the assertion message, so a failure names the entrance.
            assertEquals(page[1], licensed.get(page[0]).page(), page[0]);
        }
        assertEquals("p1", licensed.get(pages[0][0]).param("pageId"));
        Answer dataWarehouse = licensed.get(pages[2][0]);
        // appID passes through unchanged, and isDataCloud is false for qing_dw.
        assertEquals("qing_dw", dataWarehouse.param("appID"));
        assertEquals("false", dataWarehouse.param("isDataCloud"));
    }

    @Test
    void resourceStatisticsAndAccessAnalysisOpen() throws Exception {
        assertEquals("qing-resource-statistics.html",
                licensed.get("doResourceStatisticsEntrance.do").page());
        assertEquals("qing-accessanalysis.html", licensed.get("doAccessAnalysisEntrance.do").page());
    }

    @Test
    void galleryOpensItsPageOrItsEntrance() throws Exception {
        Answer gallery = licensed.get("doGalleryEntrance.do?resourceId=r1");
        assertEquals("qing-gallery.html", gallery.page());
        assertEquals("r1", gallery.param("resourceId"));
        // An empty isEntrance value still selects the entrance page, so it is the parameter's
        // presence that decides.
        assertEquals("qing-gallery-entrance.html", licensed.get("doGalleryEntrance.do?isEntrance=").page());
    }

    @Test
    void officialArticleRedirectsToTheHostOfTheSetting() throws Exception {
        String host = "http://localhost:" + shipped.port;
        // The redirect target is built from the qing.article.apiserver setting; only the Location
        // header is checked, so nothing is fetched.
        System.setProperty("qing.article.apiserver", host);
        // appID is forwarded as productId, after the two doc parameters.
        assertEquals(host + "/qing-releasenote/officialArticleUrlEntrance.do?docIdType=1&docType=2"
                + "&productId=qing_rpt", licensed.get("doOfficialArticleEntrance.do?docIdType=1"
                + "&docType=2&appID=qing_rpt").header("Location"));
    }

    @Test
    void fontLibraryDetailOpens() throws Exception {
        // The page title comes from the upper-case TITLE parameter.
        Answer answer = shipped.get("doFontLibDetail.do?TITLE=Fonts&fontId=f1");
        assertEquals("qing-font-library-detail.html", answer.page());
        assertEquals("Fonts", answer.param("title"));
        assertEquals("f1", answer.param("fontId"));
    }

    @Test
    void workbenchAndWidgetAnalysisOpen() throws Exception {
        Answer workbench = shipped.get("doWorkbenchEntrance.do");
        assertEquals("qing-workbench.html", workbench.page());
        assertEquals("Data workbench", workbench.param("title"));
        assertEquals("true", workbench.param("showAssistantPanel"));

        // A card widget on a subject publish reports source type subject and uses the publish as
        // bizTag.
        Answer widget = licensed.get("doWorkbenchWidgetAnalysisEntrance.do?refType=card&widgetBizId=pub-subject");
        assertEquals("qing-workbench-widget-analysis.html", widget.page());
        assertEquals("subject", widget.param("publishSourceType"));
        assertEquals("pub-subject", widget.param("bizTag"));
    }

    @Test
    void metricSquareOpens() throws Exception {
        Answer answer = licensed.get("doMetricSquareEntrance.do?metricLibId=m1");
        assertEquals("qing-metric-square.html", answer.page());
        assertEquals("m1", answer.param("metricLibId"));
    }

    @Test
    void embeddedAssistantAndDesignerOpen() throws Exception {
        Answer assistant = shipped.get("doEmbeddedAssistantEntrance.do?pageId=p1&skillId=s1");
        assertEquals("qing-embedded-assistant.html", assistant.page());
        assertEquals("s1", assistant.param("skillId"));
        Answer designer = shipped.get("doEmbeddedAIDesignerEntrance.do?tag=t1&dialogId=d1");
        assertEquals("qing-embedded-ai-designer.html", designer.page());
        assertEquals("d1", designer.param("dialogId"));
    }

    @Test
    void publishQueriesAndMyResourcesOpen() throws Exception {
        assertEquals("qing-publishperm-query.html", licensed.get("doQueryPublishPermEntrance.do").page());
        assertEquals("qing-publish-order.html", licensed.get("doQueryPublishOrderEntrance.do").page());
        assertEquals("qing-my-resource.html",
                licensed.get("doQueryMyResourceEntrance.do?appID=qing_rpt").page());
    }

    @Test
    void errorsAreLoggedByKind() throws Exception {
        // A licence failure, here the gallery on the shipped action, is logged last at INFO, with
        // a fixed prefix and no throwable.
        List<LogRecord> licence = QingClient.logDuring(() -> shipped.get("doGalleryEntrance.do"));
        LogRecord licenceRecord = licence.get(licence.size() - 1);
        assertEquals(Level.INFO, licenceRecord.getLevel());
        assertTrue(licenceRecord.getMessage().startsWith("QingLicenseException occurred: "));
        assertNull(licenceRecord.getThrown());

        // Clearing the user id makes the analysis center fail in another way; that error is logged
        // last at SEVERE with its throwable attached.
        System.clearProperty("qing.userId");
        List<LogRecord> other = QingClient.logDuring(() -> shipped.get("doAnalysisCenterEntrance.do"));
        LogRecord otherRecord = other.get(other.size() - 1);
        assertEquals(Level.SEVERE, otherRecord.getLevel());
        assertNotNull(otherRecord.getThrown());
    }
}
