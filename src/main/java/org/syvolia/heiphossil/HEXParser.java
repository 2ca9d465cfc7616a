package org.syvolia.heiphossil;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * HEXParser is used to get data from an inputstream containing Intel hex format definitions.
 *
 HEX file format
 A simplified example of a .hex file (firmware.hex):

 :020000040800F2
 :100000000020004059010008290100082C010008C6
 :1000100000000000000000000000000000000008BC
 Each line is called record and follows the same structure outlined below:

 +------+-------+------------+-----------+-----------+
 |  LEN |  OFF  |   TYPE     |   DATA    | CHECKSUM  |
 +------+-------+------------+-----------+-----------+
 |  1b  |  2b   |    1b      |   0~255b  |    1b     |
 +------+-------+------------+-----------+-----------+
 File records are preceded with a colon (ASCII 0x3a), followed by:

 An 8 bit record length, LEN, in bytes (in the above example, the first data line has a length of 0x10 ==16 bytes). Extended linear address records (see the next section) have a length of 2.
 The 16-bit starting address of the record (or bytes in a record), OFF, giving the address used to locate the data in memory.
 The 8-bit record type, TYPE, which may take values 00 through 05:
 00 designates a data record,
 01 an end of file record,
 02 an extended segment address record,
 03 a start segment address record,
 04 an extended linear address record,
 05 a start linear address record.
 A record of variable length containing data or extended address or additional parameters, DATA.
 An 8 bit checksum, CHECKSUM, computed as follows: the sum of all bytes in the record, including length, address, record type, and data, is taken; its two's complement is then computed.
 An EOF (end of file) record (":00000001FF") marks the end of file.

 */
public class HEXParser {

    public static final int STATE_NONE = 0;
    public static final int STATE_READ = 1;
    public static final int STATE_ERROR = 100;
    public static final int STATE_FINISHED = -2;
    public static final int STATE_CANCELLED = -1;

    // size of one data block in bytes
    public static final int HEX_BLOCK_MAX = 256;

    public BufferedReader reader;

    public String currentLine;

    // Local parsing variables
    public int lineAddress;
    public int lineNumber;
    public int checksum;
    public int dataLength;
    public int recordType;
    public int baseAddress;
    public int extendedAddress = 0;
    public int segmentAddress = 0;

    public InputStream inputStream = null;
    public volatile int state = STATE_NONE;

    public long timeoutMillis = 2000;
    public long lastTimeMillis;

    public Vector<Block> blocks  = new Vector<Block>();
    public Block currentBlock = null;

    // Transfer position used by ControlUpdater: block being sent, first block of the
    // current sector and first block of the current page batch (for retries)
    public int unusedCount;
    public Block unusedRecord;
    public int unusedIndex;
    public int unusedOffset;

    /**
     * Init code
     */
    public HEXParser() {
        state = STATE_NONE;
        reset();
    }

    /**
     *  Write a byte in our address space.
     *
     * @param address target address
     * @param data byte value, only the lowest 8 bits are used
     */
    public void writeByte(int address, int data) {
        // if we are over the max address -> leave
        if (address >= 0xC100000) {
            return;
        }
        // reuse the current block if the address falls into it
        if ((currentBlock == null) || (currentBlock.baseAddress != (address&(~(HEX_BLOCK_MAX-1))))) {
            currentBlock = null;
            // try to find the data in one of our blocks
            for (Block bl : blocks) {
                if (bl.baseAddress == (address&(~(HEX_BLOCK_MAX-1)))) {
                    currentBlock = bl;
                    break;
                }
            }
        }
        if (currentBlock == null) {
            // create and add a new data block
            currentBlock = new Block();
            for (int i = 0; i < HEX_BLOCK_MAX; i++) {
                currentBlock.data[i] = (byte)0xAA;
            }
            currentBlock.baseAddress = address&(~(HEX_BLOCK_MAX-1));
            blocks.add(currentBlock);
        }
        // store the byte within the block
        data = data&0x00FF;
        currentBlock.data[address-currentBlock.baseAddress] = (byte)data;
    }

    /*
     * Reset the parser to it start state so a new file can be read
     */
    public void reset() {
        blocks.clear();
        state = STATE_NONE;
        lineNumber = 0;
        baseAddress = 0;
        extendedAddress = 0;
        segmentAddress = 0;
        lastTimeMillis = System.currentTimeMillis();
    }

    public void setInputStream(InputStream _source) {
        lastTimeMillis = System.currentTimeMillis();
        inputStream = _source;
        reset();
    }

    /**
     * Runs one step of the parser state machine.
     * @throws java.io.IOException
     */
    public void stateMachine() throws IOException {

        switch(state) {
            case STATE_NONE:
                timeoutMillis = 2000;
                lastTimeMillis = System.currentTimeMillis();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    currentLine = reader.readLine();
                    state = STATE_READ;
                } catch (IOException e) {
                    e.printStackTrace();
                    state = STATE_CANCELLED;
                }
                break;
            case STATE_READ:
                if (null == currentLine) {
                    state = STATE_CANCELLED;
                    break;
                }
                lineNumber++;
                if (currentLine.length()<9) {
                    Log.i("Heiphoss", "wrong message length");
                    state = STATE_ERROR;
                    break;
                }
                try {
                    dataLength = Integer.parseInt(currentLine.substring(1, 3), 16);
                    lineAddress = Integer.parseInt(currentLine.substring(3, 7), 16);
                    recordType = Integer.parseInt(currentLine.substring(7, 9), 16);
                    checksum = dataLength + (lineAddress & 0xff) + (lineAddress >> 8) + recordType;
                    switch (recordType) {
                        case 0: // Data
                            if (currentLine.length() < (9 + dataLength + 2)) {
                                Log.i("Heiphoss", "wrong message length by data");
                                state = STATE_ERROR;
                                break;
                            }
                            baseAddress = (lineAddress + extendedAddress) | segmentAddress;
                            for (int i = 0; i< dataLength; i++) {
                                int dataValue = Integer.parseInt(currentLine.substring(9+i*2, 11+i*2), 16);
                                writeByte(baseAddress+i, dataValue);
                            }
                            break;
                        case 2:
                            if (currentLine.length() < (13)) {
                                Log.i("Heiphoss", "wrong message length by extended segment address");
                                state = STATE_ERROR;
                                break;
                            }
                            segmentAddress = Integer.parseInt(currentLine.substring(9, 13), 16) << 4;
                            Log.i("Heiphoss", String.format("Ext segment addr: 0x%X", segmentAddress));
                            break;
                        case 3:
                            Log.i("Heiphoss", String.format("Segment addr: ?"));
                            break;
                        case 4:
                            if (currentLine.length() < (15)) {
                                Log.i("Heiphoss", "wrong message length by extended address");
                                state = STATE_ERROR;
                                break;
                            }
                            extendedAddress = Integer.parseInt(currentLine.substring(9, 13), 16) << 16;
                            Log.i("Heiphoss", String.format("Ext addr: 0x%X", extendedAddress));
                            break;
                    }
                    if (state == STATE_ERROR) break;
                    for (int i=0; i<dataLength; i++) {
                        checksum += Integer.parseInt(currentLine.substring(9+i*2, 11+i*2), 16);
                    }
                    checksum = (~checksum + 1) & 0xff;
                    int crc = Integer.parseInt(currentLine.substring(9+dataLength*2, 11+dataLength*2), 16);
                    if (checksum != crc) {
                        Log.i("Heiphoss", "crc error at line " + lineNumber + '\n');
                        Log.i("Heiphoss", String.format("calc crc is 0x%X, hex CRC is 0x%X\n", checksum, crc));
                        state = STATE_ERROR;
                        break;
                    }

                    // Read next line
                    currentLine = reader.readLine();
                    if (recordType == 1) {
                        currentLine = null;
                    }
                }
                catch(Exception e) {
                    Log.i("Heiphoss", "Exception!");
                    e.printStackTrace();
                    state = STATE_ERROR;
                    break;
                }
                break;
            case STATE_FINISHED:
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
                break;
            case STATE_CANCELLED:
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
                break;
            case STATE_ERROR:
                state = STATE_FINISHED;
                break;
        }
    }
}
