package games.arkade.androidplugin;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** One test a job, then the rules those jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ArkadeBlasterTest {

    Activity activity;
    /**
     * Set by start; tests that do not call start leave it null until they set it themselves.
     */
    ArkadeBlaster plugin;

    @Before
    public void setUp() {
        activity = Example.unityActivity();
    }

    /** Starts the plug-in as Unity's script does. */
    void start() {
        plugin = ArkadeBlaster.getInstance();
        plugin.setObjectName("Game");
        // The object name is set before initializeSearch, and it is why every expected Unity
        // message begins with "Game.".
        plugin.initializeSearch();
    }

    StandInBlaster advertise(String name) {
        StandInBlaster blaster = new StandInBlaster(name);
        blaster.advertise();
        Example.wait(0);
        return blaster;
    }

    static List<String> unity() {
        // Only the message text is kept, in log order, so tests compare whole sequences of Unity
        // calls and any extra or missing call fails them.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    String storedId() {
        // A null result means no id has been stored yet.
        return activity.getSharedPreferences(ArkadeBlaster.preferenceName, 0).getString(ArkadeBlaster.arkadeSerialPreference, null);
    }

    void storeId(String id) {
        // commit writes at once, so the id is already in place when start runs.
        activity.getSharedPreferences(ArkadeBlaster.preferenceName, 0).edit().putString(ArkadeBlaster.arkadeSerialPreference, id).commit();
    }

    static boolean scanning() {
        // The plug-in counts as scanning while at least one scan callback is registered on the
        // shadow scanner.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    String nextIntentAction() {
        // Each call takes the next Activity that was started, so two calls read two different
        // intents.
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    @Test
    public void findsAndConnectsFirstArkadeDevice() {
        start();
        StandInBlaster blaster = advertise("ARKADE_0123456789XY");

        // The suffix "0123456789XY" is stored cut to its first ten characters.
        assertEquals("0123456789", storedId());
        // The last descriptor write must be the enable-notification value, which shows the plug-in
        // subscribed to RX.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(blaster.gatt).getLatestWrittenBytes());
        assertEquals(List.of("Game.OnDeviceConnected(p)"), unity());
        assertFalse(scanning());
    }

    @Test
    public void passesOverUnnamedAndOtherDevices() {
        start();
        // A device with no name and one without the prefix are both passed over: nothing is stored
        // and the scan keeps running.
        assertNull(advertise(null).gatt);
        assertNull(advertise("Headphones").gatt);
        assertNull(storedId());
        assertTrue(scanning());

        assertNotNull(advertise("ARKADE_AB12").gatt);
        // A short suffix such as "AB12" is stored whole.
        assertEquals("AB12", storedId());
    }

    @Test
    public void remembersBlaster() {
        // With an id already stored, only the matching blaster is taken at first sight.
        storeId("AAA");
        start();
        assertNull(advertise("ARKADE_BBB").gatt);
        assertNotNull(advertise("ARKADE_AAA").gatt);
        assertEquals("AAA", storedId());
        assertEquals(List.of("Game.OnDeviceConnected(p)"), unity());
    }

    @Test
    public void takesAnotherBlasterThreeSecondsAfterTheFirstIsSeen() {
        // Trace: BBB is first seen at second 0, is ignored again at second 2, and is taken at
        // second 3, which replaces the stored id.
        storeId("AAA");
        start();
        StandInBlaster other = advertise("ARKADE_BBB");
        Example.wait(2);
        other.advertise();
        assertNull(other.gatt);

        Example.wait(1);
        other.advertise();
        Example.wait(0);
        assertNotNull(other.gatt);
        assertEquals("BBB", storedId());
        assertEquals(List.of("Game.OnDeviceConnected(p)"), unity());
    }

    @Test
    public void sendsCommands() {
        start();
        // Before any connection, sendCommand returns false.
        assertFalse(plugin.sendCommand("A1B2"));
        StandInBlaster blaster = advertise("ARKADE_AB12");
        // Connecting writes nothing to TX until time passes.
        assertTrue(blaster.written.isEmpty());

        assertTrue(plugin.sendCommand("A1B2"));
        assertTrue(plugin.writeData(new byte[]{0x01, (byte) 0xFF}));
        // Both calls reach TX in order, and writeData's bytes 0x01 and 0xFF are recorded as
        // "01FF", the same form as the text given to sendCommand.
        assertEquals(List.of("A1B2", "01FF"), blaster.written);
    }

    @Test
    public void receivesData() {
        start();
        StandInBlaster blaster = advertise("ARKADE_AB12");
        // Expected: the '|' packet (0x7C) is kept whole as PID data "7C012A", the 'F' packet
        // (0x46) and the 0x86 packet each reach Unity as ResetMotionStateResponse with their bytes
        // in hex, and the empty packet adds nothing.
        blaster.send(new byte[]{'|', 0x01, 0x2A});
        blaster.send(new byte[]{'F', 0x00});
        blaster.send(new byte[]{(byte) 0x86, 0x05});
        blaster.send();
        Example.wait(0);

        assertEquals("7C012A", plugin.getPidData());
        assertEquals(List.of("Game.OnDeviceConnected(p)", "Game.ResetMotionStateResponse(4600)",
                "Game.ResetMotionStateResponse(8605)"), unity());
    }

    @Test
    public void keepsTheLinkAlive() {
        start();
        StandInBlaster blaster = advertise("ARKADE_AB12");
        Example.wait(5);
        assertEquals(List.of("020103", "020103", "020103", "020103", "020103"), blaster.written);
        assertTrue(plugin.sendCommand("A1B2"));

        // Once answers stop, the link still stands after three seconds and falls after the fourth:
        // Unity hears OnDeviceDisconnected, commands fail, the GATT is closed and scanning
        // resumes.
        blaster.answersKeepAlive = false;
        Example.wait(3);
        assertEquals(List.of("Game.OnDeviceConnected(p)"), unity());
        Example.wait(1);
        assertEquals(List.of("Game.OnDeviceConnected(p)", "Game.OnDeviceDisconnected(p)"), unity());
        assertFalse(plugin.sendCommand("A1B2"));
        assertTrue(shadowOf(blaster.gatt).isClosed());
        assertTrue(scanning());
    }

    @Test
    public void rescansAfterLinkLoss() {
        start();
        StandInBlaster blaster = advertise("ARKADE_AB12");
        // Link loss must reach Unity, close the GATT and restart the scan, so the same blaster is
        // taken again when it next advertises.
        blaster.dropLink();

        assertEquals(List.of("Game.OnDeviceConnected(p)", "Game.OnDeviceDisconnected(p)"), unity());
        assertTrue(shadowOf(blaster.gatt).isClosed());
        assertTrue(scanning());
        assertNotNull(advertise("ARKADE_AB12").gatt);
    }

    @Test
    public void failedSubscriptionDisconnectsAndRescans() {
        start();
        StandInBlaster refusing = new StandInBlaster("ARKADE_AB12");
        refusing.allowsNotifications = false;
        StandInBlaster withoutUart = new StandInBlaster("ARKADE_AB12");
        withoutUart.offersUart = false;
        for (StandInBlaster blaster : List.of(refusing, withoutUart)) {
            blaster.advertise();
            Example.wait(0);

            assertTrue(unity().isEmpty());
            assertTrue(shadowOf(blaster.gatt).isClosed());
            assertTrue(scanning());
        }
    }

    @Test
    public void controlsTheScan() {
        start();
        plugin.stopScanning();
        assertFalse(scanning());

        // With Bluetooth off, startScanning fails and asks the user to turn it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(plugin.startScanning());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextIntentAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With location mode off, it fails, opens the location settings and does not scan.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(plugin.startScanning());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextIntentAction());
        assertFalse(scanning());

        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(plugin.startScanning());
        assertTrue(scanning());
    }

    @Test
    public void asksForWhatIsMissingAtStart() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        shadowOf(activity.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION);
        start();

        // The two intents may come in either order, so they are compared as sets.
        assertEquals(Set.of(BluetoothAdapter.ACTION_REQUEST_ENABLE, Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                Set.of(nextIntentAction(), nextIntentAction()));
        assertFalse(scanning());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is showing, no permission has been requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Once both are back on and the dialog is dismissed, running the looper brings the
        // permission request, and a second after it is granted the scan is running.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        dialog.dismiss();
        Example.wait(0);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        Example.wait(1);
        assertTrue(scanning());
    }

    @Test
    public void finishesTheActivityWithoutBle() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopsDebugLogs() {
        plugin = ArkadeBlaster.getInstance();
        plugin.setObjectName("Game");
        // Logs are turned off before initializeSearch, and the steps below give the plug-in
        // connection, data, link loss and a failed start to log.
        plugin.enableLogs(false);
        plugin.initializeSearch();
        StandInBlaster blaster = advertise("ARKADE_AB12");
        blaster.send(new byte[]{'F'});
        blaster.dropLink();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        plugin.startScanning();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Arkade-Unity-Android");
        // The non-empty check keeps allMatch from passing on no logs at all, and only error-level
        // lines may remain.
        assertFalse(logs.isEmpty());
        assertTrue(logs.stream().allMatch(log -> log.type == Log.ERROR));
    }
}
