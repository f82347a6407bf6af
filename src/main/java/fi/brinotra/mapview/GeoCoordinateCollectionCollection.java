/*
 * Holds a list of coordinate collections and sends change events to registered ChangeListener
 * objects at two levels: the list-level coll* callbacks when inner collections are added, removed,
 * replaced or cleared, and the element-level callbacks of each inner collection, relayed through
 * one shared Cobserver. Every mutator hands Cobserver to each collection it inserts and takes it
 * back from each one it drops, so events come from current members. Parcel support writes the
 * count followed by each inner collection and rebuilds the list through add, which attaches
 * Cobserver again on the receiving side.
 */
package fi.brinotra.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.LinkedList;

/**
 * 
 *         This is a collection of GeoCoordinateCollections.
 */
public class GeoCoordinateCollectionCollection extends ObservableArrayList<GeoCoordinateCollection> implements Parcelable {

    /**
     * Reads the count written by writeToParcel, then that many collections; adding them through
     * the overridden add attaches Cobserver to each, and since the new object has no listeners
     * yet, no notification is delivered.
     */
    public final static Parcelable.Creator<GeoCoordinateCollectionCollection> CREATOR = new Creator<GeoCoordinateCollectionCollection>() {
        public GeoCoordinateCollectionCollection createFromParcel(Parcel src) {
            int num=src.readInt();
            GeoCoordinateCollectionCollection gcc=new GeoCoordinateCollectionCollection();
            for (int i=0;i<num;i++) {
                gcc.add((GeoCoordinateCollection)src.readParcelable(GeoCoordinateCollection.class.getClassLoader()));
            }
            return gcc;
        }

        public GeoCoordinateCollectionCollection[] newArray(int size) {
            return new GeoCoordinateCollectionCollection[size];
        }
    };

    public GeoCoordinateCollectionCollection() {
    }

    /**
     * Interface that can be used to receive notifications of collection
     * changes. 
     */
    public interface ChangeListener extends ObservableArrayList.ChangeListener<GeoCoordinate> {
        /**
         * Extends the element-level interface, so one listener gets both the list-level coll*
         * calls from here and the element calls relayed from inner collections.
         */
        public void collAdded(GeoCoordinateCollectionCollection target, int idx, GeoCoordinateCollection coll);
        public void collAddedRange(GeoCoordinateCollectionCollection target, int idx, int num);
        public void collReset(GeoCoordinateCollectionCollection target);
        public void collRemoved(GeoCoordinateCollectionCollection target, int idx, GeoCoordinateCollection coll);
        public void collRemovedRange(GeoCoordinateCollectionCollection target, int idx, int num);
        public void collReplaced(GeoCoordinateCollectionCollection target, int idx, GeoCoordinateCollection prev, GeoCoordinateCollection coll);
    }

    /**
     * Listeners are called in registration order, and a listener registered twice is called twice.
     */
    private LinkedList<ChangeListener> listeners=new LinkedList<ChangeListener>();
    /**
     * Single relay shared by all inner collections; each relayed element event names the inner
     * collection as target, so listeners can tell which one changed.
     */
    private Cobserver observer=new Cobserver();

    @Override
    public boolean add(GeoCoordinateCollection object) {
        // super.add appends, so the new collection sits at size()-1 when listeners are told.
        boolean ret=super.add(object);
        object.observe(observer);
        for (ChangeListener target : listeners)
            target.collAdded(this, size()-1, object);
        return ret;
    }

    @Override
    public void add(int index, GeoCoordinateCollection object) {
        super.add(index, object);
        object.observe(observer);
        for (ChangeListener target : listeners)
            target.collAdded(this, index, object);
    }

    @Override
    public boolean addAll(Collection<? extends GeoCoordinateCollection> arg0) {
        // Indices from old up to the new size are the appended ones: with 3 existing and 2 added,
        // indices 3 and 4 get Cobserver and listeners see collAddedRange(this, 3, 2); an empty
        // argument still yields a call with num 0.
        int old = size();
        boolean ret=super.addAll(arg0);
        for (int i = old; i < size(); i++)
            get(i).observe(observer);
        for (ChangeListener target : listeners)
            target.collAddedRange(this, old, size()-old);
        return ret;
    }

    @Override
    public boolean addAll(int arg0, Collection<? extends GeoCoordinateCollection> arg1) {
        // Inserted items occupy arg0 up to arg0 plus the growth: inserting 2 at index 1 into 3
        // items covers indices 1 and 2, while later items merely shift.
        int old = size();
        boolean ret=super.addAll(arg0, arg1);
        for (int i = arg0; i < arg0 + size() - old; i++)
            get(i).observe(observer);
        for (ChangeListener target : listeners)
            target.collAddedRange(this, arg0, size()-old);
        return ret;
    }

    @Override
    public void clear() {
        // Detaching has to happen before super.clear, because afterwards the collections can no
        // longer be reached by iterating this list.
        for (GeoCoordinateCollection gtc : this)
            gtc.unobserve(observer);
        super.clear();
        for (ChangeListener target : listeners)
            target.collReset(this);
    }

    @Override
    public GeoCoordinateCollection remove(int index) {
        GeoCoordinateCollection gtc=super.remove(index);
        gtc.unobserve(observer);
        for (ChangeListener target : listeners)
            target.collRemoved(this, index, gtc);
        return gtc;
    }

    @Override
    public boolean remove(Object object) {
        // Removing via super.remove(idx) rather than this.remove(int) keeps the unobserve and the
        // collRemoved notification to one each.
        int idx=this.indexOf(object);
        if (idx<0)
            return false;
        // Use the parent method.
        GeoCoordinateCollection gtc=super.remove(idx);
        gtc.unobserve(observer);
        for (ChangeListener target : listeners)
            target.collRemoved(this, idx, gtc);
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> arg0) {
        boolean ret=false;
        for (Object o : arg0) {
            if (this.remove(o)) {
                ((GeoCoordinateCollection)o).unobserve(observer);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean retainAll(Collection<?> arg0) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GeoCoordinateCollection set(int index, GeoCoordinateCollection object) {
        // The replaced collection is detached before the new one is attached, so setting the
        // collection already at that index leaves it observed.
        GeoCoordinateCollection e = super.set(index, object);
        e.unobserve(observer);
        object.observe(observer);
        for (ChangeListener target : listeners)
            target.collReplaced(this, index, e, object);
        return e;
    }

    public void observe(ChangeListener target) {
        listeners.add(target);
    }
    public void unobserve(ChangeListener target) {
        listeners.remove(target);
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Count first, then each collection in order, matching what CREATOR reads back.
        dest.writeInt(size());
        for (GeoCoordinateCollection gcc : this) {
            dest.writeParcelable(gcc, flags);
        }
    }
    public int describeContents() {
        return 0;
    }

    private class Cobserver implements ObservableArrayList.ChangeListener<GeoCoordinate> {
        @Override
        public void added(ObservableArrayList<GeoCoordinate> target, int idx, GeoCoordinate c) {
            for (ChangeListener l : listeners)
                l.added(target, idx, c);
        }

        @Override
        public void addedRange(ObservableArrayList<GeoCoordinate> target, int idx, int num) {
            for (ChangeListener l : listeners)
                l.addedRange(target, idx, num);
        }

        @Override
        public void reset(ObservableArrayList<GeoCoordinate> target) {
            for (ChangeListener l : listeners)
                l.reset(target);
        }

        @Override
        public void removed(ObservableArrayList<GeoCoordinate> target, int idx, GeoCoordinate c) {
            for (ChangeListener l : listeners)
                l.removed(target, idx, c);
        }

        @Override
        public void removedRange(ObservableArrayList<GeoCoordinate> target, int idx, int num) {
            for (ChangeListener l : listeners)
                l.removedRange(target, idx, num);
        }

        @Override
        public void replaced(ObservableArrayList<GeoCoordinate> target, int idx, GeoCoordinate prev, GeoCoordinate c) {
            for (ChangeListener l : listeners)
                l.replaced(target, idx, prev, c);
        }
    }
}
