/*
 * Stand-in for the tunable-white light, a Bluetooth LE device that no machine here has. It plays
 * the light on Robolectric's Bluetooth shadows: it advertises its service data on 0xfe12 to running
 * scans whose filters match it, takes a GATT connection, serves the CLC service (TX listed before
 * RX, RX with the 0x2902 descriptor), decodes each CLC frame written to TX into its registers and
 * answers a read with an upstream write on RX. Every answer comes later on the main looper.
 */
package ch.regent.tunablewhite.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInLight {

    private static final UUID SERVICE = UUID.fromString("00000001-EF67-D780-BB4C-29D2A6B3BE22");
    private static final UUID TX = UUID.fromString("00000002-EF67-D780-BB4C-29D2A6B3BE22");
    private static final UUID RX = UUID.fromString("00000003-EF67-D780-BB4C-29D2A6B3BE22");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int DS_WRITE = 0xd0;
    private static final int DS_READ = 0xd1;
    private static final int US_WRITE = 0xc1;
    private static final int DEVICE_8 = 8;
    private static final int OWN_BRIGHTNESS = 60;

    private static final List<StandInLight> IN_RANGE = new ArrayList<>();

    private final BluetoothDevice mDevice;
    private final byte[] mServiceData;
    private final int mRssi;
    private final Map<Integer, Integer> mRegisters = new HashMap<>();
    private final List<int[]> mWrites = new ArrayList<>();
    /** Each GATT client on the phone that holds a connection, with its RX characteristic. */
    private final Map<BluetoothGatt, BluetoothGattCharacteristic> mConnections = new HashMap<>();

    /**
     * A light with the given message type, head count and head to connect to, seen at the given
     * RSSI (dBm).
     */
    public StandInLight(String address, int messageType, int headCount, int head, int rssi) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mRssi = rssi;
        int serial = 4711;
        mServiceData = new byte[]{(byte) messageType, (byte) (messageType >> 8), 1,
                (byte) serial, (byte) (serial >> 8), (byte) (serial >> 16), (byte) (serial >> 24),
                (byte) headCount, (byte) head};
        // its own brightness, reported until one is written
        mRegisters.put(key(DEVICE_8, 0x6201), OWN_BRIGHTNESS);
        mRegisters.put(key(DEVICE_8, 0x6301), OWN_BRIGHTNESS);
        ((ShadowBluetoothDevice) Shadow.extract(mDevice)).setGattConnectionInterceptor(this::onConnection);
    }

    public StandInLight(String address, int headCount, int head) {
        this(address, 0xff, headCount, head, -60);
    }

    /** Comes in range, and so advertises to the scans that are running and that start later. */
    public StandInLight comeInRange() {
        IN_RANGE.add(this);
        LightScannerShadow scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            advertise(scanner, List.of(this), scan.scanFilters(), scan.scanCallback());
        }
        return this;
    }

    public void leaveRange() {
        IN_RANGE.remove(this);
    }

    public static void reset() {
        IN_RANGE.clear();
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public boolean isConnected() {
        return !mConnections.isEmpty();
    }

    /** The value the light holds at a register of a modbus device, or null if it holds none. */
    public Integer register(int device, int address) {
        return mRegisters.get(key(device, address));
    }

    /** Each write frame received so far, as {device, first register, its values...}. */
    public List<int[]> writes() {
        return mWrites;
    }

    private static int key(int device, int address) {
        return (device << 16) | address;
    }

    static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** Called for every scan that starts: the lights in range that its filters match answer it. */
    static void advertise(LightScannerShadow scanner, List<ScanFilter> filters, ScanCallback callback) {
        advertise(scanner, new ArrayList<>(IN_RANGE), filters, callback);
    }

    private static void advertise(LightScannerShadow scanner, List<StandInLight> lights, List<ScanFilter> filters,
                                  ScanCallback callback) {
        for (StandInLight light : lights) {
            later(() -> {
                ScanResult result = light.scanResult();
                if (scanner.getScanCallbacks().contains(callback) && IN_RANGE.contains(light)
                        && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                    // Every result is reported as CALLBACK_TYPE_ALL_MATCHES, whatever callback
                    // type the scan's ScanSettings asked for, and leaveRange never sends a
                    // match-lost, unlike Android, which follows the requested callback type.
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            });
        }
    }

    private ScanResult scanResult() {
        // flags, the complete list of 16-bit services, and the service data for 0xfe12
        byte[] record = new byte[3 + 4 + 4 + mServiceData.length];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x12, (byte) 0xfe, (byte) (3 + mServiceData.length), 0x16, 0x12, (byte) 0xfe};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(mServiceData, 0, record, head.length, mServiceData.length);
        return new ScanResult(mDevice, ScanRecord.parseFromBytes(record), mRssi, System.nanoTime());
    }

    private void onConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);

        LightGattShadow shadow = Shadow.extract(gatt);
        shadow.setLight(this);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        mConnections.put(gatt, rx);
        later(() -> {
            if (mConnections.containsKey(gatt)) {
                shadow.notifyConnection(getAddress());
            }
        });
    }

    void onDisconnection(BluetoothGatt gatt) {
        mConnections.remove(gatt);
    }

    /** Decodes a CLC frame: command, device, register (16 bit), count, then 16-bit values. */
    void receive(BluetoothGatt gatt, byte[] frame) {
        if (frame == null || frame.length < 5) {
            return;
        }
        int command = frame[0] & 0xff;
        int device = frame[1] & 0xff;
        int address = (frame[2] & 0xff) | ((frame[3] & 0xff) << 8);
        int count = frame[4] & 0xff;
        if (command == DS_WRITE) {
            int[] write = new int[2 + Math.min(count, (frame.length - 5) / 2)];
            write[0] = device;
            write[1] = address;
            for (int i = 0; i < write.length - 2; i++) {
                int value = (frame[5 + i * 2] & 0xff) | ((frame[6 + i * 2] & 0xff) << 8);
                write[2 + i] = value;
                mRegisters.put(key(device, address + i), value);
                if (device == DEVICE_8 && (address + i == 0x6203 || address + i == 0x6303)) {
                    // a manual brightness becomes the current brightness
                    mRegisters.put(key(device, address + i - 2), value);
                }
            }
            mWrites.add(write);
        } else if (command == DS_READ) {
            int value = mRegisters.getOrDefault(key(device, address), 0);
            byte[] answer = {(byte) US_WRITE, DEVICE_8, (byte) address, (byte) (address >> 8), 1,
                    (byte) value, (byte) (value >> 8)};
            BluetoothGattCharacteristic rx = mConnections.get(gatt);
            later(() -> {
                LightGattShadow shadow = Shadow.extract(gatt);
                if (mConnections.containsKey(gatt) && shadow.getGattCallback() != null) {
                    rx.setValue(answer);
                    shadow.getGattCallback().onCharacteristicChanged(gatt, rx, answer);
                }
            });
        }
    }
}
