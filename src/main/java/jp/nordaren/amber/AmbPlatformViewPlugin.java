/*
 * Holds one Android View laid over the whole Unity activity and later shows, hides or detaches it.
 * SetView must run first, on the UI thread, because the other two methods dereference m_view.
 * SetVisibility and OnDestroy post their work to the UI thread, so they may be called from any
 * thread.
 */
package jp.nordaren.amber;

import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

public class AmbPlatformViewPlugin
{
    // Unity の画面に重ねる View
    private View m_view;

    //
    // View を設定して Activity に重ねる (UIスレッドから呼ぶ)
    //
    protected void SetView(View view){
        m_view = view;
        UnityPlayer.currentActivity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    //
    // 表示・非表示
    //
    public void SetVisibility(final boolean visible){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                m_view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    //
    // 開放
    //
    public void OnDestroy(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                ((ViewGroup)m_view.getParent()).removeView(m_view);
                // Clearing the field means SetView must be called again before another
                // SetVisibility or OnDestroy.
                m_view = null;
            }
        });
    }
}
