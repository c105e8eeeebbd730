import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.unity3d.player.UnityPlayer;
import com.wellelio.threedgz.bluetooth.BluetoothBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the part Unity plays in a game. Robolectric is Android's host here; the example
 * sets UnityPlayer.currentActivity, turns the adapter on (the phone's part) and calls the bridge as
 * the game's host screen and join screen would, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        BluetoothBridge bridge = BluetoothBridge.getInstance();
        System.out.println("isSupported: " + bridge.isSupported());
        System.out.println("isEnabled: " + bridge.isEnabled());
        System.out.println("startServer: " + bridge.startServer());
        System.out.println("startAdvertising(\"12345\"): " + bridge.startAdvertising("12345"));
        System.out.println("getConnectionState: " + bridge.getConnectionState());
        System.out.println("getLastError: \"" + bridge.getLastError() + "\"");

        System.out.println("startScan: " + bridge.startScan());
        System.out.println("getHostsJson: " + bridge.getHostsJson());
    }
}
