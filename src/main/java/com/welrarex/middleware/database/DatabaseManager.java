/*
 * Keeps the on-device SQLite store behind a process-wide singleton. FRESH holds per-SKU feature
 * vectors with a score. PIC holds picture paths linked to feature rows through FID. RECORD holds
 * per-day call and success counters. Each public method opens the database through one shared
 * DatabaseHelper and hands it to FeatureDao, PictureDao or RecordDao, so the DAOs hold the SQL
 * while this class decides which tables change together. init must run before getInstance returns
 * anything but null. Past days are reported to the server one at a time, and each successful
 * upload deletes its row and starts the next.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.RequestAction;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.DailyRecord;
import com.welrarex.middleware.bean.Picture;
import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middleware.net.ReportClient;
import com.welrarex.middleware.net.RequestCallback;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;

import java.util.List;
import java.util.Map;

public class DatabaseManager {
    /**
     * Null until init runs; getInstance then hands back this one shared manager.
     */
    private static DatabaseManager instance;

    /**
     * FRESH stores each feature vector as comma-separated float text in FEATURE, its SKU in
     * CATEGORY and its score in SCORES.
     */
    public static final String FEATURE_TABLE_NAME = "FRESH";
    public static final String FEATURE_COLUMN_ID = "ID";
    public static final String FEATURE_COLUMN_CATEGORY = "CATEGORY";
    public static final String FEATURE_COLUMN_FEATURE = "FEATURE";
    public static final String FEATURE_COLUMN_SCORES = "SCORES";
    // 增加特征表中时间列
    public static final String FEATURE_COLUMN_TIME = "TIME";


    /**
     * PIC rows point at their FRESH row through FID; the picture queries join PIC.FID to FRESH.ID
     * to read the score.
     */
    public static final String PIC_TABLE_NAME = "PIC";
    public static final String PIC_COLUMN_ID = "ID";
    public static final String PIC_COLUMN_PATH = "PATH";
    public static final String PIC_COLUMN_SKU = "SKU";
    public static final String PIC_COLUMN_FID = "FID";

    /**
     * RECORD keeps one row per day: TIME holds a yyyy-MM-dd string, COU counts calls and SUC
     * counts successes.
     */
    public static final String RECORD_TABLE_NAME = "RECORD";
    public static final String RECORD_COLUMN_ID = "ID";
    public static final String RECORD_COLUMN_TIME = "TIME";
    public static final String RECORD_COLUMN_COU = "COU";
    public static final String RECORD_COLUMN_SUC = "SUC";

    private final DatabaseHelper helper;
    private final FeatureDao featureDao;
    private final PictureDao pictureDao;
    private final RecordDao recordDao;

    public static DatabaseManager getInstance(){
        return instance;
    }

    /**
     * Only the first call builds the manager; later calls keep the Context from that first call.
     */
    public static void init(Context context){
        if(instance == null){
            instance = new DatabaseManager(context);
        }
    }

    public DatabaseManager(Context context) {
        this.helper = new DatabaseHelper(context);
        featureDao = new FeatureDao();
        pictureDao = new PictureDao();
        recordDao = new RecordDao();
    }

    class DatabaseHelper extends SQLiteOpenHelper{
        Context context;

        public DatabaseHelper(Context context) {
            // Version 5 is the current schema; on existing installs with a lower version,
            // onUpgrade runs with that old version.
            super(context, "middleware.db", null, 5);
            this.context = context;
        }

        /**
         * Counts sqlite_master entries with this name; any failure while opening or querying
         * yields false, so the caller goes on to create the table.
         */
        private boolean tableExists(String tableName, SQLiteOpenHelper openHelper) {
            boolean result = false;
            if (tableName == null) {
                return false;
            }
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = openHelper.getReadableDatabase();
                String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='" + tableName.trim() + "' ";
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        result = true;
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install goes straight to the version 5 layout, including PIC.FID and
            // FRESH.TIME, so onUpgrade never runs for it.
            if(!tableExists(FEATURE_TABLE_NAME, this)){
                db.execSQL("CREATE TABLE " + FEATURE_TABLE_NAME + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,FEATURE TEXT,CATEGORY TEXT,SCORES TEXT,TIME TEXT);");
            }
            if(!tableExists(PIC_TABLE_NAME, this)){
                db.execSQL("CREATE TABLE " + PIC_TABLE_NAME + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,PATH TEXT,SKU TEXT,FID TEXT);");
            }
            if(!tableExists(RECORD_TABLE_NAME, this)){
                db.execSQL("CREATE TABLE " + RECORD_TABLE_NAME + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT);");
            }
        }

        /**
         * The steps are cumulative, since each block applies when the installed version predates
         * it. A database at version 3 gets the version 4 and 5 ALTERs in order, and one at version
         * 2 also gets the RECORD table first.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //Version 3
            if (oldVersion < 3 && !tableExists(RECORD_TABLE_NAME, this)) {
                db.execSQL("CREATE TABLE " + RECORD_TABLE_NAME + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT);");
            }
            //Version 4
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE '" + PIC_TABLE_NAME + "' ADD '"+PIC_COLUMN_FID+"' TEXT");
            }
            //Version 5
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE '" + FEATURE_TABLE_NAME + "' ADD '"+FEATURE_COLUMN_TIME+"' TEXT");
            }
        }
    }

    //同步本地fid
    public void syncDuplicates(){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Feature rows are pruned first because their removed IDs decide which picture rows to
            // drop. Both deletes share the transaction, so a failure rolls back both.
            List<String> removeIds = featureDao.deleteDuplicates(db);
            pictureDao.deleteByFeatureIds(db, removeIds);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    //清除特征数据
    public void clearFeatures(){
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only FRESH is emptied; PIC rows stay but drop out of the joined picture queries.
        featureDao.deleteAll(db);
    }

    //清除图片数据
    public void clearPictures(){
        SQLiteDatabase db = helper.getWritableDatabase();
        pictureDao.deleteAll(db);
    }

    //清空所有的本地数据
    public void clearAll(){
        SQLiteDatabase db = helper.getWritableDatabase();
        featureDao.deleteAll(db);
        pictureDao.deleteAll(db);
        // Removes the stored image directory, then recreates the same directory empty for later
        // pictures.
        FileUtils.deleteDir(helper.context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture");
        FileUtils.createDir(helper.context.getExternalFilesDir("middleware_picture").getPath());
    }

    //按分类删除商品数据
    public void deleteByCategory(String sku) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The sku is matched against both FRESH.CATEGORY and PIC.SKU; image files on disk are not
        // removed here.
        featureDao.deleteByCategory(db, sku);
        pictureDao.deleteBySku(db, sku);
    }

    //按特征id删除商品数据
    public void deleteById(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes the feature and every picture row whose FID equals this id; the image file
        // itself stays on disk.
        featureDao.deleteById(db, id);
        pictureDao.deleteByFid(db, id);
    }

    //获取某个商品下最新的特征id
    public String getLatestFeatureId(String sku) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Feature IDs autoincrement, so the highest ID for the SKU is its newest feature; the
        // result is null when the SKU has none.
        return featureDao.findLatestId(db, sku);
    }

    //按特征id删除
    public void deleteFeature(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only the FRESH row goes and its PIC row remains, so getPicturePath can still find it
        // while the joined picture queries no longer list it.
        featureDao.deleteById(db,id);
    }


    /**
     * Inserts the feature and its picture in one transaction; exceptions are swallowed and roll
     * back both rows. Returns the feature row ID, or -1 when either insert fails.
     */
    public long addFeature(String sku, String path, String feature, float score){
        long fid = -1;
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            fid = featureDao.insertFeature(sku, feature, score, db);
            pictureDao.insertPicture(sku, String.valueOf(fid), path, db, score);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            fid = -1;
        } finally {
            db.endTransaction();
        }
        return fid;
    }

    //加载特征数据
    public FeatureInfo getFeatureInfo(String sku){
        SQLiteDatabase db = helper.getReadableDatabase();
        // A null or empty sku loads every stored feature.
        return featureDao.loadFeatures(db, sku);
    }

    //获取所有图片数据
    public List<Picture> getPictures(){
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only pictures whose feature row still exists are returned, because the query is an inner
        // join with FRESH.
        return pictureDao.queryPictures(db);
    }

    //获取所有图片比对的结果
    public Map<String,Boolean> getPictureResults(){
        SQLiteDatabase db = helper.getReadableDatabase();
        // Keys are image file names, with true only for pictures whose feature score is exactly
        // 1.0.
        return pictureDao.queryResults(db);
    }

    //根据特征id，查询图片path
    public String getPicturePath(String fid){
        SQLiteDatabase db = helper.getReadableDatabase();
        return pictureDao.queryPath(db, fid);
    }

    //检测记录新增
    public void recordCall() {
        // Counts one call for today's date, creating today's row on the first call.
        recordDao.incrementCount(helper.getWritableDatabase());
    }

    public void recordSuccess() {
        // SUC only rises when today's row exists, so a success is counted only after recordCall
        // has run on the same day.
        recordDao.incrementSuccess(helper.getWritableDatabase());
    }

    //上传检测记录
    public void uploadRecord() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Takes one day other than today; today's counters are still growing, so they are not
        // sent.
        DailyRecord record = recordDao.queryPastRecord(db);
        if (record != null) {
            MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
            // The callback deletes the reported day and calls this method again, so past days are
            // uploaded one per round trip until none remain.
            ReportClient.uploadRecord(PreferenceConfig.decodeString("TOKEN"), record.getTime(),
                    middleware.getDeviceSerial(), middleware.getConfig().getStoreCode(),
                    middleware.getAppVersion(), middleware.getSdkVersion(),
                    record.getCount(), record.getSuccess(), uploadCallback);
        }
    }

    private RequestCallback uploadCallback = new RequestCallback() {
        public void onResult(String response, Map params) {
            // On a failed or unparsable response nothing is deleted, so the same day is sent again
            // on the next uploadRecord.
            OsBaseResult baseResult = JsonUtil.fromJson(response, OsBaseResult.class);
            if (baseResult != null && baseResult.ok) {
                // The day is read back from the request params under "TIME", which lets the
                // callback delete exactly the reported row.
                String time = (String) params.get("TIME");
                SQLiteDatabase db = helper.getWritableDatabase();
                recordDao.deleteByTime(time, db);
                uploadRecord();
            }
        }

        @Override
        public void onResult(Object response, RequestAction action, Map params) {
            // Casts the response to the JSON string that the two-argument overload parses.
            onResult((String) response, params);
        }
    };


    public void updateCategory(String newSku, String oldSku, boolean updateFid) {
        SQLiteDatabase writableDb = helper.getWritableDatabase();
        // Feature IDs do not change, so the picture FID links stay valid after the rename.
        featureDao.updateCategory(writableDb,newSku,oldSku);
        // The pictures follow their features to the new SKU.
        ContentValues values = new ContentValues();
        values.put(PIC_COLUMN_SKU, newSku);
        writableDb.update(PIC_TABLE_NAME, values, PIC_COLUMN_SKU + "=?", new String[]{oldSku});
    }
}
