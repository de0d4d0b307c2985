package app.zalvodor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        c.close();
        return names;
    }

    @Test
    public void upgradesAVersionOneDatabaseToSevenKeepingItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // The test relies on this file name being the one DatabaseHelper opens; otherwise the
        // helper would create a fresh database and the row check below would fail.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("Database.db"), null);
        old.execSQL("create table T_Kategori(_ID integer, NAMA_KATEGORI varchar(50), TOTAL_SUBKATEGORI integer default 0,"
                + " GAMBAR blob, BACKGROUND_COLOR varchar(6), INPUT_DATE DATETIME, LASTEDIT_DATE DATETIME)");
        old.execSQL("create table T_SubKategori(_ID integer, KATEGORI_ID integer, NAMA_SUBKATEGORI varchar(50),"
                + " GAMBAR blob, BACKGROUND_COLOR varchar(6), INPUT_DATE DATETIME, LASTEDIT_DATE DATETIME)");
        old.execSQL("create table T_Hashtags(_ID integer, NAMA_HASHTAGS varchar(30))");
        old.execSQL("create table T_PelangGroup(_ID integer, NAMA_PELANGGROUP varchar(30))");
        old.execSQL("insert into T_Kategori(_ID, NAMA_KATEGORI) values (?, ?)", new Object[]{5, "Lampu"});
        // SQLiteOpenHelper compares this user_version with its own version to choose onUpgrade. At
        // 0 the file would count as new and onCreate would run instead.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        // The version must reach 7. The old tables gain their new columns, and T_WebviewContent
        // and T_ORDERLIST_TEMP, absent at version 1, now exist.
        assertEquals(7, db.getVersion());
        assertTrue(columns(db, "T_Kategori").containsAll(java.util.Arrays.asList("INDEX_URUT", "HUBUNGI_TYPE",
                "HUBUNGI_VALUE", "KETERANGAN_KATEGORI", "NAMALIST_SEMUASUBKATEGORI", "PELANGGANGROUP_ID")));
        assertTrue(columns(db, "T_SubKategori").containsAll(java.util.Arrays.asList("INDEX_URUT", "PELANGGANGROUP_ID")));
        assertTrue(columns(db, "T_PelangGroup").containsAll(java.util.Arrays.asList("HUBUNGI_TYPE", "HUBUNGI_VALUE")));
        assertTrue(columns(db, "T_WebviewContent").contains("HELP"));
        assertTrue(columns(db, "T_ORDERLIST_TEMP").contains("ITEM_IMAGE_THUMBSIZE"));

        // The old row keeps its name, and the added columns take their defaults: 0 for INDEX_URUT
        // and an empty string for HUBUNGI_VALUE.
        Cursor c = db.rawQuery("select NAMA_KATEGORI, INDEX_URUT, HUBUNGI_VALUE from T_Kategori where _ID = ?", new String[]{"5"});
        assertTrue(c.moveToFirst());
        assertEquals("Lampu", c.getString(0));
        assertEquals(0, c.getInt(1));
        assertEquals("", c.getString(2));
        c.close();
    }
}
