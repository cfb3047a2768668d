/*
 * While the back end's upgrade flag is set, every entry that checks it ends on the "upgrading"
 * error. The host runs on a copy of the example data with the flag set.
 */
package kd.bos.web.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QingUpgradeTest {

    private static QingClient shipped;
    private static Path upgradingData;

    @BeforeAll
    static void startHost() throws Exception {
        // The example data is read relative to the working directory.
        String data = new String(Files.readAllBytes(Paths.get("stubs/qing-data.json")),
                StandardCharsets.UTF_8);
        upgradingData = Files.createTempFile("qing-data", ".json");
        // The replacement needs the exact spacing of "fileUpgrading": false; written another way,
        // nothing changes and the flag stays unset.
        Files.write(upgradingData, data.replace("\"fileUpgrading\": false", "\"fileUpgrading\": true")
                .getBytes(StandardCharsets.UTF_8));
        // Set before the host starts, so the host loads the edited copy.
        System.setProperty("qing.data", upgradingData.toString());
        // There is no BeforeEach in this class, so this one sign-in serves the whole test.
        QingClient.resetSettings();
        shipped = QingClient.start(new QingAction());
    }

    @AfterAll
    static void stopHost() throws Exception {
        shipped.stop();
        System.clearProperty("qing.data");
        // The property is cleared and the temporary copy deleted, so later classes load the normal
        // data.
        Files.delete(upgradingData);
    }

    @Test
    void entriesThatCheckTheUpgradeFlagEndOnTheUpgradingError() throws Exception {
        // Most entries have no query parameters, so the test expects the upgrade flag to be
        // checked before any parameter is needed.
        String[] entries = {
            "doLappPreviewEntrance.do", "doLappEntrance.do?appID=qing_rpt", "doCardSelectEntrance.do",
            "doCardEntrance.do", "doDevCtrlCardEntrance.do", "doEditCardCtrlAPEntrance.do",
            "doSubjectCardEntrance.do", "doEditSquareCardEntrance.do", "doEditAnalysisCardEntrance.do",
            "doQingViewEntrance.do", "doQingControlEntrance.do", "doNocodecardDesignerEntrance.do",
            "doNocodeCardEntrance.do", "doThemeManageEntrance.do", "doDataModelingEntrance.do",
            "doThemeAnalysisEntrance.do", "doThemeSquareEntrance.do", "doThemeAIAnalysisEntrance.do",
            "doDashboardEntrance.do", "doAnalysisCenterEntrance.do", "doPublishEntrance.do",
            "doPublishedEmailEntrance.do", "doPublishContentEditEntrance.do",
            "doTimedPushContentEditEntrance.do", "doPublishedDashboardAnalysisEntrance.do",
            "doMapManageEntrance.do", "doMapDesignerEntrance.do", "doImportQHFEntrance.do",
            "doExhibitionQHFDmEntrance.do", "doExhibitionQHFPublishedDsbAnalysisEntrance.do",
            "doManagementHandOverEntrance.do", "doMacroDesignerEntrance.do", "doDBManageEntrance.do",
            "doImageLibEntrance.do", "doResourceStatisticsEntrance.do", "doGalleryEntrance.do",
            "doOfficialArticleEntrance.do", "doAccessAnalysisEntrance.do",
            "doFontLibEntrance.do", "doCodeLibEntrance.do",
        };
        for (String entry : entries) {
            // The entry is the assertion message, so a failure names the entry that did not stop
            // on the upgrading error.
            assertEquals("upgrading", shipped.get(entry).param("errorCode"), entry);
        }
        // The embedded assistant is not gated by the flag and still redirects to its own page.
        assertEquals("qing-embedded-assistant.html", shipped.get("doEmbeddedAssistantEntrance.do").page());
    }
}
