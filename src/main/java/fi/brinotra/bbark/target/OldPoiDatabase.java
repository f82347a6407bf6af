/*
 * Reads points of interest from the legacy poi_targets database for migration. setup() opens the
 * database; getLocalPoi() then loads the rows and, with one query per poi, their points in order.
 * Creation, upgrade and downgrade all throw a private exception, so the helper never builds or
 * migrates the file and setup() reports whether it could be read.
 */
package fi.brinotra.bbark.target;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Read-only access to the legacy poi database; opening fails unless it already exists at VERSION
class OldPoiDatabase extends SQLiteOpenHelper {
	/**
	 * Must match the version on disk. Any other version reaches onUpgrade or onDowngrade, and setup() returns
	 * false.
	 */
	private static final int VERSION = 19;

	private static final String POI_FIELDS =
			"uuid,type,name,description,folder_uuid,style,color,visible";
	private SQLiteDatabase db;

	OldPoiDatabase(Context context) {
		super(context, "poi_targets", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		throw new NoUpgradeException();
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		throw new NoUpgradeException();
	}

	@Override
	public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		throw new NoUpgradeException();
	}

	/**
	 * Must succeed before getLocalPoi is called, because that method uses db without checking it.
	 */
	boolean setup() {
		try {
			db = getReadableDatabase();
		} catch(NoUpgradeException e) {
			return false;
		}
		return true;
	}

	PoiData[] getLocalPoi() {
		// Only rows whose uuid begins with "generated-" are read.
		Cursor cursor = db.rawQuery("SELECT " + POI_FIELDS +
						" FROM poi_target WHERE uuid LIKE 'generated-%'",
				new String[] {});
		PoiData[] ret = null;
		try {
			int count = cursor.getCount();
			ret = new PoiData[count];
			int pos = 0;
			while (cursor.moveToNext()) {
				ret[pos++] = new PoiData(cursor);
			}
		} catch (Exception e) {
			return null;
		} finally {
			cursor.close();
		}

		// Points are read per poi, so a failure for one poi does not affect the others. On an
		// error or with no rows, points stays null rather than becoming an empty array. A poi with
		// three stored points gets three LatLon values in point_index order.
		for (int i = 0; i < ret.length; ++i) {
			PoiData data = ret[i];
			cursor = db.rawQuery("SELECT latitude,longitude FROM poi_point" +
							" WHERE poi_uuid=? ORDER BY point_index ASC",
					new String[]{data.uuid});
			try {
				int count = cursor.getCount();
				LatLon[] points = new LatLon[count];
				int pos = 0;
				while (cursor.moveToNext()) {
					double latitude = cursor.getDouble(0);
					double longitude = cursor.getDouble(1);
					points[pos++] = new LatLon(latitude, longitude);
				}
				if (count > 0)
					data.points = points;
			} catch (Exception e) {
			} finally {
				cursor.close();
			}
		}
		return ret;
	}

	static class PoiData {
		/**
		 * Column indexes follow the order of POI_FIELDS; visible is true for any nonzero value.
		 */
		PoiData(Cursor cursor) {
			uuid = cursor.getString(0);
			type = cursor.getString(1);
			name = cursor.getString(2);
			description = cursor.getString(3);
			folderUuid = cursor.getString(4);
			style = cursor.getString(5);
			color = cursor.getString(6);
			visible = cursor.getInt(7) != 0;
			points = null;
		}

		String uuid;
		String type;
		String name;
		String description;
		String folderUuid;
		String style;
		String color;
		boolean visible;
		LatLon[] points;
	}

	static class LatLon {
		LatLon(double lat, double lon) { latitude = lat; longitude = lon; }
		double latitude, longitude;
	}

	private static class NoUpgradeException  extends RuntimeException {}
}
