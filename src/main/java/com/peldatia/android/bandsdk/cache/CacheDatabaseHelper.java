/*
 * Creates and versions the SQLite cache database, which has three tables: bands, band_members and
 * members. Upgrades do not migrate anything; they drop every table and recreate the same schema,
 * so all cached rows are discarded.
 */
package com.peldatia.android.bandsdk.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class CacheDatabaseHelper extends SQLiteOpenHelper {
    public CacheDatabaseHelper(CacheDAO dao, Context context) {
        // Database file band.db at schema version 6. Raising this number makes every existing
        // install run onUpgrade and lose its cache.
        super(context, "band.db", null, 6);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // Each statement is logged before it runs. Any failure is logged and swallowed, so tables
        // created before the failing statement remain and the later ones are never created.
        try {
            CacheDAO.logger.d("onCreate query : %s", "CREATE TABLE bands ( \tband_key STRING PRIMARY KEY,\tband_name STRING,   is_school_band INT,   is_guild_band INT,\tmember_count INT,\tband_id STRING,\tupdated_at DATETIME,\texpired_at DATETIME DEFAULT 0,\tjson STRING);");
            // A STRING column type gets NUMERIC affinity under SQLite's rules, so a value like
            // "0123" may be stored as the number 123. expired_at defaults to 0, and json holds the
            // full band object.
            database.execSQL("CREATE TABLE bands ( \tband_key STRING PRIMARY KEY,\tband_name STRING,   is_school_band INT,   is_guild_band INT,\tmember_count INT,\tband_id STRING,\tupdated_at DATETIME,\texpired_at DATETIME DEFAULT 0,\tjson STRING);");
            CacheDAO.logger.d("onCreate query : %s", "CREATE TABLE band_members ( \tband_key STRING,\tuser_key STRING,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(band_key, user_key));");
            // The composite key allows one row per user per band, so the same user_key can appear
            // under many bands.
            database.execSQL("CREATE TABLE band_members ( \tband_key STRING,\tuser_key STRING,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(band_key, user_key));");
            CacheDAO.logger.d("onCreate query : %s", "CREATE TABLE members ( \tuser_key STRING,\tuser_name STRING,\tis_app_member INT,\tmessage_allowed INT,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(user_key));");
            // Members are keyed by user_key alone, so one row is shared by every band the user
            // belongs to.
            database.execSQL("CREATE TABLE members ( \tuser_key STRING,\tuser_name STRING,\tis_app_member INT,\tmessage_allowed INT,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(user_key));");
        } catch (Exception e) {
            CacheDAO.logger.e(e);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            CacheDAO.logger.d("onUpgrade query : %s", "DROP TABLE IF EXISTS bands;");
            // The drops must come first, because the CREATE TABLE statements below lack IF NOT
            // EXISTS and would fail on an existing table.
            database.execSQL("DROP TABLE IF EXISTS bands;");
            CacheDAO.logger.d("onUpgrade query : %s", "DROP TABLE IF EXISTS band_members;");
            database.execSQL("DROP TABLE IF EXISTS band_members;");
            CacheDAO.logger.d("onUpgrade query : %s", "DROP TABLE IF EXISTS members;");
            database.execSQL("DROP TABLE IF EXISTS members;");

            CacheDAO.logger.d("onCreate query : %s", "CREATE TABLE bands ( \tband_key STRING PRIMARY KEY,\tband_name STRING,   is_school_band INT,   is_guild_band INT,\tmember_count INT,\tband_id STRING,\tupdated_at DATETIME,\texpired_at DATETIME DEFAULT 0,\tjson STRING);");
            // These statements repeat onCreate's text, so any schema change must be made in both
            // places.
            database.execSQL("CREATE TABLE bands ( \tband_key STRING PRIMARY KEY,\tband_name STRING,   is_school_band INT,   is_guild_band INT,\tmember_count INT,\tband_id STRING,\tupdated_at DATETIME,\texpired_at DATETIME DEFAULT 0,\tjson STRING);");
            CacheDAO.logger.d("onCreate query : %s", "CREATE TABLE band_members ( \tband_key STRING,\tuser_key STRING,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(band_key, user_key));");
            database.execSQL("CREATE TABLE band_members ( \tband_key STRING,\tuser_key STRING,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(band_key, user_key));");
            CacheDAO.logger.d("onCreate query : %s", "CREATE TABLE members ( \tuser_key STRING,\tuser_name STRING,\tis_app_member INT,\tmessage_allowed INT,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(user_key));");
            database.execSQL("CREATE TABLE members ( \tuser_key STRING,\tuser_name STRING,\tis_app_member INT,\tmessage_allowed INT,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(user_key));");
        } catch (Exception e) {
            CacheDAO.logger.e(e);
        }
    }
}
