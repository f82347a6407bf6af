package fi.brinotra.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;

/**
 * Collection of GeoCoordinates.
 *
 */
public class GeoCoordinateCollection extends ObservableArrayList<GeoCoordinate> implements Parcelable {

    /**
     * One shared comparator instance is used; it holds no state.
     */
    private static GeoCoordinate.TimeComparator timeComp=new GeoCoordinate.TimeComparator();

    /**
     * Reads the count, then that many items, mirroring writeToParcel(). Each point loses its
     * altitude in transit.
     */
    public final static Parcelable.Creator<GeoCoordinateCollection> CREATOR = new Creator<GeoCoordinateCollection>() {
        public GeoCoordinateCollection createFromParcel(Parcel src) {
            int num=src.readInt();
            GeoCoordinateCollection gcc=new GeoCoordinateCollection();
            for (int i=0;i<num;i++) {
                gcc.add((GeoCoordinate)src.readParcelable(GeoCoordinate.class.getClassLoader()));
            }
            return gcc;
        }

        public GeoCoordinateCollection[] newArray(int size) {
            return new GeoCoordinateCollection[size];
        }
    };

    public GeoCoordinateCollection() {
    }
    public GeoCoordinateCollection(GeoCoordinateCollection parent) {
        super(parent);
    }


    /**
     * Sort in ascending order based on time.
     */
    public void sortByTime() {
        Collections.sort(this, timeComp);
    }

    /**
     * Add item to the collection.
     * If there already exists an item in the collection with same time stamp, it will
     * not be added and the existing item will be returned.
     */
    public GeoCoordinate addTimeSorted(GeoCoordinate c) {
        // Correct only while the list is already sorted by time, e.g. built solely through
        // addTimeSorted() or after sortByTime(). Points with equal time count as duplicates.
        int idx=Collections.binarySearch(this, c, timeComp);
        if (idx>=0) {
            return get(idx);
        }
        // -idx - 1 => (idx+1)*-1
        add(-idx-1,c);
        return c;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (GeoCoordinate c : this)
            dest.writeParcelable(c, flags);
    }
    public int describeContents() {
        return 0;
    }

    /**
     * Sums the distances between consecutive points; looping adds the closing segment from last to
     * first. Any unknown point makes the total NaN. Fewer than two points gives 0.
     */
    public double getLength(boolean looping) {
        double len=0.0;
        int size = size();
        for (int i=1;i<size;i++) {
            len+=get(i-1).getDistanceTo(get(i));
        }
        if (looping && size>1)
            len+=get(0).getDistanceTo(get(size()-1));
        return len;
    }

    /**
     * Return the area enclosed by the set of points in this collection.
     * The polygon line is assumed to go through the points in the given order and
     * there is a line from first point to the last point if the first and last points
     * are not the same.
     * If the computed area is zero, that may mean that the polygon is impossible to compute,
     * e.g. there are self-intersections in the polygon route made up of the point vector.
     * An area of 9999000 squared meters is returned if it happens that one of the points
     * in the polygon does not have final position, i.e., its latitude and/or longitude is
     * not defined.
     * @return area in squared meters.
     */
    public double getArea() {
        // Fewer than three points gives 0. Each edge adds λi·sin φk − λk·sin φi, and the total is
        // scaled by R²/2.
        double area=0;
        final int size=size();
        if (size>2) {
            int border=size();
            // When the first point repeats at the end, the wrap edge from the duplicate back to
            // the first would add 0, so it is skipped.
            if (get(0).equals(get(size()-1))) {
                // The last point is same as the first point, so no need to go around it
                border=size()-1;
            }
            for (int i=0;i<border;i++) {
                int k=i+1;
                if (k>=size())
                    k=0;
                if (get(i).isUnknown() || get(k).isUnknown())
                    return 9999000;
                double x1 = Math.toRadians(get(i).getLongitude());
                double y1 = Math.toRadians(get(i).getLatitude());
                double x2 = Math.toRadians(get(k).getLongitude());
                double y2 = Math.toRadians(get(k).getLatitude());
                area+=x1*Math.sin(y2)-x2*Math.sin(y1);
            }
            area=Math.abs(area * GeoCoordinate.EARTH_RADIUS * GeoCoordinate.EARTH_RADIUS * 0.5);
        }
        return area;
    }
}
