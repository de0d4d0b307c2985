/*
 * Lists hashtags as checkboxes in a RecyclerView and supports filtering and bulk selection over
 * the items list. Filtering removes nothing: it marks non-matching items hidden, and binding
 * collapses their rows, so adapter positions always match list indices. selectAll and
 * countSelected act on every item, hidden or not. Each change calls notifyDataSetChanged to rebind
 * all rows.
 */
package app.zalvodor.starhome;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class HashtagAdapter extends RecyclerView.Adapter {
	
	protected ArrayList<HashtagItem> items;
	private Context context;
	
	HashtagAdapter(Context context){
		this.context = context ;
		items = new ArrayList<HashtagItem>();
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	public class HashtagViewHolder extends RecyclerView.ViewHolder{
		LinearLayout detailLayout;
		LinearLayout hashtagLayout;
		CheckBox checkBox ;

		HashtagViewHolder(View itemView) {
			super(itemView);
			hashtagLayout = (LinearLayout)itemView.findViewById(R.id.cardviewhtag_ll);

			detailLayout = (LinearLayout)itemView.findViewById(R.id.cvhdetail0_ll);
			checkBox = (CheckBox)itemView.findViewById(R.id.cvh_nama_cb);
		}
	}
	
	public HashtagViewHolder createHashtagHolder(ViewGroup viewGroup, int viewType) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_hashtag, viewGroup, false);
		HashtagViewHolder cvh = new HashtagViewHolder(v);
		return cvh;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		HashtagViewHolder holder = (HashtagViewHolder) viewHolder;
		bindHashtag(holder, position);
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void bindHashtag(HashtagViewHolder holder, int position) {

		// Hidden rows are set GONE instead of being removed. Their checkbox is left as it was,
		// since it is not shown.
		if (items.get(position).hidden) {
			holder.hashtagLayout.setVisibility(View.GONE);
		} else {
			holder.hashtagLayout.setVisibility(View.VISIBLE);
			holder.checkBox.setText("#" + items.get(position).tag);
			holder.checkBox.setChecked(items.get(position).selected);

			// Selected tags get white text and the others get CheckBoxButtonColor. The checked
			// state and colour are set on every bind because holders are recycled.
			holder.checkBox.setTextColor(context.getResources().getColor(items.get(position).selected ? R.color.White : R.color.CheckBoxButtonColor));
		}
	}
	
	protected void filterHashtags(String theinTag){
		int totalTag = getItemCount();
		for (int i = 0; i < totalTag; i++) {
			// Matches a case-insensitive substring. For example, filter "ka" keeps "Kasur" because
			// "KASUR" contains "KA". An empty filter matches every tag and shows them all.
			items.get(i).hidden = !(items.get(i).tag.toUpperCase().contains(theinTag.toUpperCase()));
		}
		notifyDataSetChanged();
	}
	
	protected void selectAll(boolean selected){
		int totalTag = getItemCount();
		for (int i = 0; i < totalTag; i++) {
			items.get(i).selected = selected;
		}
		notifyDataSetChanged();
	}
	
	protected int countSelected(){
		int selectedCount = 0;
		int totalTag = getItemCount();
		for (int i = 0; i < totalTag; i++) {
			// Hidden items are counted too, so the result can exceed the number of rows shown.
			selectedCount += (items.get(i).selected ? 1:0);
		}
		return selectedCount;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createHashtagHolder(viewGroup, viewType);
	}

}
