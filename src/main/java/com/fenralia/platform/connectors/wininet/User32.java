/*
 * Loads user32 with JNA's default Win32 options and adds GetDesktopWindow, which returns the
 * handle of the desktop window.
 */
package com.fenralia.platform.connectors.wininet;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

public interface User32 extends com.sun.jna.platform.win32.User32, W32APIOptions {

    User32 INSTANCE = Native.loadLibrary("user32", User32.class, DEFAULT_OPTIONS);

    WinDef.HWND GetDesktopWindow();
}
