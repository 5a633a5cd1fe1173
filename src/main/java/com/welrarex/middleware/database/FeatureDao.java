/*
 * Reads and writes the FRESH feature table for DatabaseManager, always on a database handle the
 * caller opens. Features are stored as comma-separated float text and rebuilt into Feature objects
 * inside a FeatureInfo on load. deleteDuplicates caps how many rows each SKU keeps per score,
 * counting from the newest. It returns the removed IDs so the caller can drop the matching picture
 * rows in the same transaction.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.bean.Feature;
import com.welrarex.middleware.core.FeatureSearch;

import java.util.ArrayList;
import java.util.List;

class FeatureDao {

    /**
     * Returns the new row ID, or -1 when SQLite rejects the insert; addFeature stores that ID as
     * the picture's FID. The TIME column is not set here.
     */
    public long insertFeature(String sku, String feature, float score, SQLiteDatabase writtableDatabase){
        ContentValues cv = new ContentValues();
        cv.put(DatabaseManager.FEATURE_COLUMN_CATEGORY, sku);
        cv.put(DatabaseManager.FEATURE_COLUMN_FEATURE, feature);
        cv.put(DatabaseManager.FEATURE_COLUMN_SCORES, score);
        return writtableDatabase.insert(DatabaseManager.FEATURE_TABLE_NAME, null, cv);
    }

    //加载特征数据
    public FeatureInfo loadFeatures(SQLiteDatabase readableDatabase, String sku){
        String selection = null;
        String[] selectionArgs = null;
        // Without a SKU, selection stays null and every row is loaded.
        if(!TextUtils.isEmpty(sku)){
            selection = DatabaseManager.FEATURE_COLUMN_CATEGORY + "=?";
            selectionArgs = new String[]{sku};
        }
        FeatureInfo featureIndex = new FeatureInfo();
        Cursor cursor = readableDatabase.query(DatabaseManager.FEATURE_TABLE_NAME, new String[]{"*"}, selection, selectionArgs, null, null, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String category = cursor.getString(cursor.getColumnIndex(DatabaseManager.FEATURE_COLUMN_CATEGORY));
            String strFeature = cursor.getString(cursor.getColumnIndex(DatabaseManager.FEATURE_COLUMN_FEATURE));
            String id = cursor.getString(cursor.getColumnIndex(DatabaseManager.FEATURE_COLUMN_ID));
            // Parses the text vector, so "0.5,1.25" becomes {0.5f, 1.25f}; a malformed number
            // throws NumberFormatException out of this method.
            String[] items = strFeature.split(",");
            float[] arrayFea = new float[items.length];
            for (int i = 0; i < items.length; i++) {
                arrayFea[i] = Float.parseFloat(items[i]);
            }
            Feature fea = new Feature(category, arrayFea, id);
            // The row's score goes into the index alongside its feature.
            featureIndex.addFeature(fea, cursor.getFloat(cursor.getColumnIndex(DatabaseManager.FEATURE_COLUMN_SCORES)));
        }
        cursor.close();
        return featureIndex;
    }

    //删除每个品类、得分下超出数量上限的旧特征，返回被删除的特征id
    public List<String> deleteDuplicates(SQLiteDatabase writtableDatabase){
        List<String> removeIds = new ArrayList<String>();
        // These starting values match no returned row, since the query yields only non-null
        // categories with scores 0.0 or 1.0. So the first row always opens a group.
        String sku = null;
        float score = -1f;
        int counter = 0;
        // The subquery picks SKU and score groups above their cap: dynamicLimit for score 0.0,
        // fixedLimit for 1.0. The join keeps only rows of those groups, sorted so each group is
        // contiguous with the newest ID first.
        String format = "select A.ID,A.CATEGORY,A.SCORES from FRESH A left join (select CATEGORY,SCORES from FRESH GROUP BY CATEGORY,SCORES Having (count(CATEGORY) > %d and SCORES=0.0) or (count(CATEGORY) > %d and SCORES=1.0)) B ON A.CATEGORY = B.CATEGORY and A.SCORES = B.SCORES where B.CATEGORY IS NOT NULL ORDER BY A.CATEGORY,A.SCORES,A.ID DESC";
        String sql = String.format(format, FeatureSearch.dynamicLimit, FeatureSearch.fixedLimit);
        Cursor cursor = writtableDatabase.rawQuery(sql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String rowSku = cursor.getString(1);
            float rowScore = cursor.getFloat(2);
            // Each further row in a group is counted. With a cap of 3 and IDs 9, 7, 5, 2, the
            // counter reaches 4 at ID 2, which alone is deleted.
            if (TextUtils.equals(rowSku, sku) && rowScore == score) {
                counter++;
                int limit = rowScore == 0 ? FeatureSearch.dynamicLimit : FeatureSearch.fixedLimit;
                if (counter > limit) {
                    String fid = cursor.getString(0);
                    writtableDatabase.execSQL("delete from FRESH where ID=?", new Object[]{fid});
                    removeIds.add(fid);
                }
            } else {
                // A new group starts at its newest row, which is always kept.
                sku = rowSku;
                score = rowScore;
                counter = 1;
            }
        }
        cursor.close();
        return removeIds;
    }

    public void deleteByCategory(SQLiteDatabase writtableDatabase,String category){
        writtableDatabase.delete(DatabaseManager.FEATURE_TABLE_NAME, DatabaseManager.FEATURE_COLUMN_CATEGORY + "=?",new String[]{category});
    }

    public String findLatestId(SQLiteDatabase readableDatabase,String category){
        String id = null;
        // Sorting by ID descending puts the newest row first; null is returned when the category
        // has no rows.
        Cursor cursor = readableDatabase.query(DatabaseManager.FEATURE_TABLE_NAME, new String[]{DatabaseManager.FEATURE_COLUMN_ID},
                DatabaseManager.FEATURE_COLUMN_CATEGORY + "=?", new String[]{category}, null, null, DatabaseManager.FEATURE_COLUMN_ID+" DESC");
        if(cursor.moveToFirst()){
            id = cursor.getString(cursor.getColumnIndex(DatabaseManager.FEATURE_COLUMN_ID));
        }
        cursor.close();
        return id;
    }

    public void deleteById(SQLiteDatabase writtableDatabase, String id){
        writtableDatabase.delete(DatabaseManager.FEATURE_TABLE_NAME, DatabaseManager.FEATURE_COLUMN_ID + "=?", new String[]{id});
    }

    public void deleteAll(SQLiteDatabase writtableDatabase){
        writtableDatabase.delete(DatabaseManager.FEATURE_TABLE_NAME, null, null);
    }

    //修改商品品类
    public void updateCategory(SQLiteDatabase writableDb, String newSku, String oldSku){
        // Only FRESH rows are renamed here; DatabaseManager.updateCategory renames the PIC rows.
        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseManager.FEATURE_COLUMN_CATEGORY, newSku);
        writableDb.update(DatabaseManager.FEATURE_TABLE_NAME, initialValues, DatabaseManager.FEATURE_COLUMN_CATEGORY + "=?", new String[]{oldSku});
    }
}
