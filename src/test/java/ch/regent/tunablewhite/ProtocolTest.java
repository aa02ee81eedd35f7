/*
 * Checks the byte encoding the app's Bluetooth code relies on, without starting any activity. It
 * covers CLCCommand building and parsing frames, BleData reading and writing little-endian
 * numbers, and PeripheralData choosing a light's name and image from advertised service data. The
 * bytes helper lets each expectation be written as a plain list of numbers.
 */
package ch.regent.tunablewhite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ch.regent.tunablewhite.model.BleData;
import ch.regent.tunablewhite.model.CLCCommand;
import ch.regent.tunablewhite.model.PeripheralData;

/** The rules the Bluetooth jobs rest on: CLC frames, little-endian data, advertised service data. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Keeps the low 8 bits of each int, so 0xff becomes the byte -1 and tables can be written in
     * unsigned hex.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void framesCarryHeaderAndLittleEndianValues() {
        // Traced: the command, the device, register 0x6204 as 04 62, the count, then two bytes per
        // value, with 6500 = 0x1964 sent as 64 19.
        assertArrayEquals(bytes(0xd0, 0x08, 0x04, 0x62, 0x01, 0x64, 0x19),
                CLCCommand.getCommands(0xd0, 8, 0x6204, 1, 6500));
        // a read has no values
        assertArrayEquals(bytes(0xd1, 0x08, 0x47, 0x20, 0x01), CLCCommand.getCommands(0xd1, 8, 0x2047, 1, null));
        // values that don't match the count are left out as zeros
        assertArrayEquals(bytes(0xd0, 0x15, 0x14, 0x11, 0x02, 0, 0, 0, 0),
                CLCCommand.getCommands(0xd0, 0x15, 0x1114, 2, new int[]{1}));
    }

    @Test
    public void tablesAreSplitIntoFramesOfFiveRegisters() {
        int[] table = new int[16];
        for (int i = 0; i < table.length; i++) {
            table[i] = 100 + i;
        }
        // Sixteen values split into frames of at most five, 16 = 3·5 + 1. Each frame's register is
        // 5 past the previous one, and the last frame carries the single value left over.
        List<byte[]> frames = CLCCommand.getMultipleCommands(0xd0, 8, 0x6205, 16, table);
        assertEquals(4, frames.size());
        int[] registers = {0x6205, 0x620a, 0x620f, 0x6214};
        int[] counts = {5, 5, 5, 1};
        for (int f = 0; f < 4; f++) {
            CLCCommand frame = CLCCommand.getCommandFromData(frames.get(f));
            assertEquals(registers[f], frame.getHoldingRegister());
            assertEquals(counts[f], frame.getRegisterCount());
            // Five header bytes, then two per value, so a full frame is 15 bytes and the last one
            // is 7.
            assertEquals(5 + counts[f] * 2, frames.get(f).length);
            for (int i = 0; i < counts[f]; i++) {
                assertEquals(100 + f * 5 + i, frame.getRegisterData()[i]);
            }
        }
    }

    @Test
    public void framesAreDecodedAsFarAsTheyGo() {
        // The bytes 01 62 decode to register 0x6201, and 50 00 decode to 80.
        CLCCommand answer = CLCCommand.getCommandFromData(bytes(0xc1, 0x08, 0x01, 0x62, 0x01, 0x50, 0x00));
        assertEquals(0xc1, answer.getCommand());
        assertEquals(8, answer.getModbusDevice());
        assertEquals(0x6201, answer.getHoldingRegister());
        assertArrayEquals(new int[]{80}, answer.getRegisterData());

        // a short header is padded, a short payload decodes the values it holds
        CLCCommand header = CLCCommand.getCommandFromData(bytes(0xc1, 0x08));
        assertEquals(0, header.getHoldingRegister());
        assertNull(header.getRegisterData());
        CLCCommand cut = CLCCommand.getCommandFromData(bytes(0xc1, 0x08, 0x47, 0x20, 0x02, 0x01, 0x00));
        // The count says two values, but only two payload bytes follow: the first value decodes to
        // 1 and the missing one reads as 0.
        assertArrayEquals(new int[]{1, 0}, cut.getRegisterData());
    }

    @Test
    public void bleDataIsLittleEndian() {
        BleData data = new BleData(bytes(0x78, 0x56, 0x34, 0x12, 0xff, 0xff));
        // Read low byte first, the four bytes give 0x12345678; the short at offset 0 takes only
        // the first two.
        assertEquals(0x12345678, data.getInt(0));
        assertEquals(0x5678, data.getShort(0));
        assertEquals(-1, data.getShort(4));
        assertEquals(0xffff, data.getUShort(4));
        // Writing 0x1114 puts 0x14 first, the same order getCommands uses for registers.
        data.setShort(0, 0x1114);
        assertEquals(0x14, data.getUChar(0));
        assertEquals(0x11, data.getUChar(1));
    }

    @Test
    public void serviceDataNamesTheLight() {
        // Lamp type 3 sits at index 2, the serial 0x1267 comes from 67 12, and the last two bytes
        // give the head count and the head to connect to.
        PeripheralData single = new PeripheralData(bytes(0xff, 0x00, 0x03, 0x67, 0x12, 0x00, 0x00, 0x01, 0x01), "C0:FF:EE:00:00:01");
        assertEquals(PeripheralData.ADVERTISMENT_MESSAGETYPE_REGENT, single.getMessageType());
        assertEquals(3, single.getLampType());
        assertEquals(0x1267, single.getSerialIndex());
        assertEquals(1, single.getLampHeadCount());
        assertEquals(1, single.getLampHeadToConnectTo());
        assertEquals(R.string.lightpad_single, single.getLightName());
        assertEquals(R.drawable.lightpad_l, single.getLightImage());

        PeripheralData twoHeads = new PeripheralData(bytes(0xff, 0x00, 0x03, 0, 0, 0, 0, 0x02, 0x02));
        assertEquals(R.string.lightpad_double, twoHeads.getLightName());
        assertEquals(R.drawable.lightpad_lr, twoHeads.getLightImage());

        // too short to hold a light: nothing is read
        PeripheralData tooShort = new PeripheralData(bytes(0xff, 0x00, 0x03, 0, 0, 0, 0, 0x02));
        // Eight bytes are one short of the nine used above, so every field stays 0.
        assertEquals(0, tooShort.getMessageType());
        assertEquals(0, tooShort.getLampHeadToConnectTo());
    }
}
