/*
 * Keeps a name-sorted list of targets of one class. Fixed filters decide whether a target is
 * considered at all, and a target that fails a transient filter is parked as a candidate. onStart
 * builds both lists from TargetManager and subscribes to the manager and to every child and
 * candidate; onStop undoes this, and a counter lets nested start/stop pairs share one
 * subscription. Added, removed and updated targets are filtered again and reported to Listener as
 * insertions, removals, moves or group changes, at positions matching the sorted children list.
 * Builder sets the title, empty message and filters before the group is started.
 */
package fi.brinotra.bbark.target;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.IterableFilter;
import fi.brinotra.bbark.util.ListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

/** A sorted group of targets selected by type, fixed filters and
 * transient filters. Targets failing a transient filter are kept as
 * candidates and move into the group when they start to match.
 */
public class TargetGroup<T extends TargetBase> implements TargetManager.TargetsListener, TargetUpdateListener {
	public static final int CHANGE_FLAG_TITLE = 1;
	public static final int CHANGE_FLAG_CHILDREN_SHOWN_ON_MAP = 2;

	/**
	 * Orders by name ignoring case; every binary search over children depends on children staying
	 * sorted by this comparator.
	 */
	private static Comparator<TargetBase> TARGET_COMPARE = new Comparator<TargetBase>() {
		@Override
		public int compare(TargetBase l, TargetBase r) {
			return l.getName().compareToIgnoreCase(r.getName());
		}
	};

	private String title = null;
 	private IterableFilter.Filter<TargetBase, T> typeFilter = null;
 	protected ArrayList<IterableFilter.Filter<? super T, ? super T>> filters = null;
 	protected ArrayList<TransientFilter<T>> transientFilters = null;
 	
 	protected String messageWhenEmpty = null;

	protected ListenerList<Listener> listeners = new ListenerList<Listener>();

	/**
	 * Members in sorted order; both lists are empty until onStart and again after the last onStop.
	 */
	private ArrayList<T> children = new ArrayList<T>();
	/**
	 * Targets of the right class that pass the fixed filters but fail a transient filter; they are
	 * watched so they can be promoted later.
	 */
	private ArrayList<T> candidates = new ArrayList<T>();
	/**
	 * Count of unmatched onStart calls; only the first start and the last stop do any work.
	 */
	private int started = 0;
	private final String key;
	
	protected static class TransientFilter<T> {
		/**
		 * Bit mask matched against changeFlags in onTargetUpdated to decide whether this filter
		 * must be run again.
		 */
		private final int flags;
		private final IterableFilter.Filter<? super T, ? super T> filter;
		TransientFilter(int flags, IterableFilter.Filter<? super T, ? super T> filter) {
			this.flags = flags;
			this.filter = filter;
		}
	}

	protected TargetGroup(final Class<T> clazz, String key) {
		this.key = key;
		typeFilter = new IterableFilter.Filter<TargetBase,T>() {
			@SuppressWarnings("unchecked")
			@Override
			public T isSuitable(TargetBase target) {
				if (!clazz.isInstance(target))
					return null;
				return (T)target;
			}
		};
	}

	/**
	 * Fills children and candidates from the manager's current targets without notifying
	 * listeners, then sorts children once at the end rather than inserting each in order.
	 */
	protected void init() {
		for (TargetBase target : TargetManager.getInstance().getTargets()) {
			T sized = typeFilter.isSuitable(target);
			if (sized != null && filters != null) {
				for (IterableFilter.Filter<? super T, ? super T> f : filters)
					if (f.isSuitable(sized) == null) {
						sized = null;
						break;
					}
			}
			if (sized != null && transientFilters != null) {
				for (TransientFilter<T> f : transientFilters)
					if (f.filter.isSuitable(sized) == null) {
						// Insert without marking as a child.
						candidates.add(sized);
						sized = null;
						break;
					}
			}
			if (sized != null)
				children.add(sized);
		}
		Collections.sort(children, TARGET_COMPARE);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public String getKey() {
		return key;
	}

	@Override
	public void onTrackingTargetIdentityChanged(TargetBase target, UUID uuid) {
	}

	@Override
	public void onTrackingTargetAdded(TargetBase target) {
		T sized = typeFilter.isSuitable(target);
		if (sized == null)
			return;
		if (filters != null) {
			for (IterableFilter.Filter<? super T, ? super T> f : filters)
				if (f.isSuitable(sized) == null)
					return;
		}
		// Identity checks keep a target that is already a child or candidate from being added
		// twice.
		for (T test : children)
			if (test == target)
				return;
		for (T test : candidates)
			if (test == target)
				return;
		if (transientFilters != null) {
			for (TransientFilter<T> f : transientFilters)
				if (f.filter.isSuitable(sized) == null) {
					candidates.add(sized);
					// Listeners on targets are held only while started, which matches what onStop
					// removes.
					if (started > 0)
						target.addListener(this);
					return;
				}
		}
		// binarySearch returns -(insertion point)-1 when no equal name exists: with children Alpha
		// and Carl, adding bob gives -2, which becomes index 1. An equal name returns that
		// existing index, and the new target is inserted there.
		int index = Collections.binarySearch(children, sized, TARGET_COMPARE);
		if (index < 0)
			index = -index - 1;
		children.add(index, sized);
		if (started > 0)
			sized.addListener(this);
		final int addedAt = index;
		listeners.call(new ListenerList.Notify<TargetGroup.Listener>() {
			@Override
			public void fn(TargetGroup.Listener listener) {
				listener.onItemsAdded(TargetGroup.this, addedAt, 1);
			}
		});
	}

	@Override
	public void onTrackingTargetRemoved(TargetBase target) {
		// Children are searched, then candidates. The index reported is the target's position before removal.
		int index = 0;
		// The break after the remove is needed, because continuing the for-each over a modified
		// ArrayList risks a ConcurrentModificationException.
		for (T test : children) {
			if (test == target) {
				test.removeListener(this);
				children.remove(index);
				final int position = index;
				listeners.call(new ListenerList.Notify<TargetGroup.Listener>() {
					@Override
					public void fn(TargetGroup.Listener listener) {
						listener.onItemsRemoved(TargetGroup.this, position, 1);
					}
				});
				break;
			}
			index++;
		}
		// candidates.remove returns true only when the target was a candidate, so the listener is
		// dropped only for those; children had theirs dropped above.
		if (candidates.remove(target))
			target.removeListener(this);
	}

	@Override
	public void onTargetUpdated(TargetBase target, int pos, int changeFlags) {
		// Ensure children targets remain sorted for updates affecting order of items.
		// Update collection of candidates
		int targetIndex = -1;
		boolean candidateUpdated = false;
		T sized = null;
		if (transientFilters != null) {
			boolean changeFolder = false;
			// Transient filters run again only when some filter's flags share a bit with the
			// update, and then all of them are evaluated together.
			for (TransientFilter<? super T> f : transientFilters)
				if ((f.flags & changeFlags) != 0)
					changeFolder = true;
			if (changeFolder) {
				sized = typeFilter.isSuitable(target);
				boolean suitable = true;
				for (TransientFilter<? super T> f : transientFilters)
					if (f.filter.isSuitable(sized) == null)
						suitable = false;
				targetIndex = children.indexOf(sized);
				// A child that fails any transient filter is demoted to a candidate, and a
				// non-child that passes all of them is promoted into its sorted place. Fixed
				// filters are not checked again here, since only children and candidates carry
				// this listener.
				if (targetIndex >= 0 && !suitable) {
					children.remove(targetIndex);
					candidates.add(sized);
					final int removedAt = targetIndex;
					listeners.call(new ListenerList.Notify<Listener>() {
						@Override
						public void fn(Listener listener) {
							listener.onItemsRemoved(TargetGroup.this, removedAt, 1);
						}
					});
					candidateUpdated = true;
				} else if (targetIndex < 0 && suitable) {
					candidates.remove(sized);
					targetIndex = Collections.binarySearch(children, sized, TARGET_COMPARE);
					if (targetIndex < 0)
						targetIndex = -targetIndex - 1;
					children.add(targetIndex, sized);
					final int addedAt = targetIndex;
					listeners.call(new ListenerList.Notify<Listener>() {
						@Override
						public void fn(Listener listener) {
							listener.onItemsAdded(TargetGroup.this, addedAt, 1);
						}
					});
					candidateUpdated = true;
				}
			}
		}

		// Order items when moving.
		if (!candidateUpdated && (changeFlags & 1) != 0) {
			boolean changed = false;
			if (sized == null)
				sized = typeFilter.isSuitable(target);
			if (targetIndex < 0 && sized != null)
				targetIndex = children.indexOf(sized);
			if (targetIndex < 0) {
				// When flag bit 1 is set and the target is not a child, handling ends here, so no
				// group change is sent even if flag bit 4 is also set.
				return;
			} else if (targetIndex > 0 && TARGET_COMPARE.compare(children.get(targetIndex - 1), children.get(targetIndex)) > 0)
				changed = true;
			else if (targetIndex < children.size() - 1 && TARGET_COMPARE.compare(children.get(targetIndex), children.get(targetIndex + 1)) > 0)
				changed = true;
			if (changed) {
				children.remove(targetIndex);
				int index = Collections.binarySearch(children, sized, TARGET_COMPARE);
				if (index < 0)
					index = -index - 1;
				children.add(index, sized);
				final int from = targetIndex, to = index;
				listeners.call(new ListenerList.Notify<TargetGroup.Listener>() {
					@Override
					public void fn(TargetGroup.Listener listener) {
						listener.onItemMoved(TargetGroup.this, from, to);
					}
				});
			}
		}

		// Update group if shown-on-map state changed or members were added or removed.
		if ((changeFlags & 4) != 0 || candidateUpdated) {
			listeners.call(new ListenerList.Notify<TargetGroup.Listener>() {
				@Override
				public void fn(TargetGroup.Listener listener) {
					listener.onGroupChanged(TargetGroup.this, CHANGE_FLAG_CHILDREN_SHOWN_ON_MAP);
				}
			});
		}
	}

	public void onStart() {
		// Only the first of nested starts builds the lists and subscribes.
		if (started++ == 0) {
			init();
			for (T target : children)
				target.addListener(this);
			for (T target : candidates)
				target.addListener(this);
			TargetManager.getInstance().addTargetsListener(this);
		}
	}

	public void onStop() {
		// The last stop unsubscribes and clears the lists, so a later onStart rebuilds them from
		// the manager.
		if (--started == 0) {
			TargetManager.getInstance().removeTargetsListener(this);
			for (T target : children)
				target.removeListener(this);
			for (T target : candidates)
				target.removeListener(this);
			children.clear();
			candidates.clear();
		}
	}

	protected boolean isStarted() {
		return started > 0;
	}

	// Accessors.

	public String getTitle() {
		return title;
	}

	public boolean isShownWhenEmpty() {
		return messageWhenEmpty != null;
	}

	public String getMessageWhenEmpty() {
		// Returns an empty string when the group is hidden while empty.
		return (messageWhenEmpty != null ? messageWhenEmpty : "");
	}

	public boolean isEmpty() {
		return (children.isEmpty());
	}

	public int getCount() {
		return children.size();
	}

	public T getItem(int index) {
		return children.get(index);
	}

	/**
	 * Returns true for an empty group.
	 */
	public boolean areAllChildrenShownOnMap() {
		for (T child : children)
			if (!child.isShownOnMap())
				return false;
		return true;
	}
	
	// Listener.

	public interface Listener {
		/**
		 * index is where the first added item now sits in the children list.
		 */
		public void onItemsAdded(TargetGroup<?> group, int index, int count);
		public void onItemsRemoved(TargetGroup<?> group, int position, int count);
		/**
		 * from is the old index; to is the index after the item was taken out and reinserted.
		 */
		public void onItemMoved(TargetGroup<?> group, int from, int to);
		public void onGroupChanged(TargetGroup<?> group, int changeFlags);
	}

	// Builder.

	public static class Builder<T extends TargetBase> {
		TargetGroup<T> group;

		public Builder(Class<T> clazz, String key) {
			// The group is created with empty lists and stays empty until onStart is called.
			group = new TargetGroup<T>(clazz, key);
		}

		public Builder<T> setTitle(int textId) {
			// Resolves the string resource right away, through the App instance.
			return setTitle(App.getInstance().getString(textId));
		}

		public Builder<T> setTitle(String title) {
			group.title = title;
			return this;
		}

		public Builder<T> setVisibleWhenEmpty() {
			return setVisibleWhenEmpty(R.string.no_targets);
		}
		
		public Builder<T> setVisibleWhenEmpty(int stringId) {
			group.messageWhenEmpty = App.getInstance().getString(stringId);
			return this;
		}
		
		/**
		 * Flags of 0 make a fixed filter; any other value makes a transient filter that runs again
		 * on updates whose flags share a bit with it.
		 */
		public Builder<T> addFilter(int flags,
				IterableFilter.Filter<? super T, ? super T> filter) {
			if (flags == 0) {
				if (group.filters == null)
					group.filters = new ArrayList<IterableFilter.Filter<? super T,? super T>>();
				group.filters.add(filter);
			} else {
				if (group.transientFilters == null)
					group.transientFilters = new ArrayList<TransientFilter<T>>();
				group.transientFilters.add(new TransientFilter<T>(flags, filter));
			}
			return this;
		}

		public Builder<T> addListener(Listener listener) {
			group.addListener(listener);
			return this;
		}

		/**
		 * Returns the builder's own instance, so later builder calls still change it.
		 */
		public TargetGroup<T> build() {
			return group;
		}
	}
}
