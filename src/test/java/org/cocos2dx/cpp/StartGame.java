/*
 * Asserts nothing: it echoes every log line, including the CallJava and Singular messages, to
 * standard output, and buys through the same static entry point the C++ side calls.
 */
package org.cocos2dx.cpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The start: starts AppActivity, buys each id of -Dbuy=id,id as the game would, ends AppActivity.
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void play() {
        ShadowLog.stream = System.out;
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        // Without -Dbuy the split gives one empty string, which the isEmpty check skips.
        for (String id : System.getProperty("buy", "").split(",")) {
            if (!id.isEmpty()) {
                AppActivity.Purchase(id);
            }
        }
        game.destroy();
    }
}
