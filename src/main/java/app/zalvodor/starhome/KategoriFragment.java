/*
 * Shows either the category list or one category's subcategory list, read from the local database
 * and narrowed by the user's customer-group setting. onViewCreated reads the mode and header from
 * the fragment arguments and display options from AppSettings.prefs, then calls loadItems.
 * loadItems builds the group filter SQL and fills the adapter: optional "newest" and "all" entries
 * first, then database rows. It then attaches the click handler. That handler reuses
 * filterClauseRaw to recount a category's visible subcategories before choosing between a nested
 * subcategory list and an item list.
 */
package app.zalvodor.starhome;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gf.zalvodor.starhome.data.ItemClickAttacher;

public class KategoriFragment extends BaseFragment {

    private TextView headerText;
    private ImageButton backButton;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private CategoryAdapter adapter;

    /**
     * headerTitle is the parent category name, shown after "  >  " in subcategory mode and used in
     * the default "all" label. subcategoryListName replaces that label when it is not blank.
     */
    private String headerTitle = "", subcategoryListName = "";
    /**
     * isCategoryMode true lists T_Kategori rows; false lists the T_SubKategori rows of
     * parentCategoryId. showDescription can only become true in category mode.
     */
    private boolean isCategoryMode = true, showDescription = false;

    /**
     * Defaults kept when the matching preference is absent. A blank allName makes the "all" entry
     * use a label built from string resources instead.
     */
    private String newColor = "FF6E40", allColor = "303F9F", allName = "";
    private boolean showAllCategory = true, showAllSubcategory = true;
    /**
     * Selects one of three filter-building branches (0, 1, 2). Any other value leaves both clauses
     * empty, so no rows are excluded.
     */
    private int filterMode = 0;
    /**
     * selectedGroups is the raw '#'-delimited group string from prefs. filterClause and
     * filterClauseRaw receive the same text: the first is the category WHERE clause, the second is
     * AND-ed into subcategory queries.
     */
    private String selectedGroups = "", filterClause = "", filterClauseRaw = "";

    /**
     * Forced to 0 in category mode; only subcategory mode reads it from the arguments.
     */
    private int parentCategoryId = 0;

    public KategoriFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_kategori, container, false);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerText = (TextView) view.findViewById(R.id.fragkat_header_tv);
        backButton = (ImageButton) view.findViewById(R.id.fragkat_back_bt);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragkat_recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        Bundle page = getArguments();
        if (page != null) {
            // Without arguments the fragment keeps its defaults: category mode, empty header title
            // and parent id 0.
            isCategoryMode = page.getBoolean("isfragkategori", true);
            headerTitle = page.getString("header", "");
            parentCategoryId = isCategoryMode ? 0 : page.getInt("fromIDkategori", 0);
            subcategoryListName = page.getString("namalistallsubkat", "");

            // In subcategory mode with header "Tools", this shows the kategori string followed by
            // "  >  Tools".
            headerText.setText(getActivity().getResources().getString(R.string.kategori) + (isCategoryMode ? "" : "  >  " + headerTitle));
            // INVISIBLE rather than GONE keeps the button's space in the header layout.
            backButton.setVisibility(isCategoryMode ? View.INVISIBLE : View.VISIBLE);

        }

        // The preference value 1, also the default, turns descriptions on. Subcategory lists never
        // show them.
        showDescription = isCategoryMode ? AppSettings.prefs.getInt("Konfig_KategoriInputKeterangan", 1) == 1 : false;

        newColor = AppSettings.prefs.getString("Konfig_KatTerbaruBackgroundColor", newColor);
        allColor = AppSettings.prefs.getString("Konfig_KatSemuaBackgroundColor", allColor);
        allName = AppSettings.prefs.getString("Konfig_NamaFilterListKat_SemuaKat", allName);
        // For both settings, 1 (the default) adds the "all" entry and any other value leaves it
        // out.
        showAllCategory = AppSettings.prefs.getInt("Konfig_TampilFilterListKat_SemuaKat", 1) == 1;
        showAllSubcategory = AppSettings.prefs.getInt("Konfig_TampilFilterListSKat_SemuaSKat", 1) == 1;
        filterMode = AppSettings.prefs.getInt("Konfig_FilterKatByGroupPelanggan", 0);
        selectedGroups = AppSettings.prefs.getString("User_GroupSelected", "");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to the activity's own back handling.
                getActivity().onBackPressed();
            }
        });

        // Runs last because it reads every field set above.
        loadItems();
    }

    private void loadItems() {
        openDatabase();

        adapter = new CategoryAdapter(getActivity(), showDescription);

        // A value above 0 adds the "newest" entry, and the count is stored in that entry.
        int itemBaruTotal = AppSettings.prefs.getInt("ItemBaruTotal_Activity", 0);

        // Restrict entries to the user's customer groups; entries without a group are
        // also matched, except in mode 1 when groups are selected
        filterClause = "";
        filterClauseRaw = "";
        // Mode 0 with selectedGroups "#3#7#" builds "PELANGGANGROUP_ID LIKE '' " + " OR
        // PELANGGANGROUP_ID LIKE '%#3#%' " + " OR PELANGGANGROUP_ID LIKE '%#7#%' ". With no groups
        // selected there is no filter, so every row is listed.
        if (filterMode == 0) {
            if (selectedGroups.length() > 0) {
                filterClause =  "PELANGGANGROUP_ID LIKE '' ";
                filterClauseRaw =  "PELANGGANGROUP_ID LIKE '' ";
                // Drops the first and last characters, so "#3#7#" becomes "3#7", and splitting on
                // '#' gives "3" and "7".
                String tempfilter1 = selectedGroups.substring(1, selectedGroups.length() - 1);
                List<String> tempfilter2 = new ArrayList<String>(Arrays.asList(tempfilter1.split("#")));
                int filterCount = tempfilter2.size();
                for(int i = 0; i < filterCount; i++){
                    // " OR " is added only when the clause already has text. In mode 0 the leading
                    // '' term is always there, so every group term gets the separator.
                    filterClause += (filterClause.trim().equals("") ? "" : " OR ") + "PELANGGANGROUP_ID LIKE '%#" + tempfilter2.get(i) + "#%' ";
                    filterClauseRaw += (filterClauseRaw.trim().equals("") ? "" : " OR ") + "PELANGGANGROUP_ID LIKE '%#" + tempfilter2.get(i) + "#%' ";
                }
            } else {
                filterClause = "";
                filterClauseRaw = "";
            }
        } else if (filterMode == 1) {
            if (selectedGroups.length() > 0) {
                filterClause =  "";
                filterClauseRaw =  "";
                String tempfilter1 = selectedGroups.substring(1, selectedGroups.length() - 1);
                List<String> tempfilter2 = new ArrayList<String>(Arrays.asList(tempfilter1.split("#")));
                int filterCount = tempfilter2.size();
                for(int i = 0; i < filterCount; i++){
                    filterClause += (filterClause.trim().equals("") ? "" : " OR ") + "PELANGGANGROUP_ID LIKE '%#" + tempfilter2.get(i) + "#%' ";
                    filterClauseRaw += (filterClauseRaw.trim().equals("") ? "" : " OR ") + "PELANGGANGROUP_ID LIKE '%#" + tempfilter2.get(i) + "#%' ";
                }
            } else {
                filterClause = "PELANGGANGROUP_ID LIKE '' ";
                filterClauseRaw = "PELANGGANGROUP_ID LIKE '' ";
            }
        } else if (filterMode == 2) {
            if (selectedGroups.length() > 0) {
                filterClause =  "PELANGGANGROUP_ID LIKE '' ";
                filterClauseRaw =  "PELANGGANGROUP_ID LIKE '' ";
                String tempfilter1 = selectedGroups.substring(1, selectedGroups.length() - 1);
                List<String> tempfilter2 = new ArrayList<String>(Arrays.asList(tempfilter1.split("#")));
                int filterCount = tempfilter2.size();
                for(int i = 0; i < filterCount; i++){
                    filterClause += (filterClause.trim().equals("") ? "" : " OR ") + "PELANGGANGROUP_ID LIKE '%#" + tempfilter2.get(i) + "#%' ";
                    filterClauseRaw += (filterClauseRaw.trim().equals("") ? "" : " OR ") + "PELANGGANGROUP_ID LIKE '%#" + tempfilter2.get(i) + "#%' ";
                }
            } else {
                filterClause = "PELANGGANGROUP_ID LIKE '' ";
                filterClauseRaw = "PELANGGANGROUP_ID LIKE '' ";
            }
        }

        Cursor cursor;

        // An empty filter is passed as null, so the query has no WHERE and returns every category.
        // Rows sort by INDEX_URUT, then NAMA_KATEGORI.
        if (isCategoryMode) {
            cursor = database.query("T_Kategori", null,
                    filterClause.equals("") ? null : filterClause,
                    null, null, null, "INDEX_URUT , NAMA_KATEGORI");
            // The special entries are added only when at least one row came back, so an empty
            // result leaves the list completely empty.
            if (cursor.getCount() != 0) {
                if (itemBaruTotal > 0) {
                    // Added first, which puts it at index 0. Its id is the value_terbaru resource,
                    // its count is itemBaruTotal and its color is newColor.
                    adapter.items.add(new CategoryItem(isCategoryMode, getActivity().getResources().getInteger(R.integer.value_terbaru), 0, getActivity().getResources().getString(R.string.txt_terbaru), "", "", itemBaruTotal, "", newColor));
                }

                if (showAllCategory) {
                    // Its id is the value_pilihsemua resource. The label is allName when that is
                    // not blank, otherwise txt_semua + " " + the kategori string.
                    adapter.items.add(new CategoryItem(isCategoryMode, getActivity().getResources().getInteger(R.integer.value_pilihsemua), 0, allName.trim().equals("") ? getActivity().getResources().getString(R.string.txt_semua) + " " + getActivity().getResources().getString(R.string.kategori) : allName, "", "", 0, "", allColor));
                }

                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_ID"));
                        String name = cursor.getString(cursor.getColumnIndex("NAMA_KATEGORI"));
                        String description = cursor.getString(cursor.getColumnIndex("KETERANGAN_KATEGORI"));
                        String subNames = cursor.getString(cursor.getColumnIndex("NAMALIST_SEMUASUBKATEGORI"));
                        int subCount = cursor.getInt(cursor.getColumnIndex("TOTAL_SUBKATEGORI"));
                        String image = cursor.getString(cursor.getColumnIndex("GAMBAR"));
                        String color = cursor.getString(cursor.getColumnIndex("BACKGROUND_COLOR"));
                        adapter.items.add(new CategoryItem(isCategoryMode, id, 0, name, description, subNames, subCount, image, color));
                    } while (cursor.moveToNext());
                }
            }
        } else {
            // The group filter is wrapped in parentheses so its ORs stay inside the AND. Parent 5
            // with a filter gives "KATEGORI_ID = 5 AND ( PELANGGANGROUP_ID LIKE '' OR ... ) ".
            cursor = database.query("T_SubKategori", null,
                    "KATEGORI_ID = " + parentCategoryId + (filterClauseRaw.trim().equals("") ? "" : " AND ( " + filterClauseRaw + " ) "),
                    null, null, null, "INDEX_URUT , NAMA_SUBKATEGORI");
            if (cursor.getCount() != 0) {
                if (showAllSubcategory) {
                    // This entry carries the parent id as id and the value_pilihsemua resource as
                    // subId. Its label is subcategoryListName, or txt_semua + " " + headerTitle
                    // when that is blank.
                    adapter.items.add(new CategoryItem(isCategoryMode, parentCategoryId, getActivity().getResources().getInteger(R.integer.value_pilihsemua), subcategoryListName.trim().equals("") ? getActivity().getResources().getString(R.string.txt_semua) + " " + headerTitle : subcategoryListName, "", "", 0, "", allColor));
                }

                if (cursor.moveToFirst()) {
                    do {
                        int parentId = cursor.getInt(cursor.getColumnIndex("KATEGORI_ID"));
                        int id = cursor.getInt(cursor.getColumnIndex("_ID"));
                        String name = cursor.getString(cursor.getColumnIndex("NAMA_SUBKATEGORI"));
                        String color = cursor.getString(cursor.getColumnIndex("BACKGROUND_COLOR"));
                        // Subcategory rows store the parent category id in id and their own _ID in
                        // subId, with no description or sub-list.
                        adapter.items.add(new CategoryItem(isCategoryMode, parentId, id, name, "", "", 0, "", color));
                    } while (cursor.moveToNext());
                }
            }
        }

        // The rows now live in adapter.items, so the cursor can close before the adapter is
        // attached.
        cursor.close();

        recyclerView.setAdapter(adapter);

        ItemClickAttacher.addTo(recyclerView).setOnItemClickListener(new ItemClickAttacher.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View v) {
                if (isCategoryMode) {
                    // Checks the special ids before treating an entry as a database row:
                    // value_terbaru opens the condition-4 list and value_pilihsemua opens the item
                    // list for all categories.
                    if (adapter.items.get(position).id == getActivity().getResources().getInteger(R.integer.value_terbaru)) {
                        openItemListByCondition(4);
                    } else if (adapter.items.get(position).id == getActivity().getResources().getInteger(R.integer.value_pilihsemua)) {
                        openItemList(1, isCategoryMode, adapter.items.get(position).id, adapter.items.get(position).subId, adapter.items.get(position).name);
                    } else {
                        // TOTAL_SUBKATEGORI is only a first check. If it is above 1, the
                        // subcategories are counted again under the group filter. Example: a total
                        // of 3 with only 1 visible after filtering opens the item list directly.
                        if (adapter.items.get(position).subCount > 1) {
                            // loadItems closed the database, so the click reopens it for this
                            // count and closes it again below.
                            openDatabase();
                            Cursor cursor = database.query("T_SubKategori", null,
                                    "KATEGORI_ID = " + adapter.items.get(position).id + (filterClauseRaw.trim().equals("") ? "" : " AND ( " + filterClauseRaw + " ) "),
                                    null, null, null, "INDEX_URUT , NAMA_SUBKATEGORI");
                            if (cursor.getCount() > 1) {
                                // More than one visible subcategory opens a nested subcategory
                                // list named after the tapped category.
                                showCategoryFragment(adapter.items.get(position).name, adapter.items.get(position).id, adapter.items.get(position).subNames);
                            } else {
                                openItemList(1, isCategoryMode, adapter.items.get(position).id, adapter.items.get(position).subId, adapter.items.get(position).name);
                            }

                            cursor.close();

                            closeDatabase();
                        } else {
                            openItemList(1, isCategoryMode, adapter.items.get(position).id, adapter.items.get(position).subId, adapter.items.get(position).name);
                        }
                    }
                } else {
                    // In subcategory mode every entry, including "all", opens the item list with
                    // its id and subId.
                    openItemList(1, isCategoryMode, adapter.items.get(position).id, adapter.items.get(position).subId, adapter.items.get(position).name);
                }
            }
        });

        // The list is built and the click handler reopens the database when it needs it.
        closeDatabase();
    }

    @Override
    protected void onDataChanged() {
        // Drops the "newest" entry, which can only be at index 0. An empty list has nothing to drop.
        if (!adapter.items.isEmpty() && adapter.items.get(0).id == getActivity().getResources().getInteger(R.integer.value_terbaru)) {
            adapter.items.remove(0);
            adapter.notifyItemRemoved(0);
        }
    }

    /**
     * Steps back from a subcategory list, which showCategoryFragment put on the back stack, to the
     * categories. Returns false when there is nothing to step back from.
     */
    @Override
    public boolean handleBackPressed() {
        // getFragmentManager returns null when the fragment is not attached, hence the null check.
        android.support.v4.app.FragmentManager manager = getFragmentManager();
        if (manager != null && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
