/*
 * Represents one menu entry with a title, an optional help icon and a unique id, wrapping a map
 * view function. Each constructor draws the id from a static counter and subscribes to the
 * function's state, so when the function's enabled state changes the item notifies its own
 * listeners, such as the owning group. Changing the title notifies them the same way, while
 * checked and visible changes are ignored.
 */
package fi.brinotra.bbark.main;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.util.ListenerList;

class MainMenuItem extends DroppableMenuItem implements MapViewFunction.StateListener {
    /**
     * Starts at 1 and is shared with groups, so the menu can use 0 for its padding row.
     */
    private static long nextId = 1;
    static long getNextId() {
        return nextId++;
    }

    public interface Listener {
        void onChanged(MainMenuItem item);
    }

    private ListenerList<Listener> listeners = new ListenerList<>();
    private String title;
    private long id;
    /**
     * Drawable resource id for the help icon, 0 for none.
     */
    private int help;

    MainMenuItem(int titleId, MapViewFunction function) {
        super(function);
        title = App.getInstance().getString(titleId);
        id = getNextId();
        help = 0;
        function.addStateListener(this);
    }

    MainMenuItem(int titleId, MapViewFunction function, int helpIcon) {
        super(function);
        title = App.getInstance().getString(titleId);
        id = getNextId();
        help = helpIcon;
        function.addStateListener(this);
    }

    MainMenuItem(String title, MapViewFunction function) {
        super(function);
        this.title = title;
        id = getNextId();
        help = 0;
        function.addStateListener(this);
    }

    long getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    /**
     * Resolves the resource and goes through setTitle(String) so listeners are notified.
     */
    void setTitle(int titleId) {
        setTitle(App.getInstance().getString(titleId));
    }

    void setTitle(String title) {
        this.title = title;
        listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener listener) {
                listener.onChanged(MainMenuItem.this);
            }
        });
    }

    int getHelpIcon() {
        return help;
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onEnabledChanged(MapViewFunction function, boolean enabled) {
        listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener listener) {
                listener.onChanged(MainMenuItem.this);
            }
        });
    }

    @Override
    public void onCheckedChanged(MapViewFunction function, boolean checked) {
    }

    @Override
    public void onViewVisibleChanged(MapViewFunction function, boolean visible) {
    }
}
