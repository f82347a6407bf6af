/*
 * Shows the area tags saved in Settings.omaRiistaTags as a list, each with the login state and map
 * name that MapManager reports for it. The AreaIdQuery dialog calls addArea on its target
 * fragment. addArea inserts a pending row in sorted position, saves the tag set and asks
 * MapManager to refresh, and Adapter.update then pulls in the new status. Deleting a row, by swipe
 * or context menu, sets a flag on it and shows an undo bar. A Handler timer two seconds later
 * drops the row and its stored tag unless undo has cleared the flag. The context menu needs a
 * long-click to record the row position before onContextItemSelected reads it.
 */
package fi.brinotra.bbark.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class OmaRiistaPreferencesFragment extends Fragment {

    /**
     * Bit OR-ed into an item's status next to the login state; 16 lies above the values 0 to 2
     * that bind turns into text, so masking it in or out leaves the login state intact.
     */
    private static final int LOGIN_DELETION_PENDING = 16;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list from the stored tags, wires the add button to the dialog, and enables
        // both ways of deleting: long-press menu and right swipe.
        View v = inflater.inflate(R.layout.fragment_oma_riista, container, false);
        RecyclerView listView = v.findViewById(R.id.areas);
        TextView descriptionView = v.findViewById(R.id.description);
        // The description text from the layout is parsed again as HTML, and LinkMovementMethod
        // makes its links clickable.
        descriptionView.setText(Util.stringToHtml(descriptionView.getText().toString()));
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        v.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AreaIdQuery dlg = new AreaIdQuery();
                // The target fragment is how the dialog reaches this instance to call addArea.
                dlg.setTargetFragment(OmaRiistaPreferencesFragment.this, AREA_ID_REQUEST);
                dlg.show(getFragmentManager(), "areaId");
            }
        });
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The menu only appears from a card's long-click, which stores the row position first.
        registerForContextMenu(listView);
        new ItemTouchHelper(new HelperCallback()).attachToRecyclerView(listView);
        return v;
    }

    void addArea(String areaId) {
        // Null or empty input is ignored; a tag already listed, compared ignoring case, is
        // rejected by addPendingArea before the settings are touched.
        if (areaId != null && !areaId.isEmpty() && adapter.addPendingArea(areaId)) {
            // get can return null when no tag has been saved yet, so a fresh set is started.
            Set<String> ids = Settings.getInstance().omaRiistaTags.get();
            if (ids == null) {
                ids = new HashSet<>();
            }
            ids.add(areaId);
            Settings.getInstance().omaRiistaTags.set(ids);

            // Once the maps are refreshed, update replaces the pending row's "please wait" state
            // with the reported login state and name.
            MapManager.getInstance().refreshMaps(new MapManager.Listener() {
                @Override
                public void mapsUpdated() {
                    adapter.update();
                }
            });
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A dialog recreated by the fragment manager under the tag "areaId" is pointed at this
        // instance again, so its add button reaches this fragment's adapter.
        Fragment f = getFragmentManager().findFragmentByTag("areaId");
        if (f != null) {
            f.setTargetFragment(this, AREA_ID_REQUEST);
        }
    }

    private void setPositionForContextMenu(int position) {
        contextPosition = position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means no long-click recorded a row; the reset keeps a later menu from deleting a
        // stale position.
        if (item.getItemId() == R.id.action_delete && contextPosition >= 0) {
            adapter.remove(contextPosition);
            contextPosition = -1;
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        /**
         * One row: the tag as entered, the map name once known, and the login state possibly OR-ed
         * with LOGIN_DELETION_PENDING.
         */
        private class Item implements Comparable<Item> {
            String tag;
            String name;
            int status;

            Item(String tag, int status) {
                this.tag = tag;
                this.name = null;
                this.status = status;
            }

            /**
             * With no info from MapManager the row starts at status 0, shown as "please wait".
             */
            Item(String tag, MapManager.OmaRiistaInfo info) {
                this.tag = tag;
                if (info == null) {
                    this.name = null;
                    this.status = 0;
                } else {
                    this.name = info.getMapName();
                    this.status = info.getLoginState();
                }
            }

            @Override
            public int compareTo(@NonNull Item item) {
                // Case-insensitive order, the same one addPendingArea uses, so sorting and
                // insertion agree.
                return tag.compareToIgnoreCase(item.tag);
            }
        }

        private ArrayList<Item> items = new ArrayList<>();

        /**
         * Rows are built from the saved tags and sorted once; later inserts keep that order
         * themselves.
         */
        Adapter() {
            Set<String> tags = Settings.getInstance().omaRiistaTags.get();
            if (tags != null) {
                for(String tag: tags) {
                    items.add(new Item(tag, MapManager.getInstance().getOmaRiistaStatus(tag)));
                }
            }
            Collections.sort(items);
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getActivity()).inflate(R.layout.item_oma_riista, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Finds the insertion index by counting rows that sort before areaId. Example: rows "ABC"
         * and "XYZ", adding "lmn": only "ABC" is smaller, so idx is 1 and the list stays sorted.
         * "abc" would match "ABC" and return false.
         */
        boolean addPendingArea(String areaId) {
            int idx = 0;
            for (Item i: items) {
                if (i.tag.equalsIgnoreCase(areaId)) {
                    return false;
                }
                if (i.tag.compareToIgnoreCase(areaId) < 0) {
                    idx++;
                }
            }
            items.add(idx, new Item(areaId, 0));
            notifyItemInserted(idx);
            return true;
        }

        /**
         * Created with the adapter, so timers run on that thread; each timer is tagged with its
         * Item as token.
         */
        private final Handler handler = new Handler();

        /**
         * Deletion is deferred: the flag makes bind show the undo bar, and the row is removed only
         * if the flag is still set 2000 ms of uptime later.
         */
        void remove(int position) {
            final Item item = items.get(position);
            item.status |= LOGIN_DELETION_PENDING;
            notifyItemChanged(position);
            // An earlier timer for the same item, left by a delete and undo, is replaced.
            handler.removeCallbacksAndMessages(item);
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Undo cleared the flag, so the row and the stored tag stay.
                    if ((item.status & LOGIN_DELETION_PENDING) != 0) {
                        // Looked up again because inserts or removals during the delay can shift
                        // positions; Item has no equals override, so indexOf matches this very
                        // object.
                        int pos = items.indexOf(item);
                        if (pos >= 0) {
                            items.remove(pos);
                            notifyItemRemoved(pos);
                            Set<String> ids = Settings.getInstance().omaRiistaTags.get();
                            if (ids != null) {
                                ids.remove(item.tag);
                                Settings.getInstance().omaRiistaTags.set(ids);

                                // No listener, since the row is already gone from the list.
                                MapManager.getInstance().refreshMaps(null);
                            }
                        }
                    }
                }
            }, item, SystemClock.uptimeMillis() + 2000);
        }

        /**
         * Recomputes each row's status from MapManager but carries over the deletion flag, and
         * notifies only rows that changed. Example: status 17 (pending plus state 1), new state 2
         * gives 2|16 = 18, so the row is rebound. A name is only replaced when info exists.
         */
        void update() {
            MapManager mm = MapManager.getInstance();
            int pos = 0;
            for (Item i: items) {
                MapManager.OmaRiistaInfo info = mm.getOmaRiistaStatus(i.tag);
                boolean changed = false;
                int status = info == null ? 0 : info.getLoginState();
                status |= i.status & LOGIN_DELETION_PENDING;
                if (status != i.status) {
                    i.status = status;
                    changed = true;
                }
                if (info != null && !Util.equal(info.getMapName(), i.name)) {
                    i.name = info.getMapName();
                    changed = true;
                }
                if (changed) {
                    notifyItemChanged(pos);
                }
                pos++;
            }
        }
    }

    private class HelperCallback extends ItemTouchHelper.SimpleCallback {
        HelperCallback() {
            // No drag directions, and right is the only swipe direction.
            super(0, ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder p, @NonNull RecyclerView.ViewHolder t) {
            return false;
        }
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // The row stays in the list; the deletion flag makes bind hide the card and show undo.
            adapter.remove(viewHolder.getAdapterPosition());
        }
        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Swipe movement and clearing apply only to the card, so the trash and undo views
            // underneath stay in place.
            getDefaultUIUtil().clearView(((Holder)viewHolder).getSwipableView());
        }
        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            // The holder is null when the swipe ends.
            if (viewHolder != null) {
                getDefaultUIUtil().onSelected(((Holder) viewHolder).getSwipableView());
            }
        }
        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            getDefaultUIUtil().onDraw(c, recyclerView, ((Holder) viewHolder).getSwipableView(), dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            getDefaultUIUtil().onDrawOver(c, recyclerView, ((Holder) viewHolder).getSwipableView(), dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Binds one row and handles its undo button and long-press menu.
     */
    private class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        private View v;
        private Adapter.Item item;

        Holder(View view) {
            super(view);
            this.v = view;

            view.findViewById(R.id.undo_action).setOnClickListener(this);

            View card = v.findViewById(R.id.card);
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long-click unhandled, so the context menu is
                    // still built; the stored position is what onContextItemSelected deletes.
                    setPositionForContextMenu(getAdapterPosition());
                    return false; // to generate context menu
                }
            });
            card.setOnCreateContextMenuListener(this);
        }

        void bind(Adapter.Item item) {
            this.item = item;
            ((TextView)v.findViewById(R.id.item_tag)).setText(item.tag);
            TextView nameView = v.findViewById(R.id.item_name);
            if (item.name != null) {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(item.name);
            } else {
                nameView.setVisibility(View.GONE);
            }
            String status;
            // A row pending deletion shows only the undo bar, with a blank status.
            if ((item.status & LOGIN_DELETION_PENDING) != 0) {
                v.findViewById(R.id.card).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.trash).setVisibility(View.GONE);
                v.findViewById(R.id.undo).setVisibility(View.VISIBLE);
                status = "";
            } else {
                v.findViewById(R.id.card).setVisibility(View.VISIBLE);
                // The card may have been swiped off screen and this holder reused, so its offset
                // is reset.
                v.findViewById(R.id.card).setTranslationX(0);
                v.findViewById(R.id.trash).setVisibility(View.VISIBLE);
                v.findViewById(R.id.undo).setVisibility(View.GONE);
                // Any status other than 0, 1 or 2 shows "???".
                status = "???";
                switch (item.status) {
                    case 0:  status = getString(R.string.please_wait); break;
                    case 1:  status = getString(android.R.string.ok); break;
                    case 2:  status = getString(R.string.not_found); break;
                }
            }
            ((TextView)v.findViewById(R.id.item_status)).setText(status);
        }

        View getSwipableView() {
            return v.findViewById(R.id.card);
        }

        @Override
        public void onClick(View view) {
            if (item != null) {
                // Clearing the flag makes the pending timer do nothing, and rebinding shows the
                // card again.
                item.status &= ~LOGIN_DELETION_PENDING;
                adapter.notifyItemChanged(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo x) {
            menu.add(0, R.id.action_delete, 0, R.string.action_delete);
        }
    }

    /**
     * Public and static so the framework can recreate it; it reaches the list through
     * getTargetFragment.
     */
    public static class AreaIdQuery extends DialogFragment {
        private EditText edit;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding((int)Util.dpToPx(10), 0, (int)Util.dpToPx(10), 0);
            edit = new EditText(getActivity());
            edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            edit.setMaxLines(1);
            // Single-line text, capitalised as typed, with no suggestions.
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Posted so the keyboard request runs after the focus change; the activity
                    // check covers a dialog already detached.
                    edit.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity != null) {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    });
                }
            });
            layout.addView(edit);
            final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.oma_riista_instructions)
                    .setView(layout)
                    .setPositiveButton(R.string.action_add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Fragment targetFragment = getTargetFragment();
                            if (targetFragment != null && targetFragment instanceof OmaRiistaPreferencesFragment) {
                                OmaRiistaPreferencesFragment f = (OmaRiistaPreferencesFragment) targetFragment;
                                // The text goes in as typed; addArea drops it if it is empty or
                                // already listed.
                                f.addArea(edit.getText().toString());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Enter or Done acts like the add button, running the same handler and closing
                    // the dialog; returning false leaves default handling in place.
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    }
                    return false;
                }
            });
            // Taking focus here fires the focus listener, which opens the keyboard.
            edit.requestFocus();
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (edit != null) {
                // Focus is requested again on resume so the keyboard can come back.
                edit.requestFocus();
            }
        }
    }

    /**
     * Request code passed along with setTargetFragment to the dialog.
     */
    private static final int AREA_ID_REQUEST = 1;

    /**
     * -1 when no row has been long-pressed.
     */
    private int contextPosition = -1;
    private Adapter adapter;
}
