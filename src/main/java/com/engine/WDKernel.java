package com.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The game's activity base: its handler runs on the main looper.
 */
public class WDKernel extends Activity {
    protected Handler m_Handler = new Handler(Looper.getMainLooper());
}
