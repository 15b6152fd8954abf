package com.syrotix.koumail;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH, one request after another on its worker
 * thread. Every reply is a local broadcast that carries the request's extras back.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent replyTo(Intent request, String event) {
        Intent reply = new Intent("com.syrotix.koumail.FileDownloader.broadcast." + event);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reports ERROR and removes whatever part of the file was written.
     */
    private void fail(Intent request, File file, String message) {
        file.delete();
        send(replyTo(request, "ERROR").putExtra("com.syrotix.koumail.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.syrotix.koumail.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.syrotix.koumail.extra.TO_PATH"));
        // Without OVERWRITE an existing file counts as done and nothing is fetched. Its content is
        // not checked.
        if (!intent.getBooleanExtra("com.syrotix.koumail.extra.OVERWRITE", false) && file.exists()) {
            send(replyTo(intent, "DOWNLOADED"));
            return;
        }
        // Sent before connecting, so it precedes any ERROR for the same request.
        send(replyTo(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not HTTP fails the cast. The RuntimeException catch
            // reports that as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.syrotix.koumail.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx passes. A redirect the connection does not follow ends here as an error.
            if (code / 100 != 2) {
                // fail deletes the target although nothing was written yet, so a file OVERWRITE
                // was to replace is gone too.
                fail(intent, file, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.syrotix.koumail.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                fail(intent, file, "Unacceptable content type " + contentType);
                return;
            }
            // -1 when the length is unknown or beyond int range. Receivers must allow a
            // TOTAL_BYTES of -1.
            long total = connection.getContentLength();
            long bytes = 0;
            long nextProgress = 0;
            // FileOutputStream truncates an existing file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most two progress replies a second, the first one at once.
                    long now = SystemClock.uptimeMillis();
                    if (now >= nextProgress) {
                        // A chunk at 1200 ms reports and holds off the next report until 1700 ms.
                        nextProgress = now + 500;
                        send(replyTo(intent, "PROGRESS")
                                .putExtra("com.syrotix.koumail.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.syrotix.koumail.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Sent only after both streams are closed, so the file is complete when receivers see
            // it.
            send(replyTo(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so every request gets a reply and a partial file is
            // removed.
            fail(intent, file, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
