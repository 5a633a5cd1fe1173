/*
 * Manages the PIC table, which ties an image path and SKU to a feature row through FID. Reads join
 * PIC.FID to FRESH.ID to pick up each picture's score, so pictures whose feature is gone vanish
 * from those results. insertPicture first prunes older pictures of the same SKU and score,
 * deleting both their rows and their image files. Each group then keeps only its newest pictures,
 * up to the cap FeatureSearch sets for that score.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.bean.Picture;
import com.welrarex.middleware.core.FeatureSearch;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PictureDao {

    public void insertPicture(String sku, String id, String path, SQLiteDatabase writtableDatabase, float score){
        // Pruning runs before the insert, so the cap counts the new picture. With a cap of 3, the
        // two newest existing pictures stay and this one makes three.
        deleteMatching(writtableDatabase, sku, score);
        ContentValues cv = new ContentValues();
        cv.put(DatabaseManager.PIC_COLUMN_PATH, path);
        cv.put(DatabaseManager.PIC_COLUMN_SKU, sku);
        cv.put(DatabaseManager.PIC_COLUMN_FID, id);
        writtableDatabase.insert(DatabaseManager.PIC_TABLE_NAME, null, cv);
    }

    public List<Picture> queryPictures(SQLiteDatabase readableDatabase){
        List<Picture> pictures = new ArrayList<Picture>();
        // A picture is listed only while its feature row exists, because this is an inner join;
        // the score comes from FRESH.
        Cursor cursor = readableDatabase.rawQuery("select "+DatabaseManager.PIC_COLUMN_SKU+","+DatabaseManager.PIC_COLUMN_PATH
                +","+DatabaseManager.FEATURE_COLUMN_SCORES
                +" from "+DatabaseManager.PIC_TABLE_NAME+" INNER JOIN "+DatabaseManager.FEATURE_TABLE_NAME
                +" ON "+DatabaseManager.PIC_TABLE_NAME+"."+DatabaseManager.PIC_COLUMN_FID+"="+DatabaseManager.FEATURE_TABLE_NAME+"."+DatabaseManager.FEATURE_COLUMN_ID, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Picture picture = new Picture();
            picture.setSku(cursor.getString(0));
            picture.setPath(cursor.getString(1));
            picture.setScore(cursor.getFloat(2));
            pictures.add(picture);
        }
        cursor.close();
        return pictures;
    }

    public String queryPath(SQLiteDatabase readableDatabase, String fid){
        String path = null;
        Cursor cursor = readableDatabase.rawQuery("select "+DatabaseManager.PIC_COLUMN_PATH+" from "+DatabaseManager.PIC_TABLE_NAME + " where " + DatabaseManager.PIC_COLUMN_FID+"=?",new String[]{fid});
        // Returns the first matching path, or null when no picture has this FID.
        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            path = cursor.getString(0);
        }
        cursor.close();
        return path;
    }

    public void deleteByFeatureIds(SQLiteDatabase writtableDatabase,List<String> list){
        // Nothing was pruned, so there are no picture rows to delete.
        if(list.isEmpty()){
            return ;
        }
        for(String fid : list){
            writtableDatabase.execSQL("delete from " + DatabaseManager.PIC_TABLE_NAME + " where " + DatabaseManager.PIC_COLUMN_FID + "=?",new Object[]{fid});
        }
    }

    public void deleteBySku(SQLiteDatabase writtableDatabase,String sku){
        writtableDatabase.delete(DatabaseManager.PIC_TABLE_NAME,DatabaseManager.PIC_COLUMN_SKU+"=?",new String[]{sku});
    }

    public void deleteByFid(SQLiteDatabase writtableDatabase,String fid){
        writtableDatabase.delete(DatabaseManager.PIC_TABLE_NAME,DatabaseManager.PIC_COLUMN_FID+"=?",new String[]{fid});
    }

    public void deleteAll(SQLiteDatabase writtableDatabase){
        writtableDatabase.delete(DatabaseManager.PIC_TABLE_NAME, null, null);
    }

    //同一商品、得分下只保留最新的几张图片，其余图片文件和记录删除
    void deleteMatching(SQLiteDatabase writtableDatabase, String sku, float score) {
        String selection = DatabaseManager.PIC_TABLE_NAME + "." + DatabaseManager.PIC_COLUMN_SKU + "=? AND " + DatabaseManager.FEATURE_TABLE_NAME + "." +DatabaseManager.FEATURE_COLUMN_SCORES + "=?";
        Cursor cursor = writtableDatabase.rawQuery("SELECT " + DatabaseManager.PIC_COLUMN_FID + "," + DatabaseManager.PIC_COLUMN_PATH + " FROM " + DatabaseManager.PIC_TABLE_NAME
                + " INNER JOIN " + DatabaseManager.FEATURE_TABLE_NAME + " ON " + DatabaseManager.PIC_TABLE_NAME + "." + DatabaseManager.PIC_COLUMN_FID + "="
                + DatabaseManager.FEATURE_TABLE_NAME + "." + DatabaseManager.FEATURE_COLUMN_ID + " WHERE " + selection + " ORDER BY " + DatabaseManager.FEATURE_TABLE_NAME + "." + DatabaseManager.FEATURE_COLUMN_ID + " DESC",
                new String[]{sku, String.valueOf(score)});
        // Picks the cap for this score: dynamicLimit for 0, fixedLimit for any other score.
        int moveIndex = score == 0f ? FeatureSearch.dynamicLimit : FeatureSearch.fixedLimit;
        // From the start position -1, move(n) lands on index n-1. With n = 3 and five pictures,
        // indexes 0 and 1 are kept and indexes 2 to 4 are deleted. With fewer than n rows the
        // cursor ends after the last row and nothing is deleted.
        cursor.move(moveIndex);
        while(!cursor.isAfterLast()) {
            String path = cursor.getString(cursor.getColumnIndex(DatabaseManager.PIC_COLUMN_PATH));
            String fid = cursor.getString(cursor.getColumnIndex(DatabaseManager.PIC_COLUMN_FID));
            // Both the image file and the PIC row go; the FRESH row of that feature is kept.
            FileUtils.deleteFile(path);
            writtableDatabase.delete(DatabaseManager.PIC_TABLE_NAME,DatabaseManager.PIC_COLUMN_FID+"=?",new String[]{fid});
            cursor.moveToNext();
        }
        cursor.close();
    }

    public Map<String,Boolean> queryResults(SQLiteDatabase readableDatabase){
        Map<String,Boolean> results = new HashMap<String, Boolean>();
        Cursor cursor = readableDatabase.rawQuery("select "+DatabaseManager.PIC_COLUMN_PATH+","+DatabaseManager.FEATURE_COLUMN_SCORES+" from "+DatabaseManager.PIC_TABLE_NAME
                +" INNER JOIN "+DatabaseManager.FEATURE_TABLE_NAME+" ON "+DatabaseManager.PIC_TABLE_NAME+"."+DatabaseManager.PIC_COLUMN_FID+"="+DatabaseManager.FEATURE_TABLE_NAME+"."+DatabaseManager.FEATURE_COLUMN_ID,null);
        for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
            String path = cursor.getString(0);
            // Rows without a path have no file name to key on, so they are skipped.
            if(TextUtils.isEmpty(path)){
                continue;
            }
            float score = cursor.getFloat(1);
            boolean result = false;
            // Only a score of exactly 1.0 counts as true; 0.0 or any other value gives false.
            if(score == 1.0f){
                result = true;
            }
            // Entries are keyed by file name alone, so two paths ending in the same name share one
            // entry and the later row overwrites the earlier.
            String name = new File(path).getName();
            results.put(name, result);
        }
        cursor.close();
        return results;
    }
}
