package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens sspatcher.db, which holds the event popup history table.
 */
class SSPatcherDBHelper extends SQLiteOpenHelper{
    private static final String mFileName = "sspatcher.db";
    private static final String mTableName = "event_history";
    /**
     * Raising this runs onUpgrade, which discards every stored row.
     */
    private static final int mVer = 1;

    public SSPatcherDBHelper(Context context) {
        super(context, mFileName, null, mVer);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per exposure of an event popup.
        String sql = String.format("CREATE TABLE %s ( _event_id TEXT, _data TEXT, _attime TEXT );", mTableName);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with its rows. History is not migrated.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", mTableName));
        onCreate(db);
    }

    public static String getEventHistoryTableName(){
        return mTableName;
    }
}
