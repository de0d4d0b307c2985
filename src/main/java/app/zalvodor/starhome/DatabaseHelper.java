/*
 * Creates and migrates the app's local SQLite database, named Database.db, at schema version 7. On
 * a fresh install Android calls onCreate, which builds every table at its latest layout in one
 * pass. On an existing database it calls onUpgrade, which replays each numbered step from the
 * stored version up to 7 to add the tables and columns introduced at each version. addColumnSql
 * builds the ALTER statements those steps run, and recreateOrderListTemp lets callers rebuild the
 * order list table empty.
 */
package app.zalvodor.starhome;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
        // When this version number is raised, Android calls onUpgrade on existing databases. Any
        // new version needs a matching branch there and the same change in createTables.
        super(context, "Database.db", null, 7);
	}

	private void createTables(SQLiteDatabase db) {
		// IF NOT EXISTS makes each statement a no-op when the table is already present, so
		// rerunning this cannot fail or wipe data.
		db.execSQL("create table IF NOT EXISTS T_Kategori(_ID integer, NAMA_KATEGORI varchar(50)," +
                " KETERANGAN_KATEGORI varchar(100), NAMALIST_SEMUASUBKATEGORI varchar(50), TOTAL_SUBKATEGORI integer default 0," +
                " GAMBAR blob, BACKGROUND_COLOR varchar(6), HUBUNGI_TYPE varchar(250), HUBUNGI_VALUE varchar(250)," +
                " PELANGGANGROUP_ID varchar(150), INDEX_URUT integer, INPUT_DATE DATETIME, LASTEDIT_DATE DATETIME);");

		db.execSQL("create table IF NOT EXISTS T_SubKategori(_ID integer, KATEGORI_ID integer, NAMA_SUBKATEGORI varchar(50)," +
                " GAMBAR blob, BACKGROUND_COLOR varchar(6), PELANGGANGROUP_ID varchar(150), INDEX_URUT integer,"
                + " INPUT_DATE DATETIME, LASTEDIT_DATE DATETIME);");

        db.execSQL("create table IF NOT EXISTS T_Hashtags(_ID integer, NAMA_HASHTAGS varchar(30));");
        db.execSQL("create table IF NOT EXISTS T_PelangGroup(_ID integer, NAMA_PELANGGROUP varchar(30)," +
                " HUBUNGI_TYPE varchar(250), HUBUNGI_VALUE varchar(250));");

        // Only this table and T_ORDERLIST_TEMP give _ID a primary key with autoincrement; in the
        // tables above _ID is a plain integer, so duplicate ids are not rejected there.
        db.execSQL("create table IF NOT EXISTS T_WebviewContent(_ID integer primary key autoincrement, HELP varchar );");

        // This column list must stay identical to the one in recreateOrderListTemp and in upgrade
        // step 7, or fresh and upgraded databases diverge.
        db.execSQL("create table IF NOT EXISTS T_ORDERLIST_TEMP(_ID integer primary key autoincrement," +
                " OLITEM_ID integer, OLITEM_TITLE varchar(100), OLITEM_JUMLAH double, OLITEM_HARGA_1 double, OLITEM_SATUAN_1 varchar(10)," +
                " ITEM_HARGATOTAL double, OLITEM_EXINFOORDER_1 varchar(30), OLITEM_EXINFOORDER_2 varchar(30), OLITEM_EXINFOORDER_3 varchar(30)," +
                " OLITEM_EXINFOORDER_4 varchar(30), OLITEM_EXINFOORDER_5 varchar(30), OLITEM_CATATAN varchar(250), OLITEM_STATUSERROR integer," +
                " ITEM_TITLE varchar(100), ITEM_SISASTOCK double, ITEM_HARGA_1 double, ITEM_SATUAN_1 varchar(10), ITEM_ISITEMSALE integer," +
                " ITEM_EXINFOORDERNAME_1 varchar(30), ITEM_EXINFOORDERNAME_2 varchar(30), ITEM_EXINFOORDERNAME_3 varchar(30)," +
                " ITEM_EXINFOORDERNAME_4 varchar(30), ITEM_EXINFOORDERNAME_5 varchar(30), ITEM_EXINFOORDERVALUE_1 varchar(250)," +
                " ITEM_EXINFOORDERVALUE_2 varchar(250), ITEM_EXINFOORDERVALUE_3 varchar(250), ITEM_EXINFOORDERVALUE_4 varchar(250)," +
                " ITEM_EXINFOORDERVALUE_5 varchar(250), ITEM_IMAGE_THUMB varchar(100), ITEM_IMAGE_THUMBSIZE integer);");
    }

    // An empty default value is written as ''
    public String addColumnSql(String table, String field, String fieldtype, String value){
        // For example, value "0" gives "alter table T_Kategori add column INDEX_URUT integer
        // default 0", and value "" or " " gives "default ''". Non-blank values are inserted raw,
        // so text defaults must come already quoted.
        return "alter table " + table + " add column " + field + " " + fieldtype +
                " default " + (value.trim().equals("") ? "''" : value);
    }

	public void recreateOrderListTemp(SQLiteDatabase db) {
        // The table must be dropped first, since the create below uses IF NOT EXISTS and would
        // otherwise keep the old table and its rows.
        db.execSQL("drop table IF EXISTS T_ORDERLIST_TEMP");
        db.execSQL("create table IF NOT EXISTS T_ORDERLIST_TEMP(_ID integer primary key autoincrement," +
                " OLITEM_ID integer, OLITEM_TITLE varchar(100), OLITEM_JUMLAH double, OLITEM_HARGA_1 double, OLITEM_SATUAN_1 varchar(10)," +
                " ITEM_HARGATOTAL double, OLITEM_EXINFOORDER_1 varchar(30), OLITEM_EXINFOORDER_2 varchar(30), OLITEM_EXINFOORDER_3 varchar(30)," +
                " OLITEM_EXINFOORDER_4 varchar(30), OLITEM_EXINFOORDER_5 varchar(30), OLITEM_CATATAN varchar(250), OLITEM_STATUSERROR integer," +
                " ITEM_TITLE varchar(100), ITEM_SISASTOCK double, ITEM_HARGA_1 double, ITEM_SATUAN_1 varchar(10), ITEM_ISITEMSALE integer," +
                " ITEM_EXINFOORDERNAME_1 varchar(30), ITEM_EXINFOORDERNAME_2 varchar(30), ITEM_EXINFOORDERNAME_3 varchar(30)," +
                " ITEM_EXINFOORDERNAME_4 varchar(30), ITEM_EXINFOORDERNAME_5 varchar(30), ITEM_EXINFOORDERVALUE_1 varchar(250)," +
                " ITEM_EXINFOORDERVALUE_2 varchar(250), ITEM_EXINFOORDERVALUE_3 varchar(250), ITEM_EXINFOORDERVALUE_4 varchar(250)," +
                " ITEM_EXINFOORDERVALUE_5 varchar(250), ITEM_IMAGE_THUMB varchar(100), ITEM_IMAGE_THUMBSIZE integer);");
    }

    @Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	// Applies each schema step between the old and the new version in order
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in ascending order; for example, oldVersion 4 and newVersion 7 run steps 5, 6
        // and 7. A number with no branch, such as 3, changes nothing.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            String tempTable = "_Temp_" + i;
            // Existing rows get 0 in the new INDEX_URUT columns from the default.
            if (i == 2) {
                db.execSQL(addColumnSql("T_Kategori", "INDEX_URUT", "integer", "0"));
                db.execSQL(addColumnSql("T_SubKategori", "INDEX_URUT", "integer", "0"));
            } else if (i == 3) {
            } else if (i == 4) {
                // Matches the table onCreate builds, and IF NOT EXISTS tolerates a database that
                // already has it.
                db.execSQL("create table IF NOT EXISTS T_WebviewContent(_ID integer primary key autoincrement, HELP varchar );");
            } else if (i == 5) {
                db.execSQL(addColumnSql("T_Kategori", "HUBUNGI_TYPE", "varchar(250)", ""));
                // " " trims to empty, so this column also gets the '' default, just like
                // HUBUNGI_TYPE.
                db.execSQL(addColumnSql("T_Kategori", "HUBUNGI_VALUE", "varchar(250)", " "));
            } else if (i == 6) {
                db.execSQL(addColumnSql("T_Kategori", "KETERANGAN_KATEGORI", "varchar(100)", ""));
                db.execSQL(addColumnSql("T_Kategori", "NAMALIST_SEMUASUBKATEGORI", "varchar(50)", ""));
            } else if (i == 7) {
                // Creates the order list table in the same layout that createTables uses.
                db.execSQL("create table IF NOT EXISTS T_ORDERLIST_TEMP(_ID integer primary key autoincrement," +
                        " OLITEM_ID integer, OLITEM_TITLE varchar(100), OLITEM_JUMLAH double, OLITEM_HARGA_1 double, OLITEM_SATUAN_1 varchar(10)," +
                        " ITEM_HARGATOTAL double, OLITEM_EXINFOORDER_1 varchar(30), OLITEM_EXINFOORDER_2 varchar(30), OLITEM_EXINFOORDER_3 varchar(30)," +
                        " OLITEM_EXINFOORDER_4 varchar(30), OLITEM_EXINFOORDER_5 varchar(30), OLITEM_CATATAN varchar(250), OLITEM_STATUSERROR integer," +
                        " ITEM_TITLE varchar(100), ITEM_SISASTOCK double, ITEM_HARGA_1 double, ITEM_SATUAN_1 varchar(10), ITEM_ISITEMSALE integer," +
                        " ITEM_EXINFOORDERNAME_1 varchar(30), ITEM_EXINFOORDERNAME_2 varchar(30), ITEM_EXINFOORDERNAME_3 varchar(30)," +
                        " ITEM_EXINFOORDERNAME_4 varchar(30), ITEM_EXINFOORDERNAME_5 varchar(30), ITEM_EXINFOORDERVALUE_1 varchar(250)," +
                        " ITEM_EXINFOORDERVALUE_2 varchar(250), ITEM_EXINFOORDERVALUE_3 varchar(250), ITEM_EXINFOORDERVALUE_4 varchar(250)," +
                        " ITEM_EXINFOORDERVALUE_5 varchar(250), ITEM_IMAGE_THUMB varchar(100), ITEM_IMAGE_THUMBSIZE integer);");
                // These ALTERs have no existence guard, so each step can run only once per column;
                // SQLite rejects adding a column that already exists.
                db.execSQL(addColumnSql("T_PelangGroup", "HUBUNGI_TYPE", "varchar(250)", ""));
                db.execSQL(addColumnSql("T_PelangGroup", "HUBUNGI_VALUE", "varchar(250)", ""));
                db.execSQL(addColumnSql("T_Kategori", "PELANGGANGROUP_ID", "varchar(150)", ""));
                db.execSQL(addColumnSql("T_SubKategori", "PELANGGANGROUP_ID", "varchar(150)", ""));
            }
        }
	}

}
