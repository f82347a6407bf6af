/*
 * An ArrayList that tells registered listeners about each change after it has happened. Each
 * override first runs the ArrayList operation, then calls every listener in order of registration
 * with the position and values involved. Listeners are held in a transient LinkedList, and observe
 * and unobserve manage it. The copy constructor copies the elements but starts with no listeners.
 * retainAll is not supported.
 */
package fi.brinotra.mapview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class ObservableArrayList<E> extends ArrayList<E>
{

	public ObservableArrayList()
	{
		super();
	}

	/**
	 * @param list
	 */
	public ObservableArrayList(ObservableArrayList<E> list)
	{
		super(list);
	}

	/* (non-Javadoc)
	 * @see java.util.ArrayList#add(java.lang.Object)
	 */
	@Override
	public boolean add(E object)
	{
		boolean b = super.add(object);
		for (ChangeListener<E> l : listeners)
			l.added(this, size() - 1, object);
		return b;
	}

	/* (non-Javadoc)
	 * @see java.util.ArrayList#add(int, java.lang.Object)
	 */
	@Override
	public void add(int index, E object)
	{
		super.add(index, object);
		for (ChangeListener<E> l : listeners)
		{
			if (l == null) throw new RuntimeException("foo!");
			l.added(this, index, object);
		}
	}

	/* (non-Javadoc)
	 * @see java.util.ArrayList#addAll(java.util.Collection)
	 */
	@Override
	public boolean addAll(Collection<? extends E> collection)
	{
		// The old size is the start of the new range. Adding 2 elements to a 3-element list
		// reports addedRange(this, 3, 2). An empty collection still reports a count of 0.
		int sz0 = size();
		boolean b = super.addAll(collection);
		for (ChangeListener<E> l : listeners)
			l.addedRange(this, sz0, size() - sz0);
		return b;
	}

	/* (non-Javadoc)
	 * @see java.util.ArrayList#addAll(int, java.util.Collection)
	 */
	@Override
	public boolean addAll(int index, Collection<? extends E> collection)
	{
		int szOld = size();
		boolean b = super.addAll(index, collection);
		for (ChangeListener<E> l : listeners)
			l.addedRange(this, index, size() - szOld);
		return b;
	}

	/* (non-Javadoc)
	 * @see java.util.ArrayList#clear()
	 */
	@Override
	public void clear()
	{
		super.clear();
		// Listeners get a single reset instead of one removed event for each element.
		for (ChangeListener<E> l : listeners)
			l.reset(this);
	}

	/* (non-Javadoc)
	 * @see java.util.ArrayList#remove(int)
	 */
	@Override
	public E remove(int index)
	{
		E o = super.remove(index);
		for (ChangeListener<E> l : listeners)
			l.removed(this, index, o);
		return o;
	}

	/* (non-Javadoc)
	 * @see java.util.ArrayList#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object object)
	{
		// indexOf finds the first equal element. When there is none, it returns false and sends no
		// event.
		int index = indexOf(object);
		if (index < 0) return false;

		// Calls the superclass directly, so the remove(int) override does not send a second event.
		E o = super.remove(index);
		for (ChangeListener<E> l : listeners)
			l.removed(this, index, o);
		return true;

	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		boolean result = false;
		Iterator<?> it = collection.iterator();
		// Each element of the collection takes out at most one occurrence, through remove(Object),
		// which sends its own removed event. For [a, a, b], removeAll([a]) leaves [a, b].
		while(it.hasNext())
			result |= remove(it.next());
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see java.util.ArrayList#set(int, java.lang.Object)
	 */
	@Override

	public E set(int index, E object)
	{
		E o = super.set(index, object);
		for (ChangeListener<E> l : listeners)
			l.replaced(this, index, o, object);
		return o;
	}


	/**
	 * Observable change listener interface
	 *
	 * @param <E>
	 */
	static public interface ChangeListener<E>
	{
		/**
		 * pos is the index of the element after the change, and count is the number of elements in
		 * the range.
		 */
		void added(ObservableArrayList<E> list, int pos, E newValue);
		void addedRange(ObservableArrayList<E> list, int pos, int count);
		void removed(ObservableArrayList<E> list, int pos, E oldValue);
		void removedRange(ObservableArrayList<E> list, int pos, int count);
		void replaced(ObservableArrayList<E> list, int pos, E oldValue, E newValue);
		void reset(ObservableArrayList<E> list);
	}

	private transient LinkedList<ChangeListener<E>> listeners = new LinkedList<ChangeListener<E>>();

	public void observe(ChangeListener<E> listener)
	{
		// The same listener added twice is called twice. unobserve takes out one registration.
		listeners.add(listener);
	}

	public void unobserve(ChangeListener<E> listener)
	{
		listeners.remove(listener);
	}
}
