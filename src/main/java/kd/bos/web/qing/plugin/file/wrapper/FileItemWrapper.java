/*
 * An uploaded file item that delegates to the item it wraps and carries one QingFileContext, in
 * which the upload leaves its extension-plugin information.
 */
package kd.bos.web.qing.plugin.file.wrapper;

import com.kingdee.bos.qing.data.model.runtime.plugin.QingFileContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;

/**
 * Every FileItem method passes straight through to the wrapped item, so checks such as
 * checkUploadFile see the same name and bytes; the only addition is the context.
 */
public class FileItemWrapper implements FileItem {

    private static final long serialVersionUID = 1L;

    private final FileItem fileItem;
    /**
     * Created together with the wrapper and never replaced, so each wrapper carries exactly one
     * context. uploadFile in QingSharedAction hands this context to the back end.
     */
    private final QingFileContext qingFileContext = new QingFileContext();

    public FileItemWrapper(FileItem fileItem) {
        this.fileItem = fileItem;
    }

    /**
     * Returns the same instance on every call, so values set on it before uploadFile are the ones
     * that reach the back end.
     */
    public QingFileContext getQingFileContext() {
        return qingFileContext;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return fileItem.getInputStream();
    }

    @Override
    public String getContentType() {
        return fileItem.getContentType();
    }

    @Override
    public String getName() {
        return fileItem.getName();
    }

    @Override
    public boolean isInMemory() {
        return fileItem.isInMemory();
    }

    @Override
    public long getSize() {
        return fileItem.getSize();
    }

    @Override
    public byte[] get() {
        // These are the bytes that uploadFile sends to the back end.
        return fileItem.get();
    }

    @Override
    public String getString(String encoding) throws UnsupportedEncodingException {
        return fileItem.getString(encoding);
    }

    @Override
    public String getString() {
        return fileItem.getString();
    }

    @Override
    public void write(File file) throws Exception {
        fileItem.write(file);
    }

    @Override
    public void delete() {
        // Deletes the wrapped item's storage; the wrapper keeps no copy of its own.
        fileItem.delete();
    }

    @Override
    public String getFieldName() {
        return fileItem.getFieldName();
    }

    @Override
    public void setFieldName(String name) {
        fileItem.setFieldName(name);
    }

    @Override
    public boolean isFormField() {
        return fileItem.isFormField();
    }

    @Override
    public void setFormField(boolean state) {
        fileItem.setFormField(state);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return fileItem.getOutputStream();
    }

    @Override
    public FileItemHeaders getHeaders() {
        return fileItem.getHeaders();
    }

    @Override
    public void setHeaders(FileItemHeaders headers) {
        fileItem.setHeaders(headers);
    }
}
