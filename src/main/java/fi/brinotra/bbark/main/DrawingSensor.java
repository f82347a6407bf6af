package fi.brinotra.bbark.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent view over the map that takes every touch while a chat drawing is made and hands it
 * to its listener, so the map does not pan under the finger.
 */
public class DrawingSensor extends View {

    public interface Listener {
        void onTouchEvent(MotionEvent event);
    }

    private Listener listener;

    public DrawingSensor(Context context) {
        super(context);
    }

    public DrawingSensor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null)
            listener.onTouchEvent(event);
        return true;
    }
}
