package org.syvolia.heiphossil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.junit.Test;

/** The grid norm check's verdict (checkResourceParametersEnhanced) against the device. */
public class NormCheckTest extends AppTest {

    TextView log;

    @Test
    public void differingValuesAreReportedMatchingDevicePasses() {
        connect();
        activity.setPassword(null, "heiphoss"); // the report names the parameters by id
        log = activity.findViewById(R.id.textView12);
        String rpm = "nsm.rpm = " + activity.getParameterById("nsm.rpm").getEdit();

        String report = check(false);
        assertTrue(report, report.contains(rpm + " (norm 3)"));
        assertTrue(report, report.contains("buf_v_control.power_reduction_max_solar = 0 (default 6000.0)"));

        // the device takes the norm's values
        activity.importResourceParameters(R.raw.de_vde_ar_n_4105, log, false);
        assertTrue(runUntil(60000, () -> log.getText().toString().matches("(?s).*Synchronize parameters.* done\n")));
        rpm = "nsm.rpm = " + activity.getParameterById("nsm.rpm").getEdit();
        report = check(false);
        assertFalse(report, report.contains("(norm"));
        assertFalse(report, report.contains(rpm));

        // the detailed check also lists the values that match the norm
        report = check(true);
        assertTrue(report, report.contains(rpm + "\n"));
        assertFalse(report, report.contains("(norm"));
    }

    String check(boolean detailed) {
        log.setText("");
        activity.checkResourceParametersEnhanced(R.raw.de_vde_ar_n_4105, detailed);
        assertTrue(runUntil(60000, () -> log.getText().toString().endsWith("\ndone\n")));
        return log.getText().toString();
    }
}
