package fi.brinotra.bbark.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.widget.TopBar;

/**
 * Top bar shown while a drawing for a team chat is made: it tells what to do and has the button
 * that finishes the drawing.
 */
public class ChatDrawingBar extends TopBar {

    public interface Listener {
        void onDrawingCompleted();
    }

    private Listener listener;
    private TextView instructions;

    public ChatDrawingBar(Context context) {
        super(context);
    }

    public ChatDrawingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        instructions = findViewById(R.id.drawing_instructions);
        findViewById(R.id.drawing_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDrawingCompleted();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setInstructions(int resId) {
        instructions.setText(resId);
    }
}
