/*
 * The rules and error paths that the jobs rest on: the licence refusal as shipped, the sign-in,
 * permissions, unknown publishes, failed service calls and the upload checks.
 */
package kd.bos.web.qing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import kd.bos.web.qing.QingClient.Answer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QingActionRulesTest {

    /**
     * The text form of the code that QingLicenseException carries; it is kept as a string because
     * param reads error codes out of the redirect's query string.
     */
    private static final String LICENCE_ERROR = "1100";
    /**
     * One small body shared by the upload tests; the anonymous download check compares the served
     * bytes with it byte for byte.
     */
    private static final byte[] CONTENT = "content".getBytes(StandardCharsets.UTF_8);

    /**
     * Host serving QingAction as is, on which the tests expect licensed entries to stop at the
     * licence error.
     */
    private static QingClient shipped;
    /**
     * Host serving LicensedQingAction, used where a test has to get past the licence step to reach
     * the sign-in, permission, publish or service checks.
     */
    private static QingClient licensed;

    @BeforeAll
    static void startHosts() throws Exception {
        // Both hosts start once for the class; each start sets qing.port to 0, so the two get
        // separate free ports.
        shipped = QingClient.start(new QingAction());
        licensed = QingClient.start(new LicensedQingAction());
    }

    @AfterAll
    static void stopHosts() throws Exception {
        shipped.stop();
        licensed.stop();
    }

    @BeforeEach
    void signIn() {
        // The sign-in and other settings are JVM-wide system properties shared by both hosts, so
        // each test starts as t1/a1/u1 with the blacklist and private light-app accounts cleared,
        // and a property a test changes does not reach the next one.
        QingClient.resetSettings();
    }

    @Test
    void everyLicensedEntryEndsOnTheLicenceErrorAsShipped() throws Exception {
        // Each entry carries the query it needs; doExtreportEntrance is listed twice, once by
        // extReportId and once by publishId with publishTargetType=1.
        String[] entries = {
            "doLappEntrance.do?publishId=pub-dsb", "doCardEntrance.do?publishId=pub-subject",
            "doDevCtrlCardEntrance.do?ctrlRefId=ref-1",
            "doEditCardCtrlAPEntrance.do?formId=form-1&ctrlId=ctrl-1",
            "doSubjectCardEntrance.do?themeId=theme-1", "doEditSquareCardEntrance.do?publishId=pub-subject",
            "doEditAnalysisCardEntrance.do?publishId=pub-subject", "doQingViewEntrance.do",
            "doQingControlEntrance.do", "doThemeManageEntrance.do", "doDataModelingEntrance.do",
            "doThemeAnalysisEntrance.do", "doThemeSquareEntrance.do", "doThemeAIAnalysisEntrance.do",
            "doDashboardEntrance.do", "doPublishEntrance.do?publishId=pub-subject",
            "doPublishedEmailEntrance.do?publishId=pub-bill", "doExtreportEntrance.do?extReportId=rpt-1",
            "doExtreportEntrance.do?publishId=pub-rpt&publishTargetType=1",
            "doPublishContentEditEntrance.do?publishId=pub-subject",
            "doTimedPushContentEditEntrance.do?pushTarget=lapp&configId=push-lapp-1",
            "doPublishedDashboardAnalysisEntrance.do?publishId=pub-dsb&ref=item-1",
            "doMapManageEntrance.do", "doMapDesignerEntrance.do", "doImportQHFEntrance.do",
            "doExhibitionQHFDmEntrance.do", "doExhibitionQHFPublishedDsbAnalysisEntrance.do",
            "doManagementHandOverEntrance.do", "doMacroDesignerEntrance.do?appID=qing_rpt",
            "doDBManageEntrance.do?appID=qing_dw", "doFontLibEntrance.do?appID=qing_modeler",
            "doCodeLibEntrance.do", "doImageLibEntrance.do", "doResourceStatisticsEntrance.do",
            "doAccessAnalysisEntrance.do", "doGalleryEntrance.do", "doOfficialArticleEntrance.do",
            "doWorkbenchWidgetAnalysisEntrance.do", "doMetricSquareEntrance.do",
            "doQueryPublishPermEntrance.do", "doQueryPublishOrderEntrance.do",
            "doQueryMyResourceEntrance.do?appID=qing_rpt",
        };
        for (String entry : entries) {
            // The entry is the assertion message, so a failure names the entry that did not stop
            // on 1100.
            assertEquals(LICENCE_ERROR, shipped.get(entry).param("errorCode"), entry);
        }
    }

    @Test
    void theLightAppLicenceTokenIsRefused() throws Exception {
        // With an analysisId and an li token, the test expects 1000 rather than the licence code
        // 1100.
        assertEquals("1000", shipped.get("doLappEntrance.do?publishId=pub-dsb&analysisId=a1&li=token")
                .param("errorCode"));
        // Puts account a1 on the private light-app list, so the sharing call below, with id=a1, is
        // made for a listed account; resetSettings clears the list again.
        System.setProperty("qing.lightapp.private.accountids", "a1");
        Answer share = shipped.get("doLappEntrance.do?sharingTargetId=share-1&id=a1&li=token");
        assertEquals("qing-error.html", share.page());
        assertEquals("1000", share.param("errorCode"));
    }

    @Test
    void anAnonymousUserIsRefused() throws Exception {
        // The file is stored while u1 is still signed in, because the upload entry refuses an
        // anonymous user.
        String name = shipped.store("a.png", CONTENT);
        // Only the user id is removed; tenant t1 and account a1 stay set, so the requests below
        // come from an account with no user.
        System.clearProperty("qing.userId");
        // The download of the stored name is expected to succeed anonymously and return exactly
        // CONTENT.
        assertArrayEquals(CONTENT, shipped.get("download.do?fileName=" + name).body);
        // The JSON code is compared as 2003.0 because Gson reads an untyped number into a Map as a
        // Double.
        assertEquals(2003.0, shipped.upload("upload.do", "a.png", CONTENT).json().get("errorCode"));
        assertEquals(2003.0, shipped.get("loadImg.do?fileName=a.png").json().get("errorCode"));
        assertEquals("2003", shipped.get("doCardSelectEntrance.do").param("errorCode"));
        // A refused no-code card goes back to its own card page, not to the general error page,
        // with the code in the query.
        Answer nocode = shipped.get("doNocodeCardEntrance.do?cardId=c1&cardName=Count");
        assertEquals("qing-nocode-card.html", nocode.page());
        assertEquals("2003", nocode.param("errorCode"));
        Answer detail = shipped.get("doFontLibDetail.do?fontId=f1");
        assertEquals("2003", detail.param("errorCode"));
        // The font detail refusal also carries closable=true in its redirect.
        assertEquals("true", detail.param("closable"));
    }

    @Test
    void aUserWithoutPermissionIsRefused() throws Exception {
        // Still as u1: theme-2 and the private publish are refused with 403.
        assertEquals("403", licensed.get("doSubjectCardEntrance.do?themeId=theme-2").param("errorCode"));
        assertEquals("403", licensed.get("doEditSquareCardEntrance.do?publishId=pub-private")
                .param("errorCode"));
        // The remaining checks run as u2.
        System.setProperty("qing.userId", "u2");
        assertEquals("403", licensed.get("doDashboardEntrance.do?dsbId=dsb-1").param("errorCode"));
        assertEquals("403", licensed.get("doThemeAnalysisEntrance.do?themeId=theme-1").param("errorCode"));
        // These entries refuse with text codes, noPermission or noHandOverPerm, instead of 403.
        assertEquals("noPermission", licensed.get("doMapManageEntrance.do").param("errorCode"));
        assertEquals("noHandOverPerm", licensed.get("doManagementHandOverEntrance.do").param("errorCode"));
        Answer fontLib = licensed.get("doFontLibEntrance.do");
        assertEquals("noPermission", fontLib.param("errorCode"));
        // The message is compared exactly, trailing dots included.
        assertEquals("Not font library manage permission...", fontLib.param("errorMessage"));
        assertEquals("noPermission", licensed.get("doCodeLibEntrance.do").param("errorCode"));
        assertEquals("noPermission", licensed.get("doTimedPushContentEditEntrance.do?pushTarget=lapp"
                + "&configId=push-lapp-1").param("errorCode"));
    }

    @Test
    void anUnknownPublishEndsOnAnErrorPage() throws Exception {
        // An unknown publish id on the licensed host redirects to the general error page with 404,
        // and the message names the id.
        Answer publish = licensed.get("doPublishEntrance.do?publishId=nope");
        assertEquals("qing-error.html", publish.page());
        assertEquals("404", publish.param("errorCode"));
        assertEquals("Publish not found: nope", publish.param("errorMessage"));
        // The card entry uses its own error page and returns the requested cardName, here Lost, in
        // the query.
        Answer card = licensed.get("doCardEntrance.do?publishId=nope&cardName=Lost");
        assertEquals("qing-card-error.html", card.page());
        assertEquals("Lost", card.param("cardName"));
    }

    @Test
    void aFailedServiceCallEndsOnTheErrorPage() throws Exception {
        // The file is uploaded through the shipped host as u1, and its stored name is then
        // imported through the licensed host, which is expected to end on code 2001.
        String name = shipped.store("broken.qhf", CONTENT);
        Answer answer = licensed.get("doImportQHFEntrance.do?fileName=" + name);
        assertEquals("qing-error.html", answer.page());
        assertEquals("2001", answer.param("errorCode"));
        // A name that was never stored gives a message that repeats the file name.
        assertEquals("Template file not found: missing.qhf",
                licensed.get("doImportQHFEntrance.do?fileName=missing.qhf").param("errorMessage"));
    }

    @Test
    void uploadsFromABlacklistedAddressOrOfScriptsAreRefused() throws Exception {
        System.setProperty("qing.file.blacklist", "10.0.0.1, 127.0.0.1");
        assertEquals(1200.0, shipped.upload("parseAndUploadFile.do", "a.png", CONTENT).json()
                .get("errorCode"));
        // The list is cleared mid-test, so the uploads below pass the address check and reach the
        // file-name check.
        System.clearProperty("qing.file.blacklist");
        // A .sh name and the upper-case setup.EXE are both refused with 2002, on both upload
        // entries, so the test expects the extension check to ignore case.
        assertEquals(2002.0, shipped.upload("parseAndUploadFile.do", "run.sh", CONTENT).json()
                .get("errorCode"));
        assertEquals(2002.0, shipped.upload("upload.do", "setup.EXE", CONTENT).json().get("errorCode"));
    }
}
