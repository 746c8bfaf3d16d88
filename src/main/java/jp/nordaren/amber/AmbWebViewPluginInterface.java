/*
 * Bridges page JavaScript to Unity: each call(message) is forwarded unchanged as a CallFromJS
 * message to the GameObject whose name was fixed at construction.
 */
package jp.nordaren.amber;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

public class AmbWebViewPluginInterface
{
    // 送信先の GameObject 名
    private final String m_game_object;

    public AmbWebViewPluginInterface(final String gameObject){
        m_game_object = gameObject;
    }

    //
    // JavaScript から Unity を呼ぶ
    //
    @JavascriptInterface
    public void call(final String message){
        UnityPlayer.UnitySendMessage(m_game_object, "CallFromJS", message);
    }
}
