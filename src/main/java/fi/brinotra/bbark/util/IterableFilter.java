/*
 * Lazily maps and filters an Iterable. The filter returns the output for an element, or null to
 * skip that element, and each iterator keeps one accepted result fetched ahead.
 */
package fi.brinotra.bbark.util;

import java.util.Iterator;

public class IterableFilter<In, Out> implements Iterable<Out> {
	public interface Filter<In, Out> {
		Out isSuitable(In item);
	}
	private Filter<In, Out> filter;
	private Iterable<In> in;
	public IterableFilter(Iterable<In> in, Filter<In, Out> filter) {
		this.in = in;
		this.filter = filter;
	}

	@Override
	public Iterator<Out> iterator() {
		return new Iterator<Out>() {
			private java.util.Iterator<In> sourceIterator = in.iterator();
			private Out next; // a valid object

			// Pulls source elements until one maps to a non-null value or the source ends. Because
			// null marks the end, the iterator never yields null, and next() past the end returns
			// null instead of throwing.
			private void update() {
				next = null;
				while (next == null && sourceIterator.hasNext()) {
					next = filter.isSuitable(sourceIterator.next());
				}
			}
			{
				update();
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public Out next() {
				Out result = next;
				update();
				return result;
			}

			@Override
			public void remove() {
				sourceIterator.remove();
			}
		};
	}
}
