package games.arkade.androidplugin;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part under Robolectric and prints every log line, Unity's messages
 * included. Run it with {@code mvn -q test -Dtest=Example}; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The Activity Unity runs in, on a phone with BLE, Bluetooth and location on and the location permission. */
    static Activity unityActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Publishes the Activity through UnityPlayer, as Unity does.
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        return activity;
    }

    static void wait(int seconds) {
        // Advances the main looper's clock by that many seconds and runs every task due by then,
        // so zero runs only what is already due, such as posted connections and RX packets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void say(String line) {
        // The "-- " prefix sets the narration apart from log lines.
        System.out.println("-- " + line);
    }

    @Test
    public void run() {
        // Sends every log line to standard output as well as into ShadowLog's buffer.
        ShadowLog.stream = System.out;
        Activity activity = unityActivity();
        StandInBlaster blaster = new StandInBlaster("ARKADE_0123456789XY");
        StandInBlaster other = new StandInBlaster("ARKADE_SECOND");

        say("Unity starts the plug-in; the blaster advertises");
        ArkadeBlaster plugin = ArkadeBlaster.getInstance();
        plugin.setObjectName("ArkadeManager");
        plugin.initializeSearch();
        blaster.advertise();
        // Two seconds let the link come up and two keep-alives run.
        wait(2);

        say("sendCommand(\"A1B2\") returned " + plugin.sendCommand("A1B2"));
        blaster.send(new byte[]{'|', 0x01, 0x2A});
        blaster.send(new byte[]{'F', 0x00});
        wait(0);
        say("getPidData() returned " + plugin.getPidData());

        say("the link drops; another blaster is passed over until 3 s after it was first seen");
        // The drop restarts the scan. other is not the remembered blaster, so its first
        // advertisement is ignored and the one three seconds later is taken.
        blaster.dropLink();
        other.advertise();
        wait(3);
        other.advertise();
        wait(0);

        say("the blaster stops answering keep-alives");
        other.answersKeepAlive = false;
        // Four unanswered seconds match the span after which keepsTheLinkAlive expects the link to
        // fall, so the next sendCommand shows the link gone.
        wait(4);
        say("sendCommand(\"A1B2\") returned " + plugin.sendCommand("A1B2"));

        say("logs off, Bluetooth off");
        plugin.enableLogs(false);
        plugin.stopScanning();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        say("startScanning() returned " + plugin.startScanning() + ", asking for " + shadowOf(activity).getNextStartedActivity().getAction());

        say("a new start without the location permission");
        shadowOf(activity.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION);
        // Bluetooth is still off, so the next started intent read here is the request to turn it
        // on.
        ArkadeBlaster.getInstance().initializeSearch();
        say("asked for " + shadowOf(activity).getNextStartedActivity().getAction() + "; dialog: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Dismissing the dialog and running the looper brings the permission request, and granting
        // it followed by a one-second wait starts the scan.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        wait(0);
        say("permission requested: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0] + "; granted");
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        wait(1);
    }
}
