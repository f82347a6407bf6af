/*
 * Wraps one control on the map screen together with its drag helper, its default position and the
 * string resource ids for its group and title. The control is either a DraggableImageButton built
 * here or a supplied view that implements DragHelper.Draggable. A click goes through onClick to
 * the single trigger listener, and a listener that also implements Listener can be sent secondary
 * triggers. Changes to enabled, checked and visible state are applied to the view first and then
 * sent to every registered StateListener. Enabled and checked state live on the built button only,
 * and subclasses override onAttach and onDetach to subscribe to their data.
 */
package fi.brinotra.bbark.main;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.widget.DragHelper;
import fi.brinotra.bbark.widget.DraggableImageButton;

public class MapViewFunction implements View.OnClickListener, Checkable {
    /**
     * Set through setDefault; the one-argument overload copies the same value into both flags.
     */
    boolean defEasy = false;
    boolean defComplete = false;
    boolean removable = true;

    boolean visibleWhenChecked = false;

    /**
     * Only one trigger listener is held: setting another replaces it, and with none set, triggers
     * are dropped.
     */
    private SimpleListener listener = null;

    private ListenerList<StateListener> stateListeners = new ListenerList<>();

    private final View view;

    private final DraggableImageButton button;
    private final DragHelper placing;

    private final int group;
    private final int title;

    final int id;
    final int defX;
    final int defY;

    /**
     * A default of (0, 0) means no default position, so the helper's position is left as it is.
     * Any other pair, e.g. (0, 120), becomes both the current and the default position. Only this
     * variant makes the drag shape oval.
     */
    MapViewFunction(int id, int group, int title, Context context, boolean tinted, int image, int defX, int defY) {
        this.id = id;
        this.group = group;
        this.title = title;
        this.defX = defX;
        this.defY = defY;
        button = new DraggableImageButton(context, null, R.attr.dibStyle);
        button.setImageResource(image, tinted);
        button.setOnClickListener(this);
        view = button;

        placing = ((DraggableImageButton) view).getPlacing();
        if (defX != 0 || defY != 0) {
            placing.setPosition(defX, defY);
            placing.setDefaultPosition(defX, defY);
        }
        placing.setOval(true);
    }

    /**
     * The view must implement DragHelper.Draggable or the cast throws; button stays null, so the
     * enabled and checked setters do nothing and the getters return false.
     */
    MapViewFunction(int id, int group, int title, View view, int defX, int defY) {
        this.id = id;
        this.group = group;
        this.title = title;
        this.defX = defX;
        this.defY = defY;
        this.view = view;
        this.button = null;
        this.placing = ((DragHelper.Draggable) view).getDragHelper();
        if (defX != 0 || defY != 0) {
            placing.setPosition(defX, defY);
            placing.setDefaultPosition(defX, defY);
        }
    }

    public int getId() {
        return id;
    }

    public String getGroup() {
        return App.getInstance().getString(group);
    }

    public int getGroupId() {
        return group;
    }

    public String getTitle() {
        return App.getInstance().getString(title);
    }

    MapViewFunction setDefault(boolean easy) {
        defEasy = easy;
        defComplete = easy;
        return this;
    }

    MapViewFunction setDefault(boolean easy, boolean complete) {
        defEasy = easy;
        defComplete = complete;
        return this;
    }

    MapViewFunction setRemovable(boolean removable) {
        this.removable = removable;
        return this;
    }

    /**
     * Uses the resource entry name of id, so id must be a real resource id or the lookup throws.
     */
    public String getKeyName() {
        return App.getInstance().getResources().getResourceEntryName(id);
    }

    /**
     * Types 0 and 2 add ".n" and any other type adds ".r"; e.g. entry name zoom_in with type 1
     * gives zoom_in.r.
     */
    String getKeyName(int type) {
        return getKeyName() + ((type == 0 || type == 2) ? ".n" : ".r");
    }

    void setTriggerListener(SimpleListener listener) {
        this.listener = listener;
    }

    void removeTriggerListener() {
        this.listener = null;
    }

    void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void onClick(View view) {
        triggerPrimaryFunction();
    }

    void triggerPrimaryFunction() {
        if (listener != null) {
            listener.onTrigger(this);
        }
    }

    /**
     * Sent only when the listener implements Listener; a plain SimpleListener never sees secondary
     * triggers.
     */
    void triggerSecondaryFunction() {
        if (listener != null && listener instanceof Listener) {
            ((Listener)listener).onTriggerSecondary(this);
        }
    }

    DraggableImageButton getButton() {
        return button;
    }

    DragHelper getPlacing() {
        return placing;
    }

    View getView() {
        return view;
    }

    void onAttach() {}

    void onDetach() {}

    void setEnabled(final boolean en) {
        if (button != null) {
            button.setEnabled(en);
            // State listeners are told on every call, even when the value did not change.
            stateListeners.call(new ListenerList.Notify<StateListener>() {
                @Override
                public void fn(StateListener l) {
                    l.onEnabledChanged(MapViewFunction.this, en);
                }
            });
        }
    }

    boolean isEnabled() {
        return button != null && button.isEnabled();
    }

    @Override
    public void setChecked(final boolean chk) {
        if (button != null) {
            button.setChecked(chk);
            stateListeners.call(new ListenerList.Notify<StateListener>() {
                @Override
                public void fn(StateListener l) {
                    l.onCheckedChanged(MapViewFunction.this, chk);
                }
            });
        }
    }

    @Override
    public boolean isChecked() {
        return button != null && button.isChecked();
    }

    /**
     * For a supplied view, isChecked is false and setChecked does nothing, so toggling has no
     * effect.
     */
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    void setViewVisible(final boolean visible) {
        if (view != null) {
            // Hiding uses INVISIBLE rather than GONE, so the view keeps its place in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            stateListeners.call(new ListenerList.Notify<StateListener>() {
                @Override
                public void fn(StateListener l) {
                    l.onViewVisibleChanged(MapViewFunction.this, visible);
                }
            });
        }
    }

    boolean isViewVisible() {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    interface SimpleListener {
        void onTrigger(MapViewFunction function);
    }

    interface Listener extends SimpleListener {
        void onTriggerSecondary(MapViewFunction function);
    }

    interface StateListener {
        void onEnabledChanged(MapViewFunction function, boolean enabled);
        void onCheckedChanged(MapViewFunction function, boolean checked);
        void onViewVisibleChanged(MapViewFunction function, boolean visible);
    }
}
