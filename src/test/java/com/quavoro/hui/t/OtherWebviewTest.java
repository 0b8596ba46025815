/*
 * Exercises OtherWebview through Robolectric shadows instead of a real browser: it opens the
 * activity with a url and name extra, then calls its WebViewClient, WebChromeClient, title bar
 * buttons and JavaScript bridge directly. follow() feeds a link to shouldOverrideUrlLoading and
 * returns whatever activity was started, so link tests check both the handled flag and the
 * outgoing intent. install() registers fake packages so app checks can succeed. The static helpers
 * are shared with DownloadTest and OpenPage.
 */
package com.quavoro.hui.t;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherWebviewTest {
    static final String URL = "https://example.org/index.html";

    /**
     * Builds the same intent, with url and name extras, that opens the page elsewhere in the app.
     */
    static OtherWebview open(String url, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherWebview.class)
                .putExtra("url", url).putExtra("name", name);
        // setup() takes the activity through create, start and resume, so the WebView has its
        // clients and first URL when this returns.
        return Robolectric.buildActivity(OtherWebview.class, intent).setup().get();
    }

    static WebView webview(OtherWebview activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * The title bar is the action bar's custom view, so its buttons are found there and not in the
     * content layout.
     */
    static <T extends View> T titleBar(OtherWebview activity, int id) {
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    @Test
    public void opensPageUnderTitleBarWithProgress() {
        OtherWebview activity = open(URL, "首页");
        WebView webview = webview(activity);
        assertEquals("首页", ((TextView) titleBar(activity, R.id.titletxt)).getText().toString());
        assertEquals(URL, shadowOf(webview).getLastLoadedUrl());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webview.getSettings().getMixedContentMode());

        // The progress bar is expected as the WebView's first child, not a sibling in the layout.
        ProgressBar bar = (ProgressBar) ((ViewGroup) webview).getChildAt(0);
        WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
        // Progress 100 hides the bar; any lower value shows it again and copies the value, for
        // example 40 gives a visible bar at 40.
        chrome.onProgressChanged(webview, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(webview, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void titleBarCloseAndBack() {
        OtherWebview activity = open(URL, "首页");
        WebView webview = webview(activity);
        WebViewClient client = shadowOf(webview).getWebViewClient();
        TextView guanbi = titleBar(activity, R.id.guanbi);
        // Starting the opening URL keeps the close button hidden; starting a different URL shows
        // it.
        client.onPageStarted(webview, URL, null);
        assertEquals(View.GONE, guanbi.getVisibility());
        client.onPageStarted(webview, "https://example.org/next.html", null);
        assertEquals(View.VISIBLE, guanbi.getVisibility());

        View back = titleBar(activity, R.id.commbackbtn);
        // Back goes back in the WebView while it has history and finishes the activity only when
        // it has none.
        shadowOf(webview).setCanGoBack(true);
        back.performClick();
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webview).setCanGoBack(false);
        back.performClick();
        assertTrue(activity.isFinishing());

        // A fresh activity gives a clean back stack and shadow state for checking the close button
        // alone.
        OtherWebview other = open(URL, "首页");
        shadowOf(webview(other)).getWebViewClient().onPageStarted(webview(other), URL, null);
        titleBar(other, R.id.guanbi).performClick();
        assertTrue(other.isFinishing());
    }

    /**
     * Asserts shouldOverrideUrlLoading's result, then returns the next started intent or null;
     * reading it consumes it, so each call sees only its own link.
     */
    static Intent follow(OtherWebview activity, String url, boolean handled) {
        WebView webview = webview(activity);
        assertEquals(handled, shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers the package with the shadow package manager so the activity's installed-app check
     * finds it.
     */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void appLinksAreHandedToTheirApps() {
        OtherWebview activity = open(URL, "首页");
        // WeChat links, for payment or otherwise, are passed to a VIEW intent unchanged, with no
        // install check.
        for (String link : new String[]{"weixin://wap/pay?prepayid=1", "weixin://dl/business/?t=abc"}) {
            Intent intent = follow(activity, link, true);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        install("com.taobao.taobao");
        install("com.xunmeng.pinduoduo");
        // With Taobao installed, the https scheme is swapped for taobao and the host, path and
        // query are kept, so the encoded from parameter survives.
        assertEquals("taobao://m.taobao.com/item?id=1&from=https%3A%2F%2Fexample.org",
                follow(activity, "https://m.taobao.com/item?id=1&from=https%3A%2F%2Fexample.org", true).getDataString());
        assertEquals("pinduoduo://com.xunmeng.pinduoduo/goods.html",
                follow(activity, "pinduoduo://com.xunmeng.pinduoduo/goods.html", true).getDataString());
    }

    @Test
    public void missingAppGivesToastAndDownloadPage() {
        OtherWebview activity = open(URL, "首页");
        // Without the app installed, the link is replaced by the store's download page and a toast
        // asks the user to install it.
        Intent intent = follow(activity, "pinduoduo://com.xunmeng.pinduoduo/goods.html", true);
        assertEquals("https://lp.pinduoduo.com/poros/download", intent.getDataString());
        assertEquals("请先安装应用程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleIsStopped() {
        OtherWebview activity = open(URL, "首页");
        // Google links are reported as handled but start nothing, so the page simply stays put.
        assertNull(follow(activity, "http://www.google.com/", true));
        assertEquals("国内不能访问google,拦截该url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstNavigationIsReloadedOnceWithReferer() {
        OtherWebview activity = open(URL, "首页");
        WebView webview = webview(activity);
        // An .apk link returns false and loads nothing.
        assertNull(follow(activity, "https://example.org/app.apk", false));
        assertEquals(URL, shadowOf(webview).getLastLoadedUrl());
        // The first other link is loaded by the activity itself with a Referer header; later links
        // return false and are left to the WebView, so the last loaded URL stays the same.
        assertNull(follow(activity, "https://example.org/a.html", true));
        assertEquals("https://example.org/a.html", shadowOf(webview).getLastLoadedUrl());
        assertEquals("http://www.demo-portal.example", shadowOf(webview).getLastAdditionalHttpHeaders().get("Referer"));
        follow(activity, "https://example.org/b.html", false);
        assertEquals("https://example.org/a.html", shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void jsBridgeAnswersShowsAdAndLaunchesMiniProgram() throws Exception {
        OtherWebview activity = open(URL, "首页");
        // The bridge object is registered under the JavaScript name js.
        OtherWebview.AndroidtoJs js = (OtherWebview.AndroidtoJs) shadowOf(webview(activity)).getJavascriptInterface("js");
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // checkVer must match the installed versionName.
        assertEquals(versionName, js.checkVer());

        // Called off the main thread, as page scripts would call it; after join, idle() runs the
        // show that was posted to the main looper.
        Thread bridge = new Thread(() -> js.showTanAD(""));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        js.xcxUp("pages/index?foo=bar", "wx0123456789abcdef", "gh_0123456789ab");
        // The check passes when the WeChat SDK logs a failed sendReq, so it proves the request
        // reached the SDK, not that a mini program opened.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(item -> item.msg.startsWith("sendReq failed")));
    }
}
