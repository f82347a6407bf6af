/*
 * Shows the private maps from MapManager as a name-sorted list of cards, and lets the user add a
 * map from a picked image or, with a valid license, by a server tag. onResume reloads the list,
 * and new maps are inserted in sorted position through the adapter. Deleting by right swipe or by
 * the context menu only marks a map pending and shows an undo strip. A Handler timer deletes the
 * map two seconds later unless undo clears the flag first. Each card listens to its map only while
 * its view is attached to the window, and the context menu reads the position recorded by the long
 * click.
 */
package fi.brinotra.bbark.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.PrivateMap;
import fi.brinotra.bbark.network.cloud.DeleteMapTransaction;
import fi.brinotra.bbark.network.cloud.FetchPrivateMapTransaction;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PrivateMapsFragment extends Fragment {
    /**
     * Request code for the image chooser, matched again in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;
    private MapAdapter adapter;
    private View none;
    /**
     * Adapter position of the card last long-pressed, written by the card's long-click listener
     * before the context menu opens; -1 means no card, and it is reset after a delete.
     */
    private int contextPosition = -1;

    /**
     * Case-insensitive name order, used both to sort in refresh and to binary-search in addMap;
     * both must use the same comparator or insertions would break the sorted order.
     */
    private static Comparator<PrivateMap> MAP_COMPARE =
            new Comparator<PrivateMap>() {
                @Override
                public int compare(PrivateMap m1, PrivateMap m2) {
                    return m1.getName().compareToIgnoreCase(m2.getName());
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_private_maps, parent, false);
        adapter = new MapAdapter();
        none = view.findViewById(R.id.no_maps);

        RecyclerView maps = (RecyclerView) view.findViewById(R.id.maps);
        maps.setLayoutManager(new LinearLayoutManager(getActivity()));
        maps.setAdapter(adapter);
        // The card also installs its own context-menu listener, which fills in the Delete and Use
        // items.
        registerForContextMenu(maps);

        ItemTouchHelper helper = new ItemTouchHelper(new HelperCallback());
        helper.attachToRecyclerView(maps);

        View fab = view.findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Licensed users choose between a local image and a server tag, while unlicensed
                // users go straight to the image picker.
                if (LicenseManager.getInstance().isLicenseValid()) {
                    String[] sources = {
                            getString(R.string.private_map_source_local),
                            getString(R.string.private_map_source_server)
                    };
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.private_map_source_title)
                            .setSingleChoiceItems(sources, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int position) {
                                    // Positions follow the order of the sources array: 0 is the
                                    // local image and 1 is the server.
                                    switch(position) {
                                        case 0: addFromLocalImage(); break;
                                        case 1: addFromServer(); break;
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                            .show();
                } else {
                    // No license, so only file selection
                    addFromLocalImage();
                }
            }
        });

        return view;
    }

    /**
     * Offers ACTION_GET_CONTENT for any image, with a gallery ACTION_PICK as an extra choice, and
     * the chosen image comes back to onActivityResult under PICK_IMAGE.
     */
    private void addFromLocalImage() {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.private_maps_select_image));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });

        startActivityForResult(chooserIntent, PICK_IMAGE);
    }

    /**
     * Asks for a tag in a one-line, upper-case text field and fetches the matching map in the
     * background when OK is pressed.
     */
    private void addFromServer() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding((int) Util.dpToPx(10.0f), 0, (int) Util.dpToPx(10.0f), 0);

        final EditText edit = new EditText(getActivity());
        edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        edit.setMaxLines(1);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting defers the keyboard request to the view's message queue; it runs on
                // every focus change, whether focus is gained or lost.
                edit.post( new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        layout.addView(edit);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.private_map_source_tag)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String tag = edit.getText().toString();
                        // An empty tag simply closes the dialog, with no fetch and no message.
                        if (!tag.isEmpty()) {
                            new FetchPrivateMapTransaction(tag) {
                                @Override
                                protected void onPostExecute(PrivateMap map) {
                                    // A map the fetch could not find (null) and a map that
                                    // downloadPrivateMap rejects both end in the same failure
                                    // snack.
                                    if (map != null && MapManager.getInstance().downloadPrivateMap(map)) {
                                        adapter.addMap(map);
                                    } else {
                                        Snacker.longSnack(R.string.private_map_download_failed);
                                    }
                                }
                            }.execute();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Requesting focus before show fires the focus listener above, so the keyboard opens with
        // the dialog.
        edit.requestFocus();
        dialog.show();
    }

    /**
     * Reloads the whole list so that changes made elsewhere, such as in the edit screen, show up,
     * then shows the empty notice only when no maps remain.
     */
    @Override public void onResume() {
        super.onResume();
        adapter.refresh();
        if (adapter.getItemCount() == 0) none.setVisibility(View.VISIBLE);
        else none.setVisibility(View.GONE);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) break;
                    try {
                        ContentResolver resolver = getActivity().getContentResolver();
                        // A URI that cannot be opened throws FileNotFoundException here and ends
                        // in the error snack below; the open stream is handed to addPrivateMap.
                        InputStream in = resolver.openInputStream(data.getData());

                        String name = null;
                        // Reads the file-path column only to derive a default name for the map,
                        // and a missing cursor, row or column leaves the name null.
                        Cursor cursor = resolver.query(data.getData(),
                                new String[] { MediaStore.Images.Media.DATA },
                                null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (column >= 0) {
                                String path = cursor.getString(column);
                                    if (path != null) {
                                    // Keeps the text between the last slash and the last dot:
                                    // "/pics/forest.map.jpg" becomes "forest.map". A path with no
                                    // slash or no dot does not match and is kept whole.
                                    name = path.replaceFirst("^.*/(.*)\\..*", "$1");
                                }
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (name == null || name.isEmpty()) {
                            name = getActivity().getString(R.string.private_map_unknown_name);
                        }

                        // A null result is turned into FileNotFoundException, so both failures
                        // share the one catch and the same error snack.
                        PrivateMap map = MapManager.getInstance().addPrivateMap(in, name);
                        if (map == null)
                            throw new FileNotFoundException();
                        adapter.addMap(map);
                    } catch (FileNotFoundException e) {
                        Snacker.shortSnack(R.string.private_maps_error);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Delete uses the same undoable path as a swipe. Use stores the map's UUID as the base layer
     * and closes the activity, but only for a usable map; the item counts as handled either way.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete  && contextPosition >= 0) {
            adapter.remove(contextPosition);
            contextPosition = -1;
            return true;
        }
        if (item.getItemId() == R.id.action_use && contextPosition >= 0) {
            PrivateMap map = adapter.maps.get(contextPosition);
            if (map.isUsable()) {
                Settings.getInstance().mapBaseLayer.set(map.getUUID().toString());
                getActivity().finish();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Card view for one map that repaints itself when its map reports an update. It also opens the
     * editor on click, records its position on long click and undoes a pending delete.
     */
    private class MapHolder extends RecyclerView.ViewHolder
            implements PrivateMap.Listener, View.OnCreateContextMenuListener {
        TextView name;
        TextView status;
        View progress;
        View card;
        View undo;
        View trash;
        PrivateMap map;
        /**
         * True while the view is attached to the window, and the map listener is registered only
         * in that state.
         */
        boolean attached;

        MapHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.map_title);
            status = (TextView) v.findViewById(R.id.map_info);
            progress = v.findViewById(R.id.progress);
            card = v.findViewById(R.id.card);
            undo = v.findViewById(R.id.undo);
            trash = v.findViewById(R.id.trash);

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    // The editor receives the map's UUID string under the key "map".
                    data.putString("map", map.getUUID().toString());
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    activity.replaceFragment(R.string.prefs_map_private_edit, EditPrivateMapFragment.class,
                            data, true);
                }
            });

            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning false lets the long press go on to build the context menu, which
                    // then relies on this position.
                    contextPosition = getAdapterPosition();
                    return false;
                }
            });
            card.setOnCreateContextMenuListener(this);

            v.findViewById(R.id.undo_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag makes the pending timer skip the delete, and the change
                    // notice rebinds the card so it shows again.
                    map.setDeletionPending(false);
                    adapter.notifyItemChanged(getAdapterPosition());
                }
            });
        }

        /**
         * Moves the listener from the old map to the new one when attached; when detached it only
         * stores the map, and onAttach registers it later. It then paints the card at once.
         */
        void bind(PrivateMap map) {
            if (attached && this.map != null)
                this.map.removeListener(this);
            this.map = map;
            if (attached)
                map.addListener(this);
            onPrivateMapUpdated(map);
        }

        void onAttach() {
            attached = true;
            if (map != null)
                map.addListener(this);
        }

        void onDetach() {
            if (map != null)
                map.removeListener(this);
            attached = false;
        }

        /**
         * Swipe drawing moves only the card, so the trash and undo views behind it stay in place.
         */
        View getSwipableView() {
            return card;
        }

        @Override
        public void onPrivateMapUpdated(PrivateMap map) {
            // A pending map hides the card and shows the undo strip in its place.
            if (map.isDeletionPending()) {
                trash.setVisibility(View.GONE);
                undo.setVisibility(View.VISIBLE);
                card.setVisibility(View.INVISIBLE);
            } else {
                trash.setVisibility(View.VISIBLE);
                undo.setVisibility(View.GONE);
                card.setVisibility(View.VISIBLE);
                // Clears the offset left by a swipe, so a card restored by undo sits back in its
                // place.
                card.setTranslationX(0.0f);

                name.setText(map.getName());
                status.setText(map.getStatus());
                // The progress view stays visible for any progress other than exactly 1.0.
                progress.setVisibility((map.getProgress() != 1.0) ? View.VISIBLE : View.GONE);
            }
        }

        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(0, R.id.action_delete, 0, R.string.action_delete);
            MenuItem use = menu.add(0, R.id.action_use, 0, R.string.action_use);
            // Use is disabled for maps that are not usable, and onContextItemSelected checks
            // usability again.
            use.setEnabled(map != null && map.isUsable());
        }
    }

    /**
     * Allows right swipes only, with no dragging, and applies the default swipe drawing to each
     * card's inner view rather than to the whole row.
     */
    private class HelperCallback extends ItemTouchHelper.SimpleCallback {
        HelperCallback() {
            // Zero drag directions and RIGHT as the only swipe direction.
            super(0, ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int swipeDir) {
            // A finished swipe goes through the same pending delete as the context menu.
            adapter.remove(holder.getAdapterPosition());
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            ItemTouchUIUtil util = getDefaultUIUtil();
            // The cast holds because the adapter creates only MapHolder rows.
            util.clearView(((MapHolder)viewHolder).getSwipableView());
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (viewHolder != null) {
                ItemTouchUIUtil util = getDefaultUIUtil();
                util.onSelected(((MapHolder) viewHolder).getSwipableView());
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            ItemTouchUIUtil util = getDefaultUIUtil();
            util.onDraw(c, recyclerView, ((MapHolder) viewHolder).getSwipableView(),
                    dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
            ItemTouchUIUtil util = getDefaultUIUtil();
            util.onDrawOver(c, recyclerView, ((MapHolder) viewHolder).getSwipableView(),
                    dX, dY, actionState, isCurrentlyActive);
        }
    }


    @Override
    public void onDestroyView() {
        // Detaches the shown cards so they stop listening to their maps.
        ((RecyclerView) getView().findViewById(R.id.maps)).setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Holds the sorted maps and the delayed-delete timers.
     */
    private class MapAdapter extends RecyclerView.Adapter<MapHolder> {
        /**
         * Package-visible, because onContextItemSelected reads a map from it by position.
         */
        ArrayList<PrivateMap> maps = new ArrayList<PrivateMap>();
        private final Handler handler = new Handler();

        @Override
        public MapHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return new MapHolder(inflater.inflate(R.layout.item_private_map, parent, false));
        }

        @Override
        public void onBindViewHolder(MapHolder holder, int position) {
            holder.bind(maps.get(position));
        }

        @Override
        public void onViewAttachedToWindow(MapHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.onAttach();
        }

        @Override
        public void onViewDetachedFromWindow(MapHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.onDetach();
        }

        @Override
        public int getItemCount() {
            return maps.size();
        }

        /**
         * Rebuilds from MapManager and sorts. Maps still marked pending get their timer restarted,
         * and since an earlier timer for the same map is replaced, none runs twice.
         */
        void refresh() {
            maps.clear();
            maps.addAll(MapManager.getInstance().getPrivateMaps());
            Collections.sort(maps, MAP_COMPARE);
            for (PrivateMap map : maps) {
                if (map.isDeletionPending())
                    startUndoableDelete(map);
            }
            notifyDataSetChanged();
        }

        void addMap(PrivateMap map) {
            // When the map is absent, binarySearch returns -(insertion point) - 1. With [Alpha,
            // Gamma], Beta gives -2, so the index is 1. A map whose name equals an existing one,
            // ignoring case, goes at the index found.
            int index = Collections.binarySearch(maps, map, MAP_COMPARE);
            if (index < 0)
                index = -index - 1;
            maps.add(index, map);
            notifyItemInserted(index);
            Util.animateViewVisibility(none, View.GONE);
        }

        /**
         * Marks the map pending and rebinds its row to show undo, then schedules the real
         * deletion.
         */
        void remove(int position) {
            final PrivateMap map = maps.get(position);
            map.setDeletionPending(true);
            notifyItemChanged(position);
            startUndoableDelete(map);
        }

        void startUndoableDelete(final PrivateMap map) {
            // The Handler uses the looper of the thread that created the adapter, so this runs on
            // the UI thread and may notify the adapter. An earlier timer for the same map is
            // replaced. The deletion happens only if the map is still pending and still
            // listed. It is deleted locally, and also on the server when owned and tagged.
            handler.removeCallbacksAndMessages(map);
            // The map is the token that removeCallbacksAndMessages above matches. postAtTime
            // counts on the uptime clock, so the run comes 2000 ms after now.
            handler.postAtTime(new Runnable() {
                public void run() {
                    if (map.isDeletionPending()) {
                        // Searches by identity again, because rows may have moved or gone in the
                        // two seconds since the delete began.
                        int index = maps.indexOf(map);
                        if (index >= 0) {
                            maps.remove(index);
                            notifyItemRemoved(index);
                            MapManager.getInstance().deletePrivateMap(map);
                            if (map.isOwned() && map.getTag() != null) {
                                new DeleteMapTransaction(map).execute();
                            }
                            // Shows the empty notice again once the last map is gone.
                            if (maps.isEmpty())
                                Util.animateViewVisibility(none, View.VISIBLE);
                        }
                    }
                }
            }, map, SystemClock.uptimeMillis() + 2000L );
        }
    }
}
