/*
 * Lets the user pick customer groups from T_PelangGroup in a two-column grid and passes the choice
 * to the hosting activity. newInstance stores the previous selection, as a string of ids wrapped
 * in '#', in the fragment arguments. onViewCreated reads all groups sorted by NAMA_PELANGGROUP,
 * marks those whose id appears in that string, and wires taps, a select-all box and a select
 * button. The select button sends joinIds and joinNames to the activity's
 * PelangGroupSelectionListener and then dismisses; both strings are empty when every group is
 * selected.
 */
package app.zalvodor.starhome;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import gf.zalvodor.starhome.data.ItemClickAttacher;

import java.util.ArrayList;

public class PelangGroupDialog extends DialogFragment
{
	//=================================================================
	//** control
	//=================================================================
	private Context context;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private RecyclerView recyclerView;
	private StaggeredGridLayoutManager layoutManager;
	private CustomerGroupAdapter adapter;
	private Button selectButton;
	private CheckBox selectAllCheckBox;
	private String selectedGroupIds = "";

	//=================================================================
	//** global
	//=================================================================
	// "#id1#id2#" of the selected groups, or "" when every group is selected
	private String joinIds( ArrayList<PelangGroupItem> thisList )
	{
		String result = "";
		boolean isAllSelected = true;

		for( PelangGroupItem g : thisList ) {
			if( g.selected ) {
				result += "#" + g.id;
			}

			else isAllSelected = false;
		}

		return isAllSelected ? "" : result + ( result.trim().equals( "" ) ? "" : "#" );
	}

	/**
	 * Selected names are joined with ", " in list order, e.g. "North, South". The result is empty
	 * when every group is selected and also when none is.
	 */
	private String joinNames( ArrayList<PelangGroupItem> thisList )
	{
		String result = "";
		boolean isAllSelected = true;

		for( PelangGroupItem g : thisList ) {
			if( g.selected ) {
				result += ( result.equals("") ? "" : ", " ) + g.name;
			}

			else isAllSelected = false;
		}

		return isAllSelected ? "" : result;
	}

	/**
	 * The previous selection travels in the arguments bundle, which is kept when the fragment is
	 * recreated.
	 */
	public static PelangGroupDialog newInstance( String selectedPelGroup )
	{
		PelangGroupDialog dialog = new PelangGroupDialog();
		Bundle bundle = new Bundle();

		bundle.putString("selectedpelgroup", selectedPelGroup );
		dialog.setArguments( bundle );

        return dialog;
    }

	//** create view
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.dialog_pelgroup, container );
	}

	//** view created
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState )
	{
		super.onViewCreated( v, savedInstanceState );
		// The activity is read here because onViewCreated runs only after the fragment is
		// attached.
		this.context = getActivity();

		//** fullscreen
		getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );

		//** values
		selectedGroupIds = getArguments().getString( "selectedpelgroup", "" );

		//** control
		selectAllCheckBox = v.findViewById( R.id.dhub_selectall_cb );
		selectButton = v.findViewById( R.id.dpg_pilih_rv );

		recyclerView = v.findViewById( R.id.dpg_pelgroup_rv );
		recyclerView.setHasFixedSize( true );

		// Two vertical columns whose items may differ in height.
		layoutManager = new StaggeredGridLayoutManager( 2, StaggeredGridLayoutManager.VERTICAL );
		recyclerView.setLayoutManager( layoutManager );

		adapter = new CustomerGroupAdapter( context );
		dbHelper = new DatabaseHelper( context );
		database = dbHelper.getWritableDatabase();

		//** isi adapter
		Cursor cursor = database.query(
			"T_PelangGroup",
			null, null, null, null, null,
			"NAMA_PELANGGROUP"
		);

		if( cursor.getCount() != 0 ) {
			if( cursor.moveToFirst() ) {
				do {
					int id = cursor.getInt( cursor.getColumnIndex("_ID" ) );

					// Matching on "#id#" with both delimiters keeps id 1 from matching inside
					// "#12#".
					adapter.groups.add(
						new PelangGroupItem(
							id,
							cursor.getString( cursor.getColumnIndex("NAMA_PELANGGROUP" ) ),
							selectedGroupIds.contains( "#" + id + "#" )
						)
					);
				} while( cursor.moveToNext() );
			}
		}

		// The cursor has been fully read into the adapter before it and the helper are closed.
		cursor.close();
		dbHelper.close();
		recyclerView.setAdapter( adapter );

		ItemClickAttacher.addTo(recyclerView).setOnItemClickListener(
			new ItemClickAttacher.OnItemClickListener()
			{
				@Override
				public void onItemClicked( RecyclerView parent, int position, View view )
				{
					// A tap flips that group's flag, and refresh redraws the grid from the list.
					adapter.groups.get( position ).selected = !adapter.groups.get( position ).selected;

					adapter.refresh();
				}
			}
		);

		selectAllCheckBox.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
				{
					adapter.setAllChecked( isChecked );
				}
			}
		);

		selectButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					// The object returned by getActivity() must implement PelangGroupSelectionListener, or
					// this cast throws ClassCastException.
					PelangGroupSelectionListener listener = (PelangGroupSelectionListener) getActivity();
					// The selection is read from the adapter's list when the button is pressed, so
					// taps and the select-all box are both included.
					listener.onSelected( joinIds( adapter.groups ), joinNames( adapter.groups ) );

					getDialog().dismiss();
				}
			}
		);
	}

	//=================================================================
	//** interface
	//=================================================================
	public interface PelangGroupSelectionListener {
        void onSelected( String selectedIds, String selectedNames );
    }
}
