/*
 * Holds an ordered list of menu items under an optional title and relays item events to its
 * listeners, tagging each with this group. Adding an item subscribes the group to it, so a title
 * or enabled-state change on the item comes back through onChanged and is passed on as
 * onItemChanged; removing an item unsubscribes it. The group's id is drawn from the same counter
 * as item ids, so the two never clash.
 */
package fi.brinotra.bbark.main;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.util.ListenerList;

import java.util.ArrayList;

class MainMenuGroup implements MainMenuItem.Listener {
    interface Listener {
        void onItemAdded(MainMenuGroup group, MainMenuItem item);
        void onItemRemoved(MainMenuGroup group, MainMenuItem item);
        void onItemChanged(MainMenuGroup group, MainMenuItem item);
    }

    private ArrayList<MainMenuItem> items = new ArrayList<>();
    private ListenerList<Listener> listeners = new ListenerList<>();
    private long id = MainMenuItem.getNextId();
    private String title;

    /**
     * A null title means the menu shows no title row for this group.
     */
    MainMenuGroup() {
        title = null;
    }

    /**
     * Resolves the string resource once, at construction.
     */
    MainMenuGroup(int titleId) {
        title = App.getInstance().getString(titleId);
    }

    MainMenuGroup(String title) {
        this.title = title;
    }

    long getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    int getItemCount() {
        return items.size();
    }

    MainMenuItem getItem(int n) {
        return items.get(n);
    }

    void add(final MainMenuItem item) {
        items.add(item);
        item.addListener(this);
        listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener listener) {
                listener.onItemAdded(MainMenuGroup.this, item);
            }
        });
    }

    void remove(final MainMenuItem item) {
        // ArrayList.remove(Object) drops only the first equal entry.
        items.remove(item);
        item.removeListener(this);
        listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener listener) {
                listener.onItemRemoved(MainMenuGroup.this, item);
            }
        });
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the list itself, so callers see later additions and removals.
     */
    Iterable<MainMenuItem> getItems() {
        return items;
    }

    @Override
    public void onChanged(final MainMenuItem item) {
        listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener listener) {
                listener.onItemChanged(MainMenuGroup.this, item);
            }
        });
    }
}
