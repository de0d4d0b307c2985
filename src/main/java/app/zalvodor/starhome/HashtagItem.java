/*
 * Holds one hashtag's id and text, plus its filter-hidden and checkbox-selected state.
 */
package app.zalvodor.starhome;

public class HashtagItem {
	int id;
	String tag;
	boolean hidden;
	boolean selected;
	
	HashtagItem(int id, String tag, boolean hidden, boolean selected){
		this.id = id;
		this.tag = tag;
		this.selected = selected;
		this.hidden = hidden;
	}
}
