// Stand-in for the solar inverter device (the real device is not available here). It speaks the device's side of
// the app's protocols on loopback: the framed TCP protocol (port 8899 by default) with reads, writes, data logs,
// error log, device table, the BMS update commands and the firmware bootloader; or, when asked to act as an old
// AT/PT/NT model, the HTTP interface (/data/ajax.txt and /data/log.txt). The parameters and their types come from
// the app's meta.json; the live values and the logs come from SolarModel.
// Start: java inverter.InverterStandIn [port] [meta.json] [--http AT|PT|NT]
package inverter;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.syvolia.heiphossil.json.JSONObject;
import org.syvolia.heiphossil.json.JSONTokener;

import static inverter.SolarModel.*;

public class InverterStandIn {
    static final int BYTES_PER_SECOND = 4000; // the app drops a device that sends more than 5000 bytes in a second
    static final byte[] BOOT_SIGNATURE = {0x50, (byte) 0xF7, 0x05, (byte) 0xAB};
    static final int ERROR_LOG = hash("logger.error_log_time_stamp"), SLAVE_DATA = hash("net.slave_data"),
            FLASH_MEM = hash("flash_mem"), COM_SERVICE = hash("com_service"),
            BMS_RESPONSE_0 = hash("can_bus.bms_update_response[0]"), BMS_RESPONSE_1 = hash("can_bus.bms_update_response[1]");
    // data-log channel names, at the index of their SolarModel channel
    static final String[] LOG_CHANNELS = {"ea", "eb", "ua", "ub", "eac1", "eac2", "eac3", "eac", "ul1", "ul2", "ul3",
            "temp", "temp2", "temp_bat", "ebat", "ubat", "soc", "soc_targ", "eload", "egrid_feed", "egrid_load", "eext"};
    static final String[] PERIODS = {"", "minutes", "day", "month", "year"};
    // this device's own identity and kind: a Heiphoss inverter with its C2 WiFi board
    static final Map<String, Object> IDENTITY = Map.of("android_description", "Stand-in inverter",
            "inverter_sn", "0000000000001", "power_mng.is_heiphoss", 1, "wifi.board_model", 1,
            "power_mng.n_batteries", 1);
    // its battery: modules of 24 cells in series (battery.cells[0..6] has room for 7 modules)
    static final int MODULES = 5, CELLS = 24;

    final int port;
    final String httpModel;
    final SolarModel model = new SolarModel();
    final Map<Integer, byte[]> values = new ConcurrentHashMap<>();
    final Map<Integer, String> names = new HashMap<>();
    final Map<Integer, int[]> logs = new HashMap<>(); // id -> {period, channel}
    final Map<Integer, byte[]> bmsBlocks = new LinkedHashMap<>(), firmwarePages = new LinkedHashMap<>();
    public int bmsProtocol = 0; // the BMS's update protocol: 0 for a BMS1, 1 for a BMS2
    final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    ServerSocket server;
    HttpServer http;

    public InverterStandIn(int port, String metaPath) throws IOException {
        this(port, metaPath, null);
    }

    // httpModel "AT", "PT" or "NT": act as that old model over HTTP instead of the TCP protocol
    public InverterStandIn(int port, String metaPath, String httpModel) throws IOException {
        this.port = port;
        this.httpModel = httpModel;
        JSONObject meta;
        try (InputStream in = Files.newInputStream(Paths.get(metaPath))) {
            meta = new JSONObject(new JSONTokener(in));
        }
        for (Iterator<String> keys = meta.keys(); keys.hasNext(); ) {
            String name = keys.next();
            Object type = meta.getJSONObject(name).opt("type");
            if (type == null || type.equals("t_node")) continue;
            names.put(hash(name), name);
            values.put(hash(name), initial((String) type,
                    IDENTITY.getOrDefault(name, meta.getJSONObject(name).opt("value")), name));
        }
        for (int period = 1; period < PERIODS.length; period++)
            for (int channel = 0; channel < LOG_CHANNELS.length; channel++)
                logs.put(hash("logger." + PERIODS[period] + "_" + LOG_CHANNELS[channel] + "_log_ts"), new int[]{period, channel});
        for (String name : names.values()) // the time table's slots: 24-byte records, all zero while unused
            if (name.startsWith("power_mng.schedule[")) values.put(hash(name), new byte[24]);
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (httpModel != null) {
            startHttp(new InetSocketAddress(loopback, port));
            return;
        }
        server = new ServerSocket(port, 50, loopback);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    daemon(new Connection(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() {
        try {
            if (server != null) server.close();
            synchronized (sockets) {
                for (Socket s : sockets) s.close();
            }
        } catch (IOException e) {
            // already closed
        }
        if (http != null) http.stop(0);
    }

    public int getPort() {
        return server != null ? server.getLocalPort() : http.getAddress().getPort();
    }

    // a value as the device holds it: the payload bytes of the last write (or of the read answer it gives)
    public byte[] get(String name) {
        return values.get(hash(name));
    }

    public void set(String name, byte[] value) {
        values.put(hash(name), value);
    }

    public static void main(String[] args) throws Exception {
        int port = -1;
        String meta = "src/main/res/raw/meta.json", httpModel = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--http")) httpModel = args[++i].toUpperCase(Locale.ROOT);
            else if (args[i].matches("\\d+")) port = Integer.parseInt(args[i]);
            else meta = args[i];
        }
        InverterStandIn standIn = new InverterStandIn(port >= 0 ? port : httpModel == null ? 8899 : 80, meta, httpModel);
        standIn.start();
        System.out.println("inverter stand-in " + (httpModel == null ? "" : httpModel + " over HTTP ")
                + "on 127.0.0.1:" + standIn.getPort());
        Thread.currentThread().join();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "inverter stand-in");
        t.setDaemon(true);
        t.start();
    }

    // ---- values ----

    // MurmurHash3_x86_32 of the name with seed 0xDB5EED, the parameter id
    public static int hash(String name) {
        byte[] b = name.getBytes(StandardCharsets.ISO_8859_1);
        int h = 0xDB5EED, i = 0, k;
        for (; i + 4 <= b.length; i += 4) {
            k = (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
            h ^= Integer.rotateLeft(k * 0xcc9e2d51, 15) * 0x1b873593;
            h = Integer.rotateLeft(h, 13) * 5 + 0xe6546b64;
        }
        k = 0;
        for (int j = b.length - 1; j >= i; j--) k = k << 8 | (b[j] & 0xff);
        if (i < b.length) h ^= Integer.rotateLeft(k * 0xcc9e2d51, 15) * 0x1b873593;
        h ^= b.length;
        h = (h ^ h >>> 16) * 0x85ebca6b;
        h = (h ^ h >>> 13) * 0xc2b2ae35;
        return h ^ h >>> 16;
    }

    // meta.json's value (or zero, or for strings the name) in the size of the type, big-endian
    static byte[] initial(String type, Object value, String name) {
        if (type.equals("t_string"))
            return ((value instanceof String ? value : name) + "\0").getBytes(StandardCharsets.ISO_8859_1);
        double v = value instanceof Number ? ((Number) value).doubleValue() : Boolean.TRUE.equals(value) ? 1 : 0;
        int size = type.matches("t_(u?int8|bool|enum)") ? 1 : type.matches("t_u?int16") ? 2 : 4;
        return Arrays.copyOfRange(be(type.equals("t_float") ? Float.floatToIntBits((float) v) : (int) (long) v), 4 - size, 4);
    }

    static byte[] be(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static int intOf(byte[] b) {
        int v = 0;
        for (int i = 0; b != null && i < b.length && i < 4; i++) v = v << 8 | (b[i] & 0xff);
        return v;
    }

    String string(String name) {
        String s = new String(values.getOrDefault(hash(name), new byte[0]), StandardCharsets.ISO_8859_1);
        return s.indexOf(0) >= 0 ? s.substring(0, s.indexOf(0)) : s;
    }

    // the live values, moved by the time of day as the app's demo moves them (ClientThread.fillDemoValue)
    Double live(String name, long time) {
        double[] c = model.at(time);
        switch (name) {
            case "dc_conv.dc_conv_struct[0].p_dc_lp": return c[PDC_A];
            case "dc_conv.dc_conv_struct[1].p_dc_lp": return c[PDC_B];
            case "g_sync.u_sg_avg[0]": return c[UDC_A];
            case "g_sync.u_sg_avg[1]": return c[UDC_B];
            case "g_sync.p_ac_sum_lp": case "g_sync.p_ac_sum": return c[PAC];
            case "g_sync.i_dr_eff[0]": return c[PAC_1] / c[UAC_1];
            case "g_sync.i_dr_eff[1]": return c[PAC_2] / c[UAC_2];
            case "g_sync.i_dr_eff[2]": return c[PAC_3] / c[UAC_3];
            case "g_sync.u_l_rms[0]": return c[UAC_1];
            case "g_sync.u_l_rms[1]": return c[UAC_2];
            case "g_sync.u_l_rms[2]": return c[UAC_3];
            case "g_sync.u_ptp_rms[0]": return (c[UAC_1] + c[UAC_2]) * 0.866;
            case "g_sync.u_ptp_rms[1]": return (c[UAC_2] + c[UAC_3]) * 0.866;
            case "g_sync.u_ptp_rms[2]": return (c[UAC_1] + c[UAC_3]) * 0.866;
            case "g_sync.p_acc_lp": return c[PBAT];
            case "adc.u_acc": case "power_mng.u_acc_mix_lp": return c[UBAT];
            case "acc_conv.i_acc_lp_fast": return c[PBAT] / c[UBAT];
            case "battery.soc": return c[SOC];
            case "battery.soc_target": return c[SOC_TARGET];
            case "g_sync.p_ac_load_sum_lp": return c[LOAD];
            case "g_sync.p_ac_grid_sum_lp": return c[LOAD] - c[PAC];
            case "io_board.s0_external_power": return c[PEXT];
            case "energy.e_ac_day": return model.dayTotal(time / DAY)[PAC];
            case "battery.soc_update_since": return System.currentTimeMillis() % 1000 / 1000.0; // the BMS reports every second
            case "battery_placeholder[0].soc_update_since": return (double) (time - model.installed); // no second battery
            case "battery.min_cell_voltage": case "battery.max_cell_voltage":
            case "battery.min_cell_temperature": case "battery.max_cell_temperature":
                double extreme = name.contains("min") ? Double.MAX_VALUE : -Double.MAX_VALUE;
                for (int k = 0; k < MODULES * CELLS; k++) {
                    double v = cell(k, c)[name.endsWith("voltage") ? 0 : 1];
                    extreme = name.contains("min") ? Math.min(extreme, v) : Math.max(extreme, v);
                }
                return extreme;
            default: return null;
        }
    }

    // answer to a read: the value held for the id, sized by its type; never empty
    byte[] read(int id) {
        long now = now();
        String name = names.get(id);
        if (id == SLAVE_DATA) return slaveData(now);
        Double live = name == null ? null : live(name, now);
        if (live != null) return be(Float.floatToIntBits(live.floatValue()));
        if (name != null && name.startsWith("bat_mng_struct.profile_")) return profile(name, now);
        if (name != null && name.matches("battery\\.cells(_resist|_stat)?\\[\\d\\]")) return cells(name, now);
        byte[] held = values.get(id);
        return held != null && held.length > 0 ? held : new byte[4];
    }

    // the forecast profiles: 48 half-hour values, little-endian floats
    byte[] profile(String name, long now) {
        ByteBuffer b = ByteBuffer.allocate(48 * 4).order(ByteOrder.LITTLE_ENDIAN);
        double[][] day = model.day(now / DAY);
        for (int i = 0; i < 48; i++) {
            double[] c = day[i * 6];
            b.putFloat((float) (name.endsWith("_pdc") ? c[PDC_A] + c[PDC_B] : name.endsWith("_pdc_max")
                    ? pvClearSky(now / DAY * DAY + i * 1800) : name.endsWith("_load") ? c[LOAD] : c[PEXT]));
        }
        return b.array();
    }

    // voltage and temperature of cell k (module k / CELLS) at the channels c: the battery's share and the cell's own
    // lasting offset
    static double[] cell(int k, double[] c) {
        return new double[]{c[UBAT] / (MODULES * CELLS) + 0.03 * (random(k) - 0.5), c[TEMP_BAT] + 3 * (random(k + 1000) - 0.5)};
    }

    // battery.cells[m]: 4 bytes a cell, the temperature (signed, degrees), the voltage (mV, little-endian), a status
    // byte; battery.cells_resist[m]: the same places, the resistance in milliohm first; battery.cells_stat[m]: the
    // module's extremes of the day Umax, Umin, Tmax, Tmin, each {cell u8, time u32, value float} at 12 bytes,
    // little-endian. A module the battery does not have answers zeros.
    byte[] cells(String name, long now) {
        int m = name.charAt(name.length() - 2) - '0';
        ByteBuffer b = ByteBuffer.allocate(name.contains("_stat") ? 48 : 96).order(ByteOrder.LITTLE_ENDIAN);
        if (m >= MODULES) return b.array();
        if (!name.contains("_")) {
            double[] c = model.at(now);
            for (int i = 0; i < CELLS; i++) {
                double[] v = cell(m * CELLS + i, c);
                b.put(i * 4, (byte) Math.round(v[1])).putShort(i * 4 + 1, (short) Math.round(v[0] * 1000));
            }
        } else if (name.contains("_resist")) {
            for (int i = 0; i < CELLS; i++) b.put(i * 4, (byte) (2 + 3 * random(m * CELLS + i + 2000)));
        } else {
            double[][] slots = model.day(now / DAY);
            for (int e = 0; e < 4; e++) { // Umax, Umin, Tmax, Tmin
                double best = e % 2 == 0 ? -Double.MAX_VALUE : Double.MAX_VALUE;
                for (int s = 0; s < SLOTS && now / DAY * DAY + (long) s * SLOT <= now; s++)
                    for (int i = 0; i < CELLS; i++) {
                        double v = cell(m * CELLS + i, slots[s])[e / 2];
                        if (e % 2 == 0 ? v > best : v < best) {
                            best = v;
                            b.put(e * 12, (byte) i).putInt(e * 12 + 4, (int) (now / DAY * DAY + (long) s * SLOT))
                                    .putFloat(e * 12 + 8, (float) v);
                        }
                    }
            }
        }
        return b.array();
    }

    // net.slave_data: this device's record, little-endian, in the layout MainActivity.updateDeviceList reads
    byte[] slaveData(long now) {
        double[] c = model.at(now);
        ByteBuffer b = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, hash(string("inverter_sn")));
        put(b, 4, string("android_description"), 24);
        b.putFloat(28, (float) c[PAC]).putFloat(32, (float) c[PBAT]).putFloat(36, (float) c[SOC]);
        int fault = 0;
        for (int[] e : model.events(now / DAY)) if (e[2] > now) fault = e[0];
        b.putShort(40, (short) fault);
        b.put(42, (byte) 3); // its battery is present and connected
        b.put(43, (byte) intOf(values.get(hash("prim_sm.state"))));
        b.putFloat(44, (float) c[PEXT]);
        put(b, 48, string("svnversion"), 16);
        put(b, 64, string("inverter_sn"), 16);
        b.putInt(84, intOf(values.get(hash("battery.bms_software_version"))));
        return b.array();
    }

    static void put(ByteBuffer b, int offset, String s, int size) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < size - 1 && i < bytes.length; i++) b.put(offset + i, bytes[i]);
    }

    // answer to a data-log or error-log request: the echoed timestamp, then the records from the time asked for
    // backwards, newest first, one chunk
    byte[] logAnswer(int id, byte[] request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(request, 0, request.length);
        long end = intOf(request), now = now();
        if (id == ERROR_LOG) { // 20-byte records {code, time, end time, value1, value2} strictly older than asked
            int n = 0;
            for (long d = Math.floorDiv(end, DAY); d >= model.installed / DAY && n < 16; d--)
                for (int[] e : model.events(d))
                    if (e[1] < end && n++ < 16) for (int v : e) out.write(be(v), 0, 4);
            return out.toByteArray();
        }
        int[] log = logs.get(id); // {time, float} records of the periods up to the one holding the time asked for
        int n = log[0] == 1 ? 48 : log[0] == 2 ? 16 : 12;
        for (long t = periodStart(log[0], Math.min(end, now)); t >= model.installed && n-- > 0; t = previous(log[0], t)) {
            out.write(be((int) t), 0, 4);
            out.write(be(Float.floatToIntBits((float) model.logValue(log[0], log[1], t))), 0, 4);
        }
        return out.toByteArray();
    }

    // a BMS update command written to flash_mem; the BMS answers through can_bus.bms_update_response[0] and [1]:
    // command bytes 0-3 and 4-7 as little-endian words (the app reads them big-endian)
    synchronized void bmsCommand(byte[] cmd) {
        byte[] r = Arrays.copyOf(cmd, 8);
        if (r[0] == 0 && r[1] == 'U') { // "Update": answered with the BMS's own protocol in byte 7; and "Flash"
            bmsBlocks.clear();
            r[7] = (byte) bmsProtocol;
        }
        if (r[0] == 1 && cmd.length >= 264) { // block: address, CRC-16 of the data
            byte[] data = Arrays.copyOfRange(cmd, 8, 264);
            bmsBlocks.put(intOf(Arrays.copyOfRange(cmd, 1, 4)), data);
            int crc = crc16(data, data.length);
            r[4] = (byte) (crc >> 8);
            r[5] = (byte) crc;
        }
        if (r[0] == 3) { // verify: length and CRC-32 of the blocks received
            CRC32 crc = new CRC32();
            for (byte[] data : bmsBlocks.values()) crc.update(data);
            System.arraycopy(be(bmsBlocks.size() * 256), 1, r, 1, 3);
            System.arraycopy(be((int) crc.getValue()), 0, r, 4, 4);
        }
        values.put(BMS_RESPONSE_0, new byte[]{r[3], r[2], r[1], r[0]});
        values.put(BMS_RESPONSE_1, new byte[]{r[7], r[6], r[5], r[4]});
        System.out.println("inverter: BMS command " + r[0]);
    }

    // ---- frames ----

    // CRC-16/CCITT-FALSE, MSB first, an odd count padded with 0x00
    static int crc16(byte[] data, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n + n % 2; i++) {
            crc ^= (i < n ? data[i] & 0xff : 0) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    // '+', command, length (2 bytes for 0x06), id, payload, CRC; every byte after '+' that is '+' or '-' escaped by '-'
    static byte[] frame(int cmd, int id, byte[] payload) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        raw.write(cmd);
        if (cmd == 6) raw.write((payload.length + 4) >> 8);
        raw.write(payload.length + 4);
        raw.write(be(id), 0, 4);
        raw.write(payload, 0, payload.length);
        int crc = crc16(raw.toByteArray(), raw.size());
        raw.write(crc >> 8);
        raw.write(crc);
        out.write('+');
        for (byte b : raw.toByteArray()) {
            if (b == '+' || b == '-') out.write('-');
            out.write(b);
        }
        return out.toByteArray();
    }

    static byte[] response(int id, byte[] payload) {
        return frame(payload.length + 4 > 255 ? 6 : 5, id, payload);
    }

    static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return true;
        return false;
    }

    class Connection implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final ArrayDeque<long[]> sent = new ArrayDeque<>(); // {time, bytes} of the last second
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean bootloader, escaped;
        int state, cmd, lengthBytes, remaining, crc;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
        }

        public void run() {
            System.out.println("inverter: connection from port " + socket.getPort());
            try {
                for (int b; (b = in.read()) >= 0; ) {
                    if (bootloader) bootloaderByte(b);
                    else frameByte(b);
                }
            } catch (IOException | InterruptedException e) {
                // connection closed
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            sockets.remove(socket);
            System.out.println("inverter: connection from port " + socket.getPort() + " closed");
        }

        // sends at most BYTES_PER_SECOND in any second; framed answers never hold the bootloader signature
        synchronized void send(byte[] bytes, boolean raw) throws IOException, InterruptedException {
            if (!raw && contains(bytes, BOOT_SIGNATURE)) {
                System.out.println("inverter: answer dropped, it would hold the bootloader signature");
                return;
            }
            if (raw) Thread.sleep(5); // a device answers after the app has gone on to wait for it
            while (true) {
                long now = System.currentTimeMillis(), sum = 0;
                while (!sent.isEmpty() && sent.peekFirst()[0] <= now - 1000) sent.pollFirst();
                for (long[] s : sent) sum += s[1];
                if (sum == 0 || sum + bytes.length <= BYTES_PER_SECOND) break;
                Thread.sleep(sent.peekFirst()[0] + 1001 - now);
            }
            out.write(bytes);
            out.flush();
            sent.addLast(new long[]{System.currentTimeMillis(), bytes.length});
        }

        // frame receiver: '+' starts a frame, '-' takes the next byte literally; other bytes outside a frame
        // (the 00 pings) and frames of other commands (the 2B 3C E1 handshake) are ignored
        void frameByte(int b) throws IOException, InterruptedException {
            if (!escaped && b == '-') {
                escaped = true;
                return;
            }
            boolean literal = escaped;
            escaped = false;
            if (!literal && b == '+') {
                frame.reset();
                state = 1;
                return;
            }
            switch (state) {
                case 1: // command: 01 read, 02 write, 03 long write; 41-43 the same with an access code or address
                    cmd = b;
                    lengthBytes = (b & 0xBF) == 3 ? 2 : (b & 0xBF) == 1 || (b & 0xBF) == 2 ? 1 : 0;
                    state = lengthBytes == 0 ? 0 : 2;
                    remaining = 0;
                    break;
                case 2:
                    remaining = remaining << 8 | b;
                    if (--lengthBytes == 0) state = remaining >= ((cmd & 0x40) != 0 ? 8 : 4) ? 3 : 0;
                    break;
                case 3:
                    if (--remaining == 0) {
                        state = 4;
                        lengthBytes = 2;
                        crc = 0;
                    }
                    break;
                case 4:
                    crc = crc << 8 | b;
                    if (--lengthBytes > 0) return;
                    state = 0;
                    byte[] f = frame.toByteArray();
                    if (crc16(f, f.length) == crc) frameReceived(f);
                    return;
                default:
                    return;
            }
            frame.write(b);
        }

        void frameReceived(byte[] f) throws IOException, InterruptedException {
            int cmd = f[0] & 0xff, start = (cmd == 3 || cmd == 0x43 ? 3 : 2) + ((cmd & 0x40) != 0 ? 4 : 0);
            int id = intOf(Arrays.copyOfRange(f, start, start + 4));
            byte[] data = Arrays.copyOfRange(f, start + 4, f.length);
            if ((cmd & 0xBF) == 1) {
                send(response(id, read(id)), false);
            } else if (id == FLASH_MEM) {
                bmsCommand(data); // no echo of flash_mem: the BMS's answer comes back as its two response values
                for (int response : new int[]{BMS_RESPONSE_0, BMS_RESPONSE_1}) send(response(response, values.get(response)), false);
            } else if (id == COM_SERVICE && intOf(data) == 3) {
                bootloader = true; // the device restarts into its bootloader, no answer
                synchronized (InverterStandIn.this) {
                    firmwarePages.clear();
                }
                System.out.println("inverter: bootloader");
            } else {
                values.put(id, data);
                if (id == COM_SERVICE && intOf(data) == 10) // "prepare WiFi settings": the WiFi board has them ready
                    values.put(hash("wifi.state"), new byte[]{7});
                boolean log = id == ERROR_LOG || logs.containsKey(id);
                send(log ? frame(6, id, logAnswer(id, data)) : response(id, data), false);
            }
        }

        byte[] next(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        // the bootloader's raw exchange (ControlUpdater): 00 -> signature and version; AA AB AC AF n[2] -> n;
        // EE EB EC ED address[4] sum[2] -> 0 (sector erased); AA AB AC AB n[2] {address[4] data[256]}.. crc[4] -> the
        // CRC-32 received; AA AB AC AC crc[4] -> 0 if it is the CRC-32 of the whole image, then back to the firmware
        void bootloaderByte(int b) throws IOException, InterruptedException {
            if (b == 0) {
                int version = string("svnversion").startsWith("2.") ? 0x203D : 0x023D;
                send(new byte[]{0x50, (byte) 0xF7, 0x05, (byte) 0xAB, (byte) (version >> 8), (byte) version}, true);
            } else if (b == 0xEE) {
                byte[] c = next(9);
                int sum = 0xEE;
                for (int i = 0; i < 7; i++) sum += c[i] & 0xff;
                send(new byte[]{(byte) ((sum & 0xFFFF) == ((c[7] & 0xff) << 8 | (c[8] & 0xff)) ? 0 : 1)}, true);
            } else if (b == 0xAA) {
                byte[] c = next(3);
                if (c[0] != (byte) 0xAB || c[1] != (byte) 0xAC) return;
                if (c[2] == (byte) 0xAF) {
                    send(next(2), true);
                } else if (c[2] == (byte) 0xAB) {
                    CRC32 crc = new CRC32();
                    byte[] n = next(2);
                    for (byte x : new byte[]{(byte) 0xAA, (byte) 0xAB, (byte) 0xAC, (byte) 0xAB, n[0], n[1]}) crcUpdate(crc, x);
                    Map<Integer, byte[]> pages = new LinkedHashMap<>();
                    for (int i = 0; i < ((n[0] & 0xff) << 8 | (n[1] & 0xff)); i++) {
                        byte[] page = next(260);
                        for (byte x : page) crcUpdate(crc, x);
                        pages.put(intOf(page), Arrays.copyOfRange(page, 4, 260));
                    }
                    if (intOf(next(4)) == (int) crc.getValue()) synchronized (InverterStandIn.this) {
                        firmwarePages.putAll(pages);
                    }
                    send(be((int) crc.getValue()), true);
                } else if (c[2] == (byte) 0xAC) {
                    CRC32 crc = new CRC32();
                    synchronized (InverterStandIn.this) {
                        for (byte[] page : firmwarePages.values()) for (byte x : page) crcUpdate(crc, x);
                    }
                    boolean ok = intOf(next(4)) == (int) crc.getValue();
                    send(new byte[]{(byte) (ok ? 0 : 1)}, true);
                    if (ok) {
                        bootloader = false;
                        System.out.println("inverter: firmware written, restart");
                    }
                }
            }
        }
    }

    // the bootloader's CRC-32 takes each byte as a 32-bit word with three leading zero bytes
    static void crcUpdate(CRC32 crc, byte b) {
        crc.update(new byte[]{0, 0, 0, b});
    }

    // ---- the old AT/PT/NT models over HTTP ----

    void startHttp(InetSocketAddress address) throws IOException {
        http = HttpServer.create(address, 0);
        BasicAuthenticator customer = new BasicAuthenticator("inverter") {
            public boolean checkCredentials(String user, String password) {
                return user.equals("customer") && password.equals("********");
            }
        };
        HttpContext ajax = http.createContext("/data/ajax.txt", ex -> reply(ex, ajax()));
        HttpContext log = http.createContext("/data/log.txt", ex -> reply(ex, log(ex.getRequestURI())));
        ajax.setAuthenticator(customer);
        log.setAuthenticator(customer);
        http.start();
    }

    static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String number(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    // live values, ';'-separated, at the places ClientThread reads them for the model (kW for PT)
    String ajax() {
        long now = now();
        double[] c = model.at(now);
        double pdc = c[PDC_A] + c[PDC_B], pac = 0.96 * pdc, eac = 0.96 * (model.dayTotal(now / DAY)[PDC_A] + model.dayTotal(now / DAY)[PDC_B]);
        String[] f = new String[22];
        Arrays.fill(f, "0");
        f[2] = httpModel + " 5000";
        f[4] = number(c[UDC_A]);
        f[13] = number(eac);
        if (httpModel.equals("AT")) {
            f[8] = number(pdc);
            f[9] = number(pac);
        } else if (httpModel.equals("PT")) {
            f[12] = number(pdc / 1000);
            f[13] = number(pac * 0.34 / 1000);
            f[14] = number(pac * 0.33 / 1000);
            f[15] = number(pac * 0.33 / 1000);
            f[21] = number(eac);
        } else {
            f[0] = number(pdc) + "W";
            f[1] = number(pac) + "W";
            f[5] = number(c[UAC_1]);
        }
        return String.join(";", f) + ";";
    }

    // log lines "dd.MM.yyyy;HH:mm;..." (UTC) from SZ to EZ, after a header line: TYPE 1 events, 3 five minutes
    // (Pdc;Udc;Idc;Pac;Uac;Iac;Temp), 4 days, 5 months, 6 years (Eac in Wh)
    String log(URI uri) {
        Map<String, Long> q = new HashMap<>();
        for (String p : uri.getQuery().split("&")) {
            String[] kv = p.split("=");
            if (kv.length == 2 && kv[1].matches("\\d+.*")) q.put(kv[0], Long.parseLong(kv[1].replaceAll("\\D.*", "")));
        }
        long type = q.getOrDefault("TYPE", 0L), from = Math.max(q.getOrDefault("SZ", 0L), model.installed);
        long to = Math.min(q.getOrDefault("EZ", 0L), now());
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy;HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder body = new StringBuilder(type == 1 ? "Datum;Zeit;Meldung\n" : "Datum;Zeit;Werte\n");
        int lines = 0;
        if (type == 1) {
            for (long d = Math.floorDiv(to, DAY); d >= Math.floorDiv(from, DAY); d--)
                for (int[] e : model.events(d))
                    if (e[1] >= from && e[1] <= to) {
                        body.append(format.format(e[1] * 1000L)).append(";Fault ").append(e[0])
                                .append(e[0] == POWER_LIMIT ? " power limit" : " battery empty").append('\n');
                        lines++;
                    }
        } else if (type >= 3 && type <= 6) {
            int period = (int) type - 2;
            for (long t = periodStart(period, to); t >= from; t = previous(period, t), lines++) {
                body.append(format.format(t * 1000L));
                if (period == 1) {
                    double[] c = model.day(t / DAY)[(int) (t % DAY / SLOT)];
                    double pdc = c[PDC_A] + c[PDC_B];
                    for (double v : new double[]{pdc, c[UDC_A], c[UDC_A] > 0 ? pdc / c[UDC_A] : 0, 0.96 * pdc,
                            c[UAC_1], 0.96 * pdc / c[UAC_1], c[TEMP]})
                        body.append(';').append(number(v));
                } else {
                    body.append(';').append(number(0.96 * (model.logValue(period, PDC_A, t) + model.logValue(period, PDC_B, t))));
                }
                body.append('\n');
            }
        }
        return lines == 0 ? "Keine Daten vorhanden" : body.toString();
    }
}
