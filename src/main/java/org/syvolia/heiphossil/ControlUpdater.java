/*
 * Runs a firmware update over the link as a state machine that the caller steps again and again,
 * with one switch case handled per call of state_machine. The steps are: a bootloader handshake,
 * HEX parsing, then a sector erase followed by page flashing with a per-page checksum or a CRC,
 * then a completion step. preprocess and postprocess are separate step functions that read and
 * write device parameters through ComHelper before and after the flash, and return true once they
 * finish. All progress lives in public fields shared by these methods, among them state, the
 * timers stepTime and retryDeadline, the retry counters and the HEXParser cursors unusedCount,
 * unusedIndex and unusedOffset. bootFamily, found during the handshake, chooses between a
 * one-page-per-packet format with a 16-bit sum and a multi-page format checked with CRC32.
 */
package org.syvolia.heiphossil;

import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * One instance keeps the whole update session in public mutable fields; state 0 of state_machine,
 * reset() and step 0 of preprocess each set their own part of them back to a start value.
 */
public class ControlUpdater {
    public MainActivity activity;
    public ClientThread link;
    public ComHelper comHelper;
    /**
     * Current step of state_machine. 20 ends in failure and 21 ends without error; in both, each
     * later call only drops hexParser and the state stays the same.
     */
    public int state;
    /**
     * Family taken from the installed software version prefix: 1 for "1.", 2 for "2.", 0 when
     * unknown. A nonzero value must equal bootFamily for the handshake to be accepted.
     */
    public int mcuType;
    /**
     * Set during the handshake: 0 when the answer has no version word, 1 when the major byte is
     * below 0x20, and 2 otherwise. It chooses both the image and the packet format.
     */
    public int bootFamily;
    /**
     * 16-bit version word from the bootloader, with the major in the high byte and the minor in
     * the low byte.
     */
    public int bootVersion;
    public int bootMinor;
    public int bootMajor;
    /**
     * True only for an accepted bootloader whose minor is 60 to 63.
     */
    public boolean wideFlash;
    public boolean allowConnectBootloader = false;
    public int pageIndex;
    public int pageCountRetries;
    /**
     * Counts entry rounds through state 6; a 31st round fails the update.
     */
    public int handshakeTries;
    /**
     * Probe bytes sent in one handshake round; a fourth probe aborts with the incompatibility
     * message.
     */
    public int attempts;
    /**
     * Erase commands sent since the last acknowledged erase; a sixth one fails the update.
     */
    public int eraseRetries;
    public HEXParser hexParser;
    public Parameter svnVersion;
    /**
     * Time of the last send or step start, used as the base of the 1 s, 5 s, 10 s and 60 s
     * timeouts.
     */
    public long stepTime;
    /**
     * Pages sent in the family-0 format since the last sector erase; state 22 reports this count
     * in the CRC query.
     */
    public int writtenPages;
    /**
     * Sector index from link.findBlockIndex for the sector now being flashed. Setting it to -1
     * makes the next state 16 erase again, starting from unusedIndex.
     */
    public int currentSector;
    public int flashPos;
    /**
     * Timeouts seen while waiting for the reply to the CRC query in state 23.
     */
    public int crcRetries;
    /**
     * Counts extra passes over a sector in state 23; the sector is re-flashed while this is below
     * 2.
     */
    public int passCount;
    public long crcResult;
    /**
     * Failed page transfers in a row; it goes back to 0 on a good reply, and state 18 fails once
     * it passes 5.
     */
    public int errorCount;
    public int completionRetries;
    /**
     * Running CRC32 over each multi-page packet, and over the whole image in state 25; every byte
     * is fed through crcUpdate.
     */
    public CRC32 crc32;
    /**
     * Failed multi-page packets since the last halving; each time it reaches 2, blockSize is
     * halved.
     */
    public int crcFailures;
    /**
     * Most pages per multi-page packet: 64 at start, halved down to 1 after repeated failures.
     */
    public int blockSize;
    /**
     * Number after the last dot of the device software version, with "M" removed first; 0 when
     * parsing fails.
     */
    public int svnRevision;
    /**
     * True while preprocess has switched wifi.sockb_protocol from 2 to 0, so that postprocess sets
     * it back to 2.
     */
    public boolean reconfigureWifi;
    /**
     * Serial of the device whose protocol was switched; a different serial on a later run clears
     * reconfigureWifi.
     */
    public String serialNumber;
    /**
     * Reported board model, or -1 when the device does not answer that request.
     */
    public int wifi_board_model;
    /**
     * Once true, state 23 accepts any CRC reply as a finished pass.
     */
    public boolean crcSkipped;
    public int preprocessState;
    public int postprocessState;
    /**
     * Poll counter shared by the pre- and postprocess steps; a progress dot is logged every 10 or
     * 100 polls.
     */
    public int dotCounter;
    public long startTime;
    // state_machine does nothing until this time has passed
    public long retryDeadline;
    /**
     * Start of the timeout windows in preprocess; reset() sets it, and so does step 7 of
     * preprocess.
     */
    public long stateStartTime;
    /**
     * Only read by getBootVersion, which picks the fixed version word for state 10.
     */
    public String microController;
    /**
     * The no-argument Android Handler binds to the Looper of the thread that builds this object.
     */
    public Handler mHandler;

    /**
     * Gives every counter and cursor its start value and builds a ComHelper for the activity.
     * retryDeadline stays 0, so the first state_machine call runs at once.
     */
    public ControlUpdater(MainActivity activity, ClientThread link) {
        this.state = 0;
        this.mcuType = 0;
        this.bootFamily = 0;
        this.svnRevision = 0;
        this.wideFlash = false;
        this.pageIndex = 0;
        this.pageCountRetries = 0;
        this.handshakeTries = 0;
        this.errorCount = 0;
        this.eraseRetries = 0;
        this.crcRetries = 0;
        this.passCount = 0;
        this.completionRetries = 0;
        this.reconfigureWifi = false;
        this.serialNumber = "";
        this.attempts = 0;
        this.writtenPages = 0;
        this.crc32 = new CRC32();
        this.wifi_board_model = -1;
        this.crcSkipped = false;
        this.bootVersion = 0;
        this.flashPos = 0;
        this.microController = "XMC4500";
        this.hexParser = null;
        this.blockSize = 64;
        this.crcFailures = 0;
        this.mHandler = new Handler();
        this.preprocessState = 0;
        this.postprocessState = 0;
        this.dotCounter = 0;
        this.stateStartTime = 0L;
        this.activity = activity;
        this.link = link;
        comHelper = new ComHelper(activity);
    }

    // Compares the revisions after the last dot: 2 if the first is newer, 1 if equal, 0 otherwise or on parse errors.
    public final int compareVersion(String version, String otherVersion) {
        // 2 is the result when the first revision is larger, so the empty branch below keeps it.
        // Example: "1.3.5700" against "1.3.5658" gives 5700 > 5658, so the result is 2.
        int comparison = 2;
        try {
            // Only the text after the last dot is compared, so the major and minor parts are
            // ignored. With no dot, lastIndexOf gives -1 and the whole string is parsed.
            int revision = Integer.parseInt(version.substring(version.lastIndexOf(".") + 1));
            int otherRevision = Integer.parseInt(otherVersion.substring(otherVersion.lastIndexOf(".") + 1));
            if(revision > otherRevision) {
            }
            else {
                comparison = revision == otherRevision ? 1 : 0;
            }
        }
        catch(Exception e) {
            return 0;
        }
        return comparison;
    }

    // Feeds one byte to the CRC as a 32-bit word with three leading zero bytes.
    public void crcUpdate(int value) {
        // Example: crcUpdate(0xAB) feeds the bytes 00 00 00 AB, so the host CRC is taken over one
        // 32-bit word for each transmitted byte.
        this.crc32.update(0);
        this.crc32.update(0);
        this.crc32.update(0);
        // The mask lets a negative Java byte from block data count as its unsigned value, so -1 is
        // fed as 0xFF.
        this.crc32.update(value & 0xFF);
    }

    /**
     * Reads the svnversion edit text, removes "M" and parses the number after the last '.' (46 is
     * the code of '.'). Example: "2.3.5658M" becomes "2.3.5658" and then 5658. From 5544 on, it
     * also queues a bootloader_version read, so the next isReady() waits for that value as well.
     */
    public final void parseSvnRevision() {
        String version = this.comHelper.get("svnversion").getEdit().trim().replace("M", "");
        try {
            this.svnRevision = Integer.parseInt(version.substring(version.lastIndexOf(46) + 1));
            if(this.svnRevision >= 5544) {
                this.comHelper.append("bootloader_version").refresh();
            }
        }
        catch(Exception e) {
            // Any parse failure, such as an empty or non-numeric tail, leaves the revision at 0,
            // and then the bootloader version is neither read nor written.
            this.svnRevision = 0;
        }
    }

    /**
     * Restores the device after the flash and returns true when finished. Steps: 0 queues the
     * reads, 2 waits for them and parses the revision, 3 writes the bootloader version, and 1
     * waits for the writes. If needed, 8 restores the Wi-Fi settings; 5 ends. Without a reply, the
     * 60-second limit sends it to step 5.
     */
    public boolean postprocess() {
        boolean done = false;
        // After a failed update the restore steps are skipped and true is returned at once.
        if(this.state == 20) {
            done = true;
        }
        else {
            switch(this.postprocessState) {
                case 1: {
                    ++this.dotCounter;
                    if(this.dotCounter % 100 == 0) {
                        this.activity.addLog(".");
                    }

                    // Reached after step 3, so this waits until the bootloader_version write and
                    // any earlier requests are done.
                    if(this.comHelper.isReady()) {
                        this.activity.addLog(" OK\n");
                        // Undoes the change from preprocess: the socket protocol goes back to 2
                        // and com_service is set to 9, and step 8 waits for both writes.
                        if(this.reconfigureWifi) {
                            this.activity.addLog("Reconfigure Wi-Fi board..");
                            this.comHelper.get("wifi.sockb_protocol").setValue(2).isUserChanged = true;
                            this.comHelper.get("com_service").setValue(9).isUserChanged = true;
                            this.postprocessState = 8;
                        }
                        else {
                            this.postprocessState = 5;
                        }
                    }

                    break;
                }
                case 2: {
                    ++this.dotCounter;
                    if(this.dotCounter % 100 == 0) {
                        this.activity.addLog(".");
                    }

                    if(this.comHelper.isReady()) {
                        this.parseSvnRevision();
                        this.postprocessState = 3;
                    }

                    break;
                }
                case 3: {
                    // The text is "major.minor" in decimal. Example: bootVersion 0x203D is written
                    // as "32.61". It is only written when the revision is at least 5544, since
                    // only then was the parameter read, and when the handshake returned a version.
                    if(this.svnRevision >= 5544 && this.bootVersion > 0) {
                        Parameter bootloaderVersion = this.comHelper.get("bootloader_version");
                        bootloaderVersion.setValue(String.format("%d.%d", Integer.valueOf(this.bootVersion >> 8 & 0xFF), Integer.valueOf(this.bootVersion & 0xFF))).isUserChanged = true;
                    }

                    // The timer restarts here, so the 60-second limit counts from the write and
                    // not from step 0.
                    this.stepTime = System.currentTimeMillis();
                    this.postprocessState = 1;
                    break;
                }
                case 5: {
                    this.activity.addLog("\ndone");
                    done = true;
                    break;
                }
                case 0: {
                    // Puts com_service back to 0 and re-reads the settings and software version
                    // that were changed or replaced by the flash.
                    this.stepTime = System.currentTimeMillis();
                    this.comHelper.append("com_service").setValue(0).isUserChanged = true;
                    this.comHelper.append("wifi.sockb_protocol").refresh();
                    this.comHelper.append("net.update_slaves").refresh();
                    this.comHelper.append("svnversion").refresh();
                    this.activity.addLog("Restore connection..");
                    this.postprocessState = 2;
                    break;
                }
                case 8: {
                    ++this.dotCounter;
                    if(this.dotCounter % 100 == 0) {
                        this.activity.addLog(".");
                    }

                    if(this.comHelper.isReady()) {
                        this.activity.addLog(" OK");
                        this.postprocessState = 5;
                    }

                    break;
                }
            }

            // 60-second limit per wait: when it passes, step 5 runs on the next call, logs "done"
            // and returns true.
            if(System.currentTimeMillis() - this.stepTime > 60000) {
                this.postprocessState = 5;
            }
        }

        return done;
    }

    /**
     * Prepares the device before the flash through a chain of steps and returns true when
     * finished. When called within 1000 ms of updateStartTime, it only logs and returns true
     * without querying the device. Otherwise the steps are: 0 queues the reads, 1 and 2 wait and
     * parse, 3 and 4 optionally turn off update_slaves, 5 checks the socket protocol, 6 to 9
     * reconfigure it and watch wifi.status, and 10 ends.
     */
    public boolean preprocess(long updateStartTime) {
        String bootloaderVersion;
        boolean done = false;
        if(System.currentTimeMillis() - updateStartTime < 1000) {
            this.activity.addLog("\nBootloader detected");
            done = true;
        }
        else {
            switch(this.preprocessState) {
                case 0: {
                    this.activity.addLog("Check software..");
                    this.comHelper.reset();
                    this.comHelper.append("com_service").setValue(0).isUserChanged = true;
                    this.comHelper.append("wifi.sockb_protocol").refresh();
                    this.comHelper.append("net.update_slaves").refresh();
                    this.comHelper.append("svnversion").refresh();
                    this.comHelper.append("inverter_sn").refresh();
                    this.comHelper.append("wifi.board_model").refresh();
                    // Cleared so that a failed parse in step 2 leaves 0 and not a value from an
                    // earlier run.
                    this.bootMinor = 0;
                    this.preprocessState = 1;
                    break;
                }
                case 1: {
                    ++this.dotCounter;
                    if(this.dotCounter % 10 == 0) {
                        this.activity.addLog(".");
                    }

                    if(this.comHelper.isReady()) {
                        this.wifi_board_model = this.comHelper.get("wifi.board_model").getIntValue();
                        this.parseSvnRevision();
                        this.preprocessState = 2;
                    }
                    else if(this.comHelper.isReadyExcept("wifi.board_model") && System.currentTimeMillis() - this.stateStartTime > 6000) {
                        // older devices do not answer the board model request
                        this.comHelper.remove("wifi.board_model");
                        this.wifi_board_model = -1;
                        this.parseSvnRevision();
                        this.preprocessState = 2;
                    }

                    break;
                }
                case 2: {
                    ++this.dotCounter;
                    if(this.dotCounter % 10 == 0) {
                        this.activity.addLog(".");
                    }

                    if(!this.comHelper.isReady()) {
                        break;
                    }

                    if(this.svnRevision >= 5544) {
                        bootloaderVersion = this.comHelper.get("bootloader_version").getEdit().trim();
                        try {
                            // Takes the text after the first '.', so "2.61" gives 61. A parse
                            // error is ignored and bootMinor stays 0; for example "1.2.3" gives
                            // "2.3", which fails to parse.
                            this.bootMinor = Integer.parseInt(bootloaderVersion.substring(bootloaderVersion.indexOf(46) + 1));
                        }
                        catch(Exception e) {
                        }
                    }

                    // With protocol 1 and update_slaves on, update_slaves is switched off. Step 3
                    // waits for that write and then sets com_service to 5, and step 4 waits for
                    // that write.
                    if(this.comHelper.get("wifi.sockb_protocol").getIntValue() == 1 && this.comHelper.get("net.update_slaves").getBoolean()) {
                        this.comHelper.get("net.update_slaves").setValue(false).isUserChanged = true;
                        this.preprocessState = 3;
                        break;
                    }

                    this.preprocessState = 5;
                    break;
                }
                case 3: {
                    if(this.comHelper.isReady()) {
                        this.comHelper.get("com_service").setValue(5).isUserChanged = true;
                        this.preprocessState = 4;
                    }

                    break;
                }
                case 4: {
                    if(this.comHelper.isReady()) {
                        this.preprocessState = 5;
                    }

                    break;
                }
                case 5: {
                    String serial = this.comHelper.get("inverter_sn").getRawString();
                    // When the protocol is not 2, a reconfigureWifi flag left from an earlier run
                    // is kept only for the same serial, so postprocess restores the protocol only
                    // on that device.
                    if(this.comHelper.get("wifi.sockb_protocol").getIntValue() != 2) {
                        if(this.reconfigureWifi && !serial.equals(this.serialNumber)) {
                            this.reconfigureWifi = false;
                        }

                        this.activity.addLog("\n");
                        this.preprocessState = 10;
                    }
                    else {
                        this.activity.addLog("\nReconfigure Wi-Fi board..");
                        // Protocol 2 is set to 0 and the serial is saved. Step 6 then sets
                        // com_service to 9, and step 7 starts polling wifi.status with a fresh
                        // 30-second window.
                        this.comHelper.get("wifi.sockb_protocol").setValue(0).isUserChanged = true;
                        this.reconfigureWifi = true;
                        this.serialNumber = serial;
                        this.preprocessState = 6;
                    }

                    break;
                }
                case 6: {
                    ++this.dotCounter;
                    if(this.dotCounter % 100 == 0) {
                        this.activity.addLog(".");
                    }

                    if(this.comHelper.isReady()) {
                        this.comHelper.get("com_service").setValue(9).isUserChanged = true;
                        this.preprocessState = 7;
                    }

                    break;
                }
                case 7: {
                    ++this.dotCounter;
                    if(this.dotCounter % 100 == 0) {
                        this.activity.addLog(".");
                    }

                    if(this.comHelper.isReady()) {
                        this.comHelper.append("wifi.status").refresh();
                        this.stateStartTime = System.currentTimeMillis();
                        this.preprocessState = 8;
                    }

                    break;
                }
                case 8: {
                    ++this.dotCounter;
                    if(this.dotCounter % 100 == 0) {
                        this.activity.addLog(".");
                    }

                    if(!this.comHelper.isReady()) {
                        if(System.currentTimeMillis() - this.stateStartTime > 30000) {
                            this.activity.addLog("\n");
                            this.preprocessState = 10;
                        }
                    }
                    else {
                        // Step 8 waits for bit 0x40 of wifi.status to be clear and step 9 waits
                        // for it to be set again; each poll re-requests the value. Either step
                        // moves on to step 10 when a request stays pending for over 30 s.
                        if((this.comHelper.get("wifi.status").getIntValue() & 64) == 0) {
                            this.preprocessState = 9;
                        }

                        // The refresh is queued after reading, so the next isReady() waits for a
                        // new value and not the one just checked.
                        this.comHelper.get("wifi.status").refresh();
                    }

                    break;
                }
                case 9: {
                    ++this.dotCounter;
                    if(this.dotCounter % 100 == 0) {
                        this.activity.addLog(".");
                    }

                    if(!this.comHelper.isReady()) {
                        if(System.currentTimeMillis() - this.stateStartTime <= 30000) {
                            break;
                        }

                        this.preprocessState = 10;
                        break;
                    }

                    if((this.comHelper.get("wifi.status").getIntValue() & 64) == 0) {
                        this.comHelper.get("wifi.status").refresh();
                        break;
                    }

                    this.activity.addLog(" OK");
                    this.preprocessState = 10;
                    break;
                }
                case 10: {
                    // Final step: ends the log line and reports completion.
                    this.activity.addLog("\n");
                    done = true;
                    break;
                }
            }
        }

        return done;
    }

    /**
     * Puts state_machine and both helper step chains back at step 0 and restarts the preprocess
     * timeout window. The other counters are set again by state 0 of state_machine.
     */
    public void reset() {
        this.activity.addLog(null);
        this.state = 0;
        this.stateStartTime = System.currentTimeMillis();
        this.preprocessState = 0;
        this.postprocessState = 0;
    }

    /**
     * Runs one step per call. Path: 0 init, then 1 and 2 for the version, 5 for the version check,
     * 3, 6, 7 and 8 for the handshake, then 11, then 12 and 13 to parse the HEX. Next come 14 and
     * 15 for the page count, 16 and 17 for the erase, 18 and 19 for the pages, 22 and 23 for the
     * family-0 CRC, then 24 or 25 and 26 to finish, and 31 to reboot. firmwareStream is read only
     * when link.updateMode is not 0. Only state 31 blocks, for one second.
     */
    public void state_machine(final InputStream firmwareStream) throws IOException, InterruptedException {
        // Holds the machine still, without a step, for the 1.2 s pause that follows some failed
        // packets.
        if(this.retryDeadline > System.currentTimeMillis()) {
            return;
        }

        switch(this.state) {
            case 0: {
                // Starts a run: it allows bootloader connection, clears the handshake and transfer
                // counters, sets blockSize back to 64 and makes a new parser.
                this.setAllowConnectBootloader(true);
                this.activity.lockOrientation();
                this.pageIndex = 0;
                this.crcSkipped = false;
                this.handshakeTries = 0;
                this.blockSize = 64;
                this.crcFailures = 0;
                this.flashPos = 0;
                this.attempts = 0;
                this.startTime = System.currentTimeMillis();
                this.stepTime = System.currentTimeMillis();
                this.activity.setUpdateProgress(0, "", "");
                this.hexParser = new HEXParser();
                this.svnVersion = this.comHelper.get("svnversion");
                this.state = 1;
                break;
            }
            case 1: {
                // When the software version is unknown (null, never updated, or shorter than 4
                // characters), the version check is skipped and probing starts with mcuType 0,
                // which accepts any bootloader family.
                if(this.svnVersion == null || !this.svnVersion.isUpdated || this.svnVersion.getEdit().length() < 4) {
                    this.activity.addLog("?\n");
                    this.activity.addLog("Connecting bootloader..");
                    this.mcuType = 0;
                    this.state = 7;
                }
                else {
                    this.activity.addLog(this.svnVersion.getEdit() + " ");
                    this.state = 2;
                }

                break;
            }
            case 2: {
                if(this.svnVersion.getEdit().startsWith("1.")) {
                    this.mcuType = 1;
                    this.activity.addLog("µC XMC4500\n");
                }
                else if(this.svnVersion.getEdit().startsWith("2.")) {
                    this.mcuType = 2;
                    this.activity.addLog("µC XMC4700\n");
                }
                else {
                    this.activity.addLog("\n");
                    this.mcuType = 0;
                }

                this.state = 5;
                break;
            }
            case 3: {
                // Sends two parameter writes by numeric id and flushes them; state 6 then counts
                // this entry round.
                this.link.setParameterValue(1234363994, 1);
                this.link.setParameterValue(-1882678512, 0);
                this.link.bufferedOutput.flush();
                this.state = 6;
                break;
            }
            case 4: {
                this.state = 5;
                break;
            }
            case 5: {
                // Only checked with the built-in images (updateMode 0), when not yet confirmed and
                // with a known family. Example: "2.3.5700" against "2.3.5658" gives 2, so it stops
                // in state 21 unless the password level is 3. A result of 0, meaning older or
                // unparsable, continues.
                if(this.link.updateMode == 0 && !this.link.updateConfirmed && this.mcuType != 0) {
                    int comparison = this.compareVersion(this.svnVersion.getEdit(), this.mcuType == 1 ? "1.3.5658" : "2.3.5658");
                    if(comparison == 2) {
                        this.activity.addLog("Newer version already installed\n");
                        if(this.activity.getPasswordLevel() != 3) {
                            this.state = 21;
                            break;
                        }
                    }
                    else if(comparison == 1) {
                        this.activity.addLog("This version already installed\n");
                        if(this.activity.getPasswordLevel() != 3) {
                            this.state = 21;
                            break;
                        }
                    }
                }

                this.activity.addLog("Connecting bootloader");
                this.state = 3;
                break;
            }
            case 6: {
                // Each round gives state 7 three more probes. Every odd round also sends the write
                // with value 3 again.
                ++this.handshakeTries;
                if(this.handshakeTries > 30) {
                    this.activity.setUpdateProgress(0, "", "");
                    this.activity.addLog(" failed\n");
                    this.state = 20;
                }
                else {
                    this.activity.addLog(".");
                    if(this.handshakeTries % 2 != 0) {
                        this.link.setParameterValue(-1882678512, 3);
                    }

                    this.attempts = 0;
                    this.state = 7;
                }

                break;
            }
            case 7: {
                ++this.attempts;
                if(this.attempts > 3) {
                    this.activity.addLog("SW version is not compatible with Bootloader version\n");
                    this.state = 21;
                    break;
                }

                // Stale input is dropped before a single 0 byte is sent as a probe, so state 8
                // only reads the answer to this probe within its 1-second window.
                this.link.drainInput();
                this.link.bufferedOutput.write(0);
                this.link.bufferedOutput.flush();
                this.stepTime = System.currentTimeMillis();
                this.state = 8;
                break;
            }
            case 8: {
                this.bootVersion = 0;
                // Waits for at least 4 bytes. With 4 or 5 bytes it allows up to 1 s from the probe
                // for the 2-byte version word to arrive.
                if(this.link.inputStream.available() >= 4) {
                    if(this.link.inputStream.available() < 6 && System.currentTimeMillis() - this.stepTime < 1000) {
                        break;
                    }

                    // the bootloader answers with a fixed 32-bit signature followed by its version
                    if(this.readDword() != 1358366123L) {
                        this.state = 3;
                        break;
                    }

                    this.activity.addLog(" OK\n");
                    // A signature with no version word sets family 0 and probes again.
                    if(this.link.inputStream.available() < 2) {
                        this.bootFamily = 0;
                        this.state = 7;
                        break;
                    }

                    int version = this.readWord();
                    this.bootVersion = version;
                    // Example: 0x203D gives major 0x20, so family 2, and minor 61. 0x023C gives
                    // major 2, so family 1, and minor 60.
                    this.bootMinor = version & 0xFF;
                    int major = this.bootVersion >> 8 & 0xFF;
                    this.bootMajor = major;
                    this.bootFamily = major >= 0x20 ? 2 : 1;
                    if(this.mcuType != 0 && this.mcuType != this.bootFamily) {
                        this.state = 7;
                        break;
                    }

                    // Only major 2 or 0x20 with a minor from 59 to 63 is accepted; any other
                    // answer is probed again and aborts after the third probe.
                    if((this.bootMajor == 0x20 || this.bootMajor == 2) && (this.bootMinor >= 59 && this.bootMinor <= 0x3F)) {
                        this.wideFlash = this.bootMinor > 0x3B;
                        this.state = 11;
                    }
                    else {
                        this.state = 7;
                    }
                }
                else if(System.currentTimeMillis() - this.stepTime > 1000) {
                    this.state = 3;
                }

                break;
            }
            case 10: {
                // Prints the fixed version from getBootVersion as major.minor, so 0x23C shows as
                // "2.60".
                this.activity.addLog(String.format("Install Bootloader v.%d.%d\n", Integer.valueOf(this.getBootVersion() >> 8), Integer.valueOf(this.getBootVersion() & 0xFF)));
                this.state = 12;
                break;
            }
            case 11: {
                this.activity.addLog(String.format("Bootloader v.%d.%d\n", Integer.valueOf(this.bootVersion >> 8), Integer.valueOf(this.bootVersion & 0xFF)));
                this.activity.addLog("Update Firmware\n");
                this.state = 12;
                break;
            }
            case 12: {
                this.stepTime = System.currentTimeMillis();
                this.errorCount = 0;
                this.link.drainInput();
                this.activity.addLog("Parse HEX file...");
                // Image choice: family 0 takes the bootloader resource; updateMode 0 takes the
                // control image for family 1 or 2; any other mode takes the caller's stream.
                if(this.bootFamily == 0) {
                    this.hexParser.setInputStream(this.activity.getResources().openRawResource(R.raw.bootloader4500));
                }
                else if(this.link.updateMode == 0) {
                    if(this.bootFamily == 1) {
                        this.hexParser.setInputStream(this.activity.getResources().openRawResource(R.raw.control4500));
                    }
                    else {
                        this.hexParser.setInputStream(this.activity.getResources().openRawResource(R.raw.control4700));
                    }
                }
                else {
                    this.hexParser.setInputStream(firmwareStream);
                }

                this.stepTime = System.currentTimeMillis();
                this.state = 13;
                break;
            }
            case 13: {
                // Runs every call while parsing: it clears the transfer cursors and advances the
                // parser one step. A parser state of 0 or above means still working, -1 means
                // done, and anything else is an error.
                this.link.resetRequestQueue();
                this.hexParser.unusedCount = 0;
                this.currentSector = -1;
                this.errorCount = 0;
                if(this.hexParser.state >= 0) {
                    this.hexParser.stateMachine();
                    if(System.currentTimeMillis() - this.stepTime > 1000) {
                        // keep the bootloader alive while the HEX file is still being parsed
                        this.activity.addLog(".");
                        // A zero byte and the header with a zero count are sent about once a
                        // second until parsing ends.
                        this.link.bufferedOutput.write(0);
                        this.link.bufferedOutput.flush();
                        this.link.bufferedOutput.write(0xAA);
                        this.link.bufferedOutput.write(0xAB);
                        this.link.bufferedOutput.write(0xAC);
                        this.link.bufferedOutput.write(0xAF);
                        this.link.bufferedOutput.write(0);
                        this.link.bufferedOutput.write(0);
                        this.link.bufferedOutput.flush();
                        this.stepTime = System.currentTimeMillis();
                    }
                }
                else if(this.hexParser.state == -1) {
                    this.activity.addLog("OK\n");
                    this.eraseRetries = 0;
                    // Family 0 has no page-count announcement and goes straight to erasing.
                    if(this.bootFamily == 0) {
                        this.state = 16;
                    }
                    else {
                        this.pageCountRetries = 0;
                        this.state = 14;
                    }
                }
                else {
                    this.activity.addLog("error\n");
                    this.state = 20;
                }

                break;
            }
            case 14: {
                this.link.drainInput();
                // The block count is sent as 16 bits, big-endian, after the header; 300 blocks are
                // sent as 0x01 0x2C. The device must echo the same value. The sixth failed try
                // ends the update.
                if(this.pageCountRetries > 5) {
                    this.activity.addLog("set pages count failed\n");
                    this.state = 20;
                }
                else {
                    this.stepTime = System.currentTimeMillis();
                    this.link.bufferedOutput.write(0xAA);
                    this.link.bufferedOutput.write(0xAB);
                    this.link.bufferedOutput.write(0xAC);
                    this.link.bufferedOutput.write(0xAF);
                    this.link.bufferedOutput.write(this.hexParser.blocks.size() >> 8 & 0xFF);
                    this.link.bufferedOutput.write(this.hexParser.blocks.size() & 0xFF);
                    this.link.bufferedOutput.flush();
                    this.state = 15;
                }

                break;
            }
            case 15: {
                if(this.link.inputStream.available() >= 2) {
                    // A wrong echo, or 5 s with no answer, counts one retry and sends again.
                    if(this.readWord() == this.hexParser.blocks.size()) {
                        this.state = 16;
                    }
                    else {
                        ++this.pageCountRetries;
                        this.state = 14;
                    }
                }
                else if(System.currentTimeMillis() - this.stepTime > 5000) {
                    ++this.pageCountRetries;
                    this.state = 14;
                }

                break;
            }
            case 16: {
                // When every block has been sent, family 0 finishes in state 24 and the other
                // families verify in state 25.
                if(this.hexParser.unusedCount >= this.hexParser.blocks.size()) {
                    if(this.bootFamily == 0) {
                        this.state = 24;
                    }
                    else {
                        this.completionRetries = 0;
                        this.state = 25;
                    }
                }
                else {
                    Block block = this.hexParser.blocks.get(this.hexParser.unusedCount);
                    this.hexParser.unusedRecord = block;
                    // a new sector has to be erased before it can be flashed
                    if(this.currentSector != this.link.findBlockIndex(this.hexParser.unusedRecord.baseAddress)) {
                        this.currentSector = this.link.findBlockIndex(this.hexParser.unusedRecord.baseAddress);
                        // Marks the first block of the sector, so a failed erase or CRC starts the
                        // sector again from here.
                        this.hexParser.unusedIndex = this.hexParser.unusedCount;
                        if(this.bootFamily != 0 && this.hexParser.unusedIndex != 0) {
                            this.activity.addLog("\n");
                        }

                        this.activity.addLog("sector " + this.currentSector + " erase");
                        // Only cleared when an erase is acknowledged, so failures between sectors
                        // add up; the sixth command in a row fails.
                        ++this.eraseRetries;
                        if(this.eraseRetries > 5) {
                            this.activity.setUpdateProgress(this.hexParser.unusedCount * 100 / this.hexParser.blocks.size(), "", "");
                            this.activity.addLog(" failed\n");
                            this.state = 20;
                        }
                        else {
                            this.link.drainInput();
                            this.stepTime = System.currentTimeMillis();
                            this.link.bufferedOutput.write(238);
                            this.link.bufferedOutput.write(235);
                            this.link.bufferedOutput.write(236);
                            this.link.bufferedOutput.write(237);
                            int address = this.hexParser.unusedRecord.baseAddress;
                            this.writtenPages = 0;
                            // Clears the link CRC for this sector; state 18 adds the page data to
                            // it and state 23 compares it with the device.
                            this.link.resetCrc(2);
                            this.link.bufferedOutput.write(address >> 24);
                            this.link.bufferedOutput.write(address >> 16 & 0xFF);
                            this.link.bufferedOutput.write(address >> 8 & 0xFF);
                            this.link.bufferedOutput.write(address & 0xFF);
                            // 16-bit sum over the command and address bytes
                            int checksum = 238 + 235 + 236 + 237 + (address >> 24) + (address >> 16 & 0xFF) + (address >> 8 & 0xFF) + (address & 0xFF);
                            this.link.bufferedOutput.write(checksum >> 8 & 0xFF);
                            this.link.bufferedOutput.write(checksum & 0xFF);
                            this.link.bufferedOutput.flush();
                            this.state = 17;
                        }
                    }
                    else {
                        this.state = 18;
                    }
                }

                break;
            }
            case 17: {
                // One reply byte: 0 means the sector was erased. A nonzero code, or 10 s of
                // silence, sets currentSector to -1, so state 16 erases again.
                if(this.link.inputStream.available() > 0) {
                    this.crcResult = this.link.inputStream.read();
                    if(this.crcResult != 0) {
                        this.activity.addLog(" error " + this.crcResult + "\n");
                        this.currentSector = -1;
                        this.state = 16;
                    }
                    else {
                        this.eraseRetries = 0;
                        this.activity.addLog(" flash");
                        this.state = 18;
                    }
                }
                else if(System.currentTimeMillis() - this.stepTime > 10000) {
                    this.activity.addLog(" timeout\n");
                    this.currentSector = -1;
                    this.state = 16;
                }

                break;
            }
            case 18: {
                // Assumes 256-byte blocks: block 150 of 600 shows 25% and 38400 Bytes.
                this.activity.setUpdateProgress(this.hexParser.unusedCount * 100 / this.hexParser.blocks.size(), String.format("%d Bytes", Integer.valueOf(this.hexParser.unusedCount * 256)), "");
                if(this.errorCount > 5) {
                    this.activity.addLog(" failed\n");
                    this.state = 20;
                }
                else {
                    this.link.drainInput();
                    if(this.bootFamily != 0) {
                        this.crc32.reset();
                        this.link.bufferedOutput.write(0xAA);
                        this.crcUpdate(0xAA);
                        this.link.bufferedOutput.write(0xAB);
                        this.crcUpdate(0xAB);
                        this.link.bufferedOutput.write(0xAC);
                        this.crcUpdate(0xAC);
                        this.link.bufferedOutput.write(0xAB);
                        this.crcUpdate(0xAB);
                        // halve the number of pages per packet after repeated failures
                        if(this.crcFailures == 2) {
                            // Halving runs on the third packet after two failures: 64, 32, 16,
                            // down to 1.
                            this.crcFailures = 0;
                            if(this.blockSize > 1) {
                                this.blockSize /= 2;
                            }
                        }

                        int index = this.hexParser.unusedCount;
                        int count = 0;
                        // Counts the pages from the cursor that are still in the current sector,
                        // up to blockSize. With 100 pages left and blockSize 64 the count is 64;
                        // with 10 left it is 10. The count always fits the single count byte.
                        while(index < this.hexParser.blocks.size() && this.currentSector == this.link.findBlockIndex(this.hexParser.blocks.get(index).baseAddress)) {
                            ++count;
                            if(count != this.blockSize) {
                                ++index;
                                continue;
                            }
                            break;
                        }

                        // Packet: header, 0, count, then for each page a 4-byte address and 256
                        // data bytes, then the CRC32 of all of it, big-endian. Two pages make
                        // 4+2+520+4 = 530 bytes.
                        this.link.bufferedOutput.write(0);
                        this.crcUpdate(0);
                        this.link.bufferedOutput.write(count);
                        this.crcUpdate(count);
                        // The packet start, so a transmission or address error sends only this
                        // packet again.
                        this.hexParser.unusedOffset = this.hexParser.unusedCount;
                        int page = 0;
                        while(page < count) {
                            Block block = this.hexParser.blocks.get(this.hexParser.unusedCount);
                            this.hexParser.unusedRecord = block;
                            int address = this.hexParser.unusedRecord.baseAddress;
                            this.activity.setUpdateProgress(this.hexParser.unusedCount * 100 / this.hexParser.blocks.size(), String.format("%d Bytes", Integer.valueOf(this.hexParser.unusedCount * 256)), "");
                            this.link.bufferedOutput.write(address >> 24 & 0xFF);
                            this.crcUpdate(address >> 24 & 0xFF);
                            this.link.bufferedOutput.write(address >> 16 & 0xFF);
                            this.crcUpdate(address >> 16 & 0xFF);
                            this.link.bufferedOutput.write(address >> 8 & 0xFF);
                            this.crcUpdate(address >> 8 & 0xFF);
                            this.link.bufferedOutput.write(address & 0xFF);
                            this.crcUpdate(address & 0xFF);
                            int offset = 0;
                            while(offset < 256) {
                                this.link.bufferedOutput.write(this.hexParser.unusedRecord.data[offset]);
                                this.crcUpdate(this.hexParser.unusedRecord.data[offset] & 0xFF);
                                ++offset;
                            }

                            ++this.hexParser.unusedCount;
                            ++page;
                        }

                        this.link.bufferedOutput.write((int)(this.crc32.getValue() >> 24 & 0xFF));
                        this.link.bufferedOutput.write((int)(this.crc32.getValue() >> 16 & 0xFF));
                        this.link.bufferedOutput.write((int)(this.crc32.getValue() >> 8 & 0xFF));
                        this.link.bufferedOutput.write((int)(this.crc32.getValue() & 0xFF));
                        this.link.bufferedOutput.flush();
                    }
                    else {
                        // Family 0 sends one page per packet: header, address, 256 data bytes and
                        // a 16-bit sum. The data also feeds the link CRC that is checked after the
                        // sector.
                        this.link.bufferedOutput.write(0xAA);
                        this.link.bufferedOutput.write(0xAB);
                        this.link.bufferedOutput.write(0xAC);
                        this.link.bufferedOutput.write(0xAD);
                        int address = this.hexParser.unusedRecord.baseAddress;
                        this.link.bufferedOutput.write(address >> 24);
                        this.link.bufferedOutput.write(address >> 16 & 0xFF);
                        this.link.bufferedOutput.write(address >> 8 & 0xFF);
                        this.link.bufferedOutput.write(address & 0xFF);
                        // 16-bit sum over command, address and page data
                        int checksum = 0xAA + 0xAB + 0xAC + 0xAD + (address >> 24 & 0xFF) + (address >> 16 & 0xFF) + (address >> 8 & 0xFF) + (address & 0xFF);

                        int offset;
                        for(offset = 0; offset < 256; ++offset) {
                            this.link.bufferedOutput.write(this.hexParser.unusedRecord.data[offset]);
                            // Masked so that negative data bytes add their unsigned value to the
                            // sum.
                            checksum += this.hexParser.unusedRecord.data[offset] & 0xFF;
                            this.link.updateCrc(this.hexParser.unusedRecord.data[offset], 2);
                        }

                        ++this.writtenPages;
                        ++this.hexParser.unusedCount;
                        this.link.bufferedOutput.write(checksum >> 8 & 0xFF);
                        this.link.bufferedOutput.write(checksum & 0xFF);
                        this.link.bufferedOutput.flush();
                    }

                    // Starts the 5-second reply window for state 19.
                    this.stepTime = System.currentTimeMillis();
                    this.state = 19;
                }

                break;
            }
            case 19: {
                // Family 0: one reply byte. 0 goes on with the next page of the same sector
                // through state 16, or asks for the sector CRC once the sector is finished. A
                // nonzero reply or a timeout goes back to unusedIndex and erases again.
                if(this.bootFamily == 0) {
                    if(this.link.inputStream.available() > 0) {
                        this.crcResult = this.link.inputStream.read();
                        this.link.drainInput();
                        if(this.crcResult != 0) {
                            this.activity.addLog(" error " + this.crcResult + "\n");
                            ++this.errorCount;
                            this.currentSector = -1;
                            this.hexParser.unusedCount = this.hexParser.unusedIndex;
                            // Error codes add a 1.2-second pause before the sector is tried again;
                            // a timeout does not.
                            this.retryDeadline = System.currentTimeMillis() + 1200;
                            this.state = 16;
                        }
                        else {
                            this.errorCount = 0;
                            if(this.hexParser.unusedCount < this.hexParser.blocks.size() && this.currentSector == this.link.findBlockIndex(this.hexParser.blocks.get(this.hexParser.unusedCount).baseAddress)) {
                                this.state = 16;
                            }
                            else {
                                this.activity.addLog(" CRC");
                                this.state = 22;
                            }
                        }
                    }
                    else if(System.currentTimeMillis() - this.stepTime > 5000) {
                        this.activity.addLog(" timeout\n");
                        ++this.errorCount;
                        this.currentSector = -1;
                        this.hexParser.unusedCount = this.hexParser.unusedIndex;
                        this.state = 16;
                    }
                }
                else if(this.link.inputStream.available() >= 4) {
                    this.crcResult = this.readDword();
                    if(this.crcResult != this.crc32.getValue()) {
                        ++this.errorCount;
                        ++this.crcFailures;
                        if(this.crcResult == 0x1000000) {
                            this.hexParser.unusedCount = this.hexParser.unusedOffset;
                            this.activity.addLog(" transmission error\n");
                            this.activity.addLog("sector " + this.currentSector + " flash");
                        }
                        else if(this.crcResult == 0x2000000) {
                            this.hexParser.unusedCount = this.hexParser.unusedOffset;
                            this.activity.addLog(" wrong address\n");
                            this.activity.addLog("sector " + this.currentSector + " flash");
                        }
                        else {
                            this.activity.addLog(" wrong CRC\n");
                            this.hexParser.unusedCount = this.hexParser.unusedIndex;
                            this.currentSector = -1;
                        }

                        // Every mismatch pauses the machine for 1.2 s before state 16 runs.
                        this.retryDeadline = System.currentTimeMillis() + 1200;
                    }
                    else {
                        this.errorCount = 0;
                    }

                    this.state = 16;
                }
                else if(System.currentTimeMillis() - this.stepTime > 5000) {
                    this.activity.addLog(" timeout\n");
                    ++this.errorCount;
                    ++this.crcFailures;
                    // With no reply in 5 s, the same packet is sent again; this counts toward both
                    // errorCount and the blockSize halving.
                    this.hexParser.unusedCount = this.hexParser.unusedOffset;
                    this.state = 16;
                }

                break;
            }
            case 20: {
                // Failed end state: the parser is dropped, and is_error and is_ready both report
                // true.
                this.hexParser = null;
                break;
            }
            case 21: {
                this.hexParser = null;
                break;
            }
            case 22: {
                // Asks for the device CRC of the sector: header, address of the first block of the
                // sector, and writtenPages as 16 bits; 300 pages are sent as 0x01 0x2C.
                this.link.drainInput();
                this.link.bufferedOutput.write(0xAA);
                this.link.bufferedOutput.write(0xAB);
                this.link.bufferedOutput.write(0xAC);
                this.link.bufferedOutput.write(0xAE);
                int address = this.hexParser.blocks.get(this.hexParser.unusedIndex).baseAddress;
                this.link.bufferedOutput.write(address >> 24 & 0xFF);
                this.link.bufferedOutput.write(address >> 16 & 0xFF);
                this.link.bufferedOutput.write(address >> 8 & 0xFF);
                this.link.bufferedOutput.write(address & 0xFF);
                this.link.bufferedOutput.write(this.writtenPages >> 8 & 0xFF);
                this.link.bufferedOutput.write(this.writtenPages & 0xFF);
                this.link.bufferedOutput.flush();
                this.stepTime = System.currentTimeMillis();
                this.state = 23;
                break;
            }
            case 23: {
                if(this.link.inputStream.available() >= 2) {
                    // The reply is compared with the link CRC built from the data bytes sent in
                    // state 18 since the sector was erased.
                    int received = this.readWord();
                    int expected = this.link.getCrc(2);
                    if(received == expected) {
                        this.activity.addLog(" OK\n");
                        this.state = 16;
                    }
                    else if(this.crcSkipped || this.currentSector == 0 && received == 20727) {
                        this.crcSkipped = true;
                        this.activity.addLog(String.format(" pass %d OK\n", Integer.valueOf(this.passCount)));
                        ++this.passCount;
                        if(this.passCount < 2) {
                            this.hexParser.unusedCount = this.hexParser.unusedIndex;
                            this.link.resetCrc(2);
                            this.activity.addLog(this.currentSector + " flash");
                            this.state = 18;
                        }
                        else {
                            this.state = 16;
                        }
                    }
                    else {
                        this.activity.addLog(String.format(" wrong CRC (0x%X instead of 0x%X)\n", Integer.valueOf(received), Integer.valueOf(expected)));
                        // On a mismatch the cursor goes back to the sector start and currentSector
                        // is cleared, so the sector is erased again. After more than five
                        // mismatches crcSkipped is set.
                        this.hexParser.unusedCount = this.hexParser.unusedIndex;
                        this.currentSector = -1;
                        ++this.passCount;
                        if(this.passCount > 5) {
                            this.crcSkipped = true;
                        }
                    }
                }
                else if(System.currentTimeMillis() - this.stepTime > 5000) {
                    // No reply within 5 s sends the query again, up to three times; after that it
                    // only logs.
                    ++this.crcRetries;
                    if(this.crcRetries > 3) {
                        this.activity.addLog(" CRC is unknown\n");
                    }
                    else {
                        this.state = 22;
                    }
                }

                break;
            }
            case 24: {
                // Family-0 finish: sends a three-byte command, blocks further bootloader
                // connection and reports 100%. The elapsed time counts from the parser's
                // lastTimeMillis.
                this.link.bufferedOutput.write(0x2B);
                this.link.bufferedOutput.write(0x3C);
                this.link.bufferedOutput.write(0xD0);
                this.link.bufferedOutput.flush();
                this.allowConnectBootloader = false;
                this.activity.setUpdateProgress(100, String.format("%d Bytes", Integer.valueOf(this.hexParser.blocks.size() * 256)), "");
                this.activity.addLog(String.format(" OK\nUpdate successfully done\nElapsed time %s\n", this.link.formatTime(System.currentTimeMillis() - this.hexParser.lastTimeMillis)));
                if(this.bootFamily != 0) {
                    this.state = 21;
                }
                else {
                    // Family 0 goes back to state 0, which begins a new run.
                    this.state = 0;
                }

                break;
            }
            case 25: {
                // The sixth failed completion attempt fails the update. Each attempt computes the
                // image CRC again.
                if(this.completionRetries > 5) {
                    this.activity.addLog("error");
                    this.state = 20;
                }
                else {
                    this.activity.addLog("\nCompletion...");
                    // CRC over the whole image, sent so the bootloader can verify the flash
                    this.crc32.reset();
                    for(Block block : this.hexParser.blocks) {
                        int offset;
                        for(offset = 0; offset < 256; ++offset) {
                            // Covers all 256 bytes of every block in order, each fed as a 32-bit
                            // word just as in the packets, so the device can check the full
                            // flashed image.
                            this.crcUpdate(block.data[offset]);
                        }
                    }

                    long imageCrc = this.crc32.getValue();
                    ++this.completionRetries;
                    this.activity.addLog(".");
                    this.link.drainInput();
                    this.link.bufferedOutput.write(0xAA);
                    this.link.bufferedOutput.write(0xAB);
                    this.link.bufferedOutput.write(0xAC);
                    this.link.bufferedOutput.write(0xAC);
                    this.link.bufferedOutput.write((int)(imageCrc >> 24 & 0xFF));
                    this.link.bufferedOutput.write((int)(imageCrc >> 16 & 0xFF));
                    this.link.bufferedOutput.write((int)(imageCrc >> 8 & 0xFF));
                    this.link.bufferedOutput.write((int)(imageCrc & 0xFF));
                    this.link.bufferedOutput.flush();
                    this.stepTime = System.currentTimeMillis();
                    this.state = 26;
                }

                break;
            }
            case 26: {
                if(this.link.inputStream.available() >= 1) {
                    // A reply of 0 means the device accepted the image. Any other byte retries
                    // after a 1.2-second pause, and 5 s of silence retries at once.
                    if(this.link.inputStream.read() == 0) {
                        this.activity.setUpdateProgress(100, String.format("%d Bytes", Integer.valueOf(this.hexParser.blocks.size() * 256)), "");
                        this.activity.addLog(String.format(" OK\nUpdate successfully done\nElapsed time %s\n", this.link.formatTime(System.currentTimeMillis() - this.hexParser.lastTimeMillis)));
                        this.activity.addLog("Reboot");
                        this.stepTime = System.currentTimeMillis();
                        this.state = 31;
                    }
                    else {
                        this.retryDeadline = System.currentTimeMillis() + 1200;
                        this.state = 25;
                    }
                }
                else if(System.currentTimeMillis() - this.stepTime > 5000) {
                    this.state = 25;
                }

                break;
            }
            case 31: {
                this.activity.addLog(".");
                // Blocks the calling thread for one second per call, so about ten dots are logged
                // before the 10-second wait from the success message ends in state 21.
                Thread.sleep(1000);
                if(System.currentTimeMillis() - this.stepTime > 10000) {
                    this.stepTime = System.currentTimeMillis();
                    this.activity.addLog(" OK\n");
                    this.state = 21;
                }

                break;
            }
        }
    }

    // Reads a big-endian 16-bit value.
    public int readWord() throws IOException {
        // Callers check available() >= 2 first. Example: the bytes 0x01 0x2C give 300.
        return this.link.inputStream.read() << 8 | this.link.inputStream.read();
    }

    // Reads a big-endian 32-bit value.
    public long readDword() throws IOException {
        // The mask gives an unsigned value that can be compared with CRC32.getValue(). Example:
        // the bytes F0 00 00 00 give a negative int, but 0xF0000000 as a long.
        return ((long)(this.link.inputStream.read() << 24 | this.link.inputStream.read() << 16 | this.link.inputStream.read() << 8 | this.link.inputStream.read())) & 0xFFFFFFFFL;
    }

    public int getBootVersion() {
        // Fixed version word chosen by the microController string: 0x203D is 32.61 and 0x23C is
        // 2.60.
        return this.microController.equals("XMC4700") ? 0x203D : 0x23C;
    }

    public boolean isAllowedConnectBootloader() {
        return this.allowConnectBootloader;
    }

    public boolean is_error() {
        // True only in the failed end state.
        return this.state == 20 ? true : false;
    }

    public boolean is_ready() {
        boolean result;
        // True in both end states, 20 and 21; is_error tells the failure apart.
        if(this.state != 21) {
            if(this.state == 20) {
                result = true;
            }
            else {
                result = false;
            }
        }
        else {
            result = true;
        }

        return result;
    }
    
    /**
     * Set to true by state 0 and to false by state 24.
     */
    public void setAllowConnectBootloader(boolean allow) {
        this.allowConnectBootloader = allow;
    }
    
    public void setMicroController(String microController) {
        this.microController = microController;
    }
}
