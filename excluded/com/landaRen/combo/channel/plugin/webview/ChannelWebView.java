/*
 * Hosts a channel web page inside the JoyPad content-view frame and ties page-load callbacks to
 * the loading animation, the navigation bar and the error cover. The constructor runs init, which
 * builds the parent view, installs the WebViewClient and the close handler, sets the chrome client
 * and then registers the JavaScript bridges. The isSuccess flag is shared between callbacks. Page
 * start sets it, an http(s) load error clears it, and page finish shows the loaded state only
 * while it is still set. Closing finishes the hosting Activity once the close animation has run.
 */
package com.landaren.combo.channel.plugin.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.combosdk.support.basewebview.common.view.BaseContentWebView;
import com.combosdk.support.basewebview.common.view.JoyPadContentWebView;
import com.combosdk.support.basewebview.h5log.WebviewType;
import com.combosdk.support.basewebview.js.JsBridge;
import com.combosdk.support.basewebview.js.JsFactory;
import com.landaRen.support.utils.LogUtils;
import com.landaRen.support.view.WebViewManager;
import com.landaren.combo.channel.plugin.CNChannelPlatform;

import kotlin.Unit;

public class ChannelWebView extends JoyPadContentWebView {

    /**
     * The caller's own context, kept because super receives only the application context. closeWeb
     * needs this one to reach the hosting Activity.
     */
    private Context context;
    /**
     * Set true at every page start and false on an http(s) load error, so it describes only the
     * current load.
     */
    private boolean isSuccess;

    public ChannelWebView(Context context) {
        super(context.getApplicationContext());
        this.context = context;
        init();
    }

    @Override
    public WebView initWebView(Context context) {
        return WebViewManager.getInstance().getWebView(context.getApplicationContext());
    }

    private void init() {
        createWebParentView();
        initSetting();
        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Every progress step refreshes the navigation view, so its state follows the page
                // while it loads.
                updateNavigationView();
            }
        });
        // Registers the account-deletion bridge with the shared JsFactory under this name. It is
        // built with the original context, not the application one.
        JsFactory.INSTANCE.register(
                "biliCloseAccount",
                new ChannelDeleteAccountBridge(context)
        );
        JsBridge commonJsBridge = new JsBridge(
                getWebView(),
                WebviewType.WEBVIEW_TYPE_MDK_OR_CHANNEL,
                WebviewType.WEBVIEW_TYPE_MDK_OR_CHANNEL.getWebviewType()
        );
        // Exposes the JsBridge to page scripts under this interface name. The same MDK-or-channel
        // webview type is used for both of its type arguments.
        getWebView().addJavascriptInterface(commonJsBridge, "MiHoYoSDKInvoke");
    }

    private void initSetting() {
        getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isSuccess = true;
                // The loading animation starts only when a navigation bar exists and is currently
                // visible.
                if (isNavigationExist() && getNavigationBar().getVisibility() == View.VISIBLE) {
                    webLoadingStart();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The finished state appears only if no http(s) error came after page start and
                // progress reached 100. A finish callback for a failed or partial load therefore
                // leaves the error cover in place.
                if (isSuccess && view != null && view.getProgress() == 100) {
                    webLoadingFinish();
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Only http(s) page failures show the error cover
                if (TextUtils.isEmpty(failingUrl) || !failingUrl.startsWith("http")) {
                    return;
                }
                // Clearing the flag stops the later onPageFinished for this load from replacing
                // the error cover.
                isSuccess = false;
                loadingErrorAnimation();
                webLoadingError(BaseContentWebView.CoverViewType.ERROR_TIP);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                LogUtils.d("shouldOverrideUrlLoading url :" + url);
                // A non-empty URL that does not start with http, such as an intent: link, is
                // consumed by returning true and is never loaded. Empty and http(s) URLs fall
                // through to the default handling.
                if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }
        });

        // This is the default close action: finish the hosting Activity after the animation.
        // setUserCloseUnityCallback can later replace this listener.
        setCloseOnClickListener(view -> closeWeb(context));
    }

    /**
     * Replaces the default close listener so the callback also receives "user close" right after
     * closeWeb is called. A null callback keeps the current listener.
     */
    public void setUserCloseUnityCallback(CNChannelPlatform.OpenUcCallBack callback) {
        if (callback != null) {
            setCloseOnClickListener(view -> {
                closeWeb(context);
                callback.onSuccess("user close");
            });
        }
    }

    private void closeWeb(Context context) {
        // Only an Activity context can be finished. With any other context, a close click does
        // nothing here.
        if (context instanceof Activity) {
            closeAfterAnimation(() -> {
                ((Activity) context).finish();
                // Unit.INSTANCE is returned because closeAfterAnimation takes a Kotlin function
                // that returns Unit.
                return Unit.INSTANCE;
            });
        }
    }
}
