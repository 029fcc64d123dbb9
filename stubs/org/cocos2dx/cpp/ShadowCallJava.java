// Stands in for the game's C++ side under Robolectric: what Java sends to the game is logged under the tag "CallJava".
package org.cocos2dx.cpp;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CallJava.class)
public class ShadowCallJava {

    @Implementation
    protected static void JavaToCppChar1(int type, String value) {
        Log.i("CallJava", type + " " + value);
    }
}
