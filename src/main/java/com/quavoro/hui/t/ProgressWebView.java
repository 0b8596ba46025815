/*
 * Shows a thin horizontal progress bar across the top of the WebView and drives it from page-load
 * progress. The bar follows scrolling, so it stays at the top of the visible area.
 */
package com.quavoro.hui.t;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

public class ProgressWebView extends WebView {
    private ProgressBar progressbar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // WebView lays out children as an AbsoluteLayout, so the bar is 3 pixels high, full width
        // and placed at x 0, y 0.
        progressbar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);

        progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 3, 0, 0));
        addView(progressbar);
        // 设置WebChromeClient
        setWebChromeClient(new WebChromeClient());

    }

    // 自定义WebChromeClient Inner Class
    public class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // The bar hides at 100 and reappears on the next lower value, so every new load shows
            // it again.
            if (newProgress == 100) {
                progressbar.setVisibility(GONE);//加载完网页进度条消失
            }

            else {
                if (progressbar.getVisibility() == GONE) {
                    progressbar.setVisibility(VISIBLE);//开始加载网页时显示进度条
                }
                progressbar.setProgress(newProgress);//设置进度值
            }

            super.onProgressChanged(view, newProgress);
        }

    }


    /**
     * l and t are the new scroll offsets in pixels. For example, after scrolling down 500 px the
     * bar is moved to y 500.
     */
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        //滚动时让进度条保持在可见区域顶部
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressbar.getLayoutParams();
        lp.x = l;
        lp.y = t;
        progressbar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
