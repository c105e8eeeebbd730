// Stand-in for Unity's com.unity3d.player.UnityPlayer, the host program that loads this plug-in.
// It holds only the member BluetoothBridge reads; a Unity game ships the real class, so this one
// is compiled for the build, the tests and the example, and left out of the plug-in jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
