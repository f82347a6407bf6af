package fi.brinotra.bbark.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.team.TeamsManager;

/**
 * Shown while TeamsManager records a voice message for a team: the time used out of the longest
 * allowed message, the microphone level, and buttons to send or cancel. The host closes the
 * dialog when TeamsManager reports that the recording has ended.
 */
public class TeamVoiceRecordingDialog extends DialogFragment {

    /** Screen refresh interval in milliseconds. */
    private static final int UPDATE_INTERVAL = 100;

    private ProgressBar progress, level;

    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            TeamsManager tm = TeamsManager.getInstance();
            progress.setProgress(tm.getVoiceRecordingProgress());
            level.setProgress(tm.getVoiceRecordingAmplitude());
            progress.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public static TeamVoiceRecordingDialog newInstance() {
        return new TeamVoiceRecordingDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_team_voice, container, false);
        progress = view.findViewById(R.id.voice_progress);
        progress.setMax(TeamsManager.MAX_VOICE_LENGTH);
        // MediaRecorder.getMaxAmplitude() gives 0..32767.
        level = view.findViewById(R.id.voice_level);
        level.setMax(32767);
        view.findViewById(R.id.voice_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeamsManager.getInstance().voiceRecordingSend();
            }
        });
        view.findViewById(R.id.voice_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeamsManager.getInstance().voiceRecordingCancel();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updater.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        progress.removeCallbacks(updater);
    }
}
