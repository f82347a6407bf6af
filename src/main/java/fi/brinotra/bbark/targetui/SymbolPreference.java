/*
 * Shows the chosen target symbol as the preference's widget and opens a grid dialog for picking
 * another style and color. setSymbolType decides which style list the grid offers. setSymbol
 * records the current pair and updates the widget image once it is bound. The dialog has one row
 * per valid style and one cell per color. Clicking a cell highlights it, passes the (style, color)
 * pair to the change listener, and closes the dialog shortly after.
 */
package fi.brinotra.bbark.targetui;

import android.content.Context;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.AreaTarget;
import fi.brinotra.bbark.target.ClientTarget;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.LineTarget;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.target.TrackerClientTarget;
import fi.brinotra.bbark.target.TrackerCollarTarget;
import fi.brinotra.bbark.util.Util;

public class SymbolPreference extends DialogPreference {

    /**
     * Target class whose type selects the symbol set; while it is null the dialog grid stays
     * empty.
     */
    private Class <? extends TargetBase> clazz;
    /**
     * Widget image, null until onBindView; setSymbol touches it only once it is bound.
     */
    private AppCompatImageView image;
    private TargetStyle style;
    private TargetColor color;

    public SymbolPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public SymbolPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public SymbolPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SymbolPreference(Context context) {
        super(context);
        setup();
    }

    private void setup()
    {
        setWidgetLayoutResource(R.layout.widget_preference_symbol);
        setDialogLayoutResource(R.layout.dialog_symbol);
        setPositiveButtonText(null);  // dialog will close when a symbol is selected
    }


    /**
     * Reapplies the stored style and color each time the row view is bound, so a symbol set before
     * binding still shows. Either one may still be null here.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        image = (AppCompatImageView)view.findViewById(R.id.symbol);
        if (style != null) {
            image.setImageResource(style.getDrawable());
        }
        if (color != null) {
            image.setColorFilter(color.getFilter());
        }
    }


    void setSymbolType(Class <? extends TargetBase> clazz)
    {
        this.clazz = clazz;
    }


    /**
     * Once the widget is bound, both arguments must be non-null, because both are dereferenced
     * there. The stored pair is also what the dialog uses to pick the highlighted cell.
     */
    void setSymbol(TargetStyle style, TargetColor color)
    {
        this.style = style;
        this.color = color;

        if (image != null) {
            image.setImageResource(style.getDrawable());
            image.setColorFilter(color.getFilter());
        }
    }


    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TableLayout layout = (TableLayout)view.findViewById(R.id.symbol_table);
        // Removes cells from an earlier opening so rows are not added twice.
        layout.removeAllViews();

        if (clazz == null) {
            return;
        }

        // Check which set of symbols is relevant for this target type
        TargetStyle list[];
        // The checks run in order, so a class matching several gets the first set: collar types
        // first, area types last. A class matching none leaves the grid empty.
        if (CollarTarget.class.isAssignableFrom(clazz)
            || TrackerCollarTarget.class.isAssignableFrom(clazz)) {
            list = TargetStyle.VALID_FOR_COLLAR;
        } else if (ClientTarget.class.isAssignableFrom(clazz)
                   || TrackerClientTarget.class.isAssignableFrom(clazz)) {
            list = TargetStyle.VALID_FOR_CLIENT;
        } else if (PoiTarget.class.isAssignableFrom(clazz)) {
            list = TargetStyle.VALID_FOR_POI;
        } else if (LineTarget.class.isAssignableFrom(clazz)) {
            list = TargetStyle.VALID_FOR_LINE;
        } else if (AreaTarget.class.isAssignableFrom(clazz)) {
            list = TargetStyle.VALID_FOR_AREA;
        } else {
            return;
        }

        // Add rows and columns to the 'table'
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 on every cell spreads a row's color cells evenly across its width.
        params.weight = 1;

        int padding = (int) Util.dpToPx(5);

        int selectedColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        // One-element arrays give the anonymous listeners shared, mutable state: the highlighted
        // cell, and whether a dismiss is already pending. Both are fresh for each binding of the
        // dialog.
        final AppCompatImageView selectedImage[] = new AppCompatImageView[1];
        final boolean dlgDismissed[] = new boolean[1];

        for (final TargetStyle style : list) {
            TableRow row = new TableRow(getContext());
            row.setLayoutParams(new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            for (final TargetColor color : TargetColor.ALL_COLORS) {
                final AppCompatImageView img = new AppCompatImageView(getContext());
                img.setImageResource(style.getDrawable());
                img.setColorFilter(color.getFilter());
                img.setLayoutParams(params);
                img.setPadding(0, padding, 0, padding);

                // Highlights the cell matching the stored symbol. If none matches, no cell is
                // highlighted until a click.
                if (style.equals(this.style) && color.equals(this.color)) {
                    img.setBackgroundColor(selectedColor);
                    selectedImage[0] = img;
                }

                img.setClickable(true);
                img.setFocusable(true);

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Moves the highlight by clearing the old cell's background before
                        // coloring the clicked one.
                        if (selectedImage[0] != null) {
                            selectedImage[0].setBackgroundColor(0);  // transparent
                        }
                        img.setBackgroundColor(selectedColor);
                        selectedImage[0] = img;
                        // Reports the pair even when it equals the current one. This handler
                        // leaves the style and color fields alone; they change only through
                        // setSymbol.
                        SymbolPreference.this.callChangeListener(Pair.create(style, color));
                        // Only the first click posts a dismiss, so quick repeated clicks do not
                        // queue several.
                        if (!dlgDismissed[0]) {
                            dlgDismissed[0] = true;
                            // The dismiss runs 40 ms later on a Handler tied to the current
                            // thread's looper. getDialog may return null by then if the dialog has
                            // already closed.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getDialog() != null) {
                                                getDialog().dismiss();
                                            }
                                        }
                                    }, 40);  // give this view some 'active' face time...
                        }
                    }
                });
                row.addView(img);
            }
            layout.addView(row);
        }
    }
}
