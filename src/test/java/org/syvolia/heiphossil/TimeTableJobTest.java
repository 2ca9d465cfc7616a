package org.syvolia.heiphossil;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;

public class TimeTableJobTest extends AppTest {

    void openNode(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Parameter p = (Parameter) list.getAdapter().getItem(i);
            if (p.id.equals(id)) {
                list.performItemClick(null, i, i);
                runUntil(300, () -> false);
                return;
            }
        }
        throw new AssertionError("no " + id);
    }

    @Test
    public void probe() {
        connect();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(2).select();
        runUntil(500, () -> false);
        PlaceholderFragment f = activity.getCurrentFragment();
        ListView root = f.getView().findViewById(R.id.listView2);
        System.out.println("PROBE root items " + root.getAdapter().getCount());
        openNode(root, "power_mng");
        ListView list = f.vf.getCurrentView().findViewById(R.id.paramListView);
        System.out.println("PROBE power_mng items " + list.getAdapter().getCount());
        openNode(list, "injected_time_table_node");
        runUntil(5000, () -> false);
        System.out.println("PROBE flipper " + activity.update_flipper.getDisplayedChild() + " slots " + activity.scheduleDataByParameter.size());
        RecyclerView rv = f.getView().findViewById(R.id.schedule_recycler_view);
        System.out.println("PROBE rv " + rv.getChildCount() + " shown " + rv.isShown());
    }
}
