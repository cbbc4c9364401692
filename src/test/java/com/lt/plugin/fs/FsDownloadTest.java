/*
 * Robolectric tests of the download method against a local JDK HTTP server that serves 300,000
 * seeded random bytes with byte-range support. Each test starts a download, then steps real time
 * and the main looper until the final event. It then checks the replies, the saved file, the
 * notifications and the number of body fetches. Events are JSON in the reply data: "a" is 0 for
 * progress, 1 for done and 2 for canceled or failed, and "m" holds a message.
 */
package com.lt.plugin.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.lt.plugin.PluginTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

public class FsDownloadTest extends PluginTest {
    private final Fs fs = new Fs();
    private final byte[] body = new byte[300_000];
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // A fixed seed gives the same body on each run.
        new java.util.Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port; download puts it in place of URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets the slow response run beside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // Reports 1 << 20 blocks total, free and available for the files directory, so space
        // checks see room.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // Notifications are allowed unless a test denies them.
        grant(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Answers ranges; "/slow" sends 10 KB each 100 ms, any other path but "/file" is missing. */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/file") && !path.equals("/slow")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0, to = body.length - 1;
        if (range != null) {
            // For example, "bytes=1000-" splits to "1000" and "", so the range runs to the last
            // byte; the -1 limit keeps that empty part.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) to = Integer.parseInt(bounds[1]);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // A one-byte request, with from equal to to, is not counted, so fetches counts body
        // transfers only.
        if (to - from > 0) fetches.incrementAndGet();
        exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            // Sends 10,000-byte chunks; on /slow the 30 chunks take about 3 s, time enough to
            // cancel.
            for (int i = from; i <= to; i += 10_000) {
                out.write(body, i, Math.min(10_000, to + 1 - i));
                if (path.equals("/slow")) sleep(100);
            }
        } catch (java.io.IOException canceled) {
            // the client went away
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void download(String json) throws Exception {
        call(fs, "download", json.replace("URL", "http://127.0.0.1:" + server.getAddress().getPort()));
    }

    /** Runs the main looper with its clock until the download ends. */
    private Reply awaitEnd() throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 s in all. The real sleep lets the download threads
        // run, and idleFor runs main-looper work that is due. The loop stops once the last event's
        // "a" is nonzero.
        for (int i = 0; i < 1000 && (replies.isEmpty() || event(last()).getInt("a") == 0); i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return last();
    }

    private static JSONObject event(Reply reply) throws Exception {
        return new JSONObject(reply.data());
    }

    private Reply last() {
        return replies.get(replies.size() - 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification notification) {
        // valueOf gives "null" instead of throwing when there is no text.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void downloadSendsProgressThenDoneAndNotifies() throws Exception {
        // Even with notifications denied and the request answered no, the download runs and the
        // done notification is still recorded.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        download("{\"url\":\"URL/file\",\"path\":\"dl/file.bin\"}");
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(new Reply(0, "{\"a\":1,\"m\":\"\"}", true), awaitEnd());
        // Progress replies keep the callback open, and the first reports the total length in "t".
        assertTrue(replies.get(0).keep());
        assertEquals(0, event(replies.get(0)).getInt("a"));
        assertEquals(300000, event(replies.get(0)).getInt("t"));
        assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(new File(app.getFilesDir(), "dl/file.bin").toPath())));
        assertEquals("file.bin", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("下载完成", text(notifications().get(0)));
    }

    @Test
    public void cancelActionCancelsTheDownload() throws Exception {
        download("{\"url\":\"URL/slow\",\"path\":\"dl/slow.bin\"}");
        // Waits up to about 5 s for the progress notification that carries the cancel action.
        for (int i = 0; i < 500 && (notifications().isEmpty() || notifications().get(0).actions == null); i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Fires the cancel broadcast, as a tap on the action would.
        notifications().get(0).actions[0].actionIntent.send();
        assertEquals(new Reply(0, "{\"a\":2,\"m\":\"已取消\"}", true), awaitEnd());
        assertEquals("已取消", text(notifications().get(0)));
    }

    @Test
    public void aDoneFileIsFetchedAgainOnlyWhenForced() throws Exception {
        download("{\"url\":\"URL/file\",\"path\":\"again.bin\"}");
        awaitEnd();
        // The done file is reused: the reply is done, but fetches stays at 1.
        download("{\"url\":\"URL/file\",\"path\":\"again.bin\"}");
        assertEquals(new Reply(0, "{\"a\":1,\"m\":\"\"}", true), awaitEnd());
        assertEquals(1, fetches.get());
        // force fetches the body again.
        download("{\"url\":\"URL/file\",\"path\":\"again.bin\",\"force\":true}");
        awaitEnd();
        assertEquals(2, fetches.get());
    }

    @Test
    public void autoOpenOpensTheFile() throws Exception {
        download("{\"url\":\"URL/file\",\"path\":\"open.txt\",\"autoOpen\":true}");
        awaitEnd();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The type follows the .txt extension.
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        // Bad input is refused at once with code 1, before any download starts.
        download("{\"path\":\"x.bin\"}");
        assertEquals(error("missing url"), last());
        download("{\"url\":\"ftp://127.0.0.1/x\",\"path\":\"x.bin\"}");
        assertEquals(error("must be a http or https url"), last());
        new File(app.getFilesDir(), "dir").mkdirs();
        download("{\"url\":\"URL/file\",\"path\":\"dir\"}");
        assertEquals(error("path is a directory and exist"), last());
        // A 404 ends as event 2, with a message naming the status and the failed text in the
        // notification.
        download("{\"url\":\"URL/missing\",\"path\":\"x.bin\"}");
        Reply end = awaitEnd();
        assertEquals(2, event(end).getInt("a"));
        assertTrue(end.data(), event(end).getString("m").contains("404"));
        assertEquals("下载失败", text(notifications().get(0)));
    }
}
