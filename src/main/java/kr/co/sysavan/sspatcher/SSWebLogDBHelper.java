/*
 * Opens the 'ssweblog.db' SQLite file that holds SSWebLog's queue: one table of status and JSON
 * text columns. Version 1 creates the table, and an upgrade drops and recreates it, discarding any
 * queued rows.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SSWebLogDBHelper extends SQLiteOpenHelper{
    private static final String mFileName = "ssweblog.db";
    private static final String mTableName = "weblog";
    private static final int mVer = 1;
    
    public SSWebLogDBHelper(Context context) {
        super(context, mFileName, null, mVer);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key column is declared, so SSWebLog orders and ranges batches by SQLite's implicit
        // _rowid_.
        String sql = String.format("CREATE TABLE %s ( _status TEXT, _data TEXT );", mTableName);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", mTableName));
        onCreate(db);
    }
    
    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
    }
    
    /**
     * SSWebLog builds all of its SQL with this name.
     */
    public static String getTableName(){
        return mTableName;
    }

}
