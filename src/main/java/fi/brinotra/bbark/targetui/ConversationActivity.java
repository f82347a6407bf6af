/*
 * Shows the text messages in a mobile target's track as a chat list and lets the user send new
 * ones. onCreate checks the startup flag and the "target" extra, then builds the list, the adapter
 * and the input handlers, or finishes. onResume starts the adapter and registers the activity with
 * the target, and onPause undoes both. The activity's own listener enables the input only while
 * the target has a latest point, and the adapter's listener reloads messages. Permission to read
 * contacts lets sender numbers be shown with contact names.
 */
package fi.brinotra.bbark.targetui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.ArrayList;
import java.util.UUID;

import org.joda.time.DateTime;

public class ConversationActivity extends BBarkActivity implements TargetUpdateListener {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_QUERY_CONTACTS = 3;

    RecyclerView list;
    Adapter adapter;
    EditText edit;
    /**
     * contactsRequested limits the permission prompt to once per activity instance, no matter how
     * often it resumes.
     */
    boolean canReadContacts, contactsRequested;
    View noMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exits before setting a layout if the app has not finished starting up.
        if (!App.getInstance().onlyCheckUiFlag(R.id.ui_started_up)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_conversation);
        String targetId = getIntent().getStringExtra("target");
        if (targetId == null) {
            finish();
            return;
        }
        TargetBase target = TargetManager.getInstance().getTarget(UUID.fromString(targetId));
        // An unknown id or a target that is not a MobileTarget also finishes the activity.
        if (target != null && target instanceof MobileTarget) {
            list = (RecyclerView) findViewById(R.id.messages);
            edit = (EditText) findViewById(R.id.new_message);
            final AppCompatImageView send = (AppCompatImageView) findViewById(R.id.send);
            noMessages = findViewById(R.id.no_messages);
            adapter = new Adapter((MobileTarget) target);
            LinearLayoutManager layout = new LinearLayoutManager(this);
            // Reverse layout puts adapter position 0 at the bottom, and the adapter maps position
            // 0 to the last entry of msg.
            layout.setReverseLayout(true);
            list.setLayoutManager(layout);
            list.setAdapter(adapter);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(target.getName());
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            final int enabledColor = ContextCompat.getColor(this, R.color.colorForeground),
                    disabledColor = ContextCompat.getColor(this, R.color.colorDisabled);
            // The keyboard's send action goes through the send button, so its empty-text check
            // also applies here.
            edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        send.callOnClick();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text greys out the send icon and makes it neither focusable nor
                    // clickable.
                    if (s.toString().isEmpty()) {
                        send.setColorFilter(disabledColor);
                        send.setFocusable(false);
                        send.setClickable(false);
                    } else {
                        send.setColorFilter(enabledColor);
                        send.setFocusable(true);
                        send.setClickable(true);
                    }
                }
            });
            // The icon starts greyed out, but clickability is left unchanged here, so the empty
            // check in onClick guards a tap before any text is typed.
            send.setColorFilter(disabledColor);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (edit.getText().toString().isEmpty()) {
                        return;
                    }
                    // Clearing the field afterwards makes the text watcher disable the send icon
                    // again.
                    adapter.target.sendMessage(edit.getText().toString());
                    edit.setText("");
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters both listeners so that updates stop while the activity is paused; onResume
        // registers them again.
        adapter.stop();
        adapter.target.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.start();

        // If the permission is already granted, a full rebind lets the sender names show up;
        // otherwise the user is asked at most once.
        if (!canReadContacts) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                canReadContacts = true;
                adapter.notifyDataSetChanged();
            } else {
                if (!contactsRequested) {
                    contactsRequested = true;
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_QUERY_CONTACTS);
                }
            }
        }

        adapter.target.addListener(this);

        // Applies the current target state to the input straight away; the arguments are not read
        // by onTargetUpdated.
        onTargetUpdated(null, 0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for the contacts request is acted on; a denial leaves numbers shown without
        // names.
        if (requestCode == PERMISSION_QUERY_CONTACTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    canReadContacts = true;
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onTargetUpdated(TargetBase source, int event, int reason) {
        // With no latest point the input is cleared and disabled; otherwise it is enabled and
        // focused while the keyboard is kept hidden.
        if (adapter.target.getLatest() != null) {
            edit.setEnabled(true);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            edit.requestFocus();
        } else {
            edit.setText("");
            edit.setEnabled(false);
        }
    }

    /**
     * Both message layouts must contain views with the ids drawing, message and timestamp; sender
     * may be missing, and bind checks for that.
     */
    private class Holder extends RecyclerView.ViewHolder {
        View item;
        TextView content, sender, time;

        public Holder(View itemView) {
            super(itemView);
            item = itemView;
            item.findViewById(R.id.drawing).setVisibility(View.GONE);
            content = (TextView) item.findViewById(R.id.message);
            time = (TextView) item.findViewById(R.id.timestamp);
            sender = (TextView) item.findViewById(R.id.sender);
        }

        /**
         * The sender is shown as "name (number)" when contacts can be read and a name is found, as
         * the bare number otherwise, and as empty text when there is no number.
         */
        void bind(TrackDataPoint point) {
            content.setText(point.getMessage());
            time.setText(NumberFormatter.formatDateTime(new DateTime(point.getTime())));
            if (sender != null && point.getMessageFrom() != null && !point.getMessageFrom().isEmpty()) {
                String name = null;
                if (canReadContacts) {
                    name = Util.phoneNumberToName(ConversationActivity.this, point.getMessageFrom());
                }
                if (name != null) {
                    sender.setText(name + " (" + point.getMessageFrom() + ")");
                } else {
                    sender.setText(point.getMessageFrom());
                }
            } else if (sender != null) {
                sender.setText("");
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> implements TargetUpdateListener {
        MobileTarget target;

        ArrayList<TrackDataPoint> msg = new ArrayList<>();

        Adapter(MobileTarget target) {
            this.target = target;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is the layout resource id returned by getItemViewType, so it can be
            // inflated directly.
            return new Holder(getLayoutInflater().inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Positions count from the end of msg: with 5 messages, position 0 binds index 4.
            int index = msg.size() - 1 - position;
            holder.bind(msg.get(index));
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the same position-to-index mapping as onBindViewHolder, so the layout chosen
            // matches the item that gets bound.
            int index = msg.size() - 1 - position;
            TrackDataPoint point = msg.get(index);
            // A message counts as outgoing when it comes from the licensed phone number or when
            // its chat status has CHAT_MINE set.
            return !Util.equal(point.getMessageFrom(), LicenseManager.getInstance().getLicense().getPhoneNumber())
                    && (TargetManager.getInstance().getChatStatus(point.getId()) & TargetManager.CHAT_MINE) == 0
                    ? R.layout.item_message_incoming : R.layout.item_message_outgoing;
        }

        @Override
        public int getItemCount() {
            return msg.size();
        }

        /**
         * Refreshes before listening, so the list is current before any updates come in.
         */
        void start() {
            refreshMessages();
            target.addListener(this);
        }

        void stop() {
            target.removeListener(this);
        }

        @Override
        public void onTargetUpdated(TargetBase source, int event, int reason) {
            // Only updates whose reason has bit 0x200 set reload the messages; all other updates
            // are ignored here.
            if ((reason & 0x200) != 0) {
                refreshMessages();
            }
        }

        /**
         * Merges the track into msg in place, in track order, and sends one notification per
         * change. The walk stops at the first point newer than latest, or at once when there is no
         * latest, which empties the list. For each point with a message, older entries are
         * dropped, and the point is inserted unless it is already the same object at that index.
         */
        void refreshMessages() {
            TrackDataPoint latest = target.getLatest();
            int index = 0, scrollTo = -1;
            for (GeoCoordinate pcoord : target.getTrack()) {
                TrackDataPoint point = (TrackDataPoint) pcoord;
                if (latest == null || point.getTime() > latest.getTime()) break;
                if (point.getMessage() != null && !point.getMessage().isEmpty()) {
                    while (index < msg.size() && msg.get(index).getTime() < point.getTime()) {
                        msg.remove(index);
                        // The removed item's old position was oldSize-1-index, which equals the
                        // new size minus index; for example, removing index 1 of 5 notifies
                        // position 3.
                        notifyItemRemoved(msg.size() - index);
                    }
                    if (index >= msg.size() || msg.get(index) != point) {
                        msg.add(index, point);
                        // Remembers the position of the last insertion; inserting at index 4 so
                        // that the size becomes 5 gives position 0, the bottom row.
                        scrollTo = msg.size() - 1 - index;
                        notifyItemInserted(scrollTo);
                    }
                    ++index;
                }
            }
            // Anything left after the last matching point is no longer in the track and is
            // removed.
            while (index < msg.size()) {
                msg.remove(index);
                notifyItemRemoved(msg.size() - index);
            }
            // The empty-state view is animated only when its visibility actually has to change.
            if (msg.isEmpty() && noMessages.getVisibility() != View.VISIBLE) {
                Util.animateViewVisibility(noMessages, View.VISIBLE);
            } else if (!msg.isEmpty() && noMessages.getVisibility() == View.VISIBLE) {
                Util.animateViewVisibility(noMessages, View.GONE);
            }
            if (scrollTo >= 0) {
                list.scrollToPosition(scrollTo);
            }
        }
    }
}
