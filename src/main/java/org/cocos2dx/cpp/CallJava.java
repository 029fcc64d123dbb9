/*
 * Declares the native call that hands the game a type code and text.
 */
package org.cocos2dx.cpp;

// The JNI bridge into the game: its body is the game's C++ code, which is not part of this repository.
public class CallJava {
    public static native void JavaToCppChar1(int type, String value);
}
