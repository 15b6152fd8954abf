/*
 * Tests AudioCacheService downloads against a local HTTP server that builds each response from the
 * request path, so the test can recompute every expected file body. Each test sends download
 * intents through the harness and runs the helper services those intents start. It then polls the
 * main looper until the service's result broadcasts arrive, and only then checks cache files, item
 * status, notifications and foreground state. The server is started before each test and stopped
 * after it, and every URI is built from the address it bound.
 */
package com.syrotix.koumail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.syrotix.koumail.CacheItem.ItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DownloadTest extends ServiceHarness {
    private HttpServer server;
    private String base;

    /**
     * Serves 20000 bytes made from the path; /missing* is 404 and /page* is text/html.
     */
    private static byte[] body(String path) {
        // Repeats the path until it passes 20000 characters, then cuts it there. For "/first.mp3"
        // (10 characters) that is 2001 copies, or 20010 characters, trimmed to 20000; the ASCII
        // paths used here give the same number of bytes.
        return path.repeat(20000 / path.length() + 1).substring(0, 20000).getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the system default; the real
        // port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length equals the body size, so the response has a fixed
            // Content-Length; a /missing path still sends a body, but with status 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadsEachUriIntoTheCacheAndLeavesTheForeground() throws Exception {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<String> progressTexts = new ArrayList<>();
        // Registered after the service's receiver, so it reads the notification each reply left.
        IntentFilter progress = new IntentFilter("com.syrotix.koumail.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progressTexts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }, progress);
        // Only the first download asks for autoplay with this intent, which is why exactly one
        // "play" broadcast is expected below.
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String first = base + "/first.mp3";
        String second = base + "/second.ogg";
        start(download(first).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        start(download(second));
        // The service hands downloads to other services, which Robolectric only records; this runs
        // them.
        runStartedServices();
        // Downloads finish on other threads, so the main looper is polled until both results have
        // arrived.
        waitFor(() -> broadcasts("DOWNLOADED").size() == 2);

        for (String uri : new String[] {first, second}) {
            File file = new File(service.getItemPath(uri));
            assertEquals(service.getCachePath(), file.getParent());
            // Stripping the base leaves the request path, such as "/first.mp3", which is the same
            // string the server built the body from.
            assertArrayEquals(body(uri.substring(base.length())), Files.readAllBytes(file.toPath()));
            assertTrue(service.isCached(uri));
            assertEquals(ItemStatus.DOWNLOADED, service.getItem(uri).status);
            // At some point, each download's progress notification showed the cached file's name.
            assertTrue(progressTexts.contains(file.getName()));
        }
        // The cached file name keeps the URI's extension.
        assertTrue(service.getItemFileName(second).endsWith(".ogg"));
        assertEquals(2, broadcasts("DOWNLOADING").size());
        // The first URI's result is expected to be broadcast first.
        Intent downloaded = broadcasts("DOWNLOADED").get(0);
        assertEquals(first, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(first), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, shadowOf(context).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached URI is not downloaded again, and it does not bring the service back to the foreground.
        start(download(first));
        idle();
        assertEquals(service.getItemPath(first), broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // No helper service is started for a URI already in the cache.
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void errorStatusOrUnacceptableTypeLeavesNoFile() throws Exception {
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";
        start(download(missing));
        start(download(page));
        runStartedServices();
        // Both the 404 reply and the text/html reply end in an ERROR broadcast.
        waitFor(() -> broadcasts("ERROR").size() == 2);
        for (String uri : new String[] {missing, page}) {
            assertEquals(ItemStatus.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        // An empty URI is refused: download returns false.
        assertFalse(service.download("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
