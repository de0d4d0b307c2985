/*
 * Shows the shopping cart kept in the local T_ORDERLIST_TEMP table and runs it through two server
 * round-trips. When a logged-in user opens the screen, onCreate calls checkout(). Its
 * OrderStatusTask posts each row's _ID, item id and quantity, writes the returned item data back
 * into the table, then calls loadItems() to rebuild the adapter from the table. The checkout
 * button runs OrderCheckoutTask, which posts the adapter's items and copies the server's
 * quantities, prices and error states into both the adapter items and the table; if no line is
 * invalid it saves the notes and opens ActivityOrderListKonfirmasi with request code 1. Foreground
 * queries open and close the inherited database handle, while both tasks open their own
 * DatabaseHelper connection.
 */
package app.zalvodor.starhome;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import gf.zalvodor.starhome.ClassView.ClearableEditText;
import gf.zalvodor.starhome.data.CurrencyFormatter;
import gf.zalvodor.starhome.data.HttpClient;
import gf.zalvodor.starhome.data.JsonArrayWrapper;
import gf.zalvodor.starhome.data.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Listens both to the adapter (edit and delete requests) and to the edit dialog (updated, added
 * and removed items), so every change to a cart line ends in updateSummary() or a fresh load.
 */
public class ActivityOrderList extends BaseListActivity
        implements OrderListAdapter.OrderItemListener,
                   OrderItemDialog.OrderItemListener
{
    private RecyclerView.LayoutManager layoutManager;
    private OrderListAdapter adapter;
    private CurrencyFormatter priceFormatter;
    private Intent intent;
    private SharedPreferences prefs;
    private CoordinatorLayout rootLayout;
    private Toolbar toolbar;
    private FrameLayout contentFrame;
    private Menu menu;
    private LinearLayout mainLayout, grandTotalLayout;
    private TextView headerText, itemCountText, grandTotalText;
    private ClearableEditText notesField;
    private Button checkoutButton;
    private RecyclerView itemList;
    /**
     * Created on the first edit and then reused, so it keeps the requirePrice, allowMinus and
     * showStock values that were current when it was built.
     */
    private OrderItemDialog itemDialog = null;
    private boolean hasRecords = false;
    private int lastItemCount = 0;

    /**
     * Private preference file that holds only the order notes, stored under notesKey.
     */
    private final String prefName = "OrderList";
    private final String notesKey = "OrderList_Catatan";
    /**
     * Set in onCreate from Konfig_SimbolMataUang, falling back to "Rp" when unset, and passed to
     * the price formatter and to the edit dialog.
     */
    private String currencySymbol = "";
    /**
     * The grand total is shown only when requirePrice equals 1, and the over-stock warning in
     * loadItems applies only while allowMinus is 0.
     */
    private int requirePrice = 0;
    private int allowMinus = 0;
    private int showStock = 0;
    /**
     * Set from the from_ItemDetailActivity extra; decides whether leaving this screen reports
     * RESULT_OK.
     */
    private boolean fromItemDetail = false;

    /**
     * Back, Up, the home menu item and a saved confirmation all finish through here; when the
     * screen was not opened from item detail no result is set, so the caller receives the default
     * RESULT_CANCELED.
     */
    private void finishWithResult() {
        if(fromItemDetail) {
            setResult(RESULT_OK, new Intent());
        }

        finish();
    }

    /**
     * Memeriksa apakah SharedPreference sudah di-instansiasi.
     */
    private void ensurePrefs() {
        // Lazy creation lets initNotesPref and the checkout task use prefs without caring about
        // call order; onCreate reaches it through initNotesPref before loadItems reads the notes.
        if(prefs == null)
            prefs = getSharedPreferences(prefName,MODE_PRIVATE);
    }

    /**
     * Makes sure the notes key exists by adding an empty string only when it is absent, so a note
     * saved earlier is never overwritten; runs from both onCreate and onResume.
     */
    private void initNotesPref() {
        ensurePrefs();

        SharedPreferences.Editor editor = prefs.edit();

        if(!prefs.contains(notesKey))
            editor.putString(notesKey, "");

        // commit() writes synchronously, unlike apply().
        editor.commit();
    }

    /**
     * Membaca setting dari konfigurasi.
     */
    private void loadConfig() {
        // Each setting defaults to 0 when absent: the grand total stays hidden, over-stock lines
        // are flagged, and the edit dialog receives 0 for showStock.
        requirePrice = AppSettings.prefs.getInt("Konfig_ItemWajibHarga", 0);
        allowMinus = AppSettings.prefs.getInt("Konfig_OrderListItemBolehMinus", 0);
        showStock = AppSettings.prefs.getInt("Konfig_TampilOrderListItemSisaStock", 0);
    }

    /**
     * Memeriksa apakah masih ada item di Shopping Cart.
     * @return Boolean If: Ada item di Shopping Cart, hasilnya adalah true, jika tidak adalah false.
     */
    private boolean hasTempItems() {
        // Opens the inherited database and closes it again before returning, so a caller cannot
        // rely on it staying open.
        openDatabase();

        //Periksa T_ORDERLIST_TEMP
        String[] columns = {
                "_ID"
        };

        // Only _ID is fetched because just the row count matters; with no selection, every row
        // counts.
        Cursor cursor = database.query(
                "T_ORDERLIST_TEMP",
                columns,
                null,
                null,
                null,
                null,
                null
        );

        boolean hasRows = (cursor.getCount() > 0);

        cursor.close();
        closeDatabase();
        return hasRows;
    }

    /**
     * Memeriksa apakah ada item di Shopping Cart, lalu memperbarui status item dari server
     */
    private void checkout() {
        // An empty cart skips the network entirely and shows a message that stays until dismissed;
        // a non-empty cart needs a connection for the status refresh.
        if(hasTempItems()) {
            if (AppUtils.isNetworkConnected(ActivityOrderList.this))
                new OrderStatusTask(ActivityOrderList.this).execute();
            else
                AppUtils.showNoConnectionSnackbar(ActivityOrderList.this, rootLayout);
        } else {
            Snackbar.make(rootLayout, ActivityOrderList.this.getResources().getString(R.string.msg_oltidakadarecord),Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    /**
     * Memuat item-item untuk ditampilkan.
     */
    private void loadItems() {
        // Rebuilds the adapter from scratch on every call, so changes held only in the old adapter
        // are dropped; the table is what the list shows.
        openDatabase();

        mainLayout.setVisibility(View.VISIBLE);
        adapter = null;
        adapter = new OrderListAdapter(ActivityOrderList.this);

        // Sorted by OLITEM_TITLE ascending, the same order OrderStatusTask uses when posting rows,
        // so adapter positions follow that order.
        Cursor cursor = database.query(
                "T_ORDERLIST_TEMP",
                null,
                null,
                null,
                null,
                null,
                "OLITEM_TITLE ASC"
        );

        int totalCount = cursor.getCount();

        // An empty table leaves hasRecords false and the adapter empty; updateSummary below then
        // sees zero items and recreates the activity.
        if(totalCount == 0)
            hasRecords = false;
        else {
            if(cursor.moveToFirst()) {
                do {
                    // OLITEM_STATUSERROR holds the error code last written from the server's ERROR
                    // field; 0 means none is recorded.
                    int warningState = cursor.getInt(cursor.getColumnIndex("OLITEM_STATUSERROR"));
                    double iJumlah = cursor.getDouble(cursor.getColumnIndex("OLITEM_JUMLAH"));
                    // When the row has no server error and minus stock is off, ordering more than
                    // the remaining stock becomes warning 4. For example, quantity 5 against stock
                    // 3 gives 4, while with allowMinus set to 1 the state stays 0.
                    double sisaStock = cursor.getDouble(cursor.getColumnIndex("ITEM_SISASTOCK"));

                    // Jumlah order melebihi sisa stok
                    if(warningState == 0 && allowMinus == 0 && iJumlah > sisaStock)
                        warningState = 4;

                    // Arguments must follow the OrderItem constructor order exactly. The OLITEM_
                    // columns hold this order line's own values, the ITEM_ columns hold the item
                    // data written by OrderStatusTask, and ITEM_ISITEMSALE maps to true only when
                    // it is 1.
                    adapter.items.add(new OrderItem(
                            cursor.getInt(cursor.getColumnIndex("_ID")),
                            cursor.getInt(cursor.getColumnIndex("OLITEM_ID")),
                            cursor.getString(cursor.getColumnIndex("OLITEM_TITLE")),
                            iJumlah,
                            cursor.getString(cursor.getColumnIndex("OLITEM_SATUAN_1")),
                            cursor.getString(cursor.getColumnIndex("OLITEM_EXINFOORDER_1")),
                            cursor.getString(cursor.getColumnIndex("OLITEM_EXINFOORDER_2")),
                            cursor.getString(cursor.getColumnIndex("OLITEM_EXINFOORDER_3")),
                            cursor.getString(cursor.getColumnIndex("OLITEM_EXINFOORDER_4")),
                            cursor.getString(cursor.getColumnIndex("OLITEM_EXINFOORDER_5")),
                            cursor.getString(cursor.getColumnIndex("OLITEM_CATATAN")),
                            warningState,
                            cursor.getString(cursor.getColumnIndex("ITEM_TITLE")),
                            sisaStock,
                            cursor.getDouble(cursor.getColumnIndex("ITEM_HARGA_1")),
                            cursor.getString(cursor.getColumnIndex("ITEM_SATUAN_1")),
                            (cursor.getInt(cursor.getColumnIndex("ITEM_ISITEMSALE")) == 1),
                            cursor.getString(cursor.getColumnIndex("ITEM_EXINFOORDERNAME_1")),
                            cursor.getString(cursor.getColumnIndex("ITEM_EXINFOORDERNAME_2")),
                            cursor.getString(cursor.getColumnIndex("ITEM_EXINFOORDERNAME_3")),
                            cursor.getString(cursor.getColumnIndex("ITEM_EXINFOORDERNAME_4")),
                            cursor.getString(cursor.getColumnIndex("ITEM_EXINFOORDERNAME_5")),
                            cursor.getString(cursor.getColumnIndex("ITEM_EXINFOORDERVALUE_1")),
                            cursor.getString(cursor.getColumnIndex("ITEM_EXINFOORDERVALUE_2")),
                            cursor.getString(cursor.getColumnIndex("ITEM_EXINFOORDERVALUE_3")),
                            cursor.getString(cursor.getColumnIndex("ITEM_EXINFOORDERVALUE_4")),
                            cursor.getString(cursor.getColumnIndex("ITEM_EXINFOORDERVALUE_5")),
                            cursor.getString(cursor.getColumnIndex("ITEM_IMAGE_THUMB")),
                            cursor.getInt(cursor.getColumnIndex("ITEM_IMAGE_THUMBSIZE"))
                    ));

                    // itemStates stays parallel to items, one TwoFlags per row, so both lists must
                    // grow and shrink together.
                    adapter.itemStates.add(new TwoFlags(false, false));

                } while(cursor.moveToNext());

                hasRecords = true;
            }
        }

        // The summary reads the adapter's count and total directly, so it must run after the
        // adapter is filled.
        updateSummary();

        // Restores the notes saved in prefs, replacing whatever the field held.
        notesField.setText(prefs.getString(notesKey, ""));
        checkoutButton.setEnabled((totalCount > 0));
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // the cart is empty.
        checkoutButton.setVisibility((totalCount > 0 ? View.VISIBLE : View.INVISIBLE));
        itemList.setAdapter(adapter);

        cursor.close();
        closeDatabase();
    }

    /**
     * Memperbarui info ringkasan order item
     */
    private void updateSummary() {
        // Runs after every load, edit and delete; with 3 items the label becomes "3 " followed by
        // the txt_item string.
        int itemCount = adapter.getItemCount();
        itemCountText.setText(itemCount + " " + ActivityOrderList.this.getResources().getString(R.string.txt_item));

        if(requirePrice == 1) {
            grandTotalLayout.setVisibility(View.VISIBLE);
            // The total comes from adapter.getTotal() and is formatted with the configured
            // currency symbol.
            grandTotalText.setText(priceFormatter.format(currencySymbol, adapter.getTotal()));
        }
        else {
            grandTotalLayout.setVisibility(View.GONE);
        }

        // With nothing left, recreate() reruns onCreate, whose checkout() finds the table empty
        // and shows the empty-cart message instead of the list.
        if(itemCount == 0)
            recreate();
    }

    /**
     * Memulai proses konfirmasi order di ActivityOrderListKonfirmasi
     */
    private void submitOrder() {
        // Only the connection is checked here; the checkout button has already checked login
        // before calling this.
        if(AppUtils.isNetworkConnected(ActivityOrderList.this))
            new ActivityOrderList.OrderCheckoutTask(ActivityOrderList.this).execute();
        else
            AppUtils.showNoConnectionSnackbar(ActivityOrderList.this, rootLayout);
    }

    /**
     * Menampilkan dialog konfirmasi sebelum hapus item dari Shopping Cart
     * @param rowId int ID dari item di database tabel T_ORDERLIST_TEMP
     * @param position int Posisi/indeks dari item di adapter
     */
    @Override
    public void onDeleteItem(final int rowId, final int position) {
        // The table row is deleted first and the adapter entry second, keeping both in step;
        // updateSummary may then recreate the activity if this was the last line.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openDatabase();
                // Deletes by the table's _ID rather than the item id, so other cart lines holding
                // the same item are left alone.
                database.delete("T_ORDERLIST_TEMP", "_ID=" + rowId, null);
                closeDatabase();
                adapter.removeItem(position);
                updateSummary();
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling leaves both the table and the adapter untouched.
                dialog.cancel();
            }
        };

        AppUtils.showYesNoDialog(
                ActivityOrderList.this,
                ActivityOrderList.this.getResources().getString(R.string.msg_yakinhapus),
                positiveListener,
                negativeListener
        );
    }

    @Override
    public void onItemUpdated(int position, int rowId, int itemId, int warningState, double itemQuantity, String exInfo1, String exInfo2, String exInfo3, String exInfo4, String exInfo5, String comment) {
        // The dialog reports the edited values with their adapter position; the adapter applies
        // them and the summary is recomputed so the count and total follow.
        adapter.updateItem(position, rowId, itemId, warningState, itemQuantity, exInfo1, exInfo2, exInfo3, exInfo4, exInfo5, comment);
        updateSummary();
    }

    /**
     * Membuka dialog pengeditan item
     */
    @Override
    public void onEditItem(int rowId, int itemId, String itemName, double stock, double price, String unit, String exInfoName1, String exInfoName2, String exInfoName3, String exInfoName4, String exInfoName5, String exInfoChoice1, String exInfoChoice2, String exInfoChoice3, String exInfoChoice4, String exInfoChoice5, String imageName, double quantity, String exInfo1, String exInfo2, String exInfo3, String exInfo4, String exInfo5, String notes, int position) {
        // The 2 and the three config flags are fixed at construction, so a reused dialog does not
        // see later config changes.
        if(itemDialog == null)
            itemDialog = new OrderItemDialog(ActivityOrderList.this, 2,requirePrice,allowMinus,showStock);

        // Loads the chosen line into the shared dialog, including position, so onItemUpdated and
        // onItemRemoved can address the same adapter entry.
        itemDialog.setItem(rowId,currencySymbol,itemId, itemName,stock,price,unit, exInfoName1,exInfoName2,exInfoName3,exInfoName4,exInfoName5, exInfoChoice1,exInfoChoice2,exInfoChoice3,exInfoChoice4,exInfoChoice5, imageName, quantity, exInfo1,exInfo2,exInfo3,exInfo4,exInfo5, notes, position);
    }

    @Override
    public void onItemAdded(boolean success) {
        // Swaps in an empty adapter and relies on checkout()'s status refresh to call loadItems
        // and fill it again; the success flag is not consulted.
        adapter = null;
        adapter = new OrderListAdapter(ActivityOrderList.this);
        itemList.setAdapter(adapter);
        checkout();
    }

    @Override
    public void onItemRemoved(int position) {
        // Removes the entry only from the adapter; unlike onDeleteItem, nothing is deleted from
        // the table here.
        adapter.removeItem(position);
        updateSummary();
    }

    /**
     * Submits the whole cart for a final server check. doInBackground builds the request from the
     * adapter items and applies the reply to both the adapter and the table. onPostExecute turns
     * the outcome into a message, a login prompt or the confirmation screen. The response field
     * carries that outcome: sentinel strings for failures, "1" for success, or the server's bare
     * status value.
     */
    private class OrderCheckoutTask extends AsyncTask<Void,Void,Void> {
        /**
         * These sentinels are written into response to mark the kind of failure; errNotJson marks
         * a reply that could not be parsed.
         */
        private final String errNotFound = "Object not found";
        private final String errTimeout = "TIMEOUT";
        private HttpClient client;
        private ProgressDialog progressDialog;
        private Context context;
        private String response = "";
        private JsonResponse result;
        private final String errNotJson = "NOTJSONOBJECT";
        /**
         * totalItems and subTotal come from the reply's TRec and SubTotal and are passed to the
         * confirmation screen; itemId and position are per-record scratch values.
         */
        private int totalItems = 0, itemId = 0, position = 0;
        private double subTotal = 0;
        private DatabaseHelper dbHelper;
        private SQLiteDatabase db;

        protected OrderCheckoutTask(Context ctx) {
            context = ctx;
            client = new HttpClient(context);
            AppSettings.loadSettings();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Opens a separate writable connection on the background thread rather than the
            // inherited handle, and closes it at the end of this method.
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();

            int recCount = adapter.getItemCount();
            List<NameValuePair> values = new ArrayList<NameValuePair>(2);

            // Customer id and email identify the user; an absent id is sent as "0".
            values.add(new BasicNameValuePair("pelangid", "" + AppSettings.prefs.getInt("User_ID", 0)));
            values.add(new BasicNameValuePair("pelangemail", AppSettings.prefs.getString("User_Email", "")));

            values.add(new BasicNameValuePair("totalitem", "" + recCount));
            // Field numbers start at 1 while adapter positions start at 0. For three items this
            // sends oldid_1 to oldid_3 with adppos_1 = 0 through adppos_3 = 2, so the reply can
            // name each line by its position.
            for(int i = 1; i <= recCount; i++ ) {
                final int index = i-1;
                values.add(new BasicNameValuePair("oldid_" + i, "" + adapter.items.get(index).rowId));
                values.add(new BasicNameValuePair("adppos_" + i, "" + index));
                values.add(new BasicNameValuePair("itemid_" + i, "" + adapter.items.get(index).itemId));
                values.add(new BasicNameValuePair("jumlah_" + i, "" + adapter.items.get(index).quantity));
                values.add(new BasicNameValuePair("exio1_" + i, "" + adapter.items.get(index).extraValue1));
                values.add(new BasicNameValuePair("exio2_" + i, "" + adapter.items.get(index).extraValue2));
                values.add(new BasicNameValuePair("exio3_" + i, "" + adapter.items.get(index).extraValue3));
                values.add(new BasicNameValuePair("exio4_" + i, "" + adapter.items.get(index).extraValue4));
                values.add(new BasicNameValuePair("exio5_" + i, "" + adapter.items.get(index).extraValue5));
                values.add(new BasicNameValuePair("catatan_" + i, "" + adapter.items.get(index).note));
            }

            // The last argument is the Konfig_SocketTimeoutOrderlist setting in seconds converted
            // to milliseconds; for example, the default 20 gives 20000.
            response = client.request(
                    "http://" + AppSettings.location + "/androidphp/orderlistfinalcheck.php",
                    2,
                    values,
                    5000,
                    AppSettings.prefs.getInt("Konfig_SocketTimeoutOrderlist", 20) * 1000
            );

            // Error markers are tested first. The bare replies "", "0", "2" and "3" stay in
            // response for onPostExecute, and anything else is parsed as JSON.
            if(AppUtils.isObjectNotFoundError(response))
                response = errNotFound;
            else if(AppUtils.isConnectTimeoutError(response))
                response = errTimeout;
            else if(!response.trim().equals("") && !response.trim().equals("0") && !response.trim().equals("2") && !response.trim().equals("3")) {
                result = new JsonResponse(response);

                if(result.isValid()) {
                    totalItems = result.getInt("TRec");
                    subTotal = result.getDouble("SubTotal");

                    ContentValues editedRow;
                    JsonArrayWrapper jArray = result.getArray("Recs");

                    // Exactly TRec entries are read from Recs, so that count must agree with the
                    // array's length.
                    for(int i = 0; i < totalItems; i++) {
                        JsonResponse jMsg = jArray.getObject(i);

                        // APOS echoes the adppos sent for the line and OID echoes its oldid; a
                        // position outside the adapter is skipped, for example APOS 5 when there
                        // are 3 items.
                        position = jMsg.getInt("APOS");
                        itemId = jMsg.getInt("OID");

                        if(position < 0 || position >= adapter.items.size())
                            continue;

                        editedRow = new ContentValues();
                        // Each assignment sets the adapter item's field and yields the same value
                        // for the row, so the list and the table end with the same figures; HRG1
                        // and SAT1 fill both the order and the item price and unit columns.
                        editedRow.put("OLITEM_ID", (adapter.items.get(position).itemId = jMsg.getInt("ID")));
                        editedRow.put("OLITEM_JUMLAH", (adapter.items.get(position).quantity = jMsg.getDouble("JMH")));
                        editedRow.put("OLITEM_HARGA_1", (adapter.items.get(position).price = jMsg.getDouble("HRG1")));
                        editedRow.put("OLITEM_SATUAN_1", (adapter.items.get(position).unit = jMsg.getString("SAT1")));
                        editedRow.put("ITEM_HARGATOTAL", (adapter.items.get(position).totalPrice = jMsg.getDouble("THRG")));
                        editedRow.put("OLITEM_STATUSERROR", (adapter.items.get(position).itemWarningState = jMsg.getInt("ERROR")));
                        editedRow.put("ITEM_SISASTOCK", (adapter.items.get(position).itemStock = jMsg.getDouble("SS")));
                        editedRow.put("ITEM_HARGA_1", (adapter.items.get(position).itemPrice = jMsg.getDouble("HRG1")));
                        editedRow.put("ITEM_SATUAN_1", (adapter.items.get(position).itemUnit = jMsg.getString("SAT1")));

                        // The row is matched by OID, which is held in itemId, not by the item id
                        // written into OLITEM_ID.
                        db.update(
                                "T_ORDERLIST_TEMP",
                                editedRow,
                                "_ID=" + itemId,
                                null
                        );
                    }

                    // "1" tells onPostExecute that every returned record was applied.
                    response = "1";
                }
                else {
                    response = errNotJson;
                }
            }

            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is dismissed before any outcome, so it never stays over a message or the
            // next screen.
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            // A missing object selects the server-connection message, while a timeout or empty
            // reply selects the network one. Retry calls checkout(), which runs the status
            // refresh, not this submission.
            if(response.equals(errNotFound) || response.equals(errTimeout) || response.trim().equals("")) {
                int messageId = (response.equals(errNotFound)? R.string.msg_konekservergagal : R.string.msg_networkerror);

                Snackbar
                        .make(rootLayout, ActivityOrderList.this.getResources().getString(messageId), Snackbar.LENGTH_INDEFINITE)
                        .setAction(ActivityOrderList.this.getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkout();
                            }
                        }).show();
            }
            else if(response.equals("0") || response.equals("3")) {
                // Replies "0" and "3" both show the generic fetch failure; they are compared
                // untrimmed here, unlike "2".
                Snackbar
                        .make(rootLayout, ActivityOrderList.this.getResources().getString(R.string.msg_getdatagagal), Snackbar.LENGTH_INDEFINITE)
                        .show();
            }
            else if(response.trim().equals("2")) {
                // Reply "2" resets the stored User_ID to 0, then a non-cancelable dialog opens the
                // login screen with FromActivity 6 and the stored email as pref_email.
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                editor.putInt("User_ID", 0);
                editor.commit();

                new AlertDialog.Builder(context)
                        .setMessage(ActivityOrderList.this.getResources().getString(R.string.msg_userdatamodifiedmustlogin))
                        .setCancelable(false)
                        .setPositiveButton(ActivityOrderList.this.getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent loginIntent = new Intent(context, ActivityUserLogin.class);
                                loginIntent.putExtra("FromActivity",6);
                                loginIntent.putExtra("pref_email", AppSettings.prefs.getString("User_Email", ""));
                                ActivityOrderList.this.startActivity(loginIntent);
                            }
                        })
                        .create()
                        .show();
            }
            else if(response.equals(errNotJson)) {
                Snackbar
                        .make(rootLayout, ActivityOrderList.this.getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_SHORT)
                        .show();
            }
            else if(response.equals("1")) {
                // The items were changed on the background thread, so the adapter is refreshed
                // before its warnings are checked.
                adapter.refresh();

                // Any line still flagged invalid blocks the confirmation screen, and the user must
                // edit or delete it and submit again.
                if(adapter.hasInvalidItems()) {
                    Snackbar
                            .make(rootLayout, ActivityOrderList.this.getResources().getString(R.string.msg_olitemwarningitemerror), Snackbar.LENGTH_LONG)
                            .show();
                }
                else {
                    // Stores the adapter's list in the inherited items field before the
                    // confirmation screen opens; onActivityResult clears it again on RESULT_OK.
                    items = null;
                    items = adapter.items;

                    // The notes are trimmed and saved before leaving, so they are still there if
                    // the user comes back without saving the order.
                    String notes = notesField.getText().toString().trim();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(notesKey, notes);
                    editor.commit();

                    Intent confirmIntent = new Intent(ActivityOrderList.this, ActivityOrderListKonfirmasi.class);
                    confirmIntent.putExtra("TotalItem", totalItems);
                    confirmIntent.putExtra("SubTotal", subTotal);
                    confirmIntent.putExtra("Catatan", notes);
                    // Request code 1 is the one onActivityResult handles.
                    startActivityForResult(confirmIntent, 1);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created before the request starts so that onPostExecute always has a dialog to
            // dismiss.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Refreshes the cart's item data from the server before the list is shown. It reads rows
     * straight from the table rather than the adapter, writes the returned fields back by OID, and
     * on success rebuilds the list through loadItems(). Error replies are handled the same way as
     * in OrderCheckoutTask.
     */
    private class OrderStatusTask extends AsyncTask<Void,Void,Void> {
        private final String errNotFound = "Object not found";
        private final String errTimeout = "TIMEOUT";
        private HttpClient client;
        private ProgressDialog progressDialog;
        private Context context;
        private String response = "";
        private JsonResponse result;
        private final String errNotJson = "NOTJSONOBJECT";
        private int totalItems = 0, itemId = 0;
        private DatabaseHelper dbHelper;
        private SQLiteDatabase db;

        protected OrderStatusTask(Context ctx) {
            context = ctx;
            client = new HttpClient(context);
            AppSettings.loadSettings();
        }

        @Override
        protected Void doInBackground(Void... params) {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();

            List<NameValuePair> values = new ArrayList<NameValuePair>(2);

            values.add(new BasicNameValuePair("pelangid", "" + AppSettings.prefs.getInt("User_ID", 0)));
            values.add(new BasicNameValuePair("pelangemail", AppSettings.prefs.getString("User_Email", "")));

            // Uses the same order as loadItems, so oldid_1 is the first row that the list will
            // show.
            Cursor cursor = db.query(
                    "T_ORDERLIST_TEMP",
                    new String[] { "_ID", "OLITEM_ID", "OLITEM_JUMLAH" },
                    null,
                    null,
                    null,
                    null,
                    "OLITEM_TITLE ASC"
            );

            int recCount = cursor.getCount();
            values.add(new BasicNameValuePair("totalitem", "" + recCount));

            // After moveToFirst, the loop advances the cursor exactly recCount times and sends one
            // field triple per row; two rows give oldid_1, itemid_1, jumlah_1, then oldid_2,
            // itemid_2, jumlah_2.
            if(recCount > 0) {
                if(cursor.moveToFirst()) {
                    for(int i = 1; i <= recCount; i++ ) {
                        values.add(new BasicNameValuePair("oldid_" + i, "" + cursor.getInt(cursor.getColumnIndex("_ID"))));
                        values.add(new BasicNameValuePair("itemid_" + i, "" + cursor.getInt(cursor.getColumnIndex("OLITEM_ID"))));
                        values.add(new BasicNameValuePair("jumlah_" + i, "" + cursor.getDouble(cursor.getColumnIndex("OLITEM_JUMLAH"))));

                        cursor.moveToNext();
                    }
                }
            }

            cursor.close();

            // Unlike the final check, this request passes no timeout values.
            response = client.request(
                    "http://" + AppSettings.location + "/androidphp/orderlistgetitemdatastatus.php",
                    2,
                    values);

            if(AppUtils.isObjectNotFoundError(response))
                response = errNotFound;
            else if(AppUtils.isConnectTimeoutError(response))
                response = errTimeout;
            else if(!response.trim().equals("") && !response.trim().equals("0") && !response.trim().equals("2") && !response.trim().equals("3")) {
                result = new JsonResponse(response);

                if(result.isValid()) {
                    totalItems = result.getInt("TRec");

                    ContentValues editedRow;
                    JsonArrayWrapper jArray = result.getArray("Recs");

                    // Each record names its row by OID and overwrites the item columns and
                    // OLITEM_STATUSERROR, which loadItems later reads as the warning state; _ID is
                    // rewritten with its own value.
                    for(int i = 0; i < totalItems; i++) {
                        JsonResponse jMsg = jArray.getObject(i);
                        int rowId = jMsg.getInt("OID");
                        itemId = jMsg.getInt("ID");
                        editedRow = new ContentValues();

                        editedRow.put("_ID", rowId);
                        editedRow.put("OLITEM_ID", itemId);
                        editedRow.put("ITEM_TITLE", jMsg.getString("TTL"));
                        editedRow.put("ITEM_SISASTOCK", jMsg.getDouble("SS"));
                        editedRow.put("ITEM_HARGA_1", jMsg.getDouble("HRG1"));
                        editedRow.put("ITEM_SATUAN_1", jMsg.getString("SAT1"));
                        editedRow.put("ITEM_ISITEMSALE", jMsg.getInt("TIS"));
                        editedRow.put("ITEM_EXINFOORDERNAME_1", jMsg.getString("EIO1N"));
                        editedRow.put("ITEM_EXINFOORDERNAME_2", jMsg.getString("EIO2N"));
                        editedRow.put("ITEM_EXINFOORDERNAME_3", jMsg.getString("EIO3N"));
                        editedRow.put("ITEM_EXINFOORDERNAME_4", jMsg.getString("EIO4N"));
                        editedRow.put("ITEM_EXINFOORDERNAME_5", jMsg.getString("EIO5N"));
                        editedRow.put("ITEM_EXINFOORDERVALUE_1", jMsg.getString("EIO1V"));
                        editedRow.put("ITEM_EXINFOORDERVALUE_2", jMsg.getString("EIO2V"));
                        editedRow.put("ITEM_EXINFOORDERVALUE_3", jMsg.getString("EIO3V"));
                        editedRow.put("ITEM_EXINFOORDERVALUE_4", jMsg.getString("EIO4V"));
                        editedRow.put("ITEM_EXINFOORDERVALUE_5", jMsg.getString("EIO5V"));
                        editedRow.put("ITEM_IMAGE_THUMB", jMsg.getString("ITH"));
                        editedRow.put("ITEM_IMAGE_THUMBSIZE", jMsg.getInt("STH"));
                        editedRow.put("OLITEM_STATUSERROR", jMsg.getInt("ERROR"));

                        db.update("T_ORDERLIST_TEMP",
                                editedRow,
                                "_ID=" + rowId,
                                null
                        );
                    }

                    // "1" tells onPostExecute to reload the list.
                    response = "1";
                }
                else
                    response = errNotJson;
            }

            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(progressDialog.isShowing())
                progressDialog.dismiss();

            if(response.equals(errNotFound) || response.equals(errTimeout) || response.trim().equals("")) {
                int messageId = (response.equals(errNotFound)? R.string.msg_konekservergagal : R.string.msg_networkerror);

                Snackbar
                        .make(rootLayout, ActivityOrderList.this.getResources().getString(messageId), Snackbar.LENGTH_INDEFINITE)
                        .setAction(ActivityOrderList.this.getResources().getString(R.string.btn_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkout();
                            }
                        }).show();
            }
            else if(response.equals("0") || response.equals("3")) {
                Snackbar
                        .make(rootLayout, ActivityOrderList.this.getResources().getString(R.string.msg_getdatagagal), Snackbar.LENGTH_INDEFINITE)
                        .show();
            }
            else if(response.trim().equals("2")) {
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                editor.putInt("User_ID", 0);
                editor.commit();

                new AlertDialog.Builder(context)
                        .setMessage(ActivityOrderList.this.getResources().getString(R.string.msg_userdatamodifiedmustlogin))
                        .setCancelable(false)
                        .setPositiveButton(ActivityOrderList.this.getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent loginIntent = new Intent(context, ActivityUserLogin.class);
                                loginIntent.putExtra("FromActivity",6);
                                loginIntent.putExtra("pref_email", AppSettings.prefs.getString("User_Email", ""));
                                ActivityOrderList.this.startActivity(loginIntent);
                            }
                        })
                        .create()
                        .show();
            }
            else if(response.equals(errNotJson)) {
                Snackbar
                        .make(rootLayout, ActivityOrderList.this.getResources().getString(R.string.msg_getdatajsongagal), Snackbar.LENGTH_SHORT)
                        .show();
            }
            else if(response.equals("1")) {
                // Only a fully applied reply rebuilds the list, which also makes mainLayout
                // visible.
                loadItems();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation finishes the same way as back, so the result rule of finishWithResult
        // applies.
        finishWithResult();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1, the confirmation screen, is handled; other results are ignored.
        switch(requestCode) {
            case 1:
                if(resultCode == RESULT_OK) {
                    // The shared items list is released whenever confirmation returns OK.
                    items = null;

                    // data is dereferenced, so it must be non-null here. When Saved is true the
                    // notes are cleared and the screen closes; otherwise recreate() reloads the
                    // cart through onCreate.
                    if(data.getBooleanExtra("Saved", false)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(notesKey, "");
                        editor.commit();

                        finishWithResult();
                    }
                    else {
                        recreate();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // root_activity provides the toolbar and content frame, and content_orderlist is inflated
        // into that frame so the findViewById calls below can reach its views.
        setContentView(R.layout.root_activity);

        supportInvalidateOptionsMenu();
        // Makes sure the notes key exists before anything reads it.
        initNotesPref();

        rootLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);

        toolbar = (Toolbar) findViewById(R.id.toolbar_act);
        toolbar.setTitle(ActivityOrderList.this.getResources().getString(R.string.orderlist));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        contentFrame = (FrameLayout) findViewById(R.id.rootact_content);
        contentFrame.addView(ActivityOrderList.this.getLayoutInflater().inflate(R.layout.content_orderlist, null));

        mainLayout = (LinearLayout) findViewById(R.id.corlist_main_ll);
        headerText = (TextView) findViewById(R.id.corlist_header);
        itemList = (RecyclerView) findViewById(R.id.corlist_recyclerview);
        grandTotalLayout = (LinearLayout) findViewById(R.id.corlist_grandtotal_ll);
        itemCountText = (TextView) findViewById(R.id.corlist_jumlahitem_tv);
        grandTotalText = (TextView) findViewById(R.id.corlist_grandtotal_tv);
        notesField = (ClearableEditText) findViewById(R.id.corlist_ordercat_cet);
        checkoutButton = (Button) findViewById(R.id.corlist_checkout_bt);

        itemList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(ActivityOrderList.this);
        itemList.setLayoutManager(layoutManager);
        itemList.setNestedScrollingEnabled(false);

        intent = getIntent();
        fromItemDetail = intent.getBooleanExtra("from_ItemDetailActivity",false);

        // The currency symbol and formatter must be ready before loadItems runs updateSummary.
        currencySymbol = AppSettings.prefs.getString("Konfig_SimbolMataUang", "Rp");
        priceFormatter = new CurrencyFormatter();

        // Config is read before any checkout, so loadItems and the edit dialog see the current
        // values.
        loadConfig();

        // Stays hidden until a successful status refresh runs loadItems, so an empty or failed
        // load shows only its message.
        mainLayout.setVisibility(View.GONE);

        // Login is checked at click time, since the user may have logged in after onCreate.
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppUtils.isNotLoggedIn()) {
                    Snackbar
                            .make(rootLayout, ActivityOrderList.this.getResources().getString(R.string.msg_silahkanlogin), Snackbar.LENGTH_INDEFINITE)
                            .setAction(ActivityOrderList.this.getResources().getString(R.string.btn_login), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent loginIntent = new Intent(ActivityOrderList.this, ActivityUserLogin.class);
                                    loginIntent.putExtra("FromActivity", 6);
                                    startActivity(loginIntent);
                                }
                            }).show();
                }
                else
                    submitOrder();
            }
        });

        // Without a login the cart is not loaded at all; otherwise checkout() starts the status
        // refresh or shows the empty-cart message.
        if(AppUtils.isNotLoggedIn()) {
            Snackbar
                    .make(rootLayout, ActivityOrderList.this.getResources().getString(R.string.msg_silahkanlogin), Snackbar.LENGTH_INDEFINITE)
                    .setAction(ActivityOrderList.this.getResources().getString(R.string.btn_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent loginIntent = new Intent(ActivityOrderList.this, ActivityUserLogin.class);
                            loginIntent.putExtra("FromActivity", 6);
                            startActivity(loginIntent);
                        }
                    }).show();
        }
        else {
            checkout();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.orderlist_menu, menu);

        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the same way as back.
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the notes key on every return to this screen, for example from the login
        // screen; it does not reload the cart.
        initNotesPref();
    }
}
