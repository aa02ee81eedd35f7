package ch.regent.tunablewhite.model;

/**
 * Connection states used to drive the BLE screen.
 */
public enum BleFragmentState
{
    /**
     * System Bluetooth is switched off.
     */
    BLUETOOTH_OFF,

    /**
     * Device is just searching for devices.
     */
    DEVICE_SEARCHING,

    /**
     * Connecting to the current selected device.
     */
    DEVICE_CONNECTING,

    /**
     * Connected and all fine to exchange data over BLE.
     */
    DEVICE_CONNECTED,

    /**
     * The current selected device cannot be configured.
     */
    DEVICE_NOT_BLE_READY;
}
