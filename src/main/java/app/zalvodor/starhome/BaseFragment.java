/*
 * Base for the app's fragments that opens item lists and category detail screens, and reacts when
 * a list reports changes. openItemList and openItemListByCondition start ActivityItemList for a
 * result with request code 1. onActivityResult matches that code and calls the onDataChanged hook
 * when the returned HideTerbaru_Adapter extra is true. It keeps its own static database helper and
 * handle, separate from BaseActivity's, and opens them around a single lookup.
 */
package app.zalvodor.starhome;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;

public class BaseFragment extends android.support.v4.app.Fragment implements gf.zalvodor.starhome.data.DataProvider {

    /**
     * Shared by both for-result launches and matched by case 1 in onActivityResult, so a change
     * here must also be made there.
     */
    private final int requestCode = 1;

    protected static DatabaseHelper dbHelper;
    protected static SQLiteDatabase database;

    protected static void closeDatabase() {
        if (dbHelper != null)
            dbHelper.close();
    }

    protected void openDatabase() {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(getActivity());
        }

        database = dbHelper.getWritableDatabase();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    boolean dataChanged = data.getBooleanExtra("HideTerbaru_Adapter", false);
                    if (dataChanged)
                       onDataChanged();
                }
                break;
        }
    }
    
    /**
     * Empty hook that subclasses override to reload when a launched list returns RESULT_OK with
     * the change flag set.
     */
    protected void onDataChanged(){
        //DO NOTHING...
    }
    
    /**
     * Started without a result, so changes made in this list never reach onDataChanged.
     */
    protected void openHashtagList(int filterItemKondisi, ArrayList<Integer> listID, boolean isANDing){
        openDatabase();
        // Resolves the tag IDs to names from T_Hashtags for the list title, and the database is
        // closed right after.
        String listTagName = AppUtils.getNamesFromIDList(database, "T_Hashtags", listID, "NAMA_HASHTAGS");
        closeDatabase();

        Intent intent = new Intent(getActivity(), ActivityItemList.class);
            intent.putExtra("filteritemkondisi", filterItemKondisi);
            intent.putIntegerArrayListExtra("al_hashtag", listID);
            intent.putExtra("namatitle", listTagName);
            intent.putExtra("is_and", isANDing);

        startActivity(intent);
    }
    
    protected void openItemList(int filterItemKondisi, boolean isFromKategori, int idKategory, int idSubKategory, String header){
        Intent intent = new Intent(getActivity(), ActivityItemList.class);
        intent.putExtra("filteritemkondisi", filterItemKondisi);
        intent.putExtra("isfkat", isFromKategori);
            intent.putExtra("idkat", idKategory);
            intent.putExtra("idskat", idSubKategory);
        intent.putExtra("namatitle", header);

        startActivityForResult(intent, requestCode);
    }
    
    protected void openItemListByCondition(int filterItemKondisi){
        Intent intent = new Intent(getActivity(), ActivityItemList.class);
        intent.putExtra("filteritemkondisi", filterItemKondisi);
        startActivityForResult(intent,requestCode);
    }

    @Override
    public boolean checkData() {
        // Hands this fragment to the checker as its data provider and returns the checker's
        // verdict.
        gf.zalvodor.starhome.data.DataChecker dC = new gf.zalvodor.starhome.data.DataChecker(this);
        boolean isOK = dC.check();
        return isOK;
    }

    protected void showCategoryFragment(String header, int kategoryID, String allSubCategoryListName){
        KategoriFragment detailCatFragment = new KategoriFragment();
        // Arguments are attached only if the new fragment has none, so any it already carries are
        // kept.
        if (detailCatFragment.getArguments() == null) { //fragment katHeader harus belom di init...
            Bundle data = new Bundle();
            data.putString("header",header);
            data.putBoolean("isfragkategori", false);
            data.putInt("fromIDkategori", kategoryID);
            data.putString("namalistallsubkat", allSubCategoryListName);
            detailCatFragment.setArguments(data);
        }

        // Replaces the fragkategori_layout container and records the step on the back stack, so
        // back returns to the previous fragment.
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragkategori_layout, detailCatFragment)
                .commit();
    }

    /**
     * Called by the home screen on back; returns true when the fragment handled it.
     */
    public boolean handleBackPressed() {
        return false;
    }
}
