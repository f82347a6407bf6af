/*
 * Wraps DOM NodeLists as Iterable so they work in for-each loops. from yields every node, and
 * elementsOf yields only element nodes. Each iterator() call returns a new cursor that reads the
 * list length once, when it is created.
 */
package fi.brinotra.bbark.util;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlIter {

	public static Iterable<Node> from(final NodeList ns)
	{
		return new Iterable<Node>() {
			@Override
			public Iterator<Node> iterator() {
				return new Iterator<Node>() {
					
					private int i = 0;
					private int n = ns.getLength();
					
					@Override
					public boolean hasNext() {
						return i < n;
					}
		
					@Override
					public Node next() {
						return ns.item(i++);
					}
				};
			};
		};
	}

	public static Iterable<Element> elementsOf(final NodeList ns)
	{
		return new Iterable<Element>() {
			@Override
			public Iterator<Element> iterator() {
				return new Iterator<Element>() {
					
					private int i = 0;
					private int n = ns.getLength();
										
					@Override
					public boolean hasNext() {
						skip();
						return i < n;
					}
		
					@Override
					public Element next() {	
						skip();
						return (Element)ns.item(i++);
					}
					
					// Steps past text, comment and other non-element nodes. Because both hasNext
					// and next call it, next also works without a prior call to hasNext.
					private void skip()
					{
						while (i < n && ns.item(i).getNodeType() != Element.ELEMENT_NODE) { i++; }
					}
				};
			};
		};
	}

}
