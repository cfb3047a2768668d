/*
 * Test-only QingAction whose licence checks pass, so that the tests of licensed entries begin
 * behind them. Nothing outside the tests uses it.
 */
package kd.bos.web.qing;

class LicensedQingAction extends QingAction {

    @Override
    protected void checkLicense() {
    }

    @Override
    protected void checkLicenseForPublish(String appId, String publishId) {
    }

    @Override
    protected void checkLicenseForEmbeded(String billFormId, String pageId, String ctrKey) {
    }

    @Override
    protected void checkLicenseForPush(String pushTarget, String configId) {
    }

    @Override
    protected void checkQingGPTLicense() {
    }

    @Override
    protected void checkQingReportLicense() {
    }

    @Override
    protected void checkQingModelerLicense() {
    }

    @Override
    protected void checkQingDwLicense() {
    }
}
