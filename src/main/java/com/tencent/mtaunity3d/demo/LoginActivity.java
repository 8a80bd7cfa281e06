package com.tencent.mtaunity3d.demo;

import android.app.Activity;

/**
 * The login screen that the demo's showLoginActivity opens: a plain activity.
 */
public class LoginActivity extends Activity {
}
