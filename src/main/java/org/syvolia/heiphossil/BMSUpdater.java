/*
 * Reads an Intel HEX firmware image from inputStream and unpacks its data records into 256-byte
 * Block pages held in blocks. run() drives stateMachine() until state turns negative. INIT opens
 * the reader and reads the first line; each UPDATE call parses and checksums one line and reads
 * the next; STOP logs the failing line and ends with ERR2. An end-of-file record leaves line null,
 * so the next UPDATE logs OK and ends with ERR1, which is thus also the normal finish.
 * setInputStream must be called before run, and reset clears parsed state for another pass.
 */
package org.syvolia.heiphossil;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.zip.CRC32;

public class BMSUpdater implements Runnable {

    public InputStream inputStream = null;

    public Vector<Block> blocks = new Vector<Block>();
    public int lineNumber = 0;
    public int recordType;
    public int dataLength;
    public int address;
    public String line;
    /**
     * Address context from the records: extAddress holds the upper 16 bits from a type 04 record,
     * already shifted. segmentAddress holds a type 02 segment, already multiplied by 16.
     * baseAddress holds the last computed data address.
     */
    public int baseAddress = 0, extAddress  = 0, segmentAddress = 0;
    /**
     * Volatile so changes are visible across threads. Values of 0 and above keep run() looping.
     */
    public volatile int state;
    public int checksum;
    public BufferedReader reader;
    public long timestamp;
    public int flags;
    public long timeout = 2000;
    public long startTime;
    public CRC32 crc = new CRC32();
    public int crcResult;
    public int doneBlocks;
    public static final int BMS_UPDATE_STATE_INIT = 0;
    public static final int BMS_UPDATE_STATE_UPDATE = 1;
    public static final int BMS_UPDATE_STATE_ERR1 = -1;
    public static final int BMS_UPDATE_STATE_ERR2 = -2;
    public static final int BMS_UPDATE_STATE_STOP = 100;
    public static final int BMS_UPDATE_FROM_APP = 0;
    public static final int BMS_UPDATE_FROM_FILE = 1;
    /**
     * Two 32-bit values assembled by loadWords.
     */
    public int[] words = new int[2];
    public MainActivity activity;
    public ClientThread dataHolder;
    public boolean running = false;
    public int protocol = 0, protocol_proposal = 0;
    public int repeats = 0;
    public int updateSource = BMS_UPDATE_FROM_APP;

    public BMSUpdater(MainActivity activity, ClientThread dataHolder){
        this.activity = activity;
        this.dataHolder = dataHolder;
        state = BMS_UPDATE_STATE_INIT;
    }

    public void putByte(int address, int value){
        // Pages are 256 bytes aligned on address & ~0xFF, so address 0x11234 falls in page 0x11200
        // at offset 0x34. The cached currentBlock is reused when it matches; otherwise blocks is
        // searched.
        if((currentBlock == null) || (currentBlock.baseAddress != (address & ~0xFF))){
            currentBlock = null;
            for(Block block : blocks)
                if(block.baseAddress == (address & ~0xFF))
                    currentBlock = block;

        }
        // With no page yet for this address, a new zero-filled page is created and appended, so
        // blocks keeps the order in which pages were first touched.
        if(currentBlock == null){
            currentBlock = new Block();
            currentBlock.baseAddress = address & ~0xFF;
            blocks.add(currentBlock);
        }
        int offset = address - currentBlock.baseAddress;
        // Only the low 8 bits of value are stored, and a later write to the same address
        // overwrites the earlier one.
        currentBlock.data[offset] = (byte)(value & 0xFF);
    }
    public void captureCrc() {
        // CRC32.getValue returns an unsigned 32-bit value in a long. The cast keeps the same bit
        // pattern in an int, which may be negative.
        crcResult = (int) crc.getValue();
    }

    public void resetCrc() {
        crc.reset();
    }

    public void updateCrc(byte[] data) {
        crc.update(data);
    }

    public void loadWords() {
        // Each word takes four consecutive entries, low byte first: entries 0x78, 0x56, 0x34 and
        // 0x12 give 0x12345678. Entries 0 to 3 fill words[0], and entries 4 to 7 fill words[1].
        for (int i=0; i<2; i++) {
            words[i] = 0;
            for (int x = 0; x < 4; x++)
                words[i] |= (int) dataHolder.bmsCommandParameter.array[4 * i + x] << 8 * x;
        }
    }

    public void reset(){
        // Returns to INIT with no pages and zeroed address context, so the next run() starts over.
        blocks.clear();
        state = BMS_UPDATE_STATE_INIT;
        lineNumber = 0;
        baseAddress = 0; extAddress = 0; segmentAddress = 0;
        repeats = 0;
    }

    @Override
    public void run(){
        // INIT (0), UPDATE (1) and STOP (100) keep the loop going; only the negative error states
        // end it.
        while(state >= BMS_UPDATE_STATE_INIT){
            try {
                // stateMachine() declares no checked exceptions; these keep the handlers below valid
                if (false) {
                    throw (IOException) null;
                }
                if (false) {
                    throw (InterruptedException) null;
                }
                stateMachine();
            } catch (IOException e) {
                state = BMS_UPDATE_STATE_ERR1;
                e.printStackTrace();
            } catch (InterruptedException e) {
                state = BMS_UPDATE_STATE_ERR1;
                e.printStackTrace();
            }
        }
        // The reader is closed whichever end state was reached.
        if(reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reader = null;
        }
    }

    public Block currentBlock = null;

    public void stateMachine() {
        switch(state){
            case BMS_UPDATE_STATE_UPDATE:
                // Reached when the stream runs out as well as after an end-of-file record.
                if(line == null) {
                    state = BMS_UPDATE_STATE_ERR1;
                    activity.addLog("OK\n");
                } else {
                    // line parsing
                    lineNumber ++;
                    // Nine characters cover the start character, count, address and type fields;
                    // substring(1, 3) skips the start character.
                    if(line.length() < 9){
                        Log.i("Heiphoss","wrong message length");
                        state = BMS_UPDATE_STATE_STOP;
                    } else {
                        Boolean ignoreChecksum = false;
                        try {
                            dataLength = Integer.parseInt(line.substring(1, 3), 16);
                            address = Integer.parseInt(line.substring(3, 7), 16);
                            recordType = Integer.parseInt(line.substring(7, 9), 16);
                            // The checksum starts with the header bytes: the count, both address
                            // bytes and the type.
                            checksum = dataLength + (address & 0xFF) + (address >> 8) + recordType;

                            switch (recordType){
                                case 0x00: // data
                                    // A line too short for the data slices below throws from
                                    // substring, and the catch then sets STOP.
                                    if (line.length() < 9 + dataLength + 2) {
                                        Log.i("Heiphoss", "wrong message length by data");
                                        state = BMS_UPDATE_STATE_STOP;
                                    } else {
                                        // + binds tighter than |, so this is (address +
                                        // extAddress) | segmentAddress. After a 04 record of 0001,
                                        // address 0x1234 with no segment gives 0x11234.
                                        baseAddress = address + extAddress | segmentAddress;
                                        for (int i = 0; i < dataLength; i++) {
                                            int value = Integer.parseInt(line.substring(9 + i * 2, 9 + i * 2 + 2), 16);
                                            putByte(baseAddress + i, value);
                                        }
                                    }
                                    break;
                                case 0x04: // Next chunk of file
                                    if (line.length() < 9+4+2) {
                                        Log.i("Heiphoss", "wrong message length by extended address");
                                        state = BMS_UPDATE_STATE_STOP;
                                    } else {
                                        // Type 04 gives the upper 16 bits of the linear address,
                                        // so 0001 becomes 0x10000.
                                        extAddress = Integer.parseInt(line.substring(9, 9+4), 16);
                                        extAddress <<= 16;
                                        Log.i("Heiphoss", String.format("Ext addr: 0x%X", extAddress));
                                    }
                                    break;
                                case 0x02:
                                    if (line.length() < 9+4) {
                                        Log.i("Heiphoss", "wrong message length by extended segment address");
                                        state = BMS_UPDATE_STATE_STOP;
                                    } else {
                                        // Type 02 gives a segment that is multiplied by 16, so
                                        // 1000 becomes 0x10000.
                                        segmentAddress = Integer.parseInt(line.substring(9, 9+4), 16);
                                        segmentAddress <<= 4;
                                        Log.i("Heiphoss", String.format("Ext segment addr: 0x%X", segmentAddress));
                                    }
                                    break;
                                case 0x03:
                                    Log.i("Heiphoss", String.format("Segment addr: ?"));
                                    break;
                                case 0x01:
                                    // Type 01 marks end of file. Its checksum is still verified,
                                    // and line is then set to null.
                                    ignoreChecksum = true;
                                    break;
                            }
                            // Runs for every record type, including types not handled above.
                            if(state != BMS_UPDATE_STATE_STOP) {
                                // checksum
                                for(int i = 0; i < dataLength; i ++)
                                    checksum += Integer.parseInt(line.substring(9 + i * 2, 9 + i * 2 + 2),16);
                                // A record is valid when all its bytes sum to 0 mod 256, so the
                                // expected checksum is the two's-complement low byte. For
                                // :00000001FF the header bytes sum to 1, and -1 & 0xFF = 0xFF
                                // matches FF.
                                checksum = (-checksum) & 0xFF;
                                int hexChecksum = Integer.parseInt(line.substring(9 + dataLength * 2, 9 + dataLength * 2 + 2), 16);
                                if (checksum != hexChecksum) {
                                    Log.i("Heiphoss", "crc error at line " + lineNumber + "\n");
                                    Log.i("Heiphoss", String.format("calc crc is 0x%X, hex CRC is 0x%X\n", checksum, hexChecksum));
                                    state = BMS_UPDATE_STATE_STOP;
                                } else {
                                    // The next line is read only after a good checksum. A read
                                    // error falls into the catch and sets STOP.
                                    line = reader.readLine();
                                    if (ignoreChecksum)
                                        line = null;
                                }
                            }
                        } catch (Exception e) {
                            Log.i("Heiphoss", "Exception!");
                            e.printStackTrace();
                            // Number format errors, substring range errors and read errors all end
                            // the parse through STOP.
                            state = BMS_UPDATE_STATE_STOP;
                        }
                    }
                }
                break;
            case BMS_UPDATE_STATE_STOP:
                // Logs the 1-based count of the line that failed, then moves to a negative state
                // so run() exits.
                activity.addLog("Failed at line" + lineNumber+"\n");
                state = BMS_UPDATE_STATE_ERR2;
                break;
            case BMS_UPDATE_STATE_INIT:
                 // init
                timeout = 2000;
                startTime = System.currentTimeMillis();

                activity.addLog(null);
                activity.addLog("Open HEX file...");
                // Without an explicit charset, InputStreamReader uses the platform default.
                reader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    line = reader.readLine();
                    // Only a successful first read moves to UPDATE; an IOException logs its
                    // message and ends with ERR1.
                    state = BMS_UPDATE_STATE_UPDATE;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    activity.addLog(e1.getLocalizedMessage());
                    state = BMS_UPDATE_STATE_ERR1;
                 }
              break;
        }
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setUpdateSource(int updateSource) {
        this.updateSource = updateSource;
    }

    public int getUpdateSource() {
        return updateSource;
    }

    public int getRepeats() {
        return repeats;
    }

    public int getProgress() {
        if(blocks.size() > 0)
            return ((doneBlocks + 1) * 100 / blocks.size());
        return 0;
    }

    public void incRepeats() {
        repeats ++;
    }
}
