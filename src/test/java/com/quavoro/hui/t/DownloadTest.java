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
    static final String APK = "application/vnd.android.package-archive";

    static DownloadListener listener(OtherWebview activity) {
        return shadowOf(OtherWebviewTest.webview(activity)).getDownloadListener();
    }

    @Test
    public void savesFileThenOpensInstallerThroughFileProvider() throws Exception {
        byte[] body = new byte[21_500_001];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
            OtherWebview activity = OtherWebviewTest.open(OtherWebviewTest.URL, "首页");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
            listener(activity).onDownloadStart(url, "", null, APK, body.length);
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            long deadline = System.currentTimeMillis() + 60_000;
            while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk");
            assertEquals(body.length, saved.length());
            assertEquals(100, dialog.getProgress());
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content://com.quavoro.hui.t.fileprovider/download/app.apk", install.getDataString());
            assertEquals(APK, install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutStorageAsksForSdCard() {
        OtherWebview activity = OtherWebviewTest.open(OtherWebviewTest.URL, "首页");
        listener(activity).onDownloadStart("http://127.0.0.1:9/app.apk", "", null, APK, 10);
        assertEquals("需要SD卡。", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
