/*
 * Shows a list of customer groups as checkboxes in a RecyclerView, with one card per entry of
 * groups. onCreateViewHolder inflates each card through createHolder, and onBindViewHolder passes
 * each row to bindHolder, which draws the name and selection from the group at that position. The
 * selected flags live in the group objects themselves, so setAllChecked changes them there and
 * then redraws every row.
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

public class CustomerGroupAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * Backing list that getItemCount and bindHolder read by position. Changes made to it from
     * outside appear only after refresh or another notify call.
     */
    protected ArrayList<PelangGroupItem> groups;

    CustomerGroupAdapter(Context context) {

        this.context = context;
        this.groups = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Looks up the card's views once per inflated card; the holder is reused as rows scroll, so
     * bindHolder sets the checkbox fully on every bind.
     */
    public class GroupItemHolder extends RecyclerView.ViewHolder {

        LinearLayout htagLayout;
        LinearLayout detailLayout;

        CheckBox nameCheckBox;

        GroupItemHolder(View view) {

            super(view);

            htagLayout = (LinearLayout) view.findViewById(R.id.cardviewhtag_ll);
            detailLayout = (LinearLayout) view.findViewById(R.id.cvpgdetail0_ll);

            nameCheckBox = (CheckBox) view.findViewById(R.id.cvpg_nama_cb);
        }
    }

    public GroupItemHolder createHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cardview_pelgroup, viewGroup, false);
        return new GroupItemHolder(v);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder groupItemHolder, int position) {

        GroupItemHolder holder = (GroupItemHolder) groupItemHolder;
        bindHolder(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindHolder(GroupItemHolder holder, int position) {

        holder.nameCheckBox.setText(groups.get(position).name);
        holder.nameCheckBox.setChecked(groups.get(position).selected);
        // Text color follows the same selected flag as the checked state. A selected group gets
        // White and any other group gets CheckBoxButtonColor, so both must be re-derived on each
        // bind.
        holder.nameCheckBox.setTextColor(
                context.getResources().getColor(
                        groups.get(position).selected ? R.color.White : R.color.CheckBoxButtonColor));
    }

    /**
     * Writes value into every group's selected flag, then issues one full notifyDataSetChanged. On
     * an empty list it only notifies.
     */
    protected void setAllChecked(boolean value) {

        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            groups.get(i).selected = value;
        }
        notifyDataSetChanged();
    }

    protected void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }
}
