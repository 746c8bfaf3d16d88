/*
 * Plays the Unity side by hand: it builds an activity, opens a visible WebView through the plugin,
 * prints Unity messages to the console and feeds each URL from the "urls" system property to the
 * WebViewClient as a tapped link.
 */
package jp.nordaren.amber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

//
// Unity の役を演じる例: mvn -q test -Dtest=UnityHostExample -Durls="https://… unity:… mailto:…"
//
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run(){
        // Unity で扱われるActivity
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Sends every log line to standard output, so each UnitySendMessage appears on the
        // console.
        ShadowLog.stream = System.out;

        AmbWebViewPlugin plugin = new AmbWebViewPlugin();
        plugin.Init("WebViewObject", true, true, "UnityHostExample", true, true);
        plugin.SetVisibility(true);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        WebView view = (WebView) content.getChildAt(0);
        // Fires the page-load callbacks so the client behaves as if a page had finished loading.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        WebViewClient client = shadowOf(view).getWebViewClient();

        // ページ内のリンクをタップしたように URL を渡す
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            // An unset or blank property splits into one empty string, which is skipped.
            if (url.isEmpty()) continue;
            // A false result means the WebView should load the URL itself, so the example loads it
            // and idles the main looper to run the posted work.
            if (!client.shouldOverrideUrlLoading(view, url)) {
                plugin.LoadURL(url);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Takes the intent started for this URL, if any; null means the link was handled
            // without starting an activity.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                System.out.println("Intent: " + intent.getAction() + " " + intent.getDataString());
            }
        }
        plugin.OnDestroy();
    }
}
