/*
 * Wraps a fixed-size byte buffer with little-endian accessors and can mirror it to a
 * BluetoothGattCharacteristic. setCharacteristic copies the characteristic's current value into
 * the buffer. getCharacteristic pushes the buffer into the characteristic before returning it, so
 * changes made through the setters reach the characteristic only then or on write(). The buffer
 * size is fixed at construction.
 */
package ch.regent.tunablewhite.model;

import android.bluetooth.BluetoothGattCharacteristic;

public class BleData {

    private final int mDataSize;
    private BluetoothGattCharacteristic characteristic;
    protected final byte[] data;

    public BleData(final int dataSize) {
        mDataSize = dataSize;
        data = new byte[mDataSize];
    }

    public BleData(final byte[] initialData) {
        // Uses the given array itself, so changes through the setters show up in the caller's
        // array and the other way round.
        this.data = initialData;
        mDataSize = data.length;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
        read();
    }

    /**
     * Write the data to the characteristic and return it.
     */
    public BluetoothGattCharacteristic getCharacteristic() {
        write();
        return characteristic;
    }

    /**
     * Get the data from the characteristic.
     */
    public void read() {
        read(this.characteristic);
    }

    /**
     * Set the data to the characteristic.
     */
    public void write() {
        write(this.characteristic);
    }


    private void read(BluetoothGattCharacteristic characteristic) {
        final byte[] tmpdata = characteristic != null ? characteristic.getValue() : null;
        if (tmpdata != null) {
            // Copies only the overlap: a shorter value leaves the remaining bytes unchanged, and a
            // longer one is cut off.
            final int maxi = Math.min(tmpdata.length, mDataSize);
            for (int i = 0; i < maxi; i++) {
                data[i] = tmpdata[i];
            }
        }
    }

    private void write(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null)
            characteristic.setValue(data);
    }


    public int getInt(final int byteOffset) {
        // Byte 0 is the least significant, so bytes 01 00 00 00 give 1.
        return (data[byteOffset + 0] & 0xFF)
                | ((data[byteOffset + 1] & 0xFF) << 8)
                | ((data[byteOffset + 2] & 0xFF) << 16)
                | ((data[byteOffset + 3] & 0xFF) << 24);
    }

    public int getUShort(final int byteOffset) {
        // Masks away sign extension: bytes FF FF read as -1 from getShort and as 65535 here.
        return getShort(byteOffset) & 0xffff;
    }


    public short getShort(final int byteOffset) {
        return (short) ((data[byteOffset + 0] & 0xff) | ((data[byteOffset + 1] & 0xff) << 8));
    }


    public void setShort(final int byteOffset, final int shortv) {
        data[byteOffset] = (byte) (shortv & 0xff);
        // Only the low 16 bits of shortv are kept.
        data[byteOffset + 1] = (byte) ((shortv >> 8) & 0xff);
    }

    public int getUChar(final int byteOffset) {
        return data[byteOffset] & 0xff;
    }


    public void setUChar(final int byteOffset, final int byte2Set) {
        data[byteOffset] = (byte) (byte2Set & 0xff);
    }


    public boolean isBitSet(final int byteOffset, final int bit) {
        return (data[byteOffset] & (1 << bit)) > 0;
    }


    public void setBit(final int byteOffset, final int bit, final boolean on) {
        if (on) {
            // The compound assignment narrows the int result back to a byte.
            data[byteOffset] |=  (1 << bit);
        } else {
            data[byteOffset] &=  ~(1 << bit);
        }
    }


    public byte[] getData() {
        return data;
    }
}
