/*
 * Holds one order line in either of two shapes. The cart constructor takes the temp-table columns,
 * including stock, unit price, labels and choices for the five extra inputs, and the icon. The
 * final check later fills price and totalPrice. The history constructor takes a server record with
 * wholesale price and total, and always marks the line as priced. Fields the chosen constructor
 * does not set keep Java defaults (0, false or null), so readers must know which shape they hold.
 */
package app.zalvodor.starhome;

/**
 * One order line. The cart (ActivityOrderList, OrderListAdapter, ActivityOrderListKonfirmasi,
 * OrderConfirmAdapter) builds it from a T_ORDERLIST_TEMP row; the history detail builds it from a
 * server record. Fields are read and written directly.
 */
public class OrderItem {
	int rowId;				// T_ORDERLIST_TEMP._ID
	int itemId;				// OLITEM_ID, the product id
	String title;			// OLITEM_TITLE; TTL in the history
	double quantity;		// OLITEM_JUMLAH
	String unit;			// OLITEM_SATUAN_1
	String extraValue1, extraValue2, extraValue3, extraValue4, extraValue5;	// OLITEM_EXINFOORDER_n
	String note;			// OLITEM_CATATAN
	int itemWarningState;	// OLITEM_STATUSERROR, or 4 when the stock is short
	String itemName;		// ITEM_TITLE
	double itemStock;		// ITEM_SISASTOCK
	double itemPrice;		// ITEM_HARGA_1
	String itemUnit;		// ITEM_SATUAN_1
	boolean itemHasPrice;	// ITEM_ISITEMSALE == 1
	String extraLabel1, extraLabel2, extraLabel3, extraLabel4, extraLabel5;	// ITEM_EXINFOORDERNAME_n
	String exInfoOrderChoice1, exInfoOrderChoice2, exInfoOrderChoice3, exInfoOrderChoice4, exInfoOrderChoice5;	// ITEM_EXINFOORDERVALUE_n
	String iconFileName;	// ITEM_IMAGE_THUMB
	int iconFileSize;		// ITEM_IMAGE_THUMBSIZE
	double price;			// OLITEM_HARGA_1, set by the final check
	double totalPrice;		// ITEM_HARGATOTAL, set by the final check
	/**
	 * 0 on cart lines, which use price and totalPrice instead. On history lines these two are set
	 * while price and totalPrice stay 0.
	 */
	double wholesalePrice;	// HRG1 in the history
	double wholesaleTotal;	// THRG in the history

	/**
	 * The parameter order follows the column list above. wholesalePrice and wholesaleTotal stay 0,
	 * and price and totalPrice stay 0 until the final check assigns them.
	 */
	OrderItem(int rowId, int itemId, String title, double quantity, String unit,
			String extraValue1, String extraValue2, String extraValue3, String extraValue4, String extraValue5,
			String note, int itemWarningState, String itemName, double itemStock, double itemPrice, String itemUnit,
			boolean itemHasPrice,
			String extraLabel1, String extraLabel2, String extraLabel3, String extraLabel4, String extraLabel5,
			String exInfoOrderChoice1, String exInfoOrderChoice2, String exInfoOrderChoice3, String exInfoOrderChoice4,
			String exInfoOrderChoice5, String iconFileName, int iconFileSize) {
		this.rowId = rowId;
		this.itemId = itemId;
		this.title = title;
		this.quantity = quantity;
		this.unit = unit;
		this.extraValue1 = extraValue1;
		this.extraValue2 = extraValue2;
		this.extraValue3 = extraValue3;
		this.extraValue4 = extraValue4;
		this.extraValue5 = extraValue5;
		this.note = note;
		this.itemWarningState = itemWarningState;
		this.itemName = itemName;
		this.itemStock = itemStock;
		this.itemPrice = itemPrice;
		this.itemUnit = itemUnit;
		this.itemHasPrice = itemHasPrice;
		this.extraLabel1 = extraLabel1;
		this.extraLabel2 = extraLabel2;
		this.extraLabel3 = extraLabel3;
		this.extraLabel4 = extraLabel4;
		this.extraLabel5 = extraLabel5;
		this.exInfoOrderChoice1 = exInfoOrderChoice1;
		this.exInfoOrderChoice2 = exInfoOrderChoice2;
		this.exInfoOrderChoice3 = exInfoOrderChoice3;
		this.exInfoOrderChoice4 = exInfoOrderChoice4;
		this.exInfoOrderChoice5 = exInfoOrderChoice5;
		this.iconFileName = iconFileName;
		this.iconFileSize = iconFileSize;
	}

	/**
	 * A line of a saved order. The server sends no price flag here, so the line counts as priced.
	 */
	OrderItem(int itemId, double quantity, double wholesalePrice, String unit, double wholesaleTotal,
			String extraValue1, String extraValue2, String extraValue3, String extraValue4, String extraValue5,
			String note, String title,
			String extraLabel1, String extraLabel2, String extraLabel3, String extraLabel4, String extraLabel5,
			String iconFileName, int iconFileSize) {
		// Here rowId stays 0, itemName and itemUnit stay null, itemStock and itemPrice stay 0, and
		// the five choice strings stay null, because a saved order has no temp row or stock data.
		this.itemId = itemId;
		this.quantity = quantity;
		this.wholesalePrice = wholesalePrice;
		this.unit = unit;
		this.wholesaleTotal = wholesaleTotal;
		this.extraValue1 = extraValue1;
		this.extraValue2 = extraValue2;
		this.extraValue3 = extraValue3;
		this.extraValue4 = extraValue4;
		this.extraValue5 = extraValue5;
		this.note = note;
		this.title = title;
		this.extraLabel1 = extraLabel1;
		this.extraLabel2 = extraLabel2;
		this.extraLabel3 = extraLabel3;
		this.extraLabel4 = extraLabel4;
		this.extraLabel5 = extraLabel5;
		this.iconFileName = iconFileName;
		this.iconFileSize = iconFileSize;
		this.itemHasPrice = true;
	}
}
