/*
 * Builds and parses command frames made of a 5-byte header followed by 16-bit little-endian
 * register values. Byte 0 is the command, byte 1 the Modbus device, bytes 2 and 3 the holding
 * register and byte 4 the register count, then two bytes follow per register. The instance
 * getCommands serializes the fields, and the static getCommands overloads build a frame straight
 * from their arguments. getMultipleCommands splits long register lists into frames of at most
 * MAX_REGISTER values, and getCommandFromData parses a frame back into a CLCCommand.
 */
package ch.regent.tunablewhite.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class CLCCommand{

    /**
     * Minimum size of the byte array of a CLC command.
     */
    private static final int MIN_BYTE_ARRAY_SIZE = 5;

    /**
     * Largest number of register values per frame in getMultipleCommands.
     */
    private static final int MAX_REGISTER = 5;

    private int mCommand;
    private int mModbusDevice;
    private int mHoldingRegister;
    private int mRegisterCount;
    private int[] mRegisterData;

    public CLCCommand(int command, int modbusDevice, int holdingRegister, int registerCount, int[] registerData) {
        mCommand = command;
        mModbusDevice = modbusDevice;
        mHoldingRegister = holdingRegister;
        mRegisterCount = registerCount;
        mRegisterData = registerData;
    }

    public int getCommand() {
        return mCommand;
    }

    public void setCommand(int command) {
        mCommand = command;
    }

    public int getModbusDevice() {
        return mModbusDevice;
    }

    public void setModbusDevice(int modbusDevice) {
        mModbusDevice = modbusDevice;
    }

    public int getHoldingRegister() {
        return mHoldingRegister;
    }

    public void setHoldingRegister(int holdingRegister) {
        mHoldingRegister = holdingRegister;
    }

    public int getRegisterCount() {
        return mRegisterCount;
    }

    public void setRegisterCount(int registerCount) {
        mRegisterCount = registerCount;
    }

    public int[] getRegisterData() {
        return mRegisterData;
    }

    public void setRegisterData(int[] registerData) {
        mRegisterData = registerData;
    }

    public byte[] getCommands() {
        // mRegisterData must hold at least mRegisterCount values; a count of 2 gives a frame of 5
        // + 2 * 2 = 9 bytes.
        final BleData bleData = new BleData(MIN_BYTE_ARRAY_SIZE + (mRegisterCount * 2));
        bleData.setUChar(0, mCommand);
        bleData.setUChar(1, mModbusDevice);
        bleData.setShort(2, mHoldingRegister);
        bleData.setUChar(4, mRegisterCount);
        for (int i = 0; i < mRegisterCount; i++) {
            bleData.setShort(MIN_BYTE_ARRAY_SIZE + (i * 2), mRegisterData[i]);
        }
        return bleData.getData();
    }
    public static byte[] getCommands(int command, int modbusDevice, int holdingRegister, int registerCount, int data) {
        int[] array = {
                data
        };
        // Values are written only when registerCount is 1, because the array overload needs
        // data.length to equal registerCount; any other count leaves the value bytes at zero.
        return getCommands(command, modbusDevice, holdingRegister, registerCount, array);
    }

    public static ArrayList<byte[]> getMultipleCommands(int command, int modbusDevice, int holdingRegister, int registerCount, int[] data) {
        ArrayList<byte[]> bytes = new ArrayList<>();
        // Ceiling division: 12 registers give (12 + 4) / 5 = 3 frames.
        int frameCount = ((registerCount + MAX_REGISTER) - 1) / MAX_REGISTER;

        int position = 0;
        for (int number = 0; number < frameCount; number++) {
            // Frame sizes follow data.length, so 12 values split into 5, 5 and 2, addressed at
            // holdingRegister, +5 and +10.
            int arraySize = data.length - (number * MAX_REGISTER);
            if (arraySize > MAX_REGISTER)
                arraySize = MAX_REGISTER;
            int[] tempArray = new int[arraySize];
            int counter = 0;
            for (int i = 0; i < MAX_REGISTER; i++) {
                if (position + i < data.length) {
                    counter++;
                    tempArray[i] = data[position + i];
                }
            }
            position += MAX_REGISTER;
            // A frame with no values passes null, which the array overload turns into a bare
            // 5-byte header with count 0.
            tempArray = (counter == 0) ? null : tempArray;
            Log.i("TMPArray", Arrays.toString(tempArray) + ", RegisterCount: " + counter + ", HoldingRegister: " + holdingRegister);
            bytes.add(getCommands(command, modbusDevice, holdingRegister, counter, tempArray));
            holdingRegister += MAX_REGISTER;
        }
            return bytes;
    }

    public static byte[] getCommands(int command, int modbusDevice, int holdingRegister, int registerCount, int[] data) {
            int length = MIN_BYTE_ARRAY_SIZE;
            // Without data the buffer stays at the 5-byte header, even though byte 4 still carries
            // registerCount.
            if(data != null && data.length > 0){
                length = MIN_BYTE_ARRAY_SIZE + (registerCount * 2);
            }

            final BleData bleData = new BleData(length);
            bleData.setUChar(0, command);
            bleData.setUChar(1, modbusDevice);
            bleData.setShort(2, holdingRegister);
            bleData.setUChar(4, registerCount);
            // Command 3, device 1, register 0x0102, count 1 and data {500} give the bytes 03 01 02
            // 01 01 F4 01.
            if (data != null && data.length == registerCount) {
                for (int i = 0; i < registerCount; i++) {
                    bleData.setShort(MIN_BYTE_ARRAY_SIZE + (i * 2), data[i]);
                }
            }
            return bleData.getData();
    }




    public static CLCCommand getCommandFromData(byte[] data) {
        int[] registerData = null;
        // Input shorter than the header is zero-padded to 5 bytes, so missing header fields read
        // as 0.
        BleData clcData = new BleData(data.length < MIN_BYTE_ARRAY_SIZE ? Arrays.copyOf(data, MIN_BYTE_ARRAY_SIZE) : data);
        int command = clcData.getUChar(0);
        int modbusDevice = clcData.getUChar(1);
        // Read as a signed 16-bit value, as are the register values below, so 0xFFFF comes back as
        // -1.
        int holdingRegister = clcData.getShort(2);
        int registerCount = clcData.getUChar(4);
        // registerData stays null for a header-only frame. Otherwise it has registerCount slots,
        // and slots beyond the bytes actually present stay 0.
        if(data.length > MIN_BYTE_ARRAY_SIZE) {
            registerData = new int[registerCount];
            int availableCount = Math.min(registerCount, (data.length - MIN_BYTE_ARRAY_SIZE) / 2);
            for (int i = 0; i < availableCount; i++) {
                registerData[i] = clcData.getShort(MIN_BYTE_ARRAY_SIZE + (i * 2));
            }
        }
        return new CLCCommand(command, modbusDevice, holdingRegister, registerCount, registerData);
    }
}
