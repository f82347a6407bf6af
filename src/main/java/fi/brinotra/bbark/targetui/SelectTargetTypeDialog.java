/*
 * Builds a dialog that lists target-type choices, each shown as a clickable row with a tinted icon
 * and a one-line title. newInstance flattens the choices into an int array and stores it, with an
 * optional team UUID string, in the fragment arguments, so they survive re-creation.
 * onCreateDialog rebuilds the rows from that array. A click resolves the team through
 * TeamsManager, reports the choice's index and title to the listener taken from the host in
 * onAttach, and dismisses the dialog.
 */
package fi.brinotra.bbark.targetui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.Util;

import java.util.UUID;

public class SelectTargetTypeDialog extends DialogFragment
{
    /**
     * Each choice takes three slots: icon resource, 1 or 0 for targetSymbol, and title resource.
     * Two choices give a six-int array, with the second choice at slots 3 to 5.
     */
    static SelectTargetTypeDialog newInstance(Choice[] choices, Team team) {

        SelectTargetTypeDialog f = new SelectTargetTypeDialog();
        Bundle args = new Bundle();

        int[] resources = new int[choices.length * 3];
        for (int i = 0 ; i < choices.length ; i++) {
            resources[i*3] = choices[i].icon;
            resources[i*3 + 1] = choices[i].targetSymbol ? 1:0;
            resources[i*3 + 2] = choices[i].title;
        }
        args.putIntArray("resources", resources);
        // With a null team no "team" key is written, so the click handler finds null and reports
        // no team.
        if (team != null) {
            args.putString("team", team.getUUID().toString());
        }

        f.setArguments(args);

        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final int[] resources = getArguments().getIntArray("resources");
        // Without the packed array, no dialog is built and null is returned.
        if (resources == null) {
            return null;
        }

        LinearLayout views = new LinearLayout(getActivity());

        // This 10 dp unit serves as icon, text and list padding. The list gets twice it on the
        // sides and none at the bottom.
        int padding = (int) Util.dpToPx(10);
        views.setPadding(padding*2, padding, padding*2, 0);
        views.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams linear = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        views.setLayoutParams(linear);

        int textColor = ContextCompat.getColor(getActivity(), R.color.colorForeground);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;

        // The icon box is 40 dp plus padding on both sides, so the image keeps 40 dp inside its
        // padding.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                (int) Util.dpToPx(40) + (2*padding),
                (int) Util.dpToPx(40) + (2*padding));
        imageParams.gravity = Gravity.CENTER_VERTICAL;

        // Resolves the theme's selectable background so each row shows the standard press
        // feedback.
        TypedValue outValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);

        // Walks the packed array three ints at a time, matching the layout written by newInstance.
        for (int i = 0 ; i < resources.length ; i += 3) {
            LinearLayout layout = new LinearLayout(getActivity());
            linear = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(linear);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setClickable(true);
            layout.setFocusable(true);
            layout.setBackgroundResource(outValue.resourceId);

            AppCompatImageView image = new AppCompatImageView(getActivity());
            image.setImageResource(resources[i]);
            // Icons flagged 1 take the orange target color; the rest are tinted like the text.
            if (resources[i+1] == 0) {
                image.setColorFilter(textColor);
            } else {
                image.setColorFilter(TargetColor.ORANGE.getFilter());
            }
            image.setLayoutParams(imageParams);
            image.setPadding(padding, padding, padding, padding);
            layout.addView(image);

            TextView text = new TextView(getActivity());
            text.setPadding(padding, padding, padding, padding);
            text.setTextColor(textColor);
            text.setText(resources[i+2]);
            text.setMaxLines(1);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setLayoutParams(textParams);
            layout.addView(text);

            views.addView(layout);

            // Position in the original choices array: i = 6 gives choice 2. Both values are copied
            // into finals for the click listener.
            final int arg1 = i / 3;
            final int arg2 = resources[i+2];
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The team is looked up at click time from the stored UUID string. A malformed
                    // string makes UUID.fromString throw IllegalArgumentException, which is
                    // caught, so team stays null.
                    Team team = null;
                    try {
                        String s = getArguments().getString("team");
                        if (s != null) {
                            team = TeamsManager.getInstance().getTeam(UUID.fromString(s));
                        }
                    } catch (IllegalArgumentException e) {
                    }

                    listener.onTargetTypeSelected(arg1, arg2, team);
                    getDialog().dismiss();
                }
            });
        }

        // The rows form the dialog's content. The only button is Cancel, which just closes the
        // dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.title_select_target_type)
                .setView(views)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }


    /**
     * Holds one row's icon resource, tint flag and title resource. newInstance reads only these
     * three fields.
     */
    public static class Choice {
        public Choice(int icon, boolean targetSymbol, int title) {
            this.icon = icon;
            this.targetSymbol = targetSymbol;
            this.title = title;
        }

        public int icon;
        public boolean targetSymbol;  // whether to apply the default color for target symbols
        public int title;
    }


    /**
     * Host callback: index is the choice's position, title is its string resource, and team may be
     * null.
     */
    interface TargetTypeListener {
        void onTargetTypeSelected(int index, int title, Team team);
    }

    private TargetTypeListener listener;


    /**
     * Both onAttach overloads take the listener from the host. The host must implement
     * TargetTypeListener, or the cast throws ClassCastException.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        listener = (TargetTypeListener)context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (TargetTypeListener)activity;
    }
}
