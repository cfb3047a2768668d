/*
 * Test helper: starts the host stand-in on a free port with the QingAction to serve, and calls its
 * entries as a browser would, without following redirects.
 */
package kd.bos.web.qing;

import com.google.gson.Gson;
import com.kingdee.bos.qing.util.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import stub.QingWebHost;

/**
 * Owns one running Jetty server; get and upload each open a fresh connection, and Answer reads the
 * whole response at once.
 */
final class QingClient {

    /**
     * Marks the multipart part boundaries; it must not occur inside an uploaded body, which holds
     * for the test CONTENT.
     */
    private static final String BOUNDARY = "qing-test-boundary";

    private final Server server;
    final int port;

    private QingClient(Server server) {
        this.server = server;
        // getLocalPort returns the port actually bound, so with qing.port set to 0 the client
        // learns the free port chosen at start.
        this.port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    static QingClient start(QingAction action) throws Exception {
        // Set before QingWebHost.start so every host asks for a free port; two hosts in one class
        // therefore never clash.
        System.setProperty("qing.port", "0");
        return new QingClient(QingWebHost.start(action));
    }

    void stop() throws Exception {
        server.stop();
    }

    /**
     * Signs requests in as tenant t1, account a1 and user u1, and clears the other settings.
     */
    static void resetSettings() {
        // Settings live in system properties, so they apply to every host in the JVM, not only to
        // this client.
        System.setProperty("qing.tenantId", "t1");
        System.setProperty("qing.accountId", "a1");
        System.setProperty("qing.userId", "u1");
        System.clearProperty("qing.file.blacklist");
        System.clearProperty("qing.lightapp.private.accountids");
        System.clearProperty("qing.article.apiserver");
    }

    static String encode(String value) throws IOException {
        // Form encoding in UTF-8, so a space becomes + and non-ASCII text becomes percent-escaped
        // bytes.
        return URLEncoder.encode(value, "UTF-8");
    }

    static String base64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    Answer get(String entryAndQuery) throws IOException {
        return new Answer(open(entryAndQuery));
    }

    Answer upload(String entry, String fileName, byte[] content) throws IOException {
        HttpURLConnection connection = open(entry);
        // Output is enabled and the content type set before getOutputStream, because the request
        // is sent once that stream is opened.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        try (OutputStream out = connection.getOutputStream()) {
            // One form part named file, with the given file name and a generic binary content
            // type.
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(content);
            // The closing boundary ends in --; the try closes the stream before the response is
            // read.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return new Answer(connection);
    }

    /**
     * Uploads the file through the upload entry and returns the stored file's name.
     */
    String store(String fileName, byte[] content) throws IOException {
        // Expects the upload's JSON to hold the stored name in data; if the answer has no data
        // field, the result is null.
        return (String) upload("upload.do", fileName, content).json().get("data");
    }

    private HttpURLConnection open(String entryAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://localhost:" + port + "/qing/" + entryAndQuery).openConnection();
        // Redirects are not followed, so the Location header stays readable for page and param.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * The log records of the logger "qing" while the calls run.
     */
    static List<LogRecord> logDuring(Calls calls) throws Exception {
        // The handler fills this list from the logger's thread while the calls run.
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("qing");
        logger.addHandler(handler);
        try {
            calls.run();
        } finally {
            // The handler is removed even when the calls throw, so later tests do not keep
            // collecting records.
            logger.removeHandler(handler);
        }
        return records;
    }

    interface Calls {
        void run() throws Exception;
    }

    static final class Answer {

        private final HttpURLConnection connection;
        final int status;
        final byte[] body;

        Answer(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            // The status is read first, because it decides which stream holds the body.
            this.status = connection.getResponseCode();
            // For 400 and above the body comes from the error stream, which can be null, hence the
            // null check in the loop.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream; the 4096-byte buffer only
            // limits each chunk.
            for (int read; in != null && (read = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, read);
            }
            this.body = bytes.toByteArray();
        }

        String header(String name) {
            return connection.getHeaderField(name);
        }

        /**
         * The file name of the redirect's page, such as qing-card.html.
         */
        String page() {
            String location = header("Location");
            String path = location.contains("?") ? location.substring(0, location.indexOf('?')) : location;
            return path.substring(path.lastIndexOf('/') + 1);
        }

        String param(String name) {
            // Parameters are read from the redirect target, not from the body.
            return URLUtil.getUrlParam(header("Location"), name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            // Parsed into a raw Map, so numbers come back as Double and nested objects as maps.
            return new Gson().fromJson(text(), Map.class);
        }
    }
}
