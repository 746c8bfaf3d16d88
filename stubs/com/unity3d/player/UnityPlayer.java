// Unity の com.unity3d.player.UnityPlayer の代役 (stand-in)。本物は Unity のプロジェクトが持つ。
// ホスト (テストや例) が currentActivity を設定し、UnitySendMessage はログに一行書くだけ。
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    // Unity で扱われるActivity
    public static Activity currentActivity;

    //
    // GameObject にメッセージを送る
    //
    public static void UnitySendMessage(String gameObject, String methodName, String message){
        // No GameObject receives anything here, unlike Unity, where this call delivers the message
        // to the named method on that object.
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
