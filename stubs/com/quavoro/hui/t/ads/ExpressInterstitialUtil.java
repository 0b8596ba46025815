// Stand-in for the ad network's interstitial ads, which no registry serves:
// loadad() prepares a plain placeholder ad, tanad() shows it if one is loaded.
package com.quavoro.hui.t.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

public class ExpressInterstitialUtil {
    private final Context context;
    private AlertDialog ad;

    public ExpressInterstitialUtil(Context context, Handler handler) {
        this.context = context;
    }

    public void loadad() {
        ad = new AlertDialog.Builder(context).setMessage("广告").setPositiveButton("关闭", null).create();
    }

    public void tanad() {
        if (ad != null) {
            ((Activity) context).runOnUiThread(ad::show);
        }
    }
}
