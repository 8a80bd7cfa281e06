/*
 * Stand-in for the Unity player's activity (an engine, not rebuilt): shows a plain view where the
 * game's scene would be.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
        Log.i("UnityPlayer", "player view shown");
    }
}
