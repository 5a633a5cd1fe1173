/*
 * Wraps one SQLite database of feature, picture, recognition-record and name tables behind a
 * single process-wide manager. init() builds the instance once, and getInstance() returns null
 * before that, so init must run first. Each public method gets a readable or writable handle from
 * the shared helper and passes it to one or more DAOs on every call. Only rebuildAll and
 * saveFeatureWithPicture group their DAO calls in a transaction; the other multi-step methods
 * commit each step on its own. The nested helper creates the version-12 schema for new files and
 * upgrades older files step by step.
 */
package com.welrarex.middleware.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrarex.middleware.bean.FeatureName;
import com.welrarex.middleware.bean.FeatureRecord;
import com.welrarex.middleware.bean.PictureInfo;
import com.welrarex.middleware.bean.RecordStatistics;
import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DatabaseManager {

    private final DatabaseHelper dbHelper;

    /**
     * Set only by init, and null until then.
     */
    private static DatabaseManager instance;

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Later calls are ignored, so the Context passed first is the one kept for the database and
     * for the file paths used in clearAllData.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    private final FeatureDao featureDao;
    private final PictureDao pictureDao;
    private final RecordDao recordDao;
    private final NameDao nameDao;

    /**
     * Constructing the helper does not open the file; SQLiteOpenHelper creates or upgrades it on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseManager(Context context) {
        this.dbHelper = new DatabaseHelper(context);
        this.featureDao = new FeatureDao();
        this.pictureDao = new PictureDao();
        this.recordDao = new RecordDao();
        this.nameDao = new NameDao();
    }

    public void close() {
        dbHelper.close();
    }

    public void rebuildAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Both rebuilds share one transaction. If either throws, the exception is only printed and
        // setTransactionSuccessful is skipped, so endTransaction rolls back both and the caller
        // sees no error.
        db.beginTransaction();
        try {
            featureDao.rebuild(db);
            pictureDao.rebuild(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Not transactional: features, pictures and names are deleted one after another, and then the
     * image folder on external storage is removed and made again.
     */
    public void clearAllData() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.deleteAll(false, db);
        pictureDao.deleteAll(db);
        /* 相关菜名也清空 */
        nameDao.deleteAll(db);
        /* 清空本地图片文件 */
        File parent = dbHelper.context.getExternalFilesDir(null);
        // Removes the whole backup folder; the next step makes it again, empty, so later picture
        // saves still have a directory to write to.
        FileUtil.deleteFolder(parent.getPath() + "/" + "AI_Pic_Backup");
        /* 创建图片文件路径 */
        FileUtil.createFolder(dbHelper.context.getExternalFilesDir("AI_Pic_Backup").getPath());
    }

    public void deleteAllPictures() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        pictureDao.deleteAll(db);
    }

    public void clearRecords() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordDao.deleteAll(db);
    }

    public void deleteAllFeatures() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.deleteAll(true, db);
    }

    /**
     * Feature rows and picture rows for the sku are removed in two separate commits, so a failure
     * in the second leaves the features already gone.
     */
    public void deleteBySku(String sku) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.deleteBySku(db, sku);
        pictureDao.deleteBySku(db, sku);
    }

    public void deleteFeatureBySku(String sku) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.deleteFeatures(db, sku);
    }

    /**
     * The id is a feature id. Pictures are matched on their FID column, which
     * saveFeatureWithPicture fills with the text form of that id.
     */
    public void deleteById(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.removeById(db, id);
        pictureDao.deleteByFid(db, id);
    }

    public String queryFeature(String plu) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return featureDao.findByPlu(db, plu);
    }

    public void clearFeatureIndex() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.clearIndex(db);
    }

    public void clearFeatureCache() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.clearCache(db);
    }

    public void removeFeature(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.removeById(db, id);
    }

    /**
     * The id returned by saveFeature is stored as the picture's FID text. If saveFeature returns
     * 42, the picture row gets FID "42", which getPathByFid("42") and deleteById("42") then match.
     */
    public long saveFeatureWithPicture(String sku, String path, String feature, float score) {
        long fid = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            fid = featureDao.saveFeature(sku, feature, score, db);
            pictureDao.savePicture(sku, String.valueOf(fid), path, db, score);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Returning from the catch still runs finally, so endTransaction rolls back the
            // feature row when savePicture fails; the caller gets -1 and the exception is dropped.
            return -1;
        } finally {
            db.endTransaction();
        }
        return fid;
    }

    /**
     * Not in a transaction: if saveWithName throws, the name row written just before it stays.
     */
    public long saveNamedFeature(String sku, String name, String feature) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        nameDao.saveName(sku, name, db);
        return featureDao.saveWithName(sku, feature, 2, name, db);
    }

    public SQLiteDatabase getDatabase() {
        return dbHelper.getWritableDatabase();
    }

    public void updateFeatureVersion(String id, String feature, int version) {
        featureDao.updateVersion(id, feature, version, getDatabase());
    }

    public int countFeatures() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return featureDao.count(db);
    }

    public void loadFeatureBatch(FeatureRecord record, int size, int offset) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        featureDao.loadBatch(db, record, size, offset);
    }

    public List<PictureInfo> listPictures(boolean all) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return pictureDao.queryPictures(db, all);
    }

    public Map<String, Boolean> getUploadStatus() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return pictureDao.queryUploadStatus(db);
    }

    public String getFeatureById(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return featureDao.findById(db, id);
    }

    public String getPathByFid(String fid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return pictureDao.getPath(db, fid);
    }

    public void trimRecords() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordDao.trim(db);
    }

    public void updateRecordFlags(boolean top1, boolean onlyOne) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordDao.updateFlags(db, top1, onlyOne);
    }

    public void deleteRecordsBefore(String timestamp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordDao.deleteBefore(timestamp, db);
    }

    public RecordStatistics getRecordStatistics() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return recordDao.getStatistics(db);
    }

    public void replaceSku(String newPlu, String oldPlu, boolean distinct) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.replaceSku(db, newPlu, oldPlu);
    }

    public List<FeatureName> listFeatureNames() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return featureDao.listNames(db);
    }

    public List<FeatureInfo> getFeatureInfos(String sku) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return featureDao.listBySku(db, sku);
    }

    public List<String> listAllSkus() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return featureDao.listSkus(db);
    }

    public void deleteFeaturesForSku(String sku) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.removeBySku(db, sku);
    }

    public String getNameBySku(String sku) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return nameDao.getName(sku, db);
    }

    /**
     * Keeps the Context so that clearAllData can resolve external storage paths through it.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        Context context;

        public DatabaseHelper(Context context) {
            // Version 12 matches the last onUpgrade step; raising it without adding a step makes
            // the upgrade do nothing for the new version.
            super(context, "middleware.db", null, 12);
            this.context = context;
        }

        /**
         * New installs get every column at once, so onUpgrade never runs for them.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            //创建特征数据表
            db.execSQL("CREATE TABLE FRESH(" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "FEATURE TEXT," +
                    "CATEGORY TEXT," +
                    "SCORES TEXT," +
                    "TIME TEXT," +
                    "VERSION INTEGER DEFAULT 0," +
                    "TYPE INTEGER DEFAULT 0," +
                    "NAME TEXT);");
            //创建图片记录表
            db.execSQL("CREATE TABLE PIC(" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "PATH TEXT," +
                    "SKU TEXT," +
                    "FID TEXT," +
                    "UPLOAD CHAR(1) DEFAULT 1);");
            //创建识别记录表
            db.execSQL("CREATE TABLE RECORD(" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "TIME TEXT," +
                    "COU TEXT," +
                    "SUC TEXT," +
                    "MISS CHAR(1) DEFAULT 0," +
                    "TOP1 TEXT," +
                    "ONLYONE TEXT);");
            //创建菜名表
            db.execSQL("CREATE TABLE NAME(" +
                    "SKU TEXT," +
                    "NAME TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps add up and run in rising order. A file at version 7 runs the <8, <9, <10, <11
            // and <12 blocks and ends with the same columns onCreate makes.
            if (oldVersion < 3) {
                db.execSQL("CREATE TABLE RECORD(" +
                        "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "TIME TEXT," +
                        "COU TEXT," +
                        "SUC TEXT);");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'FID' TEXT");
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TIME' TEXT");
            }
            if (oldVersion < 6) {
                // Only this step tolerates failure: an error adding VERSION is printed and the
                // later steps still run, while an error in any other statement propagates out of
                // onUpgrade.
                try {
                    db.execSQL("ALTER TABLE 'FRESH' ADD 'VERSION' INTEGER DEFAULT 0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE 'RECORD' ADD 'MISS' CHAR(1) DEFAULT 0");
            }
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE 'RECORD' ADD 'TOP1' TEXT");
                db.execSQL("ALTER TABLE 'RECORD' ADD 'ONLYONE' TEXT");
            }
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'UPLOAD' CHAR(1) DEFAULT 1");
            }
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TYPE' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'FRESH' ADD 'NAME' TEXT");
            }
            if (oldVersion < 11) {
                db.execSQL("CREATE TABLE NAME(" +
                        "SKU TEXT PRIMARY KEY," +
                        "NAME TEXT);");
            }
            // Rewrites stored picture paths from the old folder name to AI_Pic_Backup, the folder
            // that clearAllData deletes and makes again.
            if (oldVersion < 12) {
                db.execSQL(
                        "UPDATE PIC SET PATH = REPLACE(PATH,'middleware_picture','AI_Pic_Backup')");
            }
        }
    }
}
