/*
 * Stand-in for the licence server. It holds no licence: every item asked about is refused, and
 * nothing can make it say yes.
 */
package stub;

public final class LicenseServer {

    private LicenseServer() {
    }

    public static boolean isLicensed(String item) {
        return false;
    }
}
