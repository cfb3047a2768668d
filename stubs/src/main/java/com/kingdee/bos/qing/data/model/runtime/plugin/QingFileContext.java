/*
 * Stand-in for the analysis platform's file context: what the back end's upload tells about a file,
 * as extension-plugin information.
 */
package com.kingdee.bos.qing.data.model.runtime.plugin;

public class QingFileContext {

    private String extensionInfo;

    public String getExtensionInfo() {
        return extensionInfo;
    }

    public void setExtensionInfo(String extensionInfo) {
        this.extensionInfo = extensionInfo;
    }
}
