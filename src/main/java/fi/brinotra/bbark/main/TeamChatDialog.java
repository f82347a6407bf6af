/*
 * Shows one team's chat as a dialog, with messages in a reversed RecyclerView, a text box with a
 * send button, and draw and voice buttons whose actions go to the host through Listener. The team
 * is resolved by UUID from the arguments in onCreateView. onStart turns chat notifications off,
 * registers the adapter as the team's listener and installs a layout listener that moves the
 * dialog clear of the soft keyboard. onStop reverses each of these steps. The Adapter reads
 * team.getMessages() live and reacts to the team's callbacks for new messages and for send
 * completion.
 */
package fi.brinotra.bbark.main;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;

import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class TeamChatDialog extends DialogFragment {

    private View mainView;
    private Team team;

    private RecyclerView list;
    private Adapter adapter;
    private EditText edit;
    private AppCompatImageButton actionDraw;
    private AppCompatImageButton actionVoice;
    private AppCompatImageView send;
    private ProgressBar progress;
    private View noMessages;
    private View waitMessages;
    /**
     * The host activity as a Listener. It is null when the host does not implement Listener and
     * after onDetach; the dismiss, start and stop paths check for null before using it.
     */
    private Listener attached;
    /**
     * Tint for the send icon when there is text to send; fgDis is the tint when the box is empty.
     */
    private int fgEn;
    private int fgDis;

    /**
     * Only the team's UUID string is stored in the arguments, so a dialog re-created by the
     * framework looks the team up again in TeamsManager.
     */
    public static TeamChatDialog newInstance(Team team) {
        TeamChatDialog dialog = new TeamChatDialog();
        Bundle args = new Bundle();
        args.putString("team", team.getUUID().toString());
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        // With a missing or empty argument, or a UUID that TeamsManager does not know, team stays
        // null and onStart asks for the dialog to be dismissed.
        String value = getArguments().getString("team");
        if (value != null && !value.isEmpty())
            team = TeamsManager.getInstance().getTeam(UUID.fromString(value));
        mainView = inflater.inflate(R.layout.dialog_team_chat, container, false);
        // A tap on the outer view, outside any child that handles clicks, asks the host to dismiss
        // the dialog.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attached != null)
                    attached.onTeamChatRequestDismiss();
            }
        });
        list = (RecyclerView)mainView.findViewById(R.id.messages);
        edit = (EditText)mainView.findViewById(R.id.new_message);
        send = (AppCompatImageView)mainView.findViewById(R.id.send);
        progress = (ProgressBar)mainView.findViewById(R.id.progress);
        noMessages = mainView.findViewById(R.id.no_messages);
        waitMessages = mainView.findViewById(R.id.wait_messages);
        Context context = inflater.getContext();
        LinearLayoutManager manager = new LinearLayoutManager(context);
        // Reverse layout puts position 0 at the bottom, so messages inserted at the start of the
        // list appear at the bottom, and scrollToPosition(0) shows them.
        manager.setReverseLayout(true);
        list.setLayoutManager(manager);
        // Without a team no adapter is created; onStart returns before it would use the adapter.
        if (team != null) {
            adapter = new Adapter(team);
            list.setAdapter(adapter);
            TextView title = (TextView)mainView.findViewById(R.id.title);
            title.setText(team.getName());
        }
        fgEn = ContextCompat.getColor(context, R.color.colorForeground);
        fgDis = ContextCompat.getColor(context, R.color.colorDisabled);
        // The keyboard's send action runs the send button's listener. That listener ignores empty
        // text.
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                switch (i) {
                    case EditorInfo.IME_ACTION_SEND:
                        send.callOnClick();
                        return true;
                    default:
                        return false;
                }
            }
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable v) {
                // The send icon is greyed out and stops taking focus and clicks whenever the box
                // is empty, and is restored as soon as text is typed.
                if (v.toString().isEmpty()) {
                    send.setColorFilter(fgDis);
                    send.setFocusable(false);
                    send.setClickable(false);
                } else {
                    send.setColorFilter(fgEn);
                    send.setFocusable(true);
                    send.setClickable(true);
                }
            }
        });
        actionDraw = (AppCompatImageButton)mainView.findViewById(R.id.action_draw);
        // A click starts drawing for this team; a long click hands the draw button to the host.
        actionDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attached.onTeamChatStartDrawing(team);
            }
        });
        actionDraw.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                attached.onTeamChatDropDrawButton(team);
                return true;
            }
        });
        actionVoice = (AppCompatImageButton)mainView.findViewById(R.id.action_voice);
        // A click starts voice recording for this team; a long click hands the voice button to the
        // host.
        actionVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attached.onTeamChatVoiceRecordingStart(team);
            }
        });
        actionVoice.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                attached.onTeamChatDropVoiceButton(team);
                return true;
            }
        });
        return mainView;
    }

    /**
     * Either onAttach overload may run. Each one takes the host as the listener only when the host
     * implements Listener.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            attached = (Listener)context;
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Listener) {
            attached = (Listener)activity;
        }
    }

    /**
     * The listener is cleared before super.onDetach so that no later callback reaches a detached
     * host.
     */
    public void onDetach() {
        attached = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Chat notifications stay off while the dialog is started; onStop turns them back on.
        TeamsManager.getInstance().setChatNotifications(false);
        if (team == null) {
            if (attached != null)
                attached.onTeamChatRequestDismiss();
            else
                dismiss();
            return;
        }
        // Both placeholders start hidden. With no messages, "no messages" shows once the team
        // reports its initial set is ready; until then the waiting view shows.
        noMessages.setVisibility(View.GONE);
        waitMessages.setVisibility(View.GONE);
        if (team.getMessages().isEmpty()) {
            if (team.isInitialMessageSetReady())
                noMessages.setVisibility(View.VISIBLE);
            else
                waitMessages.setVisibility(View.VISIBLE);
        } else
            team.flushUnreadMessages();
        // This registers the adapter for team updates; adapter.stop in onStop removes it.
        adapter.start();
        final Window window = getActivity().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // While the team is still sending, the progress spinner takes the send button's place
        // until onSendCompleted reports that nothing is left.
        if (team.isSending()) {
            edit.setText("");
            send.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            edit.requestFocus();
        } else {
            edit.setText("");
            send.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            edit.requestFocus();
            send.setColorFilter(fgDis);
        }
        // The handler is set here, not in onCreateView, so keyboard send actions only work once
        // the dialog has started. Empty text is ignored. Otherwise the box is cleared, the spinner
        // replaces the button, and the message is sent through the adapter's team.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = edit.getText().toString();
                if (message.isEmpty())
                    return;
                edit.setText("");
                send.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                edit.requestFocus();
                // The keyboard is asked to stay visible after a send, so the user can type the
                // next message.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                adapter.team.sendMessage(message);
            }
        });
        if (attached != null)
            attached.onTeamChatStart();
        // Recognize keyboard popup
        final View root = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        // On every layout pass this measures how far the visible window frame falls short of the
        // content root's bottom and right edges, which is where the soft keyboard sits. Each
        // margin is kept at least 40dp at the bottom and 20dp at the right, and the dialog
        // content's margins are animated to the new values over 100 ms. Example: root height 1920
        // px, visible bottom 1200 → bottom margin 720; with the keyboard hidden the gap is 0, so
        // the 40dp minimum is used.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect r = new Rect();
            private final View content = mainView.findViewById(R.id.dialog_content);
            private final FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)content.getLayoutParams();
            private final int standardBottomMargin = (int)Util.dpToPx(40);
            private final int standardRightMargin = (int)Util.dpToPx(20);
            // The last targets are kept because every margin change causes another layout pass.
            // The equality check on unchanged targets stops that pass from starting a new
            // animation.
            private int bottomTarget = layout.bottomMargin;
            private int rightTarget = layout.rightMargin;

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(r);
                int bottomMargin = root.getHeight() - r.bottom, rightMargin = root.getWidth() - r.right;
                if (bottomMargin <= standardBottomMargin)
                    bottomMargin = standardBottomMargin;
                if (rightMargin <= standardRightMargin)
                    rightMargin = standardRightMargin;
                if (bottomTarget == bottomMargin && rightTarget == rightMargin)
                    return;
                // Each animation starts from the previous target rather than the margin currently
                // shown. The update step reads bottomTarget and rightTarget when it runs, so a
                // later layout pass changes where a running animation ends.
                final int bottomFrom = bottomTarget;
                final int rightFrom = rightTarget;
                bottomTarget = bottomMargin;
                rightTarget = rightMargin;
                final ValueAnimator va = ValueAnimator.ofFloat(0, 1);
                va.setDuration(100);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float)va.getAnimatedValue();
                        // This is a linear blend rounded to the nearest pixel. Example: from 40 to
                        // 720 at alpha 0.5 gives 40 + 340 + 0.5 = 380.5, which becomes 380.
                        layout.bottomMargin = (int)(bottomFrom +
                                (bottomTarget - bottomFrom) * alpha + 0.5f);
                        layout.rightMargin = (int)(rightFrom +
                                (rightTarget - rightFrom) * alpha + 0.5f);
                        content.invalidate();
                        content.requestLayout();
                    }
                });
                va.start();
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * The field is kept so that onStop removes the same listener instance it registered, and it is
     * set to null there.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public void onStop() {
        // This undoes onStart. The adapter check covers a dialog that had no team.
        Window window = getActivity().getWindow();
        final View root = window.getDecorView().findViewById(android.R.id.content);
        root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = null;
        if (attached != null)
            attached.onTeamChatStop();
        if (adapter != null)
            adapter.stop();
        TeamsManager.getInstance().setChatNotifications(true);
        super.onStop();
    }

    /**
     * Binds the team's live message list. While started it is also the team's listener, turning
     * message and send callbacks into list and view updates.
     */
    private class Adapter extends RecyclerView.Adapter<Holder> implements Team.Listener {
        Team team;

        Adapter(Team team) {
            this.team = team;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType returns a layout resource id, so the view type is inflated directly.
            return new Holder(getLayoutInflater().inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.bind(team.getMessages().get(position));
            // Binding one of the last five positions asks the team to refresh at the start of its
            // list. Example: with 30 messages, binding any of positions 25 to 29 triggers it.
            if (position >= team.getMessages().size() - 5)
                team.refreshAtStart();
        }

        @Override
        public int getItemViewType(int position) {
            Team.Message message = team.getMessages().get(position);
            // Messages the user sent use the outgoing layout; all others use the incoming layout.
            return message.isItMe() ? R.layout.item_message_outgoing : R.layout.item_message_incoming;
        }

        @Override
        public int getItemCount() {
            return team.getMessages().size();
        }

        void start() {
            // The full refresh comes first because messages may have changed while the adapter was
            // not listening. The listener is then added and the team is asked to refresh at the
            // end of its list.
            notifyDataSetChanged();
            team.addListener(this);
            team.refreshAtEnd();
        }

        void stop() {
            team.removeListener(this);
        }

        @Override
        public void onTeamChanged(Team team) {}

        @Override
        public void onTeamMessagesReceived(Team team, int positionStart, int itemCount) {
            // An empty batch hides the waiting view and, when the list is empty, shows the
            // "no messages" view.
            if (itemCount == 0) {
                Util.animateViewVisibility(waitMessages, View.GONE);
                if (team.getMessages().isEmpty())
                    Util.animateViewVisibility(noMessages, View.VISIBLE);
            } else {
                // A non-empty batch is announced as an insertion, and the "no messages" view is
                // hidden. The list jumps to position 0 when messages land at the start. The new
                // messages are marked read because they are on screen.
                Util.animateViewVisibility(waitMessages, View.GONE);
                notifyItemRangeInserted(positionStart, itemCount);
                if (noMessages.getVisibility() != View.GONE)
                    Util.animateViewVisibility(noMessages, View.GONE);
                if (positionStart == 0)
                    list.scrollToPosition(0);
                team.flushUnreadMessages();
            }
        }

        @Override
        public void onTeamDrawingReceived(Team team, Team.Message message) {}

        @Override
        public void onSendCompleted(Team team, Team.Message message, boolean ok, int left) {
            // left is the number of sends still pending. The input is reset only when the last one
            // completes.
            if (left > 0)
                return;
            edit.setEnabled(true);
            send.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            // If a text message fails, its text goes back into the box so it can be sent again,
            // and a snackbar reports the failure.
            if (!ok) {
                if ("text".equals(message.getType()))
                    edit.setText(message.getText());
                Snacker.longSnack(R.string.message_sending_failed);
            }
        }
    }

    /**
     * Holds one message row. The message field is replaced on each bind, so the click handler acts
     * on the message currently shown.
     */
    private class Holder extends RecyclerView.ViewHolder {
        View item, drawing, voice;
        TextView content, time, sender;
        Team.Message message;

        Holder(View itemView) {
            super(itemView);
            item = itemView;
            drawing = item.findViewById(R.id.drawing);
            voice = item.findViewById(R.id.voice);
            content = (TextView)item.findViewById(R.id.message);
            time = (TextView)item.findViewById(R.id.timestamp);
            sender = (TextView)item.findViewById(R.id.sender);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on a drawing asks the host to show it, a tap on text reads it aloud,
                    // and a tap on voice plays its audio; rows with no message do nothing.
                    if (message != null && message.getType().equals("drawing")) {
                        if (attached != null)
                            attached.onTeamChatShowDrawing(team, message);
                    } else if (message != null && message.getType().equals("text")) {
                        // Speak the message
                        App.getInstance().speak(message.getText(), null);
                    } else if (message != null && message.getType().equals("voice")) {
                        // Play the recorded audio
                        App.getInstance().playAudioUrl(message.getData());
                    }
                }
            });
            // The theme's borderless selectable background is resolved and applied to the ripple
            // view, if the row's layout has one.
            TypedValue value = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.R.attr
                    .selectableItemBackgroundBorderless, value, true);
            View ripple = item.findViewById(R.id.ripple);
            if (ripple != null)
                ripple.setBackgroundResource(value.resourceId);
        }

        void bind(Team.Message message) {
            this.message = message;
            // Only the view for the message's type is shown. A type other than text, voice or
            // drawing keeps the visibility left from the previous bind.
            if (message.getType().equals("text")) {
                drawing.setVisibility(View.GONE);
                voice.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                content.setText(message.getText());
            } else if (message.getType().equals("voice")) {
                content.setVisibility(View.GONE);
                drawing.setVisibility(View.GONE);
                voice.setVisibility(View.VISIBLE);
            } else if (message.getType().equals("drawing")) {
                content.setVisibility(View.GONE);
                voice.setVisibility(View.GONE);
                drawing.setVisibility(View.VISIBLE);
            }
            time.setText(NumberFormatter.formatDateTime(message.getTime()));
            // The sender view is missing from some row layouts, so it is set only when present.
            if (sender != null)
                sender.setText(message.getFrom());
        }
    }

    /**
     * Callbacks the host activity implements to dismiss the dialog, follow its start and stop, and
     * handle drawings and voice recording for the team.
     */
    public interface Listener {
        void onTeamChatRequestDismiss();
        void onTeamChatStart();
        void onTeamChatStop();
        void onTeamChatShowDrawing(Team team, Team.Message message);
        void onTeamChatStartDrawing(Team team);
        void onTeamChatDropDrawButton(Team team);
        void onTeamChatVoiceRecordingStart(Team team);
        void onTeamChatDropVoiceButton(Team team);
    }
}
