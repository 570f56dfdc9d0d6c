/*
 * Hosts the Unity player as the activity's whole content view. Every activity result is forwarded
 * to WmCore.onActivityResult after the default handling.
 */
package com.renrelio.arksphere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.valdaria.weme.WmCore;

/**
 * The game's activity: its content is the Unity player, which makes it UnityPlayer.currentActivity.
 */
public class AsUnityPlayerNativeActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player is created in onCreate, so mUnityPlayer is null until the activity has been
        // created.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WmCore.onActivityResult(requestCode, resultCode, data);
    }
}
