/*
 * Holds one comment of a comment list for display and deletion, filled once by its constructor.
 */
package app.zalvodor.starhome;

/**
 * One comment record. The delete listener gets (userId, commentId, replyId) and sends the third
 * as "mailid", so replyId holds the record id MID, as commentId does.
 */
public class CommentItem {
	int commentId;
	int replyId;
	int userId;
	String customerName;
	String inputDateTime;
	String comment;

	/**
	 * Both ids start equal: mid 17 gives commentId 17 and replyId 17.
	 */
	CommentItem(int mid, int itemId, int userId, String customerName, String inputDateTime, String comment) {
		this.commentId = mid;
		this.replyId = mid;
		this.userId = userId;
		this.customerName = customerName;
		this.inputDateTime = inputDateTime;
		this.comment = comment;
	}
}
