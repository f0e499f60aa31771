// Replacement for the Logan logger (not served on any registry here): lines are buffered in memory and
// written to the current file of the log folder on flush; each file can be uploaded over HTTP.
package com.dianping.logan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Writes plain tab-separated lines of time, type and message, unlike Logan, which encrypts and
 * compresses its logs. Lines wait in memory until f, and stay there if the write fails. The file
 * is named by init's clock or by c. s uploads the file as it is, on a new thread.
 */
public final class LoganGiga {
    private static File folder;
    private static String currentName;
    private static final StringBuilder buffer = new StringBuilder();

    private LoganGiga() {
    }

    public static synchronized void init(LoganConfig config) {
        folder = new File(config.path);
        folder.mkdirs();
        currentName = String.valueOf(System.currentTimeMillis());
    }

    /** Before init there is no log file: the line is dropped. */
    public static synchronized void w(String message, int type) {
        if (folder == null) {
            return;
        }
        buffer.append(System.currentTimeMillis()).append('\t').append(type).append('\t').append(message).append('\n');
    }

    public static synchronized void f() {
        if (folder == null || buffer.length() == 0) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(folder, currentName), true)) {
            writer.write(buffer.toString());
            buffer.setLength(0);
        } catch (IOException ignored) {
            // Kept in the buffer for the next flush.
        }
    }

    public static synchronized void c(String name) {
        f();
        currentName = name;
    }

    public static void s(String url, String fileName, String appId, String unionId, String deviceId,
                         String buildVersion, String appVersion, SendLogCallback callback) {
        File file = new File(folder, fileName);
        new Thread(() -> {
            int status = -1;
            byte[] body = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("fileDate", fileName);
                connection.setRequestProperty("appId", appId);
                connection.setRequestProperty("unionId", unionId);
                connection.setRequestProperty("deviceId", deviceId);
                connection.setRequestProperty("buildVersion", buildVersion);
                connection.setRequestProperty("appVersion", appVersion);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(Files.readAllBytes(file.toPath()));
                }
                status = connection.getResponseCode();
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    if (in != null) {
                        in.transferTo(bytes);
                    }
                    body = bytes.toByteArray();
                }
            } catch (IOException e) {
                body = String.valueOf(e.getMessage()).getBytes();
            }
            callback.onLogSendCompleted(status, body);
        }, "logan-upload").start();
    }
}
