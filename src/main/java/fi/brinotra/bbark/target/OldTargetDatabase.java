/*
 * Reads target rows from the legacy session_tracking_db for migration. setup() opens the database,
 * getSelf() returns the row flagged as self and getMptp() returns the rows flagged as MPTP, both
 * limited to session "AS". Like the poi reader, it throws rather than create or migrate the file.
 */
package fi.brinotra.bbark.target;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Read-only access to the legacy target database; opening fails unless it already exists at VERSION
class OldTargetDatabase extends SQLiteOpenHelper {
	/**
	 * Must match the version on disk. Any other version reaches onUpgrade or onDowngrade, and setup() returns
	 * false.
	 */
	private static final int VERSION = 43;

	private static final String TARGET_FIELDS =
			"type,uuid,phone_number,icon,color,visible,name,tail_len_mins";
	private SQLiteDatabase db;

	OldTargetDatabase(Context context) {
		super(context, "session_tracking_db", null, VERSION);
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

	boolean setup() {
		try {
			db = getReadableDatabase();
		} catch(NoUpgradeException e) {
			return false;
		}
		return true;
	}

	TargetData getSelf() {
		Cursor cursor = db.rawQuery(
				"SELECT " + TARGET_FIELDS +
				" FROM session_target WHERE session_uuid=? AND self!=0",
				new String[] { "AS" });
		try {
			// With no matching row the move fails and reading the row throws, which the catch
			// turns into null. With several matching rows, only the first is used.
			cursor.moveToFirst();
			return new TargetData(cursor);
		} catch (Exception e) {
			return null;
		} finally {
			cursor.close();
		}
	}

	TargetData[] getMptp() {
		Cursor cursor = db.rawQuery("SELECT " + TARGET_FIELDS +
						" FROM session_target WHERE session_uuid=? and is_mptp!=0",
				new String[]{"AS"});
		try {
			// No rows gives null rather than an empty array, so callers check for null in both the
			// empty case and the error case.
			if(cursor.getCount() == 0)
				return null;
			TargetData[] ret = new TargetData[cursor.getCount()];
			int pos = 0;
			while (cursor.moveToNext()) {
				ret[pos++] = new TargetData(cursor);
			}
			return ret;
		} catch (Exception e) {
			return null;
		} finally {
			cursor.close();
		}
	}

	static class TargetData {
		/**
		 * Column indexes follow the order of TARGET_FIELDS; visible is true for any nonzero value,
		 * and tailLen comes from tail_len_mins.
		 */
		TargetData(Cursor cursor) {
			type = cursor.getString(0);
			uuid = cursor.getString(1);
			phone = cursor.getString(2);
			icon = cursor.getString(3);
			color = cursor.getString(4);
			visible = cursor.getInt(5) != 0;
			name = cursor.getString(6);
			tailLen = cursor.getInt(7);
		}

		String type;
		String uuid;
		String phone;
		String icon;
		String color;
		boolean visible;
		String name;
		int tailLen;
	}

	private static class NoUpgradeException  extends RuntimeException {}
}
