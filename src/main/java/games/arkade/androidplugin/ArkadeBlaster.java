/*
 * Connects a Unity game to a Bluetooth LE device whose name contains ARKADE_. Unity calls
 * initializeSearch, which asks for Bluetooth, location and permission, then starts the bleIsAlive
 * loop that launches the first scan. The scan callback picks a matching device, preferring the
 * stored ID, saves that ID and opens a GATT connection. The GATT callback finds the UART service,
 * turns on RX notifications and sets deviceConnected. After that, sendCommand writes hex commands
 * to TX, notifications flow through receivedData, and a once-per-second ping drops the link when
 * replies stop, with disconnects reported to the Unity object and followed by a rescan while
 * autoScan is set.
 */
package games.arkade.androidplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

public class ArkadeBlaster {

    /**
     * Static Fields
     **/
    private static final String Tag = "Arkade-Unity-Android";
    /**
     * Request code passed with the enable-Bluetooth intent in showBLEDialog.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the coarse-location permission request made when the explanation dialog is
     * dismissed.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Preferences file and key that hold the last matched device ID; loadPreferenceData reads it
     * before every scan and the scan callback rewrites it on every match.
     */
    public static final String preferenceName = "games.arkade.plugin.ArkadeBlaster";
    public static final String arkadeSerialPreference = "arkadeSerialPreference";
    public static ArkadeBlaster instance;


    /**
     * Bluetooth Related Variables
     **/

    boolean autoScan = true;
    /**
     * ID of the device to reconnect to, reloaded before each scan; null when nothing is stored,
     * which makes the scan callback accept any matching device.
     */
    String arkadeID = "";
    private final static UUID UART_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private final static UUID TX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private final static UUID RX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private final static UUID ENABLE_NOTIFICATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    BluetoothDevice arkadeBlaster;
    /**
     * Opened in the scan callback, used by writeData, the GATT callback and the ping loop, and
     * closed in the disconnect callback.
     */
    BluetoothGatt bleGatt;
    BluetoothGattService bleGattService;
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    BluetoothLeScanner bleScanner;
    ScanSettings bleScanSettings;
    List<ScanFilter> scanFilters;
    /**
     * TX characteristic, assigned after service discovery; writeData writes every command and ping
     * through it.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic readCharacteristic;
    AlertDialog arkadeBlasterNotFoundDialog;
    /**
     * Set by startScanning and cleared by stopScanning; the ping loop reads it before starting a
     * scan.
     */
    boolean scanInProgress = false;
    /**
     * Set on the first accepted match so that later scan results are ignored until startScanning
     * clears it again.
     */
    boolean deviceFound = false;
    /**
     * Set only after the RX subscription succeeds; it gates sendCommand and the ping, and is
     * cleared on disconnect, failed subscription or missed pings.
     */
    boolean deviceConnected = false;
    /**
     * Lets the ping loop start only the very first scan.
     */
    boolean firstRun = true;

    /**
     * Set when the stored ID should be ignored, either by the 3 s timer or because nothing is
     * stored; cleared after the next match.
     */
    boolean bypassPairedDevice = false;
    /**
     * True while the 3 s bypass timer is pending; a match clears it so the timer returns early
     * when it fires.
     */
    boolean bypassTimerEnabled = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * ping loop runs on that thread; building it on a thread without a Looper throws.
     */
    final Handler blehandler = new Handler();

    /**
     * Pings sent since the last 'B' reply.
     */
    int isAliveTimeOutCount = 0;

    /**
     * Payload written on every ping tick.
     */
    final byte[] isAliveData = new byte[]{0x02, 0x01, 0x03};
    SharedPreferences storedPreferences;

    /**
     * Hex of the last packet that starts with '|', including that byte; empty until one arrives.
     */
    String arkadePidData = "";

    /**
     * Maps a 4-bit value to its upper-case hex digit for bytesToHex.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Activity Unity runs in; every dialog, intent, system service and preferences lookup goes
     * through it.
     */
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Name of the Unity GameObject that receives OnDeviceConnected, OnDeviceDisconnected and
     * ResetMotionStateResponse through UnitySendMessage; set it before a connection is made.
     */
    String objName = "";

    public void setObjectName(String objName) {
        this.objName = objName;
    }

    public static ArkadeBlaster getInstance() {
        instance = new ArkadeBlaster();
        return instance;
    }

    /**
     * Call once from Unity after setObjectName. The Bluetooth and location prompts don't block, so
     * the scan itself starts later from the ping loop, once permission is granted.
     */
    public void initializeSearch() {

        if (logsEnabled) {
            Log.d(Tag, "InitializeSearch");
        }

        isBLESupported();

        if (!isBLEEnabled()) {
            showBLEDialog();
        }

        if (!isLocationEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showLocationDialog();
            }
        }

        // Must be set before the ping loop runs, since its first tick can call startScanning,
        // which reads the stored ID through loadPreferenceData.
        storedPreferences = getActivity().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        // Runs the first tick now; each tick reposts itself after 1 s, so a second call to
        // initializeSearch would start a second loop.
        bleIsAlive.run();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The system permission prompt appears only after this explanation dialog is
            // dismissed, whether by OK or by backing out.
            if (getActivity().checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("This app needs location access");
                builder.setMessage("Please grant location access so this app can detect peripherals.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().requestPermissions(new String[]{ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }

                });
                builder.show();
            }
        }
    }

    /**
     * Function to Send Commands to Arkade *
     **/
    public boolean sendCommand(String command) {
        // Before discovery and the RX subscription finish, returns false without writing;
        // otherwise converts hex such as "0201" to {0x02, 0x01} and reports whether the write was
        // queued.
        if (deviceConnected) {
            byte[] data = hexStringToByteArray(command);
            return writeData(data);
        }
        return false;
    }

    /**
     * Function to get Data From Arkade *
     **/

    public String getPidData() {
        // Returns the empty string until a '|' packet has arrived, then the latest one.
        return arkadePidData;
    }

    /**
     * Function to enable / disable Logs *
     **/
    boolean logsEnabled = true;

    public void enableLogs(boolean param) {
        this.logsEnabled = param;
    }


    //** MISC Functions **//


    void loadPreferenceData() {
        // The default is null, so arkadeID becomes null when no ID was ever saved.
        arkadeID = storedPreferences.getString(arkadeSerialPreference, null);
        if (logsEnabled) {
            Log.d(Tag, "LoadPreferenceData ::  Paired Device ID " + arkadeID);
        }
    }

    void savePreferenceData(String id) {

        SharedPreferences.Editor editor = storedPreferences.edit();
        editor.putString(arkadeSerialPreference, id);
        // commit writes synchronously and returns a success flag, which is not checked here.
        editor.commit();
    }


    private void isBLESupported() {
        // On a device without BLE the Unity activity is finished.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(Tag, "BLE not Supported");
            getActivity().finish();
        }
    }

    private boolean isBLEEnabled() {
        final BluetoothManager btManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter btAdapter = btManager.getAdapter();
        // False when the device has no Bluetooth adapter or Bluetooth is switched off.
        return btAdapter != null && btAdapter.isEnabled();
    }

    private boolean isLocationEnabled() {
        int locationMode = 0;
        boolean locationEnabled = false;

        try {
            // If LOCATION_MODE can't be read, the exception is caught and location counts as off.
            locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            locationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locationEnabled;
    }

    private void showBLEDialog() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Only asks the user to turn Bluetooth on and returns straight away; callers don't wait
        // for the answer.
        getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    private void showLocationDialog() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        getActivity().startActivity(intent);
    }

    /**
     * Function to Write Data To Arkade *
     **/

    public boolean writeData(byte[] data) {
        // Needs a connection whose service discovery has completed, since writeCharacteristic and
        // bleGatt are set there; a false from writeCharacteristic means the stack did not accept
        // the write.
        writeCharacteristic.setValue(data);
        if (!bleGatt.writeCharacteristic(writeCharacteristic)) {
            Log.e(Tag, "Failed to write data");
            return false;
        }
        return true;
    }

    /**
     * Function to Process  Data Received From Arkade *
     **/

    public void receivedData(byte[] data) {

        // Notifications with no bytes are ignored.
        if (data == null || data.length == 0) {
            return;
        }

        // The whole packet as upper-case hex, e.g. {0x7C, 0x0A} becomes "7C0A"; this string is
        // what gets stored or forwarded.
        String stringData = bytesToHex(data);

        // Log *//
        if (data[0] != '|') {
            // Ping replies and PID packets are left out of the raw log.
            if (data[0] != 'B') {
                if (logsEnabled) {

                    Log.d(Tag, "Received RAW Data :: " + stringData);
                }
            }
        }


        // Dispatches on the first byte; packets starting with any other byte are only logged.
        switch (data[0]) {

            // PID data returned
            case '|':
                // Replaces the previous value, so getPidData always returns the latest PID packet.
                arkadePidData = stringData;
                break;

            // isAlive Ping from Arkade
            case 'B':
                if (logsEnabled) {
                    Log.d(Tag, "isAliveResponse received");
                }
                // A reply to the ping; resetting the count keeps the ping loop from dropping the
                // link.
                isAliveTimeOutCount = 0;
                break;

            case 'F':
                UnityPlayer.UnitySendMessage(objName, "ResetMotionStateResponse", stringData);
                break;

            // The cast is needed because data[0] is a signed byte: 0x86 as an int is 134, outside
            // the byte range, while (byte) 0x86 is -122, the value the byte actually holds.
            case (byte) 0x86:
                UnityPlayer.UnitySendMessage(objName, "ResetMotionStateResponse", stringData);
                break;
        }

    }

    /**
     * Bluetooth Related Functions and Callbacks
     **/

    // Device scan callback.
    private ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // Devices that advertise no name are skipped before the name test.
            if (result.getDevice().getName() == null) {
                return;
            }


            // Only names containing ARKADE_ are considered, and only until the first accepted
            // match sets deviceFound.
            if (result.getDevice().getName().contains("ARKADE_") && !deviceFound) {

                if (!bypassTimerEnabled) {
                    // Runs once, 3 s after the first Arkade device is seen. If the stored ID has
                    // not matched by then, it restarts the scan accepting any Arkade device. It
                    // runs on the main thread, where scan results arrive, so the two never overlap.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (logsEnabled) {
                                Log.d(Tag, "BypassTimer :: Bypass Timer Executed ");
                            }

                            if (!bypassTimerEnabled)
                                return;
                            stopScanning();
                            bypassPairedDevice = true;
                            startScanning();

                            if (logsEnabled) {
                                Log.d(Tag, "BypassTimer :: Stored ID bypassed ");
                            }
                        }
                    }, 3000);
                    if (logsEnabled) {
                        Log.d(Tag, "onLEScan::  Bypass timer started ");
                    }
                    bypassTimerEnabled = true;
                }

                // With nothing stored, getString returns null and the ID test below would never
                // match, so any Arkade device is accepted instead.
                if (arkadeID == null) {
                    bypassPairedDevice = true;
                }

                String deviceName = result.getDevice().getName();
                // The ID is up to ten characters after the first seven of the name, e.g.
                // "ARKADE_AB12CD" gives "AB12CD"; the name only has to contain ARKADE_, but the
                // offset is always counted from its start.
                String deviceId = deviceName.substring(7, Math.min(17, deviceName.length()));

                // Match when the name's ID is the stored ID or when bypass is set. The first match
                // stops the scan and ignores further results because deviceFound is set.
                if (deviceId.equals(arkadeID) || bypassPairedDevice) {

                    // Clearing the flag makes the pending bypass timer return early when it fires.
                    if (bypassTimerEnabled) {
                        bypassTimerEnabled = false;
                        if (logsEnabled) {
                            Log.d(Tag, "onLEScan::  Bypass timer stopped ");
                        }
                    }

                    stopScanning();

                    // Seems like One of Arkade Blaster is connected
                    // We Filter with Saved preference and if any match , we auto connect to it.
                    arkadeID = deviceId;
                    // The matched device becomes the stored one, so the next scan prefers it.
                    savePreferenceData(arkadeID);

                    bypassPairedDevice = false;

                    if (logsEnabled) {
                        Log.d(Tag, "onLEScan::  Discovered " + result.getDevice().getName());
                    }

                    arkadeBlaster = result.getDevice();
                    // autoConnect is false, so this is a direct connection attempt; its outcome
                    // arrives in gattCallback.onConnectionStateChange.
                    bleGatt = arkadeBlaster.connectGatt(getActivity().getBaseContext(), false, gattCallback);
                    deviceFound = true;
                }
            } else {
                if (logsEnabled) {
                    Log.d(Tag, "onLEScan::  Discovered Unpaired Device " + result.getDevice().getName());
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is only logged, and scanInProgress stays set.
            Log.e(Tag, "Scan Failed Error Code: " + errorCode);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // States other than connected and disconnected are ignored.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (deviceConnected) {
                        // If Device is Connected ,, we dont have to init connections again
                        return;
                    }
                    if (logsEnabled) {
                        Log.d(Tag, "Connected to GATT server.");
                    }
                    // Setup continues in onServicesDiscovered, which sets deviceConnected only
                    // when the RX subscription succeeds.
                    bleGatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (deviceConnected) {
                        // Reports only when the link was fully set up; the ping loop clears
                        // deviceConnected before reporting its own drop, so the same drop is not
                        // reported twice.
                        UnityPlayer.UnitySendMessage(objName, "OnDeviceDisconnected", "p");
                    }
                    deviceConnected = false;
                    isAliveTimeOutCount = 0;
                    // Releases this GATT; a new one is opened by the next scan match.
                    bleGatt.close();
                    if (logsEnabled) {
                        Log.d(Tag, "Disconnected Call back.");
                    }

                    if (autoScan) {
                        // startScanning clears deviceFound, so the scan callback accepts the next
                        // match.
                        startScanning();
                    }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Without the UART service the link is dropped; the disconnect callback rescans.
            if (status != BluetoothGatt.GATT_SUCCESS || bleGatt.getService(UART_UUID) == null) {
                bleGatt.disconnect();
                return;
            }

            // Turning on RX notifications takes two steps: writing ENABLE_NOTIFICATION_VALUE to
            // the notification descriptor asks the device to send, and
            // setCharacteristicNotification makes the local stack deliver them to
            // onCharacteristicChanged.
            BluetoothGattCharacteristic notifyCharacteristic = bleGatt.getService(UART_UUID).getCharacteristic(RX_UUID);
            BluetoothGattDescriptor config = notifyCharacteristic.getDescriptor(ENABLE_NOTIFICATION_UUID);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bleGatt.writeDescriptor(config);

            // Success sets deviceConnected, which enables sendCommand and the pings.
            if (bleGatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                if (logsEnabled) {
                    Log.d(Tag, "Subscribed to RX");
                }

                // Asks for the low-latency connection priority; the result is only logged.
                boolean priorityRequested = bleGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                if (logsEnabled) {
                    Log.d(Tag, "Connection Priority Requested High :: " + priorityRequested);
                }

                deviceConnected = true;
                UnityPlayer.UnitySendMessage(objName, "OnDeviceConnected", "p");

            } else {
                if (logsEnabled) {
                    Log.d(Tag, "Failed to Subscribed to RX");
                }
                // When the subscription fails, the link is dropped and, with autoScan, a new scan
                // starts.
                deviceConnected = false;
                isAliveTimeOutCount = 0;
                bleGatt.disconnect();

                if (autoScan) {
                    startScanning();
                }
            }

            // The characteristics are cached in both branches; writeData uses the TX one.
            bleGattService = bleGatt.getService(UART_UUID);
            writeCharacteristic = bleGattService.getCharacteristic(TX_UUID);
            readCharacteristic = bleGattService.getCharacteristic(RX_UUID);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification is handled by receivedData according to its first byte.
            receivedData(characteristic.getValue());
        }

    };

    /**
     * Returns false and prompts the user when Bluetooth is off or, from Android M on, when
     * location is off; before M the location state is not checked. Otherwise starts the scan and
     * returns true.
     */
    public boolean startScanning() {
        if (!isBLEEnabled()) {
            showBLEDialog();
            Log.e(Tag, "startScanning::Ble not Enabled");
            return false;
        }

        if (!isLocationEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showLocationDialog();
                Log.e(Tag, "startScanning::Location not Enabled");
                return false;
            }
        }

        // The scanner objects are built on the first call and reused by later calls.
        if (btAdapter == null) {
            btManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();
            bleScanner = btAdapter.getBluetoothLeScanner();
            bleScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // An empty filter list reports every advertising device; the scan callback does the
            // name filtering.
            scanFilters = new ArrayList<ScanFilter>();
        }

        // Reloads the stored ID, since a previous match may have changed it; clearing deviceFound
        // lets the callback accept matches again.
        loadPreferenceData();
        deviceFound = false;
        if (logsEnabled) {
            Log.d(Tag, "Scan Started");
        }
        scanInProgress = true;
        bleScanner.startScan(scanFilters, bleScanSettings, bleScanCallback);
        return true;
    }

    public void stopScanning() {
        if (logsEnabled) {
            Log.d(Tag, "Scan Stopped");
        }
        scanInProgress = false;
        // The scanner identifies the scan by this callback instance, the same one passed to
        // startScan.
        bleScanner.stopScan(bleScanCallback);
        if (arkadeBlasterNotFoundDialog != null) {
            arkadeBlasterNotFoundDialog.dismiss();
        }
    }

    /**
     * Runnable posted every second: starts the first scan and pings Arkade while connected
     **/

    Runnable bleIsAlive = new Runnable() {

        @Override
        public void run() {


            // Only the first scan starts here; later scans come from the disconnect,
            // failed-subscription and bypass paths. On Android M and later it retries every tick
            // until coarse location is granted.
            if (!deviceConnected && !scanInProgress && autoScan && firstRun) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        getActivity().checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startScanning();
                    firstRun = false;
                }
            }
            if (deviceConnected) {
                try {
                    writeData(isAliveData);
                    isAliveTimeOutCount++;
                    // Each tick adds one and every 'B' reply resets the count. Four unanswered
                    // pings, about 4 s, report a disconnect and drop the GATT; its disconnect
                    // callback closes it and, with autoScan, rescans.
                    if (isAliveTimeOutCount > 3) {
                        isAliveTimeOutCount = 0;
                        deviceConnected = false;
                        UnityPlayer.UnitySendMessage(objName, "OnDeviceDisconnected", "p");
                        if (logsEnabled) {
                            Log.d(Tag, "Disconnected based on isAwake");
                        }
                        bleGatt.disconnect();
                    }
                } catch (Exception ex) {
                    Log.e(Tag, ex.getMessage());
                }
            }
            // Reposts itself on every tick, which keeps the 1 s cycle running.
            blehandler.postDelayed(this, 1000);
        }
    };


    //** Byte and Hex Conversion Functions**//

    public static String bytesToHex(byte[] bytes) {
        // Two characters per byte; masking with 0xFF maps negative bytes into 0..255, e.g. (byte)
        // 0x86 gives 134, written as "86".
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Expects an even number of hex digits in either case, e.g. "0A1f" gives {0x0A, 0x1F}; with an
     * odd count, charAt(i + 1) on the last digit throws StringIndexOutOfBoundsException.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

}
