/*
 * Lets the user tick hashtags loaded from the local database and opens a hashtag item list for the
 * ticked ones. onViewCreated wires the header checkbox, search view, filter checkbox and OK
 * button, then calls loadHashtags. loadHashtags builds the adapter, attaches the row click toggle
 * and closes the database again. The listeners and the row clicks all share the adapter's items
 * and their selected flags. updateHeaderText keeps the selected count in the header in step after
 * every change.
 */
package app.zalvodor.starhome;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SearchView;

import java.util.ArrayList;

import gf.zalvodor.starhome.data.ItemClickAttacher;

public class HashtagFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Created only in loadHashtags, which runs as the last step of onViewCreated. The listeners
     * registered earlier read this field when they fire, so it must be set before any of them
     * runs.
     */
    private HashtagAdapter adapter;

    private CheckBox headerCheckBox;
    private SearchView searchView;
    private CheckBox filterCheckBox;
    private Button okButton;

    /**
     * Last search text handed to the adapter's filter, kept untrimmed; only the trimmed copy is
     * passed on.
     */
    String query = "";

    public HashtagFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_hashtag, container, false);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerCheckBox = (CheckBox) view.findViewById(R.id.fraghtag_header_cb);
        searchView = (SearchView) view.findViewById(R.id.fraghtag_search_sv);
        filterCheckBox = (CheckBox) view.findViewById(R.id.fraghtag_filterkondisi_cb);
        okButton = (Button) view.findViewById(R.id.fraghtag_ok_bt);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragkat_recyclerview);
        recyclerView.setHasFixedSize(true);
        // Three columns, vertical orientation
        layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        Bundle page = getArguments();
        if (page != null) {

        }

        headerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Applies the header tick to every item through the adapter, then refreshes the
                // count text.
                adapter.selectAll(isChecked);
                updateHeaderText();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes mode 2, the selected ids and the filter checkbox state. The id list is
                // empty when all, none or no hashtags are selected.
                openHashtagList(2, collectSelectedIds(adapter.items), filterCheckBox.isChecked());
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the search box clears the query and refilters with an empty string.
                if (!hasFocus) {
                    query = "";
                    adapter.filterHashtags(query.trim());
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // While typing, only a cleared box refilters, so a non-empty query takes effect on
                // submit. Returning false leaves the SearchView's default handling in place.
                if (TextUtils.isEmpty(newText)) {
                    query = newText;
                    adapter.filterHashtags(query.trim());
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                query = newText;
                adapter.filterHashtags(query.trim());
                return false;
            }
        });

        loadHashtags();
    }

    private void loadHashtags() {
        // The query below needs an open database, and closeDatabase at the end pairs with this
        // call.
        openDatabase();

        adapter = new HashtagAdapter(getActivity());

        // Reads every hashtag, sorted by NAMA_HASHTAGS. Each one goes into the list with both
        // flags false, so nothing starts selected.
        Cursor cursor = database.query("T_Hashtags", null, null, null, null, null, "NAMA_HASHTAGS");
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("_ID"));
                    String name = cursor.getString(cursor.getColumnIndex("NAMA_HASHTAGS"));
                    adapter.items.add(new HashtagItem(id, name, false, false));
                } while(cursor.moveToNext());
            }

        }

        recyclerView.setAdapter(adapter);

        ItemClickAttacher.addTo(recyclerView).setOnItemClickListener(new ItemClickAttacher.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View v) {
                // A tap flips that row's selected flag. The whole list is then redrawn and the
                // header count updated.
                adapter.items.get(position).selected = !adapter.items.get(position).selected;
                adapter.notifyDataSetChanged();
                updateHeaderText();
            }
        });

        // Shows the count once for the freshly loaded list, before any tap.
        updateHeaderText();

        // Rows are already copied into adapter.items, so the cursor and database can close while
        // the list stays usable.
        cursor.close();

        closeDatabase();
    }

    private void updateHeaderText() {
        // With 3 items selected, the text is "3 " followed by the hashtag string resource.
        headerCheckBox.setText(adapter.countSelected() + " " + getActivity().getResources().getString(R.string.hashtag));
    }

    // Returns an empty list when every hashtag is selected
    private ArrayList<Integer> collectSelectedIds(ArrayList<HashtagItem> items) {
        // Example: 5 items with ids 1 to 5 and ids 2 and 4 selected returns [2, 4]. All 5 selected
        // returns an empty list. None selected also returns an empty list, since nothing was
        // added.
        ArrayList<Integer> ids = new ArrayList<>();
        int total = 0, selected = 0;

        for (HashtagItem item : items) {
            total++;
            if (item.selected) {
                selected++;
                ids.add(item.id);
            }
        }

        return total == selected ? new ArrayList<Integer>() : ids;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
