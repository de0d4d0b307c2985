/*
 * Plain holder for one order of the order-history list. The constructor copies its arguments into
 * the fields and does no checks or conversion.
 */
package app.zalvodor.starhome;

/**
 * One past order as the history list shows it. The date texts are "" when unset.
 */
public class OrderHistoryItem {
	int id;
	String orderNo;
	String orderDate;		// IDT
	String cancelDate;		// BDT
	String deleteDate;		// DDT
	String closeDate;		// CDT
	int paymentConfirmed;	// STSB, 1 = payment received
	int orderStatus;		// STSK, 0 awaiting payment, 1 in process, 2 in delivery, 3 received

	/**
	 * Status codes outside the listed values are stored as given.
	 */
	OrderHistoryItem(int id, String orderNo, String orderDate, String cancelDate, String deleteDate,
			String closeDate, int paymentConfirmed, int orderStatus) {
		this.id = id;
		this.orderNo = orderNo;
		this.orderDate = orderDate;
		this.cancelDate = cancelDate;
		this.deleteDate = deleteDate;
		this.closeDate = closeDate;
		this.paymentConfirmed = paymentConfirmed;
		this.orderStatus = orderStatus;
	}
}
