/*
 * Hosts an Android WebView inside the Unity activity and passes its events to a named Unity
 * GameObject through UnitySendMessage. Init must run first: it builds and configures the view on
 * the UI thread, routes navigation, and registers a layout listener that reports keyboard
 * visibility. Web, file and javascript URLs load normally, URLs with the unity prefix go to
 * OnHookLoadRequest, and other schemes open external apps. The load, script and key methods then
 * post work to the same UI thread and all act on the shared m_web_view, which OnDestroy clears
 * along with the listener.
 */
package jp.nordaren.amber;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;

public class AmbWebViewPlugin extends AmbPlatformViewPlugin
{
    // WebView
    private WebView m_web_view;

    // キーボード表示の監視
    private ViewTreeObserver.OnGlobalLayoutListener m_layout_listener;

    /////////////////////////////////////////////////////////
    // 初期化

    //
    // 初期化
    //
    public void Init(final String gameObject, final boolean is_disable_longtap, final boolean is_address_link_disable, final String userAgent, final boolean useWideViewPort, final boolean loadWithOverviewMode){
        //Unity で扱われるActivity
        final Activity a = UnityPlayer.currentActivity;

        // All WebView work is posted to the UI thread, which owns Android views. Later methods
        // post to the same queue, so work queued after Init finds m_web_view already assigned.
        a.runOnUiThread(new Runnable(){
            @Override
            public void run(){

                m_web_view = new WebView(a);

                // 非表示
                m_web_view.setVisibility(View.GONE);
                // Being focusable in touch mode means tapping a field gives the WebView focus,
                // which the key methods and the soft keyboard depend on.
                m_web_view.setFocusable(true);
                m_web_view.setFocusableInTouchMode(true);

                // リモートデバッグを有効にする
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // This is a static setting, so it turns on remote debugging for every WebView
                    // in the process, not just this one.
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                // ハードウェアレイヤーで描画する
                m_web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                // WebViewインターフェースの設定
                SetView(m_web_view);

                // Webview の設定
                m_web_view.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        Log.d("Webview", consoleMessage.message());
                        // Returning true marks the message as handled once it has been logged
                        // under the Webview tag.
                        return true;
                    }
                });
                m_web_view.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        System.out.println("called shouldOverrideUrlLoading : " + url);

                        // Only web, file and javascript URLs stay inside the WebView; every other
                        // scheme is caught here. For example, a mailto: or tel: link takes the
                        // first branch below and is handed to an external app.
                        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://") && !url.startsWith("javascript:")) {
                            if (!url.startsWith("unity")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                try {
                                    // An ACTION_VIEW intent lets the system pick an app for the
                                    // scheme. If no app exists, the exception is swallowed and the
                                    // link is simply dropped.
                                    view.getContext().startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // 扱えるアプリが無い
                                }
                                // Returning true cancels the load in the WebView whether or not an
                                // app opened.
                                return true;
                            }
                            else
                            {
                                System.out.println("called OnHookLoadRequest");
                                String str = url.substring(6); // アドレスから先頭6文字を削除
                                UnityPlayer.UnitySendMessage(gameObject, "OnHookLoadRequest", str);
                                return true;
                            }
                        }

                        System.out.println("called OnShouldStartLoad");

                        // This only notifies Unity; the return value below is fixed, so Unity
                        // cannot block the navigation here.
                        UnityPlayer.UnitySendMessage(gameObject, "OnShouldStartLoad", url);
                        // WebView側に処理させる
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        System.out.println("called onPageStarted : " + url);

                        super.onPageStarted(view, url, favicon);
                        // Turns on the activity's indeterminate progress indicator, which
                        // onPageFinished turns off again.
                        a.setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        System.out.println("called onPageFinished : " + url);

                        super.onPageFinished(view, url);
                        a.setProgressBarIndeterminateVisibility(false);
                        // onReceivedError below only prints a line, so Unity gets no separate
                        // message when a load fails.
                        UnityPlayer.UnitySendMessage(gameObject, "OnDidFinishLoad", url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        System.out.println("called onReceivedError");
                    }

                    // 電話番号・住所・メールアドレスの自動リンクを無効にする
                    @Override
                    public void onLoadResource (WebView view, String url){
                        // This runs for every resource the page loads, so the meta tag can be
                        // appended many times. The javascript: check is done in upper case so it
                        // ignores letter case. It keeps javascript: loads, including this
                        // injection itself, from triggering another injection.
                        if(is_address_link_disable && !url.toUpperCase().startsWith("JAVASCRIPT:")){
                            view.loadUrl("javascript:var mblock=document.createElement('meta');" +
                                    "mblock.name='format-detection';" +
                                    "mblock.content='telephone=no,address=no,email=no';" +
                                    "document.getElementsByTagName('head')[0].appendChild(mblock);");
                        }
                    }
                });

                // JavaScriptInterfaceの設定
                m_web_view.addJavascriptInterface(new AmbWebViewPluginInterface(gameObject), "Unity");

                // 長押しを禁止する
                if(is_disable_longtap){
                    m_web_view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Consuming the long click stops the WebView's default long-press
                            // handling, such as starting text selection.
                            return true;
                        }
                    });
                }
                //WebSettingsクラスのオブジェクトを取得
                WebSettings settings = m_web_view.getSettings();
                // スケールは無効にする!
                settings.setSupportZoom(false);

                // *＊Unity側のメソッドをよんだりするにはJavaScriptを有効にする必要がある。
                settings.setJavaScriptEnabled(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Log.i("AmbWebViewPlugin", "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
                     settings.setAllowUniversalAccessFromFileURLs(false);
                }

                // 優先度を上げる
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

                //キャッシュモード
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                // The app-private databases directory is reused as the database path set further
                // down.
                String appCachePath = m_web_view.getContext().getDir("databases",
                        Context.MODE_PRIVATE).getPath();
                // Database
                settings.setDatabaseEnabled(true);

                // HTML5 api tags support
                settings.setDomStorageEnabled(true);

                settings.setDatabasePath(appCachePath);

                // Both viewport flags come straight from Init's arguments. Wide viewport honours
                // the page's viewport meta tag, and overview mode zooms out to fit the content
                // width.
                settings.setUseWideViewPort(useWideViewPort);
                settings.setLoadWithOverviewMode(loadWithOverviewMode);

                settings.setJavaScriptEnabled(true);

                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);

                settings.setAllowFileAccess(true);

                //　User Agent　の追加
                if ( userAgent != null )
                {
                    String oldAgent = settings.getUserAgentString();
                    // The extra string is appended rather than replacing the default agent; for
                    // example, default agent D and userAgent X give "D X".
                    settings.setUserAgentString( oldAgent + " " + userAgent ) ;
                }
            }
        });

        final View activityRootView = a.getWindow().getDecorView().getRootView();

        // The listener is kept in m_layout_listener so OnDestroy can remove this exact instance.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(m_layout_listener = new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                WindowManager windowManager = a.getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                int screenHeight = display.getHeight();

                int rootViewHeight = activityRootView.getRootView().getHeight();

                // This is the part of the root view not covered by the visible frame: system bars
                // plus any open keyboard.
                int hiddingHeight = rootViewHeight - (r.bottom - r.top);

                // A third of the screen height separates an open keyboard from plain system bars.
                // For example, with a 1920 px screen and a 1000 px visible frame, 920 exceeds 640,
                // so Unity is told the keyboard is visible. A message is sent on every layout
                // pass, even when nothing changed.
                if (hiddingHeight > screenHeight/3) {
                    // keyboard is opened
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "true");
                } else {
                    // keyboard is closed
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "false");
                }
            }
        });
    }

    //
    // 開放
    //
    @Override
    public void OnDestroy(){
        super.OnDestroy();

        // After this call, the load, key and script methods must not be called, since their
        // runnables use m_web_view directly.
        UnityPlayer.currentActivity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(m_layout_listener);
        m_web_view = null;
    }

    /////////////////////////////////////////////////////////
    // 基本

    //
    // キーイベントを送信する
    //
    public void PushKeyEvent(final int keycode){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // Builds an ACTION_MULTIPLE event for the given key code and dispatches it
                // straight to the WebView rather than through the activity.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_MULTIPLE, keycode);
                m_web_view.dispatchKeyEvent(event);
            }
        });
    }

    //
    // キーイベントを文字列で送信する
    //
    public void PushStrKeyEvent( final String str ) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // This constructor makes an ACTION_MULTIPLE event with an unknown key code that
                // carries the whole string, so the text arrives in one event instead of one per
                // key.
                KeyEvent event = new KeyEvent(now, str, 0, 0);
                m_web_view.dispatchKeyEvent(event);
            }
        });
    }

    //
    // キーボードを閉じる
    //
    public void CloseKeyboard() {
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
                // hideSoftInputFromWindow needs a window token, taken from whichever view has
                // focus. If no view is focused, the call is skipped and the keyboard is left as it
                // is.
                View v = a.getCurrentFocus();
                if(null != v) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }

    //
    // URIを読み込む
    //
    public void LoadURL( final String url ){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                m_web_view.loadUrl(url);
            }
        });
    }

    //
    // URIを読み込んでPOSTする
    //
    public void LoadURL( final String url, final String post ){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // postUrl sends the body as raw bytes, here in the platform default charset, so
                // the caller passes an already encoded form body such as a=1&b=2.
                m_web_view.postUrl(url, post.getBytes());
            }
        });
    }

    //
    // HTMLを読み込む
    //
    public void LoadHTML( final String html ){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Base64 encoding stops characters such as # and % in the markup from being read
                // as URL syntax by loadData. The bytes are UTF-8 to match the charset in the MIME
                // type.
                m_web_view.loadData(Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
            }
        });
    }

    //
    // JavaScriptスクリプトを評価する
    //
    public void EvaluateJS( final String js ) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Running script through a javascript: URL returns no value to Java. Any result
                // must be reported from the page itself, for example through the Unity JavaScript
                // interface registered in Init.
                m_web_view.loadUrl("javascript:" + js);
            }
        });
    }

    //
    // 全Cookie削除
    //
    public void removeAllCookies() {

        // This method is not posted to the UI thread. From API 22, removal is asynchronous with no
        // callback, and flush writes the cookie store to disk. Older versions go through
        // CookieSyncManager and sync after removal so the change is saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr =
                    CookieSyncManager
                            .createInstance(UnityPlayer.currentActivity);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
