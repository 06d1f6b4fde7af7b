// Stand-in for an Arkade blaster, a Bluetooth LE device that is not rebuilt: it sits on Robolectric's
// Bluetooth shadows, advertises its name to running scans, offers the UART service, records what is
// written to TX, answers each keep-alive with a 'B' packet and sends packets on RX when told.
package games.arkade.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInBlaster {

    static final String TAG = "Blaster";
    private static int devices = 0;

    final BluetoothDevice device;
    /** When false the blaster refuses RX notifications. */
    public boolean allowsNotifications = true;
    /** When false the blaster offers another service in place of UART. */
    public boolean offersUart = true;
    /** When false the blaster leaves keep-alive packets unanswered. */
    public boolean answersKeepAlive = true;
    /** Each write to TX, as upper-case hex. */
    public final List<String> written = new ArrayList<>();
    public BluetoothGatt gatt;
    private BluetoothGattCallback plugin;
    private BluetoothGattCharacteristic rx;
    private final Handler air = new Handler(Looper.getMainLooper());

    /** A device that advertises this name; null advertises none. */
    public StandInBlaster(String name) {
        device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", ++devices));
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Shows the device to every scan now running. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -50, 0);
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(1, result);
        }
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt link = shadowOf(gatt);
        plugin = link.getGattCallback();
        BluetoothGattService uart = new BluetoothGattService(UUID.fromString(offersUart ? "6E400001-B5A3-F393-E0A9-E50E24DCCA9E" : "0000180F-0000-1000-8000-00805F9B34FB"), 0);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        link.addDiscoverableService(uart);
        if (allowsNotifications) {
            link.allowCharacteristicNotification(rx);
        }
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                plugin.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                plugin.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic tx, int status) {
                String hex = HexFormat.of().withUpperCase().formatHex(tx.getValue());
                written.add(hex);
                Log.i(TAG, "TX " + hex);
                if (answersKeepAlive && hex.equals("020103")) {
                    send((byte) 'B');
                }
            }
        });
        air.post(() -> link.notifyConnection(device.getAddress()));
    }

    /** Sends a packet on RX, delivered when the main looper runs. */
    public void send(byte... packet) {
        air.post(() -> {
            rx.setValue(packet);
            plugin.onCharacteristicChanged(gatt, rx, packet);
        });
    }

    /** Drops the link, as when the blaster goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
