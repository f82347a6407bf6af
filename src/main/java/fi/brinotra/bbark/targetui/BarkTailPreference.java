/*
 * Shows a tail icon whose colors come from a color matrix built from a tail color and a bark
 * color, and offers a dialog grid for choosing the bark color, its dark shade and the line
 * thickness. setStyle stores the display values and redraws the widget icon; updateImage does
 * nothing until onBindView has found the image and both style and tail are set. A tap in the
 * dialog reports a Value through callChangeListener, moves the highlight and closes the dialog
 * shortly after. Filters are shared by all instances through a static cache keyed by the two
 * packed colors.
 */
package fi.brinotra.bbark.targetui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.util.Util;

import java.util.WeakHashMap;

public class BarkTailPreference extends DialogPreference {
    /**
     * Shared by every instance and keyed by boxed Long values, so the garbage collector can clear
     * an entry once no key reference remains; getFilter then builds that filter again.
     */
    private static WeakHashMap<Long, ColorMatrixColorFilter> filterCache = new WeakHashMap<>();

    /**
     * One choice from the dialog grid, passed as the new value to the change listener.
     */
    static class Value {
        final TargetColor barkColor;
        final boolean isDark, isThick;

        Value(TargetColor barkColor, boolean isDark, boolean isThick) {
            this.barkColor = barkColor;
            this.isDark = isDark;
            this.isThick = isThick;
        }
    }

    private TargetColor tail;
    private Value style;
    private AppCompatImageView image;

    /**
     * Called by every constructor; a null positive button text removes the OK button, so a choice
     * is made only by tapping a tile.
     */
    private void setup() {
        setWidgetLayoutResource(R.layout.widget_preference_tail);
        setDialogLayoutResource(R.layout.dialog_tail);
        setPositiveButtonText(null);
    }

    public BarkTailPreference(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public BarkTailPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public BarkTailPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BarkTailPreference(Context context) {
        super(context);
        setup();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The widget layout must hold an AppCompatImageView with id tail; updateImage skips
        // drawing if style or tail is still missing.
        image = (AppCompatImageView) view.findViewById(R.id.tail);
        updateImage();
    }

    /**
     * Only changes what is drawn; it does not persist anything or call the change listener.
     */
    void setStyle(TargetColor tail, TargetColor barkColor, boolean isDark, boolean isThick) {
        this.tail = tail;
        this.style = new Value(barkColor, isDark, isThick);
        updateImage();
    }

    /**
     * The matrix sends a source pixel's red channel to the tail color and its blue channel to the
     * bark color, ignores green and keeps alpha. For example, a tail red byte of 0x80 gives a
     * factor of 128/255, so a pixel with red 255 and blue 0 gets output red 128.
     */
    private static ColorMatrixColorFilter getFilter(TargetColor tail, TargetColor barkColor, boolean isDark) {
        int tailColor = tail.getColor();
        int barkColorInt = isDark ? barkColor.getDarkColor() : barkColor.getColor();
        // Cache key: bark color in the high word, tail color in the low word
        long comb = (((long)barkColorInt) << 32) | (tailColor & 0xffffffffL);
        // Masking the tail value stops a negative ARGB int (alpha 0xFF sets the sign bit) from
        // sign-extending over the bark bits in the high word.
        ColorMatrixColorFilter res = filterCache.get(comb);
        if (res == null) {
            res = new ColorMatrixColorFilter(
                    new ColorMatrix(new float[]{
                            ((tailColor>>16)&0xff)/255f, 0, ((barkColorInt>>16)&0xff)/255f, 0, 0,
                            ((tailColor>>8)&0xff)/255f, 0, ((barkColorInt>>8)&0xff)/255f, 0, 0,
                            (tailColor&0xff)/255f, 0, (barkColorInt&0xff)/255f, 0, 0,
                            0, 0, 0, 1, 0

                    }));
            filterCache.put(comb, res);
        }
        return res;
    }

    /**
     * Thickness picks the drawable, and the tint comes from the cached filter for the current
     * colors.
     */
    private void updateImage() {
        if (image != null && style != null && tail != null) {
            image.setImageResource(
                    style.isThick ? R.drawable.ic_bark_tail_thick : R.drawable.ic_bark_tail_thin);
            image.setColorFilter(getFilter(tail, style.barkColor, style.isDark));
        }
    }

    /**
     * Builds two rows per color, light first and then dark, each holding a thin tile and a thick
     * tile. Tiles are tinted with the current tail color, or with BLUE when none has been set.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        TableLayout table = (TableLayout) view.findViewById(R.id.tail_table);
        // Clears rows from any earlier binding so that opening the dialog again does not duplicate
        // the grid.
        table.removeAllViews();
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 splits each row evenly between its two tiles; all tiles share this one params
        // object.
        params.weight = 1;
        int padding = (int)Util.dpToPx(5);
        int accent = ContextCompat.getColor(getContext(), R.color.colorAccent);
        // One-element arrays let the click listeners change the highlighted tile and the dismiss
        // flag, since anonymous classes can only capture final variables.
        final AppCompatImageView[] selectedRef = new AppCompatImageView[1];
        final boolean[] dismissedFlag = {false};
        boolean[] darkOpts = {false, true};
        for (final TargetColor color: TargetColor.ALL_COLORS) {
            for (final boolean isDark: darkOpts) {
                // Both tiles in a row share the color and shade, so the filter is looked up once
                // per row.
                final ColorMatrixColorFilter filter = getFilter(tail != null ? tail : TargetColor.BLUE, color, isDark);
                TableRow row = new TableRow(getContext());
                row.setLayoutParams(new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                for (final boolean isThick: new boolean[]{false, true}) {
                    final boolean[] dismissed = dismissedFlag;
                    final AppCompatImageView img = new AppCompatImageView(getContext());
                    img.setImageResource(isThick ? R.drawable.ic_bark_tail_thick : R.drawable.ic_bark_tail_thin);
                    img.setColorFilter(filter);
                    img.setLayoutParams(params);
                    img.setPadding(0, padding, 0, padding);
                    // Highlights the tile that matches every part of the current style, so at most
                    // one tile starts selected.
                    if (style != null && color.equals(style.barkColor) && isDark == style.isDark && isThick == style.isThick) {
                        img.setBackgroundColor(accent);
                        selectedRef[0] = img;
                    }
                    img.setClickable(true);
                    img.setFocusable(true);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clears the old highlight before marking the tapped tile.
                            if (selectedRef[0] != null) {
                                selectedRef[0].setBackgroundColor(0);
                            }
                            img.setBackgroundColor(accent);
                            selectedRef[0] = img;
                            // The return value of callChangeListener is ignored, and the widget
                            // icon is not redrawn here; it changes only when setStyle is called.
                            callChangeListener(new Value(color, isDark, isThick));
                            // The flag makes sure only the first tap posts a dismissal, even if
                            // more taps land during the 40 ms delay.
                            if (!dismissed[0]) {
                                dismissed[0] = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // getDialog can already be null by the time the delayed
                                        // task runs.
                                        if (getDialog() != null) {
                                            getDialog().dismiss();
                                        }
                                    }
                                }, 40);
                            }
                        }
                    });
                    row.addView(img);
                }

                table.addView(row);
            }
        }
    }
}
