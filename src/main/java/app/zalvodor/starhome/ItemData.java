/*
 * Holds one item-list row for the list adapter. The constructor sets every field except colorHex.
 */
package app.zalvodor.starhome;

/**
 * One row of the item list. expireDate already carries " 23:59:59"; colorHex is the bare hex of
 * the category's BACKGROUND_COLOR, set by the list after construction.
 */
public class ItemData {
	int id;
	String title;
	String category;
	String hashtags;
	String description;
	String linkUrl;
	String publishDate;
	String expireDate;
	String imageFileName;
	int imageSize;
	/**
	 * Null from construction until the list assigns it, so a read before then gets null.
	 */
	String colorHex;

	/**
	 * The stored fields are exactly the ones assigned below. expireDate is kept as passed,
	 * including its time part.
	 */
	ItemData(int id, int categoryId, int subCategoryId, String title, String category, String subCategory, String hashtags, String description, String linkUrl, String publishDate, String expireDate, String imageFileName, int imageSize) {
		this.id = id;
		this.title = title;
		this.category = category;
		this.hashtags = hashtags;
		this.description = description;
		this.linkUrl = linkUrl;
		this.publishDate = publishDate;
		this.expireDate = expireDate;
		this.imageFileName = imageFileName;
		this.imageSize = imageSize;
	}
}
