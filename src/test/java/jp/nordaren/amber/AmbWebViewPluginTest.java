/*
 * Runs AmbWebViewPlugin under Robolectric against a real Activity. Each test starts from a plugin
 * initialised in setUp, finds its WebView as a child of the activity's content view, and drives it
 * directly or through the shadow's WebViewClient. What the plugin reports to Unity is read back
 * from the log lines that the UnityPlayer stub writes under the tag "Unity".
 */
package jp.nordaren.amber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AmbWebViewPluginTest.RecordingWebView.class)
public class AmbWebViewPluginTest
{
    // Robolectric の WebView が捨てる postUrl とキーイベントを記録する
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView
    {
        /**
         * Holds the URL and body of the last postUrl call, joined as "url?body".
         */
        String m_post;
        List<KeyEvent> m_keys = new ArrayList<>();

        @Implementation
        protected void postUrl(String url, byte[] postData){
            m_post = url + "?" + new String(postData);
        }

        /**
         * Returning true reports every key event as handled, so none is passed on to the default
         * handling.
         */
        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event){
            m_keys.add(event);
            return true;
        }
    }

    private Activity m_activity;
    private AmbWebViewPlugin m_plugin;

    @Before
    public void setUp(){
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plugin reaches the activity only through this static field, so it must be set before
        // Init.
        UnityPlayer.currentActivity = m_activity;
        m_plugin = init(true, true, "UA/1");
    }

    private AmbWebViewPlugin init(boolean longtap, boolean address, String userAgent){
        AmbWebViewPlugin plugin = new AmbWebViewPlugin();
        // Every test plugin sends to GameObject "Obj", which assertSent expects.
        plugin.Init("Obj", longtap, address, userAgent, true, false);
        return plugin;
    }

    private ViewGroup content(){
        return (ViewGroup) m_activity.findViewById(android.R.id.content);
    }

    /**
     * Each Init adds one more WebView, so index 0 is the setUp plugin and index 1 is a second one
     * created inside a test.
     */
    private WebView webView(int index){
        return (WebView) content().getChildAt(index);
    }

    private WebViewClient client(){
        return shadowOf(webView(0)).getWebViewClient();
    }

    private void assertSent(String method, String message){
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        assertFalse(method + " not sent", logs.isEmpty());
        // Only the newest Unity log line is compared, so an action that sends nothing leaves the
        // previous message in place.
        assertEquals("Obj." + method + "(" + message + ")", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void initLaysHiddenConfiguredWebViewOverActivity(){
        // Checks the state straight after Init, before any SetVisibility call.
        WebView view = webView(0);
        assertEquals(8, view.getVisibility());
        WebSettings s = view.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertFalse(s.supportZoom());
        assertTrue(s.getUseWideViewPort());
        assertFalse(s.getLoadWithOverviewMode());
        assertTrue(s.getUserAgentString().endsWith(" UA/1"));
        assertFalse(s.getAllowFileAccessFromFileURLs());
        assertFalse(s.getAllowUniversalAccessFromFileURLs());
        assertTrue(view.hasOnLongClickListeners());
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
        assertTrue(shadowOf(view).getJavascriptInterface("Unity") instanceof AmbWebViewPluginInterface);

        // With the long-tap flag false there is no long-click listener, and a null user agent
        // leaves the default string untouched rather than appending to it.
        init(false, false, null);
        WebView plain = webView(1);
        assertFalse(plain.hasOnLongClickListeners());
        assertEquals(WebSettings.getDefaultUserAgent(m_activity), plain.getSettings().getUserAgentString());
    }

    @Test
    public void setVisibilityShowsAndHidesAndOnDestroyRemoves(){
        WebView view = webView(0);
        m_plugin.SetVisibility(true);
        assertEquals(WebView.VISIBLE, view.getVisibility());
        m_plugin.SetVisibility(false);
        assertEquals(WebView.GONE, view.getVisibility());
        m_plugin.OnDestroy();
        assertNull(view.getParent());
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void linksAreRoutedBySchemeAndFinishedPageIsReported(){
        WebView view = webView(0);
        // An https link returns false, so the WebView loads it itself, yet Unity is still told
        // through OnShouldStartLoad.
        assertFalse(client().shouldOverrideUrlLoading(view, "https://example.com/a"));
        assertSent("OnShouldStartLoad", "https://example.com/a");

        // The "unity:" prefix is stripped, "unity:abc" arriving as "abc", and returning true stops
        // the WebView from loading it.
        assertTrue(client().shouldOverrideUrlLoading(view, "unity:abc"));
        assertSent("OnHookLoadRequest", "abc");

        // Other schemes are handed to the system as an ACTION_VIEW intent and send nothing to
        // Unity, which is why the last message is still OnHookLoadRequest(abc).
        assertTrue(client().shouldOverrideUrlLoading(view, "mailto:a@b.jp"));
        Intent intent = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:a@b.jp", intent.getDataString());
        assertSent("OnHookLoadRequest", "abc");

        // 扱えるアプリが無いリンクでも落ちない
        shadowOf(m_activity.getApplication()).checkActivities(true);
        // With activity checking on, no activity matches market:, yet the call must still return
        // true without throwing.
        assertTrue(client().shouldOverrideUrlLoading(view, "market://details?id=x"));

        client().onPageFinished(view, "https://example.com/b");
        assertSent("OnDidFinishLoad", "https://example.com/b");
    }

    @Test
    public void addressLinksAreDisabledOnlyWithFlag(){
        WebView view = webView(0);
        // A resource URL that begins with "JavaScript:", in this mixed case, makes the client load
        // nothing.
        client().onLoadResource(view, "JavaScript:void(0)");
        assertNull(shadowOf(view).getLastLoadedUrl());
        client().onLoadResource(view, "https://example.com/a.css");
        // Any other resource, with the address flag set, makes the client load a URL that turns
        // off telephone, address and email detection.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("telephone=no,address=no,email=no"));

        init(false, false, null);
        WebView plain = webView(1);
        shadowOf(plain).getWebViewClient().onLoadResource(plain, "https://example.com/a.css");
        assertNull(shadowOf(plain).getLastLoadedUrl());
    }

    @Test
    public void pageCallReachesUnity(){
        ((AmbWebViewPluginInterface) shadowOf(webView(0)).getJavascriptInterface("Unity")).call("hello");
        assertSent("CallFromJS", "hello");
    }

    @Test
    public void layoutReportsKeyboardHidden(){
        // Clearing first proves the message comes from the layout pass run by idling the main
        // looper, not from Init.
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertSent("SetKeyboardVisible", "false");
    }

    @Test
    public void loadsAndKeysReachWebView(){
        ShadowWebView view = shadowOf(webView(0));
        m_plugin.LoadURL("https://example.com/");
        assertEquals("https://example.com/", view.getLastLoadedUrl());
        m_plugin.EvaluateJS("f(1)");
        // EvaluateJS runs script by loading it with a "javascript:" prefix.
        assertEquals("javascript:f(1)", view.getLastLoadedUrl());
        // The sample holds '%' and '#'; the test requires the HTML to be passed base64-encoded and
        // to decode back to the same UTF-8 text.
        m_plugin.LoadHTML("<p>100% #1</p>");
        assertEquals("base64", view.getLastLoadData().encoding);
        assertEquals("<p>100% #1</p>", new String(Base64.decode(view.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));

        // The cast holds because @Config registers RecordingWebView as the shadow for every
        // WebView.
        RecordingWebView rec = (RecordingWebView) view;
        m_plugin.LoadURL("https://example.com/form", "a=1");
        assertEquals("https://example.com/form?a=1", rec.m_post);
        m_plugin.PushKeyEvent(KeyEvent.KEYCODE_A);
        // A string is sent as a key event carrying characters rather than a key code, and it is
        // recorded after the KEYCODE_A event.
        m_plugin.PushStrKeyEvent("あ");
        assertEquals(KeyEvent.KEYCODE_A, rec.m_keys.get(0).getKeyCode());
        assertEquals("あ", rec.m_keys.get(1).getCharacters());
    }

    @Test
    public void removeAllCookiesClearsCookies(){
        CookieManager.getInstance().setCookie("https://example.com", "a=1");
        assertTrue(CookieManager.getInstance().hasCookies());
        m_plugin.removeAllCookies();
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void closeKeyboardHidesSoftInput(){
        WebView view = webView(0);
        // The view is focused and the soft input shown first, so the test sees a change from
        // visible to hidden.
        shadowOf(m_activity).setCurrentFocus(view);
        InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        m_plugin.CloseKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
