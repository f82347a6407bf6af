/*
 * Image button that passes all touches to a DragHelper so it can be dragged, and works as a
 * Checkable by adding state_checked to its drawable state. An image can be shown in its own
 * colours, optionally through a given colour filter. updateImageColors switches between that
 * colouring and the button's normal tint whenever the enabled, checked or drawable state changes.
 * The normal tint is saved when colouring starts and restored when it stops, with a separate path
 * for releases before Lollipop.
 */
package fi.brinotra.bbark.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;

/**
 * An ImageButton that is draggable.
 */
public class DraggableImageButton extends AppCompatImageButton implements DragHelper.Draggable, Checkable {
    /**
     * Merged into the drawable state while checked.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    boolean checked = false;
    /**
     * Holds the tint saved while image colouring is on: a tint list from Lollipop on, a colour
     * filter before it. tintRemoved records whether a save is pending, so each switch saves or
     * restores only once.
     */
    private ColorFilter colorFilterStore = null;
    private ColorStateList cslStore = null;
    private boolean tintRemoved = false;

    /**
     * Last id passed to setImageResource, so getImageResource can report it.
     */
    private int imageResource = 0;
    private boolean colorImage = false;
    private ColorFilter colorFilter = null;

    final DragHelper helper;

    public DraggableImageButton(Context context) {
        super(context);
        helper = setupAttrs(context, null);
    }
    public DraggableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = setupAttrs(context, attrs);
    }
    public DraggableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        helper = setupAttrs(context, attrs);
    }

    private DragHelper setupAttrs(Context context, AttributeSet attrs) {
        // Every constructor builds the helper here, with or without XML attributes.
        return DragHelper.setupFor(this, context, attrs, R.styleable.DraggableImageButton, 2, 3, 1);
    }

    @Override
    public void setImageResource(int resId) {
        imageResource = resId;
        super.setImageResource(resId);
    }

    /**
     * With colorImage true and no filter, the image keeps its own colours because the filter is
     * cleared.
     */
    public void setImageResource(int resId, boolean colorImage) {
        setImageResource(resId);
        this.colorImage = colorImage;
        colorFilter = null;
        updateImageColors();
    }

    public void setImageResource(int resId, ColorFilter colorFilter) {
        setImageResource(resId);
        this.colorImage = true;
        this.colorFilter = colorFilter;
        updateImageColors();
    }

    public int getImageResource() {
        return imageResource;
    }

    /**
     * tint is on only when image colouring is requested and the button is enabled. A disabled
     * button always falls back to the normal tint.
     */
    private void updateImageColors() {
        boolean tint = colorImage && isEnabled();
        if (tint && !tintRemoved) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cslStore = getImageTintList();
                setImageTintList(null);
            } else {
                colorFilterStore = getColorFilter();
            }
        } else if (!tint && tintRemoved) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setColorFilter(null);
                setImageTintList(cslStore);
                cslStore = null;
            } else {
                setColorFilter(colorFilterStore);
                colorFilterStore = null;
            }
        }
        // From here on, a call with an unchanged tint skips the save and restore above.
        tintRemoved = tint;
        if (tint) {
            setColorFilter(colorFilter);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop there is no image tint list, so the colour for the current drawable
            // state is resolved and applied as a filter. This keeps pressed and checked colours
            // working there.
            ColorStateList csl = App.getInstance().getResources().getColorStateList(R.color.draggable_button_color_state_list);
            int color = App.getInstance().getResources().getColor(R.color.colorDraggableButton);
            if (csl != null) {
                color = csl.getColorForState(getDrawableState(), color);
            }
            super.setColorFilter(color);
        }
    }

    public DragHelper   getPlacing() {
        return helper;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the helper, so View's own click detection does not run here.
        return helper.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super runs first so that isEnabled already returns the new value in updateImageColors.
        super.setEnabled(enabled);
        updateImageColors();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshDrawableState();
        updateImageColors();
    }

    @Override
    public void toggle() {
        checked = !checked;
        refreshDrawableState();
        updateImageColors();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        // Keeps the colour resolved before Lollipop in step with each drawable state change.
        super.drawableStateChanged();
        updateImageColors();
    }

    @Override
    public DragHelper getDragHelper() {
        return helper;
    }

    @Override
    public void onDragHandover(PointF point) {
        helper.onDragHandover(point);
    }
}
