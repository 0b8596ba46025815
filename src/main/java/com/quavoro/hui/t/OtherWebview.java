/*
 * Shows a web page in a WebView under a custom title bar, sends custom-scheme and payment links
 * out to other apps through intents, and lets page script call into native code. onCreate reads
 * the "url" and "name" extras, sets up the WebView, registers a package add/remove receiver and
 * resets the shared global Timer. The WebViewClient then decides, for each navigation, whether to
 * hand it to another app, reload it once with a Referer header, or pass it to the Alipay H5
 * interceptor. Page-started downloads go through DownloadTask, which writes to the public
 * Downloads folder, updates the shared ProgressDialog and opens the package installer for finished
 * .apk files.
 */
package com.quavoro.hui.t;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.quavoro.hui.t.ads.ExpressInterstitialUtil;
import com.quavoro.hui.t.util.Constant;
import com.quavoro.hui.t.util.CountTimer;
import com.quavoro.hui.t.util.HandleTimer;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class OtherWebview extends AppCompatActivity {
    private ProgressWebView webview;
    private ActionBar actionBar;
    /**
     * Set once the first eligible navigation has been reloaded with a Referer header. It is never
     * reset, so at most one such reload happens per activity instance.
     */
    private boolean isFirstLoad = false;//是否已经处理了url跳转
    private Handler myHandler;
    private String url;
    private String name;
    /**
     * URL of the page most recently started. onPageStarted writes it, and checkGuanbi compares it
     * with url to decide whether the close button shows.
     */
    private String cururl;
    private Context context;
    private ExpressInterstitialUtil interstitialAdUtil;
    private CountTimer countTimer = null;
    private HandleTimer handleTimer = null;
    private String lasturl="";
    private String lasttitle="";
    private String appname="HUI";
    /**
     * Prefix of the FileProvider authority. onPostExecute appends ".fileprovider", and the result
     * must match the authority declared for the provider or getUriForFile fails.
     */
    private String packagename="com.quavoro.hui.t";
    /**
     * One dialog is shared by every DownloadTask. It is shown in onPreExecute, fed whole
     * percentages and dismissed in onPostExecute.
     */
    private ProgressDialog progress;
    private AppInstallReceiver appInstallReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        // url is passed straight to loadUrl below and is later compared with cururl in checkGuanbi
        // to spot the starting page.
        url = getIntent().getStringExtra("url");
        name = getIntent().getStringExtra("name");
        //初始化标题栏
        actionBar.setCustomView(R.layout.common_top);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        TextView titletxt =  actionBar.getCustomView().findViewById(R.id.titletxt);
        titletxt.setText(name);

        //创建Webview组件
        setContentView(R.layout.commom_web);
        // context is kept so the ProgressDialog, the download listener's toast, the ad helper and
        // the JS interface methods can use the activity after onCreate returns.
        context = this;
        webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        //允许加载图片、音视频等混合内容，不加载http的脚本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //视频自动播放
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Besides cache and DOM storage, the calls below install the navigation client and expose
        // AndroidtoJs to page script under the name "js". A page then calls it as js.checkVer(),
        // js.showTanAD(...) and so on.
        WebSettings webSettings = webview.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存，只从网络获取
        //开启DOM storage
        webSettings.setDomStorageEnabled(true);
        //设置Client，以拦截url跳转
        webview.setWebViewClient(webViewClient);
        //设置js接口
        webview.addJavascriptInterface(new AndroidtoJs(), "js");
        //加载指定URL
        webview.loadUrl(url);
        // The dialog is determinate with a maximum of 100, matching the percentage DownloadTask
        // computes. A tap outside it does not dismiss it.
        progress = new ProgressDialog(context);
        progress.setCanceledOnTouchOutside(false);
        progress.setTitle("下载管理器");
        progress.setMessage("正在下载中......");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setMax(100);
        webview.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url,
                                        String userAgent,
                                        String contentDisposition,
                                        String mimetype,
                                        long contentLength) {
                // The name is guessed from the URL, Content-Disposition and MIME type. For
                // example, a URL ending in /app.apk with no disposition header gives app.apk. An
                // existing file of that name is overwritten, because FileOutputStream truncates
                // it.
                String filename = URLUtil.guessFileName(url,contentDisposition,mimetype);
                String destpath = Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + filename;
                //判断SD卡是否挂载
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    // Each download gets its own task. The URL and the destination path arrive as
                    // params[0] and params[1] in doInBackground.
                    DownloadTask downloadTask = new DownloadTask();
                    downloadTask.execute(url, destpath);
                }else{
                    Toast toast = Toast.makeText(context, "需要SD卡。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // The "package" data scheme is needed because these broadcasts carry a package: URI, and a
        // filter without a scheme would not match them.
        appInstallReceiver = new AppInstallReceiver() ;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addDataScheme("package");
        registerReceiver(appInstallReceiver, filter);

        // Constant.Tanping gates both loading the ad here and showing it in showTanAD.
        // interstitialAdUtil stays null while the flag is false.
        if(Constant.Tanping){
            //加载插屏
            interstitialAdUtil = new ExpressInterstitialUtil(context,myHandler);
            interstitialAdUtil.loadad();
        }
        initTimer();

    }
    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate. Without it the receiver would leak with the
        // destroyed activity.
        unregisterReceiver(appInstallReceiver);
        super.onDestroy();
    }
    /**
     * Cancels and purges the process-wide Constant.globaltimer, replaces it with a new Timer and
     * drops this screen's timer helpers. It runs on creation and on each way out: the close text,
     * the back icon with no history left, and any key that WebView history does not consume.
     */
    private void initTimer(){
        if(Constant.globaltimer!=null){
            Constant.globaltimer.cancel();
            Constant.globaltimer.purge();
        }
        //全局定时器
        Constant.globaltimer = new Timer();
        countTimer = null;
        handleTimer = null;
    }
    /**
     * Rebinds both title-bar buttons on every page start. The close text finishes the activity at
     * once, while the back icon steps back through WebView history and finishes only when there is
     * none. The close text is hidden while the current page is the starting url and shown after
     * navigating elsewhere, for example after a redirect to another address.
     */
    private void checkGuanbi(){
        TextView tv =  actionBar.getCustomView().findViewById(R.id.guanbi);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initTimer();
                OtherWebview.this.finish();
            }
        });
        ImageView imageView =  actionBar.getCustomView().findViewById(R.id.commbackbtn);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(webview.canGoBack()){
                    webview.goBack();
                }else{
                    initTimer();
                    OtherWebview.this.finish();
                }
            }
        });
        if(cururl.equals(url)){
            tv.setVisibility(View.GONE);
        }else{
            tv.setVisibility(View.VISIBLE);
        }
    }
    /** 实现webview的回退，上一页面 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("webview","是否有上一个页面:"+webview.canGoBack());
        // Back steps through WebView history. Any other key, or back with no history left, resets
        // the timer and falls through to default handling, which finishes the activity on back.
        if (webview.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) //goBack()表示返回webView的上一页面
        {
            webview.goBack();
            return true;
        }
        initTimer();
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 检查系统中是否安装某app
     *
     * @param packageName 包名
     * @return 是否已安装
     */
    private boolean isAppExist(String packageName){
        ApplicationInfo applicationInfo=null;
        try {
            applicationInfo= getPackageManager().getApplicationInfo(packageName,0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(applicationInfo ==null){
            return false;
        }else{
            return true;
        }
    }

    /**
     * The field initializer runs before onCreate, so the activity fields it uses are read only
     * inside callbacks, after onCreate has set them.
     */
    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url){
            // Records whether this call already issued the Referer reload. The method then reports
            // the navigation as handled, so the WebView does not also load the original request.
            boolean reloaded = false;
            Log.i("webview", "拦截url:" + url);
            // Only this exact string is blocked. Any other form of the address, such as one with a
            // path or https, falls through.
            if (url.equals("http://www.google.com/")) {
                Toast.makeText(OtherWebview.this, "国内不能访问google,拦截该url", Toast.LENGTH_LONG).show();
                return true;//表示我已经处理过了
            }
            /**
             * 处理微信的支付url
             */
            if (url.startsWith("weixin://wap/pay?")) {

                // Hands the payment URL to whichever installed app resolves it, and the WebView
                // does not load it.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;//表示我已经处理过了
            }
            else if(url.startsWith("weixin://dl/business")){
                // 交给微信处理deep link
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            else if(url.contains("taobao")){
                if(isPkgInstalled(context,"com.taobao.taobao")){
                    String newurl = url;
                    if(url.startsWith("https")){
                        newurl = url.replaceFirst("https","taobao");
                    }
                    if(newurl.startsWith("http")){
                        newurl = newurl.replaceFirst("http","taobao");
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(newurl));
                    startActivity(intent);
                    return true;
                }
            }
            else if(url.startsWith("imeituan://")){
                String newurl = url;
                if(!isPkgInstalled(context,"com.sankuai.meituan")){
                    Toast.makeText(context, "请先安装应用程序", Toast.LENGTH_LONG).show();
                    newurl="https://i.meituan.com/client/meituan";
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(newurl));
                startActivity(intent);
                return true;
            }
            else if(url.startsWith("eleme://")){
                String newurl = url;
                if(!isPkgInstalled(context,"me.ele")){
                    Toast.makeText(context, "请先安装应用程序", Toast.LENGTH_LONG).show();
                    newurl="https://h5.ele.me/download/";
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(newurl));
                startActivity(intent);
                return true;
            }
            else if(url.startsWith("igrocery://")){
                String newurl = url;
                if(!isPkgInstalled(context,"com.sankuai.youxuan")){
                    Toast.makeText(context, "请先安装应用程序", Toast.LENGTH_LONG).show();
                    newurl="https://a.app.qq.com/o/simple.jsp?pkgname=com.sankuai.youxuan&channel=0002160650432d595942&fromcase=60001";
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(newurl));
                startActivity(intent);
                return true;
            }
            else if(url.startsWith("pinduoduo://")){
                String newurl = url;
                if(!isPkgInstalled(context,"com.xunmeng.pinduoduo")){
                    Toast.makeText(context, "请先安装应用程序", Toast.LENGTH_LONG).show();
                    newurl="https://lp.pinduoduo.com/poros/download";
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(newurl));
                startActivity(intent);
                return true;
            }else{
                 // 首次跳转时带上Referer重新加载
                 if (!url.contains("apk") && !isFirstLoad){
                     isFirstLoad = true;
                     Map<String, String> extraHeaders = new HashMap<String, String>();
                     extraHeaders.put("Referer", "http://www.demo-portal.example");
                     view.loadUrl(url, extraHeaders);
                     reloaded = true;
                 }
            }
            // Every URL not returned earlier, including one just reloaded with a Referer, is
            // offered to the Alipay H5 interceptor. If the interceptor takes a URL, it later
            // reports a return URL through the callback.
            PayTask task = new PayTask(OtherWebview.this);
            boolean intercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                @Override
                public void onPayResult(final H5PayResultModel result) {
                    // 支付结果返回
                    final String url = result.getReturnUrl();
                    if (!TextUtils.isEmpty(url)) {
                        // The result may arrive off the main thread, and WebView must be driven
                        // from the UI thread, so the load is posted there. An empty or null return
                        // URL leaves the page unchanged.
                        OtherWebview.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webview.loadUrl(url);
                            }
                        });
                    }

                }
            });
            // Returning true stops the WebView from loading the URL itself. The default
            // implementation returns false.
            return intercepted || reloaded || super.shouldOverrideUrlLoading(view, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //Start loading
            cururl = url;
            checkGuanbi();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
        }
        // Looks the package up with flags 0. A NameNotFoundException is logged and counted as not
        // installed, so the result is true only when getPackageInfo returns info.
        public  boolean isPkgInstalled(Context context,String pkgName){
            PackageInfo pi= null;
            try {
                pi = context.getPackageManager().getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if(pi!=null) return true;
            else return false;
        }
    };

    /**
     * 处理标题栏的返回按钮
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        //当点击的是上箭头时
        if (item.getItemId() == android.R.id.home) {
            //结束activity
            this.finish();
        }
        // The superclass result is returned for every item, including the up arrow after finish
        // has been requested.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 供JS调用的接口
     */
    public class AndroidtoJs{
        @JavascriptInterface
        public String checkVer() {
            return Constant.Version;
        }
        @JavascriptInterface
        public String showTanAD(String str){
            if(Constant.Tanping){
                //显示插屏
                interstitialAdUtil.tanad();
            }
            return "ok";
        }
        @JavascriptInterface
        public void xcxTongyiUp(String path){
            System.out.println("JS调用了Android的xcxTongyiUp方法:"+path);
            IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "YOUR_MINIPROGRAM_ORIGINAL_ID"; // 填小程序原始id
            req.path =  path;//拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            api.sendReq(req);
        }
        @JavascriptInterface
        public void xcxUp(String path,String appid,String userName){
            System.out.println("JS调用了Android的xcxUp方法:"+path);
            IWXAPI api = WXAPIFactory.createWXAPI(context, appid);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName; // 填小程序原始id
            req.path =  path;//拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            api.sendReq(req);
        }
    }
    /**
     * Streams the body at the given URL to the given file on a worker thread, then offers install
     * on the main thread. finished is set only after the whole stream is read, so an interrupted
     * download is never passed to the installer.
     */
    private class DownloadTask extends AsyncTask<String, Void, Void> {
        private String destPath;
        private String url;
        private boolean finished = false;

        @Override
        protected void onPreExecute(){
            Log.i("debug", "开始下载");
            progress.show();
        }

        @Override
        protected Void doInBackground(String... urls) {
            // Kept in fields because the permission fallback below and onPostExecute both need
            // them.
            url = urls[0];
            destPath = urls[1];
            HttpURLConnection http = null;
            OutputStream dest = null;
            try {
                Log.i("debug", "doInBackground. url:{" + urls[0] + "}, dest:{" + urls[1] + "}");
                http = (HttpURLConnection) new URL(urls[0]).openConnection();
                // The 15 s limits apply to connecting and to each read separately, not to the
                // whole transfer.
                http.setConnectTimeout(15*1000);
                http.setReadTimeout(15*1000);
                InputStream is = http.getInputStream();
                dest = new FileOutputStream(urls[1]);
                byte[] buf = new byte[10240];
                // The percentage widens totalRead with 100L before dividing, so there is no int
                // overflow. For example, 30,000,000 of 60,000,000 bytes gives 3,000,000,000 /
                // 60,000,000 = 50.
                int totalLength = http.getContentLength();
                int len = 0;
                int totalRead = 0;
                while ((len = is.read(buf)) != -1) {
                    totalRead += len;
                    int percent = (int) (totalRead * 100L / totalLength);
                    progress.setProgress(percent);
                    dest.write(buf, 0, len);
                }
                is.close();
                finished = true;
            } catch (IOException e) {
                // Only an exception whose message contains "Permission denied" reopens the URL in
                // a browsing app. Other I/O errors are logged and leave finished false.
                Log.i("debug", "" + e.getMessage());
                // 没有写入权限时交给浏览器下载
                if(e.getMessage() != null && e.getMessage().contains("Permission denied")){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            } finally {
                // Runs on every path. The null checks cover failures before the connection or the
                // file stream was created.
                if (http != null) {
                    http.disconnect();
                }
                if (dest != null) {
                    try {
                        dest.close();
                    } catch (IOException e) {
                        Log.i("debug", "" + e.getMessage());
                    }
                }
            }
            return null;
        }

        // 下载完整结束后安装apk
        @Override
        protected void onPostExecute(Void result) {
            Log.i("info", "完成下载");
            progress.dismiss();
            // The dialog is dismissed first. Nothing more happens unless the download finished and
            // the path ends in .apk, so a completed report.pdf just stays in Downloads.
            if (!finished || !destPath.endsWith(".apk")) {
                return;
            }
            Uri contentUri = FileProvider.getUriForFile(context, packagename+".fileprovider", new File(destPath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }
    public class AppInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PackageManager manager = context.getPackageManager();

            if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                // For a package: URI the scheme-specific part is the package name. For example,
                // package:com.example.app yields com.example.app.
                String packageName = intent.getData().getSchemeSpecificPart();
            }

            if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                String packageName = intent.getData().getSchemeSpecificPart();
            }

            if(intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
                String packageName = intent.getData().getSchemeSpecificPart();
            }
        }
    }
}
