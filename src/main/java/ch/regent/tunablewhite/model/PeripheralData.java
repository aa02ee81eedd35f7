/*
 * Decodes Bluetooth advertisement service data into lamp fields and keeps the device address
 * alongside them. The constructor wraps the bytes in BleData and reads them once, little-endian:
 * offsets 0 and 1 hold the message type, 2 the lamp type, 3 to 6 the serial index, 7 the lamp head
 * count and 8 the head to connect to. getLightImage and getLightName pick the single-head
 * resources when the head count is 1 and the double ones otherwise.
 */
package ch.regent.tunablewhite.model;

import ch.regent.tunablewhite.R;

public class PeripheralData
{

    public static final int ADVERTISMENT_MESSAGETYPE_REGENT = 0x00FF;
    private int mMessageType;
    private int mLampType;
    private int mSerialIndex;
    private int mLampHeadCount;
    private int mLampHeadToConnectTo;
    private BleData mBleData;
    private byte[] serviceData;

    private String mDeviceAddress;

    public PeripheralData(byte[] serviceData) {
        this.serviceData = serviceData;
        mBleData = new BleData(serviceData);
        convertServiceData();
    }

    public PeripheralData(byte[] serviceData, String deviceAddress) {
        this(serviceData);
        mDeviceAddress = deviceAddress;
    }

    private void convertServiceData() {
        // Data shorter than 9 bytes leaves every field at 0.
        if (mBleData != null && serviceData.length >= 9) {
            // Signed 16-bit read: 0x00FF stays 255, but values of 0x8000 and above turn negative.
            mMessageType = mBleData.getShort(0);
            mLampType = mBleData.getUChar(2);
            mSerialIndex = mBleData.getInt(3);
            mLampHeadCount = mBleData.getUChar(7);
            mLampHeadToConnectTo = mBleData.getUChar(8);
        }
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setMessageType(int messageType) {
        mMessageType = messageType;
    }

    public int getLampType() {
        return mLampType;
    }

    public void setLampType(int lumiLampType) {
        mLampType = lumiLampType;
    }

    public int getSerialIndex() {
        return mSerialIndex;
    }

    public void setSerialIndex(int serialIndex) {
        mSerialIndex = serialIndex;
    }

    public int getLampHeadCount() {
        return mLampHeadCount;
    }

    public void setLampHeadCount(int lampHeadCount) {
        mLampHeadCount = lampHeadCount;
    }

    public int getLampHeadToConnectTo() {
        return mLampHeadToConnectTo;
    }

    public void setLampHeadToConnectTo(int lampHeadToConnectTo) {
        mLampHeadToConnectTo = lampHeadToConnectTo;
    }

    public byte[] getServiceData() {
        return serviceData;
    }

    public void setServiceData(byte[] serviceData) {
        // Only replaces the stored array; the parsed fields and the BleData wrapper keep the old
        // contents.
        this.serviceData = serviceData;
    }

    public void setDeviceAddress(final String address) {
        mDeviceAddress = address;
    }


    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public int getLightImage() {
        int imageResource = R.drawable.lightpad_lr;
        // Any head count other than 1, including 0 when the data was too short, selects the double
        // image.
        if (mLampHeadCount == 1) {
            imageResource = R.drawable.lightpad_l;
        }
        return imageResource;
    }

    public int getLightName() {
        int lightpadName = R.string.lightpad_double;
        if (mLampHeadCount == 1) {
            lightpadName = R.string.lightpad_single;
        }
        return lightpadName;
    }
}
