package org.syvolia.heiphossil;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import org.syvolia.heiphossil.json.JSONObject;
import org.syvolia.heiphossil.json.JSONParameter;
import org.syvolia.heiphossil.json.JSONTokener;
import org.syvolia.heiphossil.schedule.ScheduleData;

import unnamed.ClientThread;

@SuppressLint("ValidFragment")
public class MainActivity
    extends AppCompatActivity
    implements OnCustomButtonListener,
        AdapterView.OnItemClickListener,
        Animator.Invalidater,
        DialogDoneListener {

    public DrawerLayout drawerLayout;

    public ClientThread client          = null;
    public Thread       workerThread    = null;
    public Thread       animatorThread  = null;

    public ActionMenuItemView refresh_menu_item;

    public GoogleApiClient googleApiClient;

    public boolean          autoRefreshEnabled = false;
    public int              SNreceived = 0;

    public StringBuilder logBuilder = new StringBuilder();

    public LinkedHashMap <Parameter, ScheduleData> scheduleDataByParameter = new LinkedHashMap<Parameter, ScheduleData>();
    public ArrayList <Parameter> pendingParameters = new ArrayList<Parameter>();

    public final Parameter getParameterByHash(int hashCode, ArrayList<Parameter> parameters) {
        Parameter p;
        for (Parameter pp : parameters) {
            if (pp == null) continue;
            if (pp.hash_code == hashCode) return pp;
            if (pp.children_array != null) {
                p = getParameterByHash(hashCode, pp.children_array);
                if (p != null) return p;
            }

        }
        return null;
    }

    public INVERTER_CLASS inverterClass = INVERTER_CLASS.xpt;

    // MurmurHash3-style 32-bit hash over the string's bytes
    public static int hashString(String key) {
        int wordsNum = key.length()/4;
        byte[] bytes = key.getBytes();
        final int c1 = 0xcc9e2d51;
        final int c2 = 0x1b873593;
        int hash = 14376685;
        for (int i=0; i < wordsNum; i += 1) {
            int k = readInt(bytes, i);
            k *= c1;
            k = rotateRight(k, 15);
            k *= c2;

            hash ^= k;
            hash = rotateRight(hash, 13) * 5 -  430675100;
        }

        int i = key.length() - 1;
        int k = 0;
        switch(key.length() & 0x03) {
            case 3:
                k ^= (bytes[i]) << 16;
                i--;
            case 2:
                k ^= (bytes[i]) << 8;
                i--;
            case 1:
                k ^= (bytes[i]);
                k *= c1;
                k = rotateRight(k, 15);
                k *= c2;
                hash ^= k;
        }

        hash ^= key.length();
        hash = finalizeHash(hash);

        return hash;
    }

    // Reads the little-endian 32-bit word with the given word index
    public static int readInt(byte[] array, int chunkIndex) {
        int i0 = chunkIndex*4;
        return (array[i0] & 0xFF) | ((array[i0+1] & 0xFF) << 8) | ((array[i0+2] & 0xFF) << 16) | ((array[i0+3] &0xFF) << 24);
    }

    public SelectPair[] array_5min_select = {
            new SelectPair(  0, "Pdc A [W]"       , 1353990593, false,     1.0f, 0x23, 0xFF996633),
            new SelectPair(  1, "Pdc B [W]"       , 491337738, false,     1.0f, 0x23, 0xFF006666),
            new SelectPair(  2, "Pdc [W]"         , 0, false,     1.0f, 0x23, 0xFF00664C),

            new SelectPair(  3, "Udc A [V]"       , 1923924159, false,     1.0f, 0x3F, 0xFFC61775),
            new SelectPair(  4, "Udc B [V]"       , 262313318, false,     1.0f, 0x23, 0xFF770E48),

            new SelectPair(  5, "Pac 1 [W]"       , 562534405, false,     1.0f, 0x223, 0xFF660000),
            new SelectPair(  6, "Pac 2 [W]"       , 1431146478, false,     1.0f, 0x223, 0xFF990000),
            new SelectPair(  7, "Pac 3 [W]"       , -493083413, false,     1.0f, 0x223, 0xFFCC0000),
            new SelectPair(  8, "Pac [W]"         , 1721565950, true ,     1.0f, 0x23F, 0xFFFF0000),

            new SelectPair(  9, "Uac 1 [V]"       , 1410453019, false,     1.0f, 0x23F, 0xFF006600),
            new SelectPair( 10, "Uac 2 [V]"       , 1216369338, false,     1.0f, 0x223, 0xFF009900),
            new SelectPair( 11, "Uac 3 [V]"       , 156957352, false,     1.0f, 0x223, 0xFF00CC00),

            new SelectPair( 12, "Temp [\u00B0C]"       , -143793083, false, 1.0f, 0x23F, 0xFF335666),
            new SelectPair( 13, "Temp2 [\u00B0C]"      , 321562398, false, 1.0f, 0x022, 0xFF338656),
            new SelectPair( 14, "Temp bat [\u00B0C]"   , -739684757, false, 1.0f, 0x222, 0xFF33B646),

            new SelectPair( 15, "Pbat [W]"        , -874851563, false,     1.0f, 0x222, 0xFF660099),
            new SelectPair( 16, "Ubat [V]"        , 105792320, false,     1.0f, 0x222, 0xFF777543),
            new SelectPair( 17, "SOC [%]"         , 1385412200, false,   100.0f, 0x222, 0xFFE5880D),
            new SelectPair( 18, "SOC targ [%]"    , 1992925373, false,   100.0f, 0x222, 0xFFA56209),
            new SelectPair( 19, ""    ,               -1480128277, false,   1.0f, 0x020, 0x00000000),
            new SelectPair( 20, "Pload [W]"       , 0 , false,   1.0f, 0x222, 0xFF0000FF),
            new SelectPair( 21, "Pgrid feed [W]"  , -1509915991, false,   -1.0f, 0x222, 0xFF3366FF),
            new SelectPair( 22, "Pgrid load [W]"  , -1840784487, false,    1.0f, 0x222, 0xFF3399FF),
            new SelectPair( 23, "Pgrid [W]"       , 0 , false,   1.0f, 0x222, 0xFF33CCFF),
            new SelectPair( 24, "Pext [W]"        , 956735952, false,     1.0f, 0x223, 0xFF00AA00),

            new SelectPair( 25, "Edc A [Wh]"      , -51058803, false,     1.0f, 0x043, 0xFF996633),
            new SelectPair( 26, "Edc B [Wh]"      , 233923806, false,     1.0f, 0x043, 0xFF006666),
            new SelectPair( 27, "Edc [Wh]"        , 0, false,     1.0f, 0x043, 0xFF556644),

            new SelectPair( 28, "Eac [Wh]"        , -531875584, false,     1.0f, 0x25F, 0xFFFF0000),

            new SelectPair( 29, ""                , -898800526, false,    1.0f, 0x040, 0x00000000),
            new SelectPair( 30, "Eload [Wh]"      , 0, false,     1.0f, 0x242, 0xFF0000FF),
            new SelectPair( 31, "Egrid feed [Wh]" , -1307764010, false,    -1.0f, 0x242, 0xFF3366FF),
            new SelectPair( 32, "Egrid load [Wh]" , 96980913 , false,    1.0f, 0x242, 0xFF3399FF),
            new SelectPair( 33, "Autarky [%]"     , 0 , false,  100.0f, 0x242, 0xFFFF0000),
            new SelectPair( 34, "Self-consum [%]" , 0 , false,  100.0f, 0x242, 0xFF0000FF),
            new SelectPair( 35, "Self-consum [Wh]", 0 , false,    1.0f, 0x242, 0xFFFF00FF),
            new SelectPair( 36, "Eext [Wh]"       , 1621730610, false,     1.0f, 0x243, 0xFF00AA00),

            new SelectPair( 37, "Edc A [kWh]"     , 789211925, false,  0.001f, 0x083, 0xFF996633),
            new SelectPair( 38, "Edc B [kWh]"     , 1801082562, false,  0.001f, 0x083, 0xFF006666),
            new SelectPair( 39, "Edc [kWh]"       , 0, false,    1.0f, 0x083, 0xFF556644),
            new SelectPair( 40, "Eac [kWh]"       , -226278942, false,  0.001f, 0x29F, 0xFFFF0000),
            new SelectPair( 41, ""                , 1125452241, false,  0.001f, 0x080, 0x00000000),
            new SelectPair( 42, "Eload [kWh]"     , 1125452241, false,    1.0f, 0x282, 0xFF0000FF),
            new SelectPair( 43, "Egrid feed [kWh]", -1843816466, false, -0.001f, 0x282, 0xFF3366FF),
            new SelectPair( 44, "Egrid load [kWh]", 1563742365, false,  0.001f, 0x282, 0xFF3399FF),
            new SelectPair( 45, "Autarky [%]"     , 0, false,  100.0f, 0x282, 0xFFFF0000),
            new SelectPair( 46, "Self-consum [%]" , 0, false,  100.0f, 0x282, 0xFF0000FF),
            new SelectPair( 47, "Self-consum [kWh]",0, false,    1.0f, 0x282, 0xFFFF00FF),
            new SelectPair( 48, "Eext [kWh]"      , -455343094, false,  0.001f, 0x283, 0xFF00AA00),

            new SelectPair( 49, "Edc A [kWh]"     , 1276431484, false,  0.001f, 0x103, 0xFF996633),
            new SelectPair( 50, "Edc B [kWh]"     , 887925194, false,  0.001f, 0x103, 0xFF006666),
            new SelectPair( 51, "Edc [kWh]"       , 0, false,    1.0f, 0x103, 0xFF556644),
            new SelectPair( 52, "Eac [kWh]"       , 1891466310, false,  0.001f, 0x31F, 0xFFFF0000),
            new SelectPair( 53, ""                , -436482961, false,  0.001f, 0x100, 0x00000000),
            new SelectPair( 54, "Eload [kWh]"     , 0, false,    1.0f, 0x302, 0xFF0000FF),
            new SelectPair( 55, "Egrid feed [kWh]", 431494386, false, -0.001f, 0x302, 0xFF3366FF),
            new SelectPair( 56, "Egrid load [kWh]", -983633106, false,  0.001f, 0x302, 0xFF3399FF),
            new SelectPair( 57, "Autarky [%]"     , 0, false,  100.0f, 0x302, 0xFFFF0000),
            new SelectPair( 58, "Self-consum [%]" , 0, false,  100.0f, 0x302, 0xFF0000FF),
            new SelectPair( 59, "Self-consum [kWh]",0, false,    1.0f, 0x302, 0xFFFF00FF),
            new SelectPair( 60, "Eext [kWh]"      , 1318950310, false,  0.001f, 0x303, 0xFF00AA00),

            new SelectPair( 61, "Eac [Wh]"        , 0, false,     1.0f, 0x01C, 0xFF000099),
            new SelectPair( 62, "Eac day [Wh]"    , 0, false,     1.0f, 0x01C, 0xFF0000FF),
            new SelectPair( 63, "UL12 [V]"        , 0, false,     1.0f, 0x01C, 0xFF9999FF),
            new SelectPair( 64, "UL23 [V]"        , 0, false,     1.0f, 0x01C, 0xFFFF0099),
            new SelectPair( 65, "UL31 [V]"        , 0, false,     1.0f, 0x01C, 0xFF003399),
            new SelectPair( 66, "Irrad"           , 0, false,     1.0f, 0x01C, 0xFF660099),
            new SelectPair( 67, "Iac [A]"         , 0, false,     1.0f, 0x01C, 0xFF9900CC),
            new SelectPair( 68, "Idc [A]"         , 0, false,     1.0f, 0x01C, 0xFF9966FF),
            new SelectPair( 69, "Pac min [W]"     , 0, false,     1.0f, 0x01C, 0xFF3366FF),
            new SelectPair( 70, "Pac max [W]"     , 0, false,     1.0f, 0x01C, 0xFF99FFCC)
    };

    public SelectPair[] array_extras = {
            new SelectPair( 0, "Pdc forecast [W]"   , -546397919, false, 1.0f, 0x023, 0xFF44A12A),
            new SelectPair( 0, "Pdc max [W]"        , 990669395, false, 1.0f, 0x023, 0xFFDAA17C),
            new SelectPair( 0, "Pload forecast [W]" , -1647761494, false, 1.0f, 0x222, 0xFF335666),
            new SelectPair( 0, "Pext forecast [W]"  , -563546579, false, 1.0f, 0x023, 0xFF660099)
    };

    public ViewFlipper home_switcher = null;
    public ViewFlipper update_flipper = null;

    public PasswordDialog     passwordDialog = null;
    public String                 password = "";

    public String[] keyChunks = {
            "YOUR_PLAY_LICENSE_KEY_PART_1",
            "YOUR_PLAY_LICENSE_KEY_PART_2",
            "YOUR_PLAY_LICENSE_KEY_PART_3",
            "YOUR_PLAY_LICENSE_KEY_PART_4",
            "YOUR_PLAY_LICENSE_KEY_PART_5",
            "YOUR_PLAY_LICENSE_KEY_PART_6"
    };

    public BatteryCell batteryCell0 = new BatteryCell();
    public BatteryCell batteryCell1 = new BatteryCell();
    public BatteryCell batteryCell   = new BatteryCell();
    public float[] floatsA        = new float[48];
    public float[] floatsB        = new float[48];
    public float[] cellVoltages   = new float[48];
    public float[] floatsD        = new float[48];
    public float forecastScale = 1.0f;
    public float forecastCap   = 6000.0f;

    public JSONObject jsonRoot = null;

    public ArrayList<JSONParameter> controlParams = new ArrayList<>();
    public int                      controlCount  = 0;

    public String getJsonValue(String hash_code_str) {
        if (jsonRoot == null) return null;
        String rval = null;
        try {
            JSONObject j = jsonRoot.getJSONObject(hash_code_str);
            if (j != null) {
                rval = j.getString("value");
            }
        } catch (Exception e) {
            return null;
        }
        return rval;
    }

    public int queueAllParameters(ArrayList<Parameter> parameters) {
        int n = 0;
        for (Parameter p: parameters) {
            if (p.children_array != null) {
                n += queueAllParameters(p.children_array);
            } else {
                // Skip logger parameters and those that are not both readable and writable
                if (   !p.id.startsWith("logger.")
                        && p.isWriteAllowed() && p.isReadAllowed()
                        ) {
                    client.enqueueParameter(p);
                    n++;
                }
            }
        }
        return n;
    }

    public final Parameter findById(String id, ArrayList<Parameter> parameters) {
        Parameter par;
        for (Parameter p: parameters) {
            if (p == null) continue;
            if (p.id.equals(id)) {
                return p;
            }
            if (p.children_array != null) {
                par = findById(id, p.children_array);
                if (par != null) {
                    return par;
                }
            }
        }
        return null;
    }

    public TextView logView = null;

    public TreeMap<Parameter, String> reportByParameter = new TreeMap<Parameter, String>(new Comparator<Parameter>() {
        @Override
        public int compare(Parameter aa, Parameter ab) {
            return (aa.order > ab.order ? 1 : -1);
        }
    });
    public HashMap<Parameter, String> pendingReport = new HashMap<>();

    public final void importFromUri(Uri uri) {
        autoRefreshEnabled = true;

        addLog(null);
        Thread importer = new Thread(new Runnable() {
            @Override
            public void run() {
                addLog(null);
                InputStream in_stream;
                try {
                    in_stream = getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    addLog("File " + uri + " not found.\n");
                    return;
                }

                // read parameters
                int nProgressUnits;
                nProgressUnits = queueAllParameters(parameters);

                addLog("Read parameters\n");

                JSONObject jsonObject = new JSONObject(new JSONTokener(in_stream));

                int i = 0;

                String sKey;
                Parameter par;
                JSONObject jObj;
                Parameter confname = getParameterById(1757152077);
                String config_name;
                String config_filename = uri.getPath();
                config_filename = config_filename.replace("\\", "/");
                if (config_filename.contains(".json")) {
                    config_name = config_filename.substring(0,config_filename.lastIndexOf(".json"));
                } else {
                    config_name = config_filename;
                }
                if (config_name.contains("/")) {
                    config_name = config_name.substring(config_name.lastIndexOf("/")+1);
                }
                confname.setValue(config_name);
                confname.isUserChanged = true;

                for (Iterator iter = jsonObject.keys(); iter.hasNext();) {
                    sKey = (String)iter.next();
                    par = getParameterById(sKey);
                    if (par == null) continue;
                    if (par.hash_code == 1757152077) continue;
                    if (par.id.startsWith("logger.")) continue;
                    addParameterToRequestQueue(par);

                    jObj     = (JSONObject)jsonObject.get(sKey);
                    switch (par.type) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 11:
                            int x = jObj.getInt("value");
                            par.setValue(x);
                            break;
                        case 6:
                            double f = jObj.getDouble("value");
                            par.setValue((float) f);
                            break;
                        case 9:
                            par.setValue(jObj.getString("value"));
                            break;
                        case 10:
                            boolean b = jObj.getBoolean("value");
                            if (b)
                                par.setValue(1);
                            else
                                par.setValue(0);
                            break;
                        default:
                            break;
                    }
                    par.isUserChanged = true;

                    i++;
                    addLog("\r" + i);
                }
                addLog(" done\n");

                addLog("Synchronize parameters\n");


                long t0 = System.currentTimeMillis();
                long t1 = 0;
                int unsynchronized_parameters=0;
                int unsynchronized_parameters1=0;
                do {
                    unsynchronized_parameters = 0;
                    for (Parameter p: client.parameterQueue) {
                        if (p.isUserChanged) unsynchronized_parameters++;
                    }
                    if (unsynchronized_parameters1 != unsynchronized_parameters) {
                        t0 = System.currentTimeMillis();
                        unsynchronized_parameters1 = unsynchronized_parameters;
                    }

                    addLog("\r" + (nProgressUnits - unsynchronized_parameters) +
                            " of " + nProgressUnits + String.format(" (%1.1f s)",t1/1000.0f));

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    t1 = System.currentTimeMillis() - t0;
                } while ((unsynchronized_parameters != 0) && (t1 < 30000));

                addLog(" done\n");

                if (unsynchronized_parameters != 0) {
                    addLog("Warning: not all parameters are synchronized:\n");
                    for (Parameter p: client.parameterQueue) {
                        if (p.isUserChanged) addLog(p.id + "\n");
                    }
                }

                autoRefreshEnabled = false;
                clearRequestQueue();
            }
        });
        importer.start();
    }

    // Each cell takes 4 bytes: temperature, voltage (low, high byte, mV), then one status byte
    public BatteryCell extractBatteryCell(Parameter param, int index) {
        if (param.array == null) return batteryCell0;
        if (param.array.length != 96) return batteryCell0;
        int i = index*4;
        batteryCell0.h = param.array[i++];
        if (batteryCell0.h > 127) batteryCell0.h -= 256;

        int voltage = ((int) param.array[i++] | ((int) param.array[i++] << 8));

        batteryCell0.b = voltage/1000.0f;
        batteryCell0.a =   param.array[i++];
        if (param.children_array != null) {
            if (param.children_array.size() > 0) {
                if (param.children_array.get(0).array != null) {
                    if (param.children_array.get(0).array.length == 96) {
                        batteryCell0.j = param.children_array.get(0).array[i - 4];
                    }
                }
            }
        }
        return batteryCell0;
    }

    public void fillBatteryCell(Parameter p, BatteryCell cell) {
        if (p.array == null || p.array.length != 48) {
            cell.u = 0;
            cell.v = 0;
            cell.w = 0;
            cell.x = 0;
            cell.q = 0;
            cell.r = 0;
            cell.s = 0;
            cell.t = 0;
            cell.m = 0;
            cell.n = 0;
            cell.o = 0;
            cell.p = 0;
            return;
        }
        cell.u = Parameter.extractFromArray(p.array, 0, 1);
        cell.v = Parameter.extractFromArray(p.array, 12, 1);
        cell.w = Parameter.extractFromArray(p.array, 24, 1);
        cell.x = Parameter.extractFromArray(p.array, 36, 1);
        cell.q = Parameter.extractFromArray(p.array, 4, 4);
        cell.r = Parameter.extractFromArray(p.array, 16, 4);
        cell.s = Parameter.extractFromArray(p.array, 28, 4);
        cell.t = Parameter.extractFromArray(p.array, 40, 4);
        cell.m = Float.intBitsToFloat(Parameter.extractFromArray(p.array, 8, 4));
        cell.n = Float.intBitsToFloat(Parameter.extractFromArray(p.array, 20, 4));
        cell.o = Float.intBitsToFloat(Parameter.extractFromArray(p.array, 32, 4));
        cell.p = Float.intBitsToFloat(Parameter.extractFromArray(p.array, 44, 4));
    }

    public ArrayList<Parameter> parameters = new ArrayList<Parameter>();

}
