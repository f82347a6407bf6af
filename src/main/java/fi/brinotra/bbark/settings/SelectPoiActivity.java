/*
 * Lets the user pick a point of interest from the targets, grouped by folder under sticky headers.
 * A tap on a target returns its UUID string under the extra "uuid" with RESULT_OK and closes the
 * activity. Long clicks and group taps do nothing.
 */
package fi.brinotra.bbark.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetGroup;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.widget.TargetListAdapter;

import org.zakariya.stickyheaders.PatchedStickyHeaderLayoutManager;

public class SelectPoiActivity extends BBarkActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TargetManager tm = TargetManager.getInstance();
        // Without an initialized TargetManager it closes at once, before any layout is set and
        // without setting a result.
        if (!tm.isInitialized()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_select_poi);

        final TargetListAdapter adapter =
                new TargetListAdapter(R.layout.group_target_list_no_show_switch,
                        R.layout.item_target_list_no_show_switch);

        // Shows folders as groups, including empty ones, and only points of interest.
        adapter.addFoldersAsGroups(TargetListAdapter.ADD_GROUPS_SHOW_EMPTY
                        | TargetListAdapter.ADD_GROUPS_ONLY_POI);

        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new PatchedStickyHeaderLayoutManager());
        list.setAdapter(adapter);

        adapter.addListener(new TargetListAdapter.Listener() {
            @Override
            public void onTargetViewClick(TargetBase target, int position) {
                Intent result = new Intent();
                result.putExtra("uuid", target.getUUID().toString());
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public boolean onTargetLongClick(TargetBase target) {
                // Returning false leaves long presses unhandled; group taps below have no action.
                return false;
            }

            @Override
            public void onGroupViewClick(TargetGroup holder, int position) {

            }

            @Override
            public boolean onGroupLongClick(TargetGroup holder) {
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter and its rows so they stop listening to the targets.
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        // The early finish in onCreate skips setContentView, so the list can be missing here.
        if (list != null) {
            list.setAdapter(null);
        }
        super.onDestroy();
    }
}
