/*
 * Ties an IapUtil to the activity's life: onCreate builds it and calls InitIap, onDestroy calls
 * EndIap, and the static Purchase forwards each id to that one instance.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {

    private static IapUtil sIapUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sIapUtil = new IapUtil(this);
        sIapUtil.InitIap();
    }

    @Override
    protected void onDestroy() {
        sIapUtil.EndIap();
        super.onDestroy();
    }

    // Called by the game's C++ side through JNI.
    public static void Purchase(String id) {
        sIapUtil.Purchase(id);
    }
}
