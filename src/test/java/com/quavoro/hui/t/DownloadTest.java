/*
 * Drives OtherWebview's download listener against a local HTTP server and checks what ends up on
 * external storage and in the next started activity. download() serves files on a free port, opens
 * the page and fires onDownloadStart. It then pumps the main looper until the progress dialog
 * closes, so UI updates posted by the transfer get applied. The tests then inspect the saved file,
 * the dialog's final progress and any install intent. The storage test never starts a server.
 */
package com.quavoro.hui.t;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.DownloadListener;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The MIME type passed as the download's type; the install intent is expected to carry it back
     * unchanged.
     */
    static final String APK = "application/vnd.android.package-archive";

    /**
     * Reads back the listener the activity registered on its WebView through the Robolectric
     * shadow, so tests can call onDownloadStart directly.
     */
    static DownloadListener listener(OtherWebview activity) {
        return shadowOf(OtherWebviewTest.webview(activity)).getDownloadListener();
    }

    /**
     * All zero bytes, as a new Java array is; served only for /app.apk, and the first test checks
     * the saved file has exactly this length.
     */
    static final byte[] BODY = new byte[21_500_001];

    /** Serves app.apk, notes.txt and a 404 for anything else, and downloads path through the page. */
    static OtherWebview download(String path, String mimetype) throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the download URL; a
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            // Every path except /app.apk gets the 5-byte "notes" body, including the 404 for
            // /gone.apk.
            byte[] body = name.equals("/app.apk") ? BODY : "notes".getBytes();
            // Passing body.length sends a fixed Content-Length, so the client can see the expected
            // size.
            exchange.sendResponseHeaders(name.equals("/app.apk") || name.equals("/notes.txt") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Mounted storage and a public directory inside the external storage root make saved()
            // resolve to the folder the activity writes into.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
            OtherWebview activity = OtherWebviewTest.open(OtherWebviewTest.URL, "首页");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
            // Arguments are url, user agent, content disposition, MIME type and content length; a
            // length of 0 gives the activity no size hint.
            listener(activity).onDownloadStart(url, "", null, mimetype, 0);
            // The cast assumes the listener has just shown a ProgressDialog; without one this
            // throws before any waiting.
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            long deadline = System.currentTimeMillis() + 60_000;
            // Polls for up to 60 s: idle() runs tasks the download posted to the main thread,
            // including the final dismiss, and the sleep gives the transfer time between rounds.
            while (dialog.isShowing() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return activity;
        } finally {
            // Runs even when an assertion or timeout throws, so a later test gets a fresh server
            // on its own port.
            server.stop(0);
        }
    }

    /**
     * Resolves to the Downloads directory under the public directory set in download().
     */
    static File saved(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void savesFileThenOpensInstallerThroughFileProvider() throws Exception {
        OtherWebview activity = download("/app.apk", APK);
        assertEquals(BODY.length, saved("app.apk").length());
        // After a complete transfer the dialog is left showing 100 rather than being reset.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.quavoro.hui.t.fileprovider/download/app.apk", install.getDataString());
        assertEquals(APK, install.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedAndOtherDownloadsAreNotInstalled() throws Exception {
        // A 404 gives no install intent, and so does a completed download whose type is not the
        // APK type.
        assertNull(shadowOf(download("/gone.apk", APK)).getNextStartedActivity());
        assertNull(shadowOf(download("/notes.txt", "text/plain")).getNextStartedActivity());
        // 5 is the length of "notes", so the text file is still saved in full.
        assertEquals(5, saved("notes.txt").length());
    }

    @Test
    public void withoutStorageAsksForSdCard() {
        OtherWebview activity = OtherWebviewTest.open(OtherWebviewTest.URL, "首页");
        // No storage state is set in this test, and the expected toast shows the activity treats
        // that default as having no SD card; the URL is never fetched.
        listener(activity).onDownloadStart("http://127.0.0.1:9/app.apk", "", null, APK, 10);
        assertEquals("需要SD卡。", ShadowToast.getTextOfLatestToast());
        // No progress dialog means the check happens before any download starts.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
