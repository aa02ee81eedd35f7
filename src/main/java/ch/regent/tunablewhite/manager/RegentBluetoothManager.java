/*
 * Finds a lamp over Bluetooth LE, connects to it through GATT and exchanges register read and
 * write commands with it, reporting progress to registered listeners. A scan filtered on the
 * advertised service runs either as an open search or, once an address has been saved, as a search
 * for that one device. A matching result leads to connectGatt and then service discovery, which
 * finds the TX and RX characteristics and queues a notification-enable write on RX; the state
 * becomes connected once both characteristics are found. Outgoing commands go through a single
 * queue that allows one GATT operation in flight, and the GATT completion callbacks release it,
 * while replies arrive as RX notifications and are parsed in updateData. The connection state, the
 * saved address and the advertisement bytes are shared by the scan, GATT and command paths, and
 * every register command needs the advertised lamp head to choose between the two register banks.
 */
package ch.regent.tunablewhite.manager;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import ch.regent.tunablewhite.model.CLCCommand;
import ch.regent.tunablewhite.model.PeripheralData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * The instance is itself the ScanCallback passed to startScan and stopScan, so it drives one scan
 * at a time, guarded by mScanning.
 */
public class RegentBluetoothManager extends ScanCallback {

    /**
     * Values returned by getBluetoothStatus: NOT_AVAILABLE when there is no adapter, otherwise ON
     * or OFF from isEnabled.
     */
    public static final int BLUETOOTH_NOT_AVAILABLE = -1;
    public static final int BLUETOOTH_OFF = 0;
    public static final int BLUETOOTH_ON = 1;

    public static final int TUNABLE_WHITE_DISABLE = 0;
    public static final int TUNABLE_WHITE_ENABLE = 1;

    /**
     * Register addresses on the lamp. Those ending in _1 are used when the advertised lamp head is
     * 1 and those ending in _2 for any other head; each _2 address is the _1 address plus 0x100,
     * for example 0x6225 and 0x6325.
     */
    public static final int CLC_HR_CURRENT_COLOR_1 = 0x6200;
    public static final int CLC_HR_CURRENT_COLOR_2 = 0x6300;
    public static final int CLC_HR_RED_LED = 0x1107;
    private static final int CLC_HR_TABLE_TIME_1 = 0x6205;
    public static final int CLC_HR_TABLE_BRIGHTNESS_1 = 0x6225;
    public static final int CLC_HR_TABLE_BRIGHTNESS_2 = 0x6325;

    /**
     * Keys for the switch in sendConfiguration. They are not written to the lamp, whose mode
     * register takes the HCL_TunableMode values instead.
     */
    public static final int TUNABLE_WHITE_MODE_MANUAL = 0;
    public static final int TUNABLE_WHITE_MODE_DAYLIGHT = 1;
    public static final int TUNABLE_WHITE_MODE_PERSONAL = 2;

    // Modbus packet characteristic and Register
    private static final int CLC_MBD_8 = 0x08;
    /**
     * Device number passed with each command: 0x15 only for the UTC time write, 0x08 for every
     * other command.
     */
    private static final int CLC_MBD_21 = 0x15;
    /**
     * DS_WRITE and DS_READ are the commands sent to the lamp; US_WRITE is the only command
     * updateData acts on in incoming notifications.
     */
    private static final int CLC_CMD_DS_WRITE = 0xd0;
    private static final int CLC_CMD_DS_READ = 0xd1;
    private static final int CLC_CMD_US_WRITE = 0xc1;
    private static final int CLC_HR_CURRENT_BRIGHTNESS_1 = 0x6201;
    private static final int CLC_HR_CURRENT_BRIGHTNESS_2 = 0x6301;
    private static final int CLC_HR_PROTECTEDMODE = 0x2047;
    private static final int CLC_HR_MANUAL_COLOR_1 = 0x6204;
    private static final int CLC_HR_MANUAL_COLOR_2 = 0x6304;
    private static final int CLC_HR_TABLE_TIME_2 = 0x6305;
    private static final int CLC_HR_TABLE_COLOR_1 = 0x6215;
    private static final int CLC_HR_TABLE_COLOR_2 = 0x6315;
    private static final int CLC_HR_MANUAL_BRIGHTNESS_1 = 0x6203;
    private static final int CLC_HR_MANUAL_BRIGHTNESS_2 = 0x6303;
    private static final int CLC_HR_GREEN_LED = 0x1106;
    private static final int CLC_HR_UTCTIME = 0x1114;
    private static final int CLC_HR_TUNABLEMODE_1 = 0x6202;   //HCL_TunableMode
    private static final int CLC_HR_TUNABLEMODE_2 = 0x6302;   //HCL_TunableMode

    /**
     * Values written to the TUNABLEMODE register. sendConfiguration writes Inactive before
     * replacing a table, and DaylightFlow or PersonalLightFlow after it.
     */
    private static final int HCL_TunableMode_Inactive = 0;
    private static final int HCL_TunableMode_DaylightFlow = 1;
    private static final int HCL_TunableMode_PersonalLightFlow = 2;
    private static final int HCL_TunableMode_ManualLight = 3;


    private static final int GATT_ERROR = 133;

    /**
     * States kept in mConnectionState. Commands are only queued in CONNECTED, and the
     * notification-descriptor write only in DISCOVERING.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING_TO_KNOWN_DEVICE = 3;
    public static final int STATE_DISCOVERING = 4;
    public static final int STATE_SEARCHING = 5;

    /**
     * Scan timeout chosen in startScanForLights: 10000 ms when a saved address narrows the search,
     * 30000 ms for an open search.
     */
    private static final long SCAN_PERIOD_KNOWN_DEVICE = 10 * 1000; // in milliseconds
    private static final long SCAN_PERIOD = 30 * 1000; // in milliseconds

    /**
     * Used both as the scan filter and as the key for the advertisement service data that
     * PeripheralData parses.
     */
    private final UUID uuidServiceMWay = UUID.fromString("0000fe12-0000-1000-8000-00805f9b34fb");
    /**
     * Service searched in onServicesDiscovered. TX carries outgoing commands and RX delivers
     * replies by notification.
     */
    private final UUID uuidServiceCLC = UUID.fromString("00000001-EF67-D780-BB4C-29D2A6B3BE22");
    private final UUID uuidTxCharacteristic = UUID.fromString("00000002-EF67-D780-BB4C-29D2A6B3BE22");
    private final UUID uuidRxCharacteristic = UUID.fromString("00000003-EF67-D780-BB4C-29D2A6B3BE22");
    /**
     * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
     * to it on RX lets the lamp push replies.
     */
    private static final UUID uuidNotificationDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String TAG = "BluetoothManager";

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Pending GATT operations. Every add and every poll happens under synchronized on the queue,
     * and a new one is started only while mInAction is false.
     */
    private final Queue<BleAction> mQueue;
    private BluetoothGatt mBluetoothGatt;
    /**
     * True from startScanForLights until stopScan. It blocks a second scan and tells onLeScan and
     * the timeout whether a search is still live.
     */
    private boolean mScanning;
    private Handler mTimeOutHandler;
    private Runnable mTimeOutRunnable;
    /**
     * Changed through setState, by onLeScan to CONNECTING_TO_KNOWN_DEVICE and by the GATT callback
     * on disconnect; commands are only queued while it is CONNECTED.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private BluetoothGattCharacteristic mTxCharacteristic;
    private BluetoothGattCharacteristic mRxCharacteristic;
    /**
     * Set when a GATT write is started. It is cleared by actionDone from the GATT callbacks, by a
     * write that fails to start, or by disconnect.
     */
    private boolean mInAction;
    private boolean mProtectedMode;
    private BroadcastReceiver mReceiver;
    private List<OnLightConnectionChangedListener> mOnLightConnectionChangedListener;
    private PeripheralData mPeripheralData;
    /**
     * Advertisement service-data bytes of the chosen lamp, taken from the live scan record or, for
     * a saved device, from DataManager; they are turned into mPeripheralData once connected.
     */
    private byte[] mServiceData;
    private DataManager mDataManager;
    /**
     * Address of the known lamp. Non-null makes the scan filter on this address and makes
     * isTryingToConnectToKnownDevice true.
     */
    private String mDeviceAddress;

    /**
     * getAdapter returns null on hardware without Bluetooth, so the adapter is null-checked
     * throughout.
     */
    private RegentBluetoothManager(Context context) {
        mContext = context;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mQueue = new LinkedList<>();
    }

    /**
     * Each call builds a separate manager; queue, state and listeners are not shared between
     * instances.
     */
    public static RegentBluetoothManager newInstance(Context context) {
        return new RegentBluetoothManager(context);
    }

    /**
     * Returns false when there is no adapter, otherwise whatever the adapter's enable or disable
     * call returns.
     */
    public boolean enableBluetooth(boolean enable) {
        if (mBluetoothAdapter != null) {
            if (enable) {
                return mBluetoothAdapter.enable();
            } else {
                return mBluetoothAdapter.disable();
            }
        }
        return false;
    }

    public int getBluetoothStatus() {
        if (mBluetoothAdapter == null) {
            return BLUETOOTH_NOT_AVAILABLE;
        }
        return mBluetoothAdapter.isEnabled() ? BLUETOOTH_ON : BLUETOOTH_OFF;
    }

    public static boolean deviceIsBleReady(Context context) {
        // A null context yields true, so a caller without a context is treated as BLE-capable.
        return context == null || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // Scanning for light
    private void startScanForLights() {
        // Does nothing while a scan is already running, without a context, or when the adapter is
        // missing or off.
        if (mContext != null && !mScanning && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "Scan, No known device found");
            mScanning = true;

            ParcelUuid uuid = new ParcelUuid(uuidServiceMWay);
            List<ScanFilter> scanFilterList = new ArrayList<>();
            // With a saved address the filter also matches on that address, so only the known lamp
            // is reported.
            if (mDeviceAddress != null) {
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(uuid)
                        .setDeviceAddress(mDeviceAddress)
                        .build();
                scanFilterList.add(filter);
            } else {
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(uuid)
                        .build();
                scanFilterList.add(filter);
            }

            ScanSettings settings = new ScanSettings.Builder().build();
            BluetoothLeScanner leScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner can return null; then no scan starts, but the timeout below is
            // still posted and later calls stopScan.
            if (leScanner != null)
                leScanner.startScan(scanFilterList, settings, this);

            if (mTimeOutHandler == null)
                mTimeOutHandler = new Handler();
            // A timeout still pending from an earlier scan would end this one early.
            removeCallbacks();
            mTimeOutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs after the scan period. It reports failure only if the scan is still
                    // running and no connection has been made, then stops the scan.
                    if (!isConnected() && mScanning) {
                        for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                            listener.onConnectionFailed(!isTryingToConnectToKnownDevice());
                        }
                        stopScan();
                    }
                }
            };
            mTimeOutHandler.postDelayed(mTimeOutRunnable, (mDeviceAddress == null ? SCAN_PERIOD : SCAN_PERIOD_KNOWN_DEVICE));

        }
    }

    public void tryConnectingToKnownDevice() {
        // Starts a scan unless already connected, Bluetooth is off, or a saved device is already
        // being connected.
        if (!isConnected() && getBluetoothStatus() == BLUETOOTH_ON && mConnectionState != STATE_CONNECTING_TO_KNOWN_DEVICE) {
            if (getDataManager() != null) {
                // The address is reloaded from DataManager before scanning, so a null value makes
                // the scan an open search, and listeners hear onSearching instead of onConnecting.
                mDeviceAddress = getDataManager().getStringValue(DataManager.PERIPHERAL_ADDRESS);
                startScanForLights();
                for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                    if (mDeviceAddress != null)
                        listener.onConnecting();
                    else
                        listener.onSearching();
                }
            } else {
                // Without a DataManager the scan uses whatever address the field still holds.
                startScanForLights();
            }
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Hands the device, RSSI and scan record to onLeScan; a null result is ignored.
        super.onScanResult(callbackType, result);
        if (result != null) {
            Log.i(TAG, "Scan, I'm searching");
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();

            ScanRecord record = result.getScanRecord();

            onLeScan(device, rssi, record);
        }
    }

    private void stopScan() {
        // mScanning is cleared first, so a repeat call does nothing; the same callback instance
        // given to startScan identifies the scan to stop.
        if (mScanning) {
            mScanning = false;
            BluetoothLeScanner leScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null)
                leScanner.stopScan(this);
        }
    }

    private void onLeScan(final BluetoothDevice device, int rssi, ScanRecord record) {
        if (record != null && mContext != null && device != null) {

            if (rssi == 127)
                return;
            // Negating turns the threshold into a distance. An RSSI of -70 becomes 70 and passes,
            // while -85 becomes 85 and is ignored, so only results stronger than -80 are used.
            rssi = -rssi;
            if (rssi < 80) {

                // A saved lamp is connected on its first strong result, and
                // CONNECTING_TO_KNOWN_DEVICE keeps later results from connecting again. The stored
                // advertisement bytes replace this record's, and the scan keeps running until the
                // connection callback stops it.
                if (mDeviceAddress != null && (TextUtils.equals(device.getAddress(), mDeviceAddress))) {
                    if (!isConnected() && mConnectionState != STATE_CONNECTING_TO_KNOWN_DEVICE) {
                        mConnectionState = STATE_CONNECTING_TO_KNOWN_DEVICE;
                        connect(mContext, device);
                        mServiceData = getDataManager().getByteArray(DataManager.PERIPHERAL_DATA);
                    }
                    return;
                }

                byte[] data = record.getServiceData(new ParcelUuid(uuidServiceMWay));
                final PeripheralData peripheralData = new PeripheralData(data, device.getAddress());

                // In an open search the advertisement itself decides: it must carry the expected
                // message type and a lamp head above zero.
                if (peripheralData.getMessageType() == PeripheralData.ADVERTISMENT_MESSAGETYPE_REGENT && peripheralData.getLampHeadToConnectTo() > 0) {
                        // This check lets only the first matching result connect, because the scan
                        // is stopped, which clears the flag, before the connection starts.
                        if (mScanning) {
                            Log.i(TAG, "Scan, I have found");
                            mServiceData = data;
                            stopScan();
                            connect(mContext, device);
                        }
                    }
                }

            }
        }

    private void connect(Context context, BluetoothDevice device) {
        // Listeners hear onConnectionStart before connectGatt is called with autoConnect false.
        // From Android N the LE transport is requested explicitly. The returned handle is not kept
        // here; mBluetoothGatt is set from the callback once connected.
        if (context != null && device != null) {
            Log.i(TAG, "Scan, Connect to Gatt");
            if (mOnLightConnectionChangedListener != null) {
                for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                    listener.onConnectionStart();
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                device.connectGatt(context, false, mGattCallback);
            }
        }
    }


    /**
     * One callback serves every connection. Each completion callback except
     * onCharacteristicChanged calls actionDone, so the queue can start its next operation.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Successfully connected, discover the services
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connecting to GATT server, starting to discover services");

                if (gatt != null) {
                    // The handle from the callback becomes the one that every queued action writes
                    // through.
                    mBluetoothGatt = gatt;
                    if (mBluetoothGatt.discoverServices()) {
                        final BluetoothDevice device = gatt.getDevice();
                        // Only when advertisement bytes exist are they parsed, and the address and
                        // bytes saved so the next tryConnectingToKnownDevice looks for this lamp.
                        // The scan is also stopped here, which covers the known-device path, where
                        // onLeScan leaves it running.
                        if (mServiceData != null && device != null) {
                            mPeripheralData = new PeripheralData(mServiceData, device.getAddress());
                            if (getDataManager() != null) {
                                mDeviceAddress = device.getAddress();
                                getDataManager().storeStringValue(DataManager.PERIPHERAL_ADDRESS, device.getAddress());
                                getDataManager().storeByteArray(DataManager.PERIPHERAL_DATA, mServiceData);
                            }
                            stopScan();
                        }
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                // Every disconnect closes the GATT handle; every path then retries the saved
                // device.
                gatt.close();
                // GATT_SUCCESS is logged as a plain disconnect and notifies no listener. Status 19
                // is reported to listeners as still connecting, and any other status counts as a
                // failed connection.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "Disconnected device");
                } else if(status == 19) {
                    if(mOnLightConnectionChangedListener != null) {
                        Log.i(TAG, "Connecting to known device failed with status: " + status);
                        for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                            listener.onConnecting();
                        }
                    }
                } else {
                    if (mOnLightConnectionChangedListener != null) {
                        Log.i(TAG, "Connecting to known device failed with status: " + status);
                        for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                            listener.onConnectionFailed(!isTryingToConnectToKnownDevice());
                        }
                    }
                }
                tryConnectingToKnownDevice();
            }
            // Runs for every state change, so an in-flight flag is released even when the link
            // drops during a write.
            actionDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Completion of the RX notification-enable write releases the queue for the commands
            // queued behind it, starting with the protected-mode query.
            super.onDescriptorWrite(gatt, descriptor, status);
            actionDone();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            actionDone();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A read completion only frees the queue; replies to commands arrive as RX
            // notifications instead.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic.getValue();
            }
            actionDone();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The queue moves on whatever the status; a failed write is only logged.
            Log.i(TAG, "Write, status: " + status);
            actionDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Replies arrive here as RX notifications. No actionDone is called, so the queue
            // advances on write completion, not on the reply.
            Log.i(TAG, "Characteristic changed");
            updateData(characteristic.getValue());
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            actionDone();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A repeated success while already DISCOVERING is ignored, and a failed discovery sets
            // DISCONNECTED.
            if (status == BluetoothGatt.GATT_SUCCESS && mConnectionState != STATE_DISCOVERING) {
                setState(STATE_DISCOVERING);

                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    // Only the CLC service is searched. RX gets notifications enabled locally and
                    // its descriptor write queued; TX is stored for outgoing commands.
                    if (service.getUuid().equals(uuidServiceCLC)) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if (uuidRxCharacteristic.equals(characteristic.getUuid())) {
                                Log.i(TAG, "Discovered RX Characteristic: " + characteristic.toString());
                                mRxCharacteristic = characteristic;
                                gatt.setCharacteristicNotification(characteristic, true);
                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuidNotificationDescriptor);
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                // Goes through the queue because DISCOVERING is the state this
                                // addAction overload needs; it waits behind any operation already
                                // in flight.
                                addAction(descriptor);
                            } else if (uuidTxCharacteristic.equals(characteristic.getUuid())) {
                                mTxCharacteristic = characteristic;
                                Log.i(TAG, "Discovered TX Characteristic: " + characteristic.toString());
                            }
                        }
                    }
                }
                // Chooses CONNECTED or DISCONNECTED by whether both characteristics were found.
                checkIfServicesWereDiscovered();
            } else {
                setState(STATE_DISCONNECTED);
            }
        }
    };

    public void removeCallbacks() {
        // Cancels the pending scan timeout, if one was posted.
        if (mTimeOutHandler != null && mTimeOutRunnable != null) {
            mTimeOutHandler.removeCallbacks(mTimeOutRunnable);
        }
    }

    public void disconnect() {

        // removes callbacks from handlers regarding time out.
        if (mTimeOutHandler != null && mTimeOutRunnable != null) {
            mTimeOutHandler.removeCallbacks(mTimeOutRunnable);
        }

        // Pending commands and the in-flight flag are dropped first, so nothing is written through
        // the handle that is about to be released.
        mQueue.clear();

        mInAction = false;

        if (mBluetoothGatt != null) {
            // This only requests the disconnect; gatt.close is called in the STATE_DISCONNECTED
            // branch of the GATT callback. The saved address is kept, so a later
            // tryConnectingToKnownDevice aims at the same lamp.
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
            mPeripheralData = null;
        }
        mTxCharacteristic = null;
        mRxCharacteristic = null;

        setState(STATE_DISCONNECTED);
    }

    public void disconnectAndRestartScan() {
        disconnect();
        // The saved lamp is forgotten in memory and in DataManager before restarting, so
        // tryConnectingToKnownDevice reloads the address without the earlier lamp's stored entry.
        if (getDataManager() != null) {
            mDeviceAddress = null;
            getDataManager().removeKey(DataManager.PERIPHERAL_ADDRESS);
            getDataManager().removeKey(DataManager.PERIPHERAL_DATA);
        }
        tryConnectingToKnownDevice();
    }

    /**
     * One queued GATT operation: either a characteristic write of command bytes or a descriptor
     * write. Each constructor leaves the other kind's field null.
     */
    public class BleAction implements Runnable {
        private final byte[] mCommands;
        private final BluetoothGatt mGatt;
        private final BluetoothGattCharacteristic mCharacteristic;
        private final BluetoothGattDescriptor mDescriptor;

        public BleAction(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] commands) {
            mGatt = gatt;
            mCharacteristic = characteristic;
            mDescriptor = null;
            mCommands = commands;
        }

        public BleAction(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
            mGatt = gatt;
            mCharacteristic = characteristic;
            mDescriptor = descriptor;
            mCommands = null;
        }

        @Override
        public void run() {
            // Nothing runs without a characteristic, and the descriptor branch is reached only
            // when no command bytes were given. If a write cannot start the flag is cleared again,
            // and the next queued action waits for the next addAction or GATT callback.
            if (mCharacteristic != null) {
                if (mCommands != null && mCommands.length > 0) {
                    mInAction = true;
                    // setValue stores the bytes on the shared characteristic object, so writes
                    // must not overlap; the single-flight queue keeps them one at a time.
                    mCharacteristic.setValue(mCommands);
                    if (mGatt.writeCharacteristic(mCharacteristic)) {
                        Log.i(TAG, "Characteristic Write successfull");
                    } else {
                        Log.i(TAG, "Characteristic Write failed");
                        mInAction = false;
                    }
                } else if (mDescriptor != null) {
                    mInAction = true;
                    if (mGatt.writeDescriptor(mDescriptor)) {
                        Log.e(TAG, "Write descriptor: " + mDescriptor.toString());
                    } else {
                        mInAction = false;
                        Log.e(TAG, "Failed to write descriptor: " + mDescriptor.toString());
                    }
                }
            }
        }
    }

    public void addAction(byte[] commands) {
        // A command is dropped without notice unless the state is CONNECTED and both the GATT
        // handle and TX exist. It starts at once when nothing is in flight, otherwise it waits for
        // actionDone.
        if (mQueue != null && mConnectionState == STATE_CONNECTED && mBluetoothGatt != null && mTxCharacteristic != null) {
            BleAction action = new BleAction(mBluetoothGatt, mTxCharacteristic, commands);
            synchronized (mQueue) {
                mQueue.add(action);
                Log.i(TAG, "added BleAction to queue");
                if (!mInAction)
                    nextAction();
            }
        }
    }
    /**
     * Queues the packets of a multi-register write in list order. A null list is ignored, and each
     * element passes the same CONNECTED check.
     */
    private void addAction(ArrayList<byte[]> commands) {
        if (commands != null) {
            for (byte[] data : commands) {
                addAction(data);
                if (!mInAction)
                    nextAction();
            }
        }
    }
    private void addAction(BluetoothGattDescriptor descriptor) {
        // Accepts only DISCOVERING, so it works only during onServicesDiscovered, and it needs TX
        // to have been found. The TX characteristic is passed because BleAction.run requires a
        // non-null characteristic before it checks the descriptor.
        if (mQueue != null && mConnectionState == STATE_DISCOVERING && mBluetoothGatt != null && mTxCharacteristic != null) {
            BleAction action = new BleAction(mBluetoothGatt, mTxCharacteristic, descriptor);
            synchronized (mQueue) {
                mQueue.add(action);
                if (!mInAction)
                    nextAction();
            }
        }
    }
    private void nextAction() {
        synchronized (mQueue) {
            // Polls and runs at most one action per call, and only while nothing is in flight; run
            // sets mInAction itself.
            if (!mInAction) {
                if (!mQueue.isEmpty()) {
                    BleAction action = mQueue.poll();
                    if (action != null) {
                        action.run();
                    }
                }
            }
        }
    }

    private void actionDone() {
        // Called from the GATT callbacks when an operation completes: it clears the flag and
        // starts the next queued action.
        mInAction = false;
        nextAction();
    }

    public void setState(int state) {
        // Only stores the value; callers notify listeners themselves.
        if (state != mConnectionState) {
            mConnectionState = state;
        }
    }

    private boolean isDisconnected() {
        return mConnectionState == STATE_DISCONNECTED;
    }

    public boolean isConnected() {
        // True only after both characteristics were found, not as soon as GATT reports a
        // connection.
        return mConnectionState == STATE_CONNECTED;
    }

    private boolean isDiscoveringServices() {
        return mConnectionState == STATE_DISCOVERING;
    }

    public boolean isTryingToConnectToKnownDevice() {
        // True whenever an address is held, whether or not a connection attempt is running.
        return mDeviceAddress != null;
    }

    private void checkIfServicesWereDiscovered() {
        if (mRxCharacteristic != null && mTxCharacteristic != null) {
            // CONNECTED is set before the listeners and askForProtectedMode because command
            // queuing accepts only that state; the query then waits in the queue behind the
            // descriptor write.
            setState(STATE_CONNECTED);
                if (mOnLightConnectionChangedListener != null) {
                    synchronized (mOnLightConnectionChangedListener) {
                        for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                            Log.i(TAG, "ConnectionChanged, Calling Listener: " + listener);
                            listener.onConnectionChanged(true);
                        }
                    }
                }

            askForProtectedMode();
        } else {
            setState(STATE_DISCONNECTED);
        }
    }

    private void updateData(byte[] data) {
        // Parses a notification with CLCCommand. Only US_WRITE replies from device 8 are acted on:
        // the protected-mode register and the current-brightness register of either head.
        CLCCommand command = CLCCommand.getCommandFromData(data);

        int identifier = command.getHoldingRegister();

        if (command.getCommand() == CLC_CMD_US_WRITE && command.getModbusDevice() == CLC_MBD_8) {
            if (identifier == CLC_HR_PROTECTEDMODE) {
                int result[] = command.getRegisterData();
                if (result != null && command.getRegisterCount() > 0) {
                    if (mOnLightConnectionChangedListener != null) {
                        synchronized (mOnLightConnectionChangedListener) {
                            // Only 0 and 1 are acted on. Any other value leaves mProtectedMode
                            // unchanged and calls no listener, and the flag is only updated when a
                            // listener list exists.
                            if (result[0] == 0) {
                                for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                                    listener.onProtectedModeEnabled(false);
                                }
                                mProtectedMode = false;
                            } else if (result[0] == 1) {
                                for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                                    listener.onProtectedModeEnabled(true);
                                }
                                mProtectedMode = true;
                            }
                        }
                    }

                }
                Log.i(TAG, "UpdateData, ProtectedMode: " + mProtectedMode);
            } else if (identifier == CLC_HR_CURRENT_BRIGHTNESS_1 || identifier == CLC_HR_CURRENT_BRIGHTNESS_2) {
                int result[] = command.getRegisterData();
                if (result != null && command.getRegisterCount() > 0) {
                    if (mOnLightConnectionChangedListener != null) {
                        synchronized (mOnLightConnectionChangedListener) {
                            for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                                // Only the first register value is passed on; replies for head 1
                                // and head 2 reach the same callback.
                                listener.onBrightnessRead(result[0]);
                            }
                        }
                    }
                }
                Log.i(TAG, "UpdateData, Brightness");
            }
        }

    }

    public void registerBluetoothChangeReceiver() {
        if (mContext != null) {
            // Watches adapter state broadcasts: OFF stops the scan, disconnects and notifies
            // listeners, and ON starts a reconnect. Intermediate states such as turning on or off
            // match no case.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    final String action = intent.getAction();

                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                        // ERROR is the fallback when the extra is missing; it matches no case, so
                        // such an intent changes nothing.
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);

                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                stopScan();
                                disconnect();
                                if (mOnLightConnectionChangedListener != null) {
                                    for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                                        listener.onBluetoothDisabled();
                                    }
                                }
                                break;
                            case BluetoothAdapter.STATE_ON:
                                tryConnectingToKnownDevice();
                                if (mOnLightConnectionChangedListener != null) {
                                    for (OnLightConnectionChangedListener listener : mOnLightConnectionChangedListener) {
                                        if (isTryingToConnectToKnownDevice())
                                            listener.onConnecting();
                                        else
                                            listener.onSearching();
                                    }
                                }
                                break;
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            Log.i(TAG, "Registering Receiver");
            mContext.registerReceiver(mReceiver, intentFilter);
        }
    }

    public void unregisterBluetoothChangeReceiver() {
        Log.i(TAG, "Unregistering Receiver");
        if (mReceiver != null && mContext != null) {
            // Android throws IllegalArgumentException for a receiver that is not registered, so
            // calling this twice, or before registering, only prints the trace.
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    }

    public void enableProtectedMode() {
        Log.i(TAG, "Enable Protected Mode");
        // A write of 1 to the protected-mode register is queued ahead of a read, so the new value
        // comes back through updateData to the listeners.
        addAction(CLCCommand.getCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, CLC_HR_PROTECTEDMODE, 1, 1));
        askForProtectedMode();
    }

    public void disableProtectedMode() {
        Log.i(TAG, "Disable Protected Mode");
        // Same sequence as enableProtectedMode, with the value 0.
        addAction(CLCCommand.getCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, CLC_HR_PROTECTEDMODE, 1, 0));
        askForProtectedMode();
    }

    public void askForProtectedMode() {
        Log.i(TAG, "Asking For Protected Mode");
        // Reads one register with no payload; the answer arrives as an RX notification handled in
        // updateData.
        addAction(CLCCommand.getCommands(CLC_CMD_DS_READ, CLC_MBD_8, CLC_HR_PROTECTEDMODE, 1, null));
    }

    public boolean isProtectedMode() {
        // Last value reported by the lamp; false until a reply with 1 arrives.
        return mProtectedMode;
    }

    // Time is written as a low and a high 16-bit register
    public void sendCurrentTime(long secondsSince1970) {
        Log.i(TAG, "Sending Current Time");
        // Example: 0x12345678 seconds gives highPart 0x1234 and lowPart 0x5678. Bits above 32 are
        // dropped by the shift and mask.
        int highPart = (int) ((secondsSince1970 >> 16) & 0xffff);
        int lowPart = (int) (secondsSince1970 & 0xffff);

        // Two registers starting at the UTC time address on device 0x15, low word first.
        addAction(CLCCommand.getCommands(CLC_CMD_DS_WRITE, CLC_MBD_21, CLC_HR_UTCTIME, 2, new int[]{lowPart, highPart}));
    }

    // Configuration = MANUAL, DAYLIGHT, PERSONAL
    public void sendConfiguration(int configuration) {
        // -1 as the manual colour means the MANUAL case writes no colour and only asks for
        // brightness.
        sendConfiguration(configuration, -1);
    }

    public void sendConfiguration(int configuration, int manualColor) {
        // Does nothing without parsed advertisement data or a DataManager, and an unknown
        // configuration matches no case. Head 1 selects the 0x62xx registers, any other head the
        // 0x63xx ones.
        if (mPeripheralData != null && getDataManager() != null) {
            int headToConnectTo = mPeripheralData.getLampHeadToConnectTo();
            switch (configuration) {
                case TUNABLE_WHITE_MODE_MANUAL:
                    Log.i(TAG, "Send Manual Configuration");
                    // Only a positive value is written to the manual color register.
                    if (manualColor > 0) {
                        addAction(CLCCommand.getCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (headToConnectTo == 1 ? CLC_HR_MANUAL_COLOR_1 : CLC_HR_MANUAL_COLOR_2), 1, manualColor));
                    }
                    // Manual mode leaves the mode register untouched and only refreshes the
                    // brightness.
                    askForBrightness();
                    break;
                case TUNABLE_WHITE_MODE_DAYLIGHT:
                    Log.i(TAG, "Send Day Configuration");
                    // The mode is set to inactive, both 16-entry tables are written, and then the
                    // flow mode is set. The queue sends these strictly in order, so the flow mode
                    // is written only after both tables.
                    addAction(CLCCommand.getCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (headToConnectTo == 1 ? CLC_HR_TUNABLEMODE_1 : CLC_HR_TUNABLEMODE_2), 1, HCL_TunableMode_Inactive));
                    addAction(CLCCommand.getMultipleCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (headToConnectTo == 1 ? CLC_HR_TABLE_TIME_1 : CLC_HR_TABLE_TIME_2), 16, DataManager.CONSTANT_DAY_LIGHT_TIME));
                    addAction(CLCCommand.getMultipleCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (headToConnectTo == 1 ? CLC_HR_TABLE_COLOR_1 : CLC_HR_TABLE_COLOR_2), 16, DataManager.CONSTANT_DAY_LIGHT_TEMPERATURE));
                    addAction(CLCCommand.getCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (headToConnectTo == 1 ? CLC_HR_TUNABLEMODE_1 : CLC_HR_TUNABLEMODE_2), 1, HCL_TunableMode_DaylightFlow));
                    break;
                case TUNABLE_WHITE_MODE_PERSONAL:
                    Log.i(TAG, "Send Personal Configuration");
                    // The array fetched with true goes to the time table and the one fetched with
                    // false to the colour table.
                    int[] personalTime = getDataManager().getPersonalArray(true);
                    int[] personalColor = getDataManager().getPersonalArray(false);
                    // Both tables must hold exactly 16 entries; otherwise nothing is sent and the
                    // lamp's mode stays as it was.
                    if (personalTime != null && personalColor != null && personalColor.length == personalTime.length && personalTime.length == 16) {
                        addAction(CLCCommand.getCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (headToConnectTo == 1 ? CLC_HR_TUNABLEMODE_1 : CLC_HR_TUNABLEMODE_2), 1, HCL_TunableMode_Inactive));
                        addAction(CLCCommand.getMultipleCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (headToConnectTo == 1 ? CLC_HR_TABLE_TIME_1 : CLC_HR_TABLE_TIME_2), 16, personalTime));
                        addAction(CLCCommand.getMultipleCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (headToConnectTo == 1 ? CLC_HR_TABLE_COLOR_1 : CLC_HR_TABLE_COLOR_2), 16, personalColor));
                        addAction(CLCCommand.getCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (headToConnectTo == 1 ? CLC_HR_TUNABLEMODE_1 : CLC_HR_TUNABLEMODE_2), 1, HCL_TunableMode_PersonalLightFlow));
                    }
                    break;
            }
        }
    }

    // Asks for Brightness
    public void askForBrightness() {
        Log.i(TAG, "Asking For Brightness");
        // Needs the parsed advertisement data to pick the head; the reply reaches onBrightnessRead
        // through updateData.
        if (mPeripheralData != null) {
            addAction(CLCCommand.getCommands(CLC_CMD_DS_READ, CLC_MBD_8, (mPeripheralData.getLampHeadToConnectTo() == 1 ? CLC_HR_CURRENT_BRIGHTNESS_1 : CLC_HR_CURRENT_BRIGHTNESS_2), 1, null));
        }
    }

    public void sendBrightness(int brightness) {
        if (mPeripheralData != null) {
            int value = brightness;
            // Values 1 to 9 are raised to 10 and all others pass unchanged: 5 is sent as 10, while
            // 0 and 50 are sent as they are.
            if (brightness > 0 && brightness < 10) {
                value = 10;
            }
            addAction(CLCCommand.getCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (mPeripheralData.getLampHeadToConnectTo() == 1 ? CLC_HR_MANUAL_BRIGHTNESS_1 : CLC_HR_MANUAL_BRIGHTNESS_2), 1, value));
        }
    }

    public void sendColorTemperature(int temperature) {
        if (mPeripheralData != null) {
            // Writes the current head's manual colour register. Unlike the MANUAL case of
            // sendConfiguration, it also sends zero or negative values.
            addAction(CLCCommand.getCommands(CLC_CMD_DS_WRITE, CLC_MBD_8, (mPeripheralData.getLampHeadToConnectTo() == 1 ? CLC_HR_MANUAL_COLOR_1 : CLC_HR_MANUAL_COLOR_2), 1, temperature));
        }
    }

    private DataManager getDataManager() {
        // Looked up from the context on first use and kept afterwards.
        if (mDataManager == null) {
            mDataManager = DataManager.getDataManager(mContext);
        }
        return mDataManager;
    }

    public PeripheralData getPeripheralData() {
        return mPeripheralData;
    }

    public int getLightName() {
        if (mPeripheralData != null) {
            return mPeripheralData.getLightName();
        } else {
            // -1 when no lamp data has been parsed yet.
            return -1;
        }

    }

    public void addOnLightConnectionChangedListener(OnLightConnectionChangedListener listener) {
        // Creates the list on first use and skips a listener already present, compared with
        // equals.
        if (mOnLightConnectionChangedListener == null) {
            mOnLightConnectionChangedListener = new ArrayList<>();
        }

        synchronized (mOnLightConnectionChangedListener) {
            if (!mOnLightConnectionChangedListener.contains(listener))
                mOnLightConnectionChangedListener.add(listener);
        }
    }

    public void removeOnLightConnectionChangedListener(OnLightConnectionChangedListener listener) {
        // Does nothing before any listener has been added.
        if (mOnLightConnectionChangedListener == null)
            return;

        synchronized (mOnLightConnectionChangedListener) {
            mOnLightConnectionChangedListener.remove(listener);
        }
    }

    private boolean internalRefreshDeviceCache() {
        // Calls a method named refresh on the GATT object by reflection. It returns false with no
        // handle, and false after logging if the lookup, the call or the Boolean cast throws.
        if (mBluetoothGatt == null)
            return false;

        boolean success = false;
        try {
            Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh");
            success = (Boolean) refreshMethod.invoke(mBluetoothGatt);
            return success;
        } catch (Exception e) {
            Log.w(TAG, "An exception occurred while refreshing device", e);
        }
        return success;
    }

    /**
     * Starts pairing by calling createBond by reflection.
     */
    private void pairDevice(BluetoothDevice device) {
        // Any exception from the lookup or the call is logged by its message only. createBond
        // starts bonding and returns, so the second log line follows the call, not the end of
        // pairing.
        try {
            Log.d(TAG, "Start Pairing...");
            Method m = device.getClass()
                    .getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            Log.d(TAG, "Pairing finished.");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Called from scan, GATT, broadcast and timeout paths, so an implementation should not assume
     * one fixed thread.
     */
    public interface OnLightConnectionChangedListener {
        /**
         * Called by connect before each connectGatt.
         */
        void onConnectionStart();
        /**
         * Only called with true, once both characteristics are found. Disconnects are reported
         * through onConnectionFailed or onConnecting, and a normal disconnect is not reported.
         */
        void onConnectionChanged(boolean connected);
        void onProtectedModeEnabled(boolean enabled);
        void onBluetoothDisabled();
        /**
         * lightNotFound is true when the failure happened during an open search and false when a
         * saved device was being looked for.
         */
        void onConnectionFailed(boolean lightNotFound);
        /**
         * Receives the first value of a current-brightness register reply.
         */
        void onBrightnessRead(int brightness);
        /**
         * onSearching marks an open search and onConnecting a search for the saved address.
         * onConnecting also follows a disconnect with status 19.
         */
        void onSearching();
        void onConnecting();
    }

}
