/*
 * Plain holder for one category-list row, filled once by its constructor and then read field by
 * field by CategoryAdapter.
 */
package app.zalvodor.starhome;

/**
 * One row of the category or subcategory list. In category mode (active) the "newest" and "all"
 * rows carry their sentinel in id, which CategoryAdapter reads as type; in subcategory mode the
 * "all" row carries it in subId, read as fallbackType. count is the badge number of the "newest"
 * row and the subcategory total of a category.
 */
public class CategoryItem {
	boolean active;
	int id;
	int subId;
	String name;
	String description;
	String subNames;
	int subCount;
	String iconData;
	String colorHex;
	int type;
	int badgeNumber;
	int fallbackType;

	/**
	 * Each number is stored under two names: id becomes type, subId becomes fallbackType, and
	 * count becomes both subCount and badgeNumber. Either name can be read, and the pair match
	 * until one is reassigned.
	 */
	CategoryItem(boolean active, int id, int subId, String name, String description, String subNames, int count, String iconData, String colorHex){
		this.active = active;
		this.id = id;
		this.subId = subId;
		this.name = name;
		this.description = description;
		this.subNames = subNames;
		this.subCount = count;
		this.iconData = iconData;
		this.colorHex = colorHex;
		this.type = id;
		this.badgeNumber = count;
		this.fallbackType = subId;
	}
}
