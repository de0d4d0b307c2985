/*
 * Shows a full-screen dialog for editing one item's order quantity, up to five extra fields and a
 * note, and writes the result into the T_ORDERLIST_TEMP table. The constructor builds the dialog
 * once and wires its listeners. setItem then loads an item into the shared fields, clears the
 * saved, deleted and needsInsert flags and shows the dialog, so one instance is reused for
 * successive items. Saving updates the row given by rowId, or for a new entry adds to a row with
 * the same item, unit, note and extra values, else inserts a row. The close, cancel, delete and
 * save paths end in close, which notifies the hosting context according to callerType and then
 * hides the dialog.
 */
package app.zalvodor.starhome;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import gf.zalvodor.starhome.data.CurrencyFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderItemDialog
{
	//=================================================================
	//** variable
	//=================================================================
	private String title,
		unit = "",
		currency = "",
		imageThumb,
		savedNote = "";

	/**
	 * rowId is the _ID of the T_ORDERLIST_TEMP row being edited, or 0 for a new entry, and it
	 * decides between update and merge-or-insert on save. callerType picks which listener close
	 * notifies (1 or 2). priceRequired, allowMinus and showStock are flags compared against 1 or
	 * 0.
	 */
	private int
		itemId,
		rowId = 0,
		callerType,
		priceRequired,
		allowMinus,
		showStock,
		position = 0;

	/**
	 * availableStock limits the saved quantity only when allowMinus is 0. price is multiplied by
	 * the typed quantity for the total. A savedQuantity above 0 preloads the quantity field and
	 * shows the delete button.
	 */
	private double
		availableStock = 0,
		price = 0,
		total = 0,
		savedQuantity = 0;

	private Context context;
	private CurrencyFormatter cf;

	//** extra order
	private String
		extraLabel1 = "",
		extraLabel2 = "",
		extraLabel3 = "",
		extraLabel4 = "",
		extraLabel5 = "",

		extraOptions1 = "",
		extraOptions2 = "",
		extraOptions3 = "",
		extraOptions4 = "",
		extraOptions5 = "",

		//** order dgn nilai sebelumnya (OrderList)
		extraValue1 = "",
		extraValue2 = "",
		extraValue3 = "",
		extraValue4 = "",
		extraValue5 = "";

	// extra order
	private LinearLayout
		extraLayout1,
		extraLayout2,
		extraLayout3,
		extraLayout4,
		extraLayout5;

	/**
	 * Each extra slot n uses one layout, label, text input and spinner. A blank label hides the
	 * slot, and a blank options string picks the text input over the spinner.
	 */
	private TextView
		extraLabelView1,
		extraLabelView2,
		extraLabelView3,
		extraLabelView4,
		extraLabelView5;

	private EditText
		extraInput1,
		extraInput2,
		extraInput3,
		extraInput4,
		extraInput5;

	private Spinner
		extraSpinner1,
		extraSpinner2,
		extraSpinner3,
		extraSpinner4,
		extraSpinner5;

	//=================================================================
	//** visual component
	//=================================================================
	private Dialog dialog;
	private TextView titleView, priceView, stockView, stockInfoView1, stockInfoView2, totalView;
	private EditText quantityInput, noteInput;
	private ImageButton plusButton, minusButton, closeButton;
	private LinearLayout totalLayout;
	private Button cancelButton, saveButton, deleteButton;

	//=================================================================
	//** interface
	//=================================================================
	public interface RefreshListener { void onRefresh(); }

	/**
	 * Implemented by the hosting context when callerType is 2. close casts the context to this
	 * type and reports a save or delete for the list entry at position.
	 */
	public interface OrderItemListener {
		void onItemAdded(boolean refreshNeeded);
		/**
		 * close always passes 0 for warningState and reads the other values back from the dialog's
		 * widgets.
		 */
		void onItemUpdated( int position,
			int rowId,
			int productId,
			int warningState,
			double quantity,
			String exInfo1, String exInfo2, String exInfo3, String exInfo4, String exInfo5,
			String comment
		);

		void onItemRemoved( int position );
	}

	//=================================================================
	//** variabel boolean
	//=================================================================
	private boolean needsInsert = false, saved = false, deleted = false;

	//=================================================================
	//** procedure: deklarasi value
	//=================================================================
	public OrderItemDialog(
		Context context,
		int callerType,
		int priceRequired,
		int allowMinus,
		int showStock
	) {
		// The context is reused for database helpers, resources and the casts in close, so it must
		// implement RefreshListener when callerType is 1 and OrderItemListener when callerType is
		// 2.
		this.context = context;
		cf = new CurrencyFormatter();
		this.callerType = callerType;

		this.priceRequired = priceRequired;
		this.allowMinus = allowMinus;
		this.showStock = showStock;

		//** dialog awal
        dialog = new Dialog( this.context );
        // The no-title feature has to be requested before setContentView; the framework throws if
        // it is requested afterwards.
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT ));
        dialog.setContentView( R.layout.dialog_order );

        //** curtain effect
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        // Dims what lies behind the window to 80 percent, and the setLayout call then stretches
        // the dialog to fill the screen.
        windowParams.dimAmount = 0.80f;
        dialog.getWindow().setAttributes(windowParams);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

        //** visual component
		closeButton = dialog.findViewById(R.id.dord_close_ib);

		titleView = dialog.findViewById(R.id.dord_titles_tv);
		priceView = dialog.findViewById(R.id.dord_harga_tv);
		stockView = dialog.findViewById(R.id.dord_sisa_tv);

		quantityInput = dialog.findViewById( R.id.dord_jumlah_et );
		stockInfoView1 = dialog.findViewById( R.id.dord_sisainfojumlah1_tv );
		stockInfoView2 = dialog.findViewById( R.id.dord_sisainfojumlah2_tv );

		minusButton = dialog.findViewById( R.id.dord_jmlminus1_ib );
		plusButton = dialog.findViewById( R.id.dord_jmlplus1_ib );

		//** extra order
		extraLayout1 = dialog.findViewById( R.id.dord_exinfoorder1_ll );
		extraLayout2 = dialog.findViewById( R.id.dord_exinfoorder2_ll );
		extraLayout3 = dialog.findViewById( R.id.dord_exinfoorder3_ll );
		extraLayout4 = dialog.findViewById( R.id.dord_exinfoorder4_ll );
		extraLayout5 = dialog.findViewById( R.id.dord_exinfoorder5_ll );

		extraLabelView1 = dialog.findViewById( R.id.dord_exinfoorder1_tv );
		extraLabelView2 = dialog.findViewById( R.id.dord_exinfoorder2_tv );
		extraLabelView3 = dialog.findViewById( R.id.dord_exinfoorder3_tv );
		extraLabelView4 = dialog.findViewById( R.id.dord_exinfoorder4_tv );
		extraLabelView5 = dialog.findViewById( R.id.dord_exinfoorder5_tv );

		extraInput1 = dialog.findViewById(R.id.dord_exinfoorder1_et);
		extraInput2 = dialog.findViewById(R.id.dord_exinfoorder2_et);
		extraInput3 = dialog.findViewById(R.id.dord_exinfoorder3_et);
		extraInput4 = dialog.findViewById(R.id.dord_exinfoorder4_et);
		extraInput5 = dialog.findViewById(R.id.dord_exinfoorder5_et);

		extraSpinner1 = dialog.findViewById(R.id.dord_exinfoorder1_sp);
		extraSpinner2 = dialog.findViewById(R.id.dord_exinfoorder2_sp);
		extraSpinner3 = dialog.findViewById(R.id.dord_exinfoorder3_sp);
		extraSpinner4 = dialog.findViewById(R.id.dord_exinfoorder4_sp);
		extraSpinner5 = dialog.findViewById(R.id.dord_exinfoorder5_sp);

		noteInput = dialog.findViewById( R.id.dord_catatan_et );
		totalLayout = dialog.findViewById( R.id.dord_gtharga_ll );
		totalView = dialog.findViewById( R.id.dord_gtharga_tv );

		deleteButton = dialog.findViewById(R.id.dord_delete_bt);
		cancelButton = dialog.findViewById(R.id.dord_cancel_bt);
		saveButton = dialog.findViewById(R.id.dord_save_bt);

		//** visibilitas dynamic
		deleteButton.setVisibility( rowId > 0 ? View.VISIBLE : View.GONE );
		// The unit price and the total row are shown only when priceRequired is exactly 1.
		priceView.setVisibility( this.priceRequired == 1 ? View.VISIBLE : View.GONE );
		totalLayout.setVisibility( this.priceRequired == 1 ? View.VISIBLE : View.GONE );
		// The stock line is hidden only when allowMinus is 1 and showStock is 0.
		stockView.setVisibility( this.allowMinus == 1 && this.showStock == 0 ? View.GONE : View.VISIBLE );

		//*****************************************************************
		quantityInput.addTextChangedListener(
			new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// An emptied field is reset to "0" so the total is computed from a number. The
					// setText call re-enters this watcher, and that nested pass sees "0" and
					// changes nothing.
					if( s.toString().isEmpty() ) {
						quantityInput.setText( "0" );
						quantityInput.setSelection( quantityInput.length() );
					}

					else {
						// A value of one million or more is clamped, e.g. typing 1500000 leaves
						// 999999. The caret is moved to the end after each replacement so typing
						// continues after the text.
						if( cf.parseNumber( s.toString() ) >= 1E06 ) {
							quantityInput.setText( "999999" );
							quantityInput.setSelection( quantityInput.length() );
						}
					}
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// Recomputes the total after every edit, including the replacements made above
					// and the text written by adjustQuantity and setItem.
					updateTotal();
				}
			}
		);

		//*****************************************************************
		closeButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					close();
				}
			}
		);

		//*****************************************************************
		minusButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Decreasing is floored at zero inside adjustQuantity.
					adjustQuantity( false );
				}
			}
		);

		//*****************************************************************
		plusButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					adjustQuantity( true );
				}
			}
		);

		//*****************************************************************
		deleteButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The flag is set before close runs so that, for callerType 2, close
							// reports onItemRemoved.
							deleted = true;

							DatabaseHelper dbHelper = new DatabaseHelper( OrderItemDialog.this.context );
							SQLiteDatabase database = dbHelper.getWritableDatabase();
							// The row is removed by its _ID, so rowId must hold the key of the row
							// loaded by setItem.
							database.delete( "T_ORDERLIST_TEMP", "_ID=" + rowId, null );
							dbHelper.close();

							close();
						}
					};

					DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Declining only dismisses the confirmation; the order dialog stays
							// open.
							dialog.cancel();
						}
					};

					AppUtils.showYesNoDialog(
						OrderItemDialog.this.context,
						OrderItemDialog.this.context.getResources().getString( R.string.msg_yakinhapus ),
						yesListener,
						noListener
					);
				}
			}
		);

		//*****************************************************************
		cancelButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					close();
				}
			}
		);

		//*****************************************************************
		saveButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					double quantity = cf.parseNumber( quantityInput.getText().toString() );

					// Written as a negated comparison, so zero, negatives and a NaN result are all
					// rejected and the field is selected for retyping.
					if (!(quantity > 0)) {
						Toast.makeText(
							OrderItemDialog.this.context,
							OrderItemDialog.this.context.getResources().getString(R.string.msg_olisijmlorder),
							Toast.LENGTH_SHORT
						).show();

						quantityInput.requestFocus();
						quantityInput.selectAll();
					}

					else {
						// Stock is enforced only when allowMinus is 0; otherwise the order may
						// exceed availableStock.
						if (OrderItemDialog.this.allowMinus == 0 && quantity > availableStock) {
							// Reached only when allowMinus is 0 and the typed quantity is larger
							// than availableStock, e.g. 12 against 10 in stock.
							Toast.makeText(
								OrderItemDialog.this.context,
								OrderItemDialog.this.context.getResources().getString(R.string.msg_olitemtdkckup),
								Toast.LENGTH_SHORT
							).show();

							quantityInput.requestFocus();
							quantityInput.selectAll();
						}

						//** process data
						else {
							// saved is set before the writes so close reports the save.
							saved = true;

							DatabaseHelper dbHelper = new DatabaseHelper(OrderItemDialog.this.context);
							SQLiteDatabase database = dbHelper.getWritableDatabase();
							Cursor cursor;
							ContentValues values;

							// Each extra value comes from the text input when its options string
							// is blank and from the spinner selection otherwise. This matches the
							// rule setupExtraField uses to choose the visible widget, and close
							// repeats it.
							String
								extValue1 = extraOptions1.trim().equals("") ?
									extraInput1.getText().toString() :
									extraSpinner1.getSelectedItem().toString(),

								extValue2 = extraOptions2.trim().equals("") ?
									extraInput2.getText().toString() :
									extraSpinner2.getSelectedItem().toString(),

								extValue3 = extraOptions3.trim().equals("") ?
									extraInput3.getText().toString() :
									extraSpinner3.getSelectedItem().toString(),

								extValue4 = extraOptions4.trim().equals("") ?
									extraInput4.getText().toString() :
									extraSpinner4.getSelectedItem().toString(),

								extValue5 = extraOptions5.trim().equals("") ?
									extraInput5.getText().toString() :
									extraSpinner5.getSelectedItem().toString(),

								comment = noteInput.getText().toString();

							//** data utuk disave
							values = new ContentValues();
							values.put("OLITEM_ID", itemId);
							values.put("OLITEM_TITLE", title);
							values.put("OLITEM_JUMLAH", quantity);
							values.put("OLITEM_HARGA_1", price);
							values.put("OLITEM_SATUAN_1", unit);

							//** extra info order
							values.put("OLITEM_EXINFOORDER_1", extValue1);
							values.put("OLITEM_EXINFOORDER_2", extValue2);
							values.put("OLITEM_EXINFOORDER_3", extValue3);
							values.put("OLITEM_EXINFOORDER_4", extValue4);
							values.put("OLITEM_EXINFOORDER_5", extValue5);

							values.put("OLITEM_CATATAN", comment);
							values.put("ITEM_IMAGE_THUMB", imageThumb);

							// An existing row is overwritten in place by its _ID, with no merging
							// against other rows.
							if (rowId > 0) {
								database.update("T_ORDERLIST_TEMP", values, "_ID=" + rowId, null);
							}

							else {
								// Assumes a new row until a matching row takes the quantity below.
								needsInsert = true; // default kalo blm ada di repo

								//** cari kemungkinan item yg sama
								cursor = database.query("T_ORDERLIST_TEMP", null, "OLITEM_ID=" + itemId,
									null, null, null, null);

								//** ada
								if (cursor.getCount() > 0 && cursor.moveToFirst()) {
									// A row merges only when unit, note and all five extra values
									// are equal after trimming and upper-casing, so "Large " and
									// "large" count as the same.
									do {
										//** compare data
										if( (cursor.getString( cursor.getColumnIndex("OLITEM_SATUAN_1") ).trim().toUpperCase().equals(
												unit.trim().toUpperCase()
											)
										)
										&& (cursor.getString( cursor.getColumnIndex("OLITEM_CATATAN") ).trim().toUpperCase().equals(
												comment.trim().toUpperCase()
											)
										)
										&& (cursor.getString( cursor.getColumnIndex("OLITEM_EXINFOORDER_1") ).trim().toUpperCase().equals(
												extValue1.trim().toUpperCase()
											)
										)
										&& (cursor.getString( cursor.getColumnIndex("OLITEM_EXINFOORDER_2") ).trim().toUpperCase().equals(
												extValue2.trim().toUpperCase()
											)
										)
										&& (cursor.getString( cursor.getColumnIndex("OLITEM_EXINFOORDER_3") ).trim().toUpperCase().equals(
												extValue3.trim().toUpperCase()
											)
										)
										&& (cursor.getString( cursor.getColumnIndex("OLITEM_EXINFOORDER_4") ).trim().toUpperCase().equals(
												extValue4.trim().toUpperCase()
											)
										)
										&& (cursor.getString( cursor.getColumnIndex("OLITEM_EXINFOORDER_5") ).trim().toUpperCase().equals(
												extValue5.trim().toUpperCase()
											)
										)) {
											// The typed quantity is added to the stored one, e.g.
											// 3 typed onto a matching row holding 4 gives 7.
											double subQuantity = cf.parseNumber(quantityInput.getText().toString()) +
											cursor.getDouble( cursor.getColumnIndex("OLITEM_JUMLAH") );

											// A merge that would reach one million is skipped and
											// needsInsert stays true. For example, 600000 typed
											// onto a row holding 500000 is inserted as a separate
											// row.
											if( !(subQuantity >= 1E06) ) { // maksimal
												// values is replaced with the summed quantity.
												// Because needsInsert becomes false below, this set
												// is used only for the update.
												values = new ContentValues();
												values.put("OLITEM_ID", itemId);
												values.put("OLITEM_TITLE", title);
												values.put("OLITEM_JUMLAH", subQuantity);
												values.put("OLITEM_HARGA_1", price);
												values.put("OLITEM_SATUAN_1", unit);

												//** extra info
												values.put("OLITEM_EXINFOORDER_1", extValue1);
												values.put("OLITEM_EXINFOORDER_2", extValue2);
												values.put("OLITEM_EXINFOORDER_3", extValue3);
												values.put("OLITEM_EXINFOORDER_4", extValue4);
												values.put("OLITEM_EXINFOORDER_5", extValue5);

												values.put("OLITEM_CATATAN", comment);
												values.put("ITEM_IMAGE_THUMB", imageThumb);

												// The update targets the matching row's own _ID, not
												// rowId, which is 0 on this path.
												database.update(
													"T_ORDERLIST_TEMP", values,
													"_ID=" + cursor.getInt(cursor.getColumnIndex("_ID")),
													null
												);

												needsInsert = false; // sudah digabung ke baris yg ada
											}
										}
									} while( cursor.moveToNext() );
								}
								// The cursor is closed before the insert so the query is finished
								// before the next write.
								cursor.close();

								//** insert ke OrderList
								if( needsInsert ) {
									// When no merge happened, values still holds the set built
									// above with the typed quantity.
									database.insert( "T_ORDERLIST_TEMP", "_ID", values );
								}

								// Shown for every new entry, whether it was merged into a row or
								// inserted.
								Toast.makeText(
									OrderItemDialog.this.context,
									OrderItemDialog.this.context.getResources().getString( R.string.msg_oltambahorderlist ),
									Toast.LENGTH_SHORT
								).show();
							}

							// The helper is closed before close so the listener callbacks run
							// after the writes are finished.
							dbHelper.close();
							close();
						}
					}
				}
			}
		);
	}

	//=================================================================
	//** procedure: set spinner, extra label
	//=================================================================
	private void setupExtraField(
		String label,
		String options,
		String defaultValue,
		LinearLayout container,
		TextView labelView,
		EditText textInput,
		Spinner spinnerInput
	) {
		// A blank label hides the whole slot and clears both widgets so nothing from the
		// previously loaded item remains.
		if(label.trim().equals("")) {
			container.setVisibility(View.GONE);
			labelView.setText("");
			textInput.setText("");
			spinnerInput.setAdapter(new ArrayAdapter<>( context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>() ));
		}

		else {
			container.setVisibility( View.VISIBLE );
			labelView.setText( label );

			// With no options the slot is free text, prefilled with the previous value; a
			// whitespace-only default becomes empty.
			if( options.trim().equals( "" ) ) {
				spinnerInput.setAdapter(new ArrayAdapter<>( context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>() ));

				spinnerInput.setVisibility( View.GONE );
				textInput.setVisibility( View.VISIBLE );
				textInput.setText( defaultValue.trim().equals( "" ) ? "" : defaultValue );
			}

			else {
				textInput.setText( "" );
				textInput.setVisibility(View.GONE);

				spinnerInput.setVisibility(View.VISIBLE);
				// Options are split on ';', e.g. "S;M;L" gives three entries. String.split drops
				// trailing empty strings, so "S;M;" gives two.
				List<String> optionList = new ArrayList<>( Arrays.asList(options.split(";")) );
				ArrayAdapter<String> adapter = new ArrayAdapter<>( context, android.R.layout.simple_spinner_dropdown_item, optionList );
				spinnerInput.setAdapter( adapter );

				//** select spinner sesuai dgn default
				int itemToSelect = 0;

				// Selects the first option whose trimmed text equals the trimmed default, e.g. "
				// M" in "S;M;L" selects index 1. With no default or no match, index 0 stays
				// selected.
				if( !defaultValue.trim().equals( "" ) ) {
					int innerMax = optionList.size();
					for( int i = 0; i < innerMax; i++ ) {
						if( optionList.get( i ).trim().equals( defaultValue.trim() ) ) {
							itemToSelect = i;
							break;
						}
					}
				}

				spinnerInput.setSelection( itemToSelect );
			}
		}
	}

	//=================================================================
	//** procedure: jumlah
	//=================================================================
	private void adjustQuantity( boolean increase )
	{
		// Steps by exactly 1 and floors at zero, e.g. 0.5 minus 1 gives 0. Writing the formatted
		// value fires the text watcher, which clamps the value and updates the total.
		double quantity = 0;

		if( increase ) {
			quantity = cf.parseNumber( quantityInput.getText().toString() ) + 1;
		}

		else {
			quantity = cf.parseNumber( quantityInput.getText().toString() ) - 1 < 0 ? 0 :
				cf.parseNumber( quantityInput.getText().toString() ) - 1;
		}

		quantityInput.setText( cf.format( quantity ) );
		// Selecting the text makes the next typed digit replace the value instead of being
		// appended to it.
		quantityInput.selectAll();
	}

	//=================================================================
	//** procedure: update total
	//=================================================================
	private void updateTotal()
	{
		// Total is the typed quantity times the unit price, formatted with the currency, e.g. 3 at
		// 2500 gives 7500 in that currency.
		totalView.setText( cf.format( currency, cf.parseNumber( quantityInput.getText().toString() ) * price ) );
	}

	//=================================================================
	//** procedure: show
	//=================================================================
	protected void show()
	{
		// setItem calls this after loading an item.
		dialog.show();
	}

	//=================================================================
	//** procedure: set data
	//=================================================================
	protected void setItem(
		int rowId,
		String currency,
		int itemId,
		String title,
		double availableStock,
		double price,
		String unit,

		//** extra
		String extraLabel1, String extraLabel2, String extraLabel3, String extraLabel4, String extraLabel5,
		String extraOptions1, String extraOptions2, String extraOptions3, String extraOptions4, String extraOptions5,
		String imageThumb,

		//** order edit
		double savedQuantity,
		String extraValue1, String extraValue2, String extraValue3, String extraValue4, String extraValue5,
		String savedNote,
		int position
	) {
		// Loads an item into the reused dialog and shows it; callers do not call show themselves.
		this.rowId = rowId;
		this.currency = currency;
		this.itemId = itemId;
		this.title = title;
		this.availableStock = availableStock;
		this.price = price;
		this.unit = unit;

		this.extraLabel1 = extraLabel1;
		this.extraLabel2 = extraLabel2;
		this.extraLabel3 = extraLabel3;
		this.extraLabel4 = extraLabel4;
		this.extraLabel5 = extraLabel5;

		this.extraOptions1 = extraOptions1;
		this.extraOptions2 = extraOptions2;
		this.extraOptions3 = extraOptions3;
		this.extraOptions4 = extraOptions4;
		this.extraOptions5 = extraOptions5;

		this.imageThumb = imageThumb;

		// savedQuantity, savedNote and the extraValue fields carry an existing entry's values, and
		// the widgets below are filled from them.
		this.savedQuantity = savedQuantity;
		this.savedNote = savedNote;

		this.extraValue1 = extraValue1;
		this.extraValue2 = extraValue2;
		this.extraValue3 = extraValue3;
		this.extraValue4 = extraValue4;
		this.extraValue5 = extraValue5;

		this.position = position;

		//** set saved
		saved = false;
		// Flags from the previous use are cleared so close reports only what happens while this
		// item is shown.
		deleted = false;
		needsInsert = false;

		//** prepare displayed values
		this.titleView.setText( this.title );
		// Rendered as the formatted price, then " @ ", then the unit.
		this.priceView.setText( cf.format( this.currency, this.price ) + " @ " + this.unit );
		this.stockView.setText(
			this.context.getResources().getString( R.string.txt_tersedia ) + " " +
			cf.format( this.availableStock ) + " " + this.unit
		);

		// Each setText fires the watcher, which recomputes the total, so price must already be
		// assigned above. Quantity and note are reset here and overwritten below only for a saved
		// entry.
		this.quantityInput.setText( "0" );
		this.noteInput.setText( "" );
		this.stockInfoView1.setText(
		"Total Order = " + this.total
		);

		this.stockInfoView1.setText(
			String.valueOf( 500 )
		);

		// A positive savedQuantity marks an entry already in the list, so its quantity and note
		// are restored and deletion is offered.
		if( this.savedQuantity > 0 ) {
			this.deleteButton.setVisibility( View.VISIBLE );
			quantityInput.setText( cf.format( this.savedQuantity ) );
			noteInput.setText( this.savedNote );
		}

		else {
			this.deleteButton.setVisibility( View.GONE );
		}

		//** extra order
		setupExtraField( this.extraLabel1, this.extraOptions1, this.extraValue1, this.extraLayout1,
			this.extraLabelView1, this.extraInput1, this.extraSpinner1 );

		// Each slot is rebuilt from this item's label, options and previous value so no slot keeps
		// settings from the last item.
		setupExtraField( this.extraLabel2, this.extraOptions2, this.extraValue2, this.extraLayout2,
			this.extraLabelView2, this.extraInput2, this.extraSpinner2 );

		setupExtraField( this.extraLabel3, this.extraOptions3, this.extraValue3, this.extraLayout3,
			this.extraLabelView3, this.extraInput3, this.extraSpinner3 );

		setupExtraField( this.extraLabel4, this.extraOptions4, this.extraValue4, this.extraLayout4,
			this.extraLabelView4, this.extraInput4, this.extraSpinner4 );

		setupExtraField( this.extraLabel5, this.extraOptions5, this.extraValue5, this.extraLayout5,
			this.extraLabelView5, this.extraInput5, this.extraSpinner5 );

		//** focus on jumlah
		quantityInput.requestFocus();
		// Selecting the quantity lets the user type over it straight away.
		quantityInput.selectAll();

		//** setelah set
		this.show();
	}

	//=================================================================
	//** procedure: hide, hapus
	//=================================================================
	protected void close()
	{
		// callerType 1 asks the context to refresh on every close, whether or not anything was
		// saved.
		if( callerType == 1 ) { // refresh pemanggil
			RefreshListener reff = (RefreshListener) this.context;
			reff.onRefresh();
		}

		else if( callerType == 2 && this.rowId > 0 ) {
			// callerType 2 reports only when rowId is above 0: a save reports the widget values, a
			// delete reports the position, and a cancel reports nothing.
			OrderItemListener listener = (OrderItemListener) this.context;

			if( this.saved ) {
				if( this.needsInsert ) {
					listener.onItemAdded( true );
				}

				else {
					// The reported values are read back from the widgets with the same
					// text-or-spinner rule used when saving, so they match what was written.
					listener.onItemUpdated(

						this.position, // position
						this.rowId,
						this.itemId,
						0,
						cf.parseNumber( quantityInput.getText().toString() ), // quantity

						//** to string
						this.extraOptions1.trim().equals("") ?
							this.extraInput1.getText().toString() :
							this.extraSpinner1.getSelectedItem().toString(),

						this.extraOptions2.trim().equals("") ?
							this.extraInput2.getText().toString() :
							this.extraSpinner2.getSelectedItem().toString(),

						this.extraOptions3.trim().equals("") ?
							this.extraInput3.getText().toString() :
							this.extraSpinner3.getSelectedItem().toString(),

						this.extraOptions4.trim().equals("") ?
							this.extraInput4.getText().toString() :
							this.extraSpinner4.getSelectedItem().toString(),

						this.extraOptions5.trim().equals("") ?
							this.extraInput5.getText().toString() :
							this.extraSpinner5.getSelectedItem().toString(),

						noteInput.getText().toString() // comment
					);
				}
			}

			else if( this.deleted ) { // remove list
				listener.onItemRemoved( this.position );
			}
		}

		// hide keeps the dialog and its views alive, unlike dismiss, so the next setItem can reuse
		// them.
		dialog.hide();
	}
}
