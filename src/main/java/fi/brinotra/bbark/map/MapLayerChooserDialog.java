/*
 * Shows a dimmed full-screen frame holding a scrolling list of map sources, for picking either the
 * base map or extra overlay layers as chosen by the "type" argument from newInstance. If the host
 * implements Listener, it is registered on the list's adapter and told when the dialog starts,
 * stops or is tapped outside the list. Between onStart and onStop the dialog listens to the
 * setting for its type and pushes the current value into the adapter as the selection.
 */
package fi.brinotra.bbark.map;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

import java.util.Set;

public class MapLayerChooserDialog extends DialogFragment implements Settings.Listener {

    /**
     * Values stored under the "type" argument; onCreateView throws a RuntimeException for any
     * other value.
     */
    public static final int TYPE_BASE_MAP = 1;
    public static final int TYPE_LAYERS = 2;

    public interface Listener extends MapSourceAdapter.Listener {
        void onMapChooserDialogStart(MapLayerChooserDialog dialog);
        void onMapChooserDialogStop(MapLayerChooserDialog dialog);
        void onMapChooserDialogCloseRequest(MapLayerChooserDialog dialog);
    }

    MapSourceAdapter adapter;
    Listener attached;
    Settings.StringSetting settingBase;
    Settings.StringSetSetting settingLayers;
    int type;

    /**
     * The type travels in the arguments bundle, which onCreateView reads back, so use this rather
     * than the constructor.
     */
    public static MapLayerChooserDialog newInstance(int type) {
        MapLayerChooserDialog ret = new MapLayerChooserDialog();
        Bundle b = new Bundle();
        b.putInt("type", type);
        ret.setArguments(b);
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        type = getArguments().getInt("type");

        if(type == TYPE_BASE_MAP) {
            adapter = new MapSourceAdapter();
        } else if(type == TYPE_LAYERS) {
            adapter = new MapOverlaySourceAdapter();
        } else {
            throw new RuntimeException("Unspecified type");
        }

        // The host may attach before the adapter exists, so the listener is added here as well as
        // in onAttach.
        if(attached != null)
            adapter.addListener(attached);

        Context ctxt = inflater.getContext();

        FrameLayout frame = new FrameLayout(ctxt);

        frame.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        frame.setBackgroundColor(ContextCompat.getColor(ctxt, R.color.colorDisabledBackground));
        // Taps on the margins around the list land on this frame and ask the host to close; the
        // dialog does not dismiss itself.
        frame.setClickable(true);
        frame.setFocusable(true);

        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(attached != null)
                    attached.onMapChooserDialogCloseRequest(MapLayerChooserDialog.this);
            }
        });

        RecyclerView recView = new RecyclerView(ctxt);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        int sideMargin = (int)Util.dpToPx(40);
        // Example: if dpToPx(40) is 80 and dpToPx(480) is 960 on a 1080-px-wide screen, sideMargin
        // becomes 80 + 60 = 140, leaving an 800-px list centred with 120-px top and bottom
        // margins.
        int topMargin = sideMargin * 3 / 2; // 1.5 times the side margin
        int maxWidth = (int)Util.dpToPx(480);

        if(Util.getScreenWidth() >= maxWidth)
            sideMargin += (Util.getScreenWidth() - maxWidth) / 2;

        layoutParams.setMargins(sideMargin, topMargin, sideMargin, topMargin);

        recView.setLayoutParams(layoutParams);

        int pad = (int)Util.dpToPx(5);

        recView.setPadding(pad, pad, pad, pad);
        recView.setBackgroundColor(ContextCompat.getColor(ctxt, R.color.colorDialog));
        recView.setLayoutManager(new LinearLayoutManager(ctxt));
        recView.setAdapter(adapter);

        frame.addView(recView);

        return frame;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Listener) {
            attached = (Listener)context;
            if(adapter != null)
                adapter.addListener(attached);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof Listener) {
            attached = (Listener)activity;
            if(adapter != null)
                adapter.addListener(attached);
        }
    }

    @Override
    public void onDetach() {
        // Detaching the host from the adapter keeps it from calling a host that is gone.
        if(attached != null) {
            if(adapter != null)
                adapter.removeListener(attached);
            attached = null;
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(type == TYPE_BASE_MAP) {
            settingBase = Settings.getInstance().mapBaseLayer;
            settingBase.addListener(this);
            // Called once directly so the list shows the stored selection before any change
            // arrives.
            settingChanged(settingBase);
        } else if(type == TYPE_LAYERS) {
            settingLayers = Settings.getInstance().mapAdditionalLayers;
            settingLayers.addListener(this);
            settingChanged(settingLayers);
        }

        if(attached != null)
            attached.onMapChooserDialogStart(this);

        MapManager.getInstance().refreshMaps(null);
    }

    @Override
    public void onStop() {
        super.onStop();

        if(type == TYPE_BASE_MAP) {
            // settingBase and settingLayers are assigned only in onStart, so this relies on
            // onStart having run for the same type.
            settingBase.removeListener(this);
        } else if(type == TYPE_LAYERS) {
            settingLayers.removeListener(this);
        }

        if(attached != null)
            attached.onMapChooserDialogStop(this);
    }

    @Override
    public void settingChanged(Settings.Setting<?> setting) {
        // The argument is ignored and the value is read from the field for this dialog's type; a
        // null value leaves the current selection as it is.
        if(type == TYPE_BASE_MAP) {
            String s = settingBase.get();

            if(s != null) {
                adapter.setSelected(s);
            }
        } else if(type == TYPE_LAYERS) {
            Set<String> layers = settingLayers.get();

            if(layers != null) {
                // TYPE_LAYERS always builds a MapOverlaySourceAdapter in onCreateView, so this
                // check passes whenever the view exists.
                if(adapter instanceof MapOverlaySourceAdapter) {
                    ((MapOverlaySourceAdapter)adapter).setSelected(layers);
                }
            }
        }
    }

    /**
     * Returns 0 until onCreateView has read the argument.
     */
    public int getType() {
        return type;
    }
}
