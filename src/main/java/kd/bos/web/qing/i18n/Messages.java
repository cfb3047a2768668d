/*
 * Localized texts of the web actions: each project keeps its texts in a resource bundle named after
 * it, and a key that no bundle holds gives the default text.
 */
package kd.bos.web.qing.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    public enum ProjectName {
        QING_WEBACTIONS("qing-webactions"),
        QING_SHARED_WEBACTIONS("qing-shared-webactions");

        private final String bundleName;

        ProjectName(String bundleName) {
            this.bundleName = bundleName;
        }
    }

    public static String getMLS(String key, String defaultText, ProjectName projectName) {
        try {
            return ResourceBundle.getBundle(projectName.bundleName).getString(key);
        } catch (MissingResourceException e) {
            return defaultText;
        }
    }
}
