/*
 * Keeps daily detection counters in RECORD, one row per local calendar day keyed by a yyyy-MM-dd
 * string. Calls and successes are bumped by reading today's value and writing it back plus one.
 * Finished days are handed out one at a time for upload and deleted by date once sent.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.bean.DailyRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordDao {

    /**
     * SimpleDateFormat uses the device's default time zone, so the day changes at local midnight.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    String today() {
        return dateFormat.format(new Date());
    }

    public void incrementCount(SQLiteDatabase writtableDatabase) {
        String now = today();
        Cursor cursor = writtableDatabase.query(DatabaseManager.RECORD_TABLE_NAME, new String[]{DatabaseManager.RECORD_COLUMN_COU}, DatabaseManager.RECORD_COLUMN_TIME+"=?",
                new String[]{now},null,null,null);
        // The first call of the day inserts COU 1 and SUC 0; later calls read COU and write it
        // back plus one, so 4 becomes 5.
        if(cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            count += 1;

            ContentValues cv = new ContentValues();
            cv.put(DatabaseManager.RECORD_COLUMN_COU, count);
            writtableDatabase.update(DatabaseManager.RECORD_TABLE_NAME,cv,DatabaseManager.RECORD_COLUMN_TIME+"=?",new String[]{now});
        } else {
            ContentValues cv = new ContentValues();
            cv.put(DatabaseManager.RECORD_COLUMN_TIME, now);
            cv.put(DatabaseManager.RECORD_COLUMN_COU, 1);
            cv.put(DatabaseManager.RECORD_COLUMN_SUC, 0);
            writtableDatabase.insert(DatabaseManager.RECORD_TABLE_NAME,null, cv);
        }
        cursor.close();
    }

    public void incrementSuccess(SQLiteDatabase writtableDatabase) {
        String now = today();
        Cursor cursor = writtableDatabase.query(DatabaseManager.RECORD_TABLE_NAME, new String[]{DatabaseManager.RECORD_COLUMN_SUC}, DatabaseManager.RECORD_COLUMN_TIME+"=?",
                new String[]{now},null,null,null);
        // No row for today means no call was recorded today; the success is then dropped rather
        // than creating a row.
        if(cursor.moveToFirst()) {
            int success = cursor.getInt(0);
            success += 1;

            ContentValues cv = new ContentValues();
            cv.put(DatabaseManager.RECORD_COLUMN_SUC, success);
            writtableDatabase.update(DatabaseManager.RECORD_TABLE_NAME,cv,DatabaseManager.RECORD_COLUMN_TIME+"=?",new String[]{now});
        }
        cursor.close();
    }


    public DailyRecord queryPastRecord(SQLiteDatabase readableDatabase) {
        DailyRecord result = null;
        // Selects any day but today. With no ordering, which past day comes first is left to
        // SQLite, and null means nothing is left to upload.
        Cursor cursor = readableDatabase.query(DatabaseManager.RECORD_TABLE_NAME, new String[]{"*"}, DatabaseManager.RECORD_COLUMN_TIME+"!=?",
                new String[]{today()},null,null, null);
        if(cursor.moveToFirst()) {
            result = new DailyRecord();
            result.setTime(cursor.getString(cursor.getColumnIndex(DatabaseManager.RECORD_COLUMN_TIME)));
            result.setCount(cursor.getInt(cursor.getColumnIndex(DatabaseManager.RECORD_COLUMN_COU)));
            result.setSuccess(cursor.getInt(cursor.getColumnIndex(DatabaseManager.RECORD_COLUMN_SUC)));
        }
        cursor.close();
        return result;
    }

    public void deleteByTime(String time, SQLiteDatabase db) {
        // Each date has one row, because incrementCount inserts only when no row exists for that
        // date.
        db.delete(DatabaseManager.RECORD_TABLE_NAME,DatabaseManager.RECORD_COLUMN_TIME+"=?",new String[]{time});
    }
}
