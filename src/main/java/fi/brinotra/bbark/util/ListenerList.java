/*
 * Keeps listeners in insertion order and notifies each one through a Notify callback.
 */
package fi.brinotra.bbark.util;

import java.util.LinkedList;

public class ListenerList<T> {
	private LinkedList<T> listeners = new LinkedList<>();

	public void add(T listener) {
		listeners.add(listener);
	}

	public void remove(T listener) {
		listeners.remove(listener);
	}

	public void clear() {
		listeners.clear();
	}

	public boolean isEmpty() {
		return listeners.isEmpty();
	}

    public void call(Notify<T> notify) {
	    int size = listeners.size();
	    if (size == 0) {
	        return;
        } else if (size == 1) {
	        notify.fn(listeners.getFirst());
        } else {
	        // Iterating a snapshot lets listeners add or remove entries during notification; those
	        // changes apply from the next call. The single-listener path above skips the copy.
	        Object[] array = listeners.toArray();
	        for (Object ob: array) {
                @SuppressWarnings("unchecked")
                T listener = (T)ob;
                notify.fn(listener);
            };
        }
    }

    public interface Notify<T> {
	    void fn(T listener);
    }
}
