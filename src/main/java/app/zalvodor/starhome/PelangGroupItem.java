/*
 * Pairs a customer group's id and name with a mutable selection flag for the group picker.
 */
package app.zalvodor.starhome;

/**
 * One customer group (T_PelangGroup) in the group picker; selected is the one state that the
 * dialog toggles and the adapter shows.
 */
public class PelangGroupItem {
	int id;
	String name;
	boolean selected;

	PelangGroupItem(int id, String name, boolean selected) {
		this.id = id;
		this.name = name;
		this.selected = selected;
	}
}
