/*
 * Value holder that a map screen keeps per marker. The three-argument constructor delegates with
 * an empty title, so those markers carry "" rather than null.
 */
package app.zalvodor.starhome;

/**
 * What a map screen keeps for each marker, under the marker's id: the item, its title and the
 * name of its thumbnail photo (thumbnail and imageName hold the same name). The last constructor
 * argument is read by no caller.
 */
public class MarkerInfo {
	int itemId;
	String title;
	String imageName;
	String thumbnail;

	MarkerInfo(int itemId, String thumbnail, boolean flag) {
		this(itemId, "", thumbnail, flag);
	}

	MarkerInfo(int itemId, String title, String imageName, boolean flag) {
		this.itemId = itemId;
		this.title = title;
		this.imageName = imageName;
		// thumbnail is never passed separately; it always starts equal to imageName.
		this.thumbnail = imageName;
	}
}
