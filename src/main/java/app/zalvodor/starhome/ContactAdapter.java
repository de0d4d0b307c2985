/*
 * Renders a contact list in which the row at index i pairs the type code types[i] with the text
 * values[i]. The type code picks the icon, and every row except the first shows a divider above
 * it. The two lists must be kept index-aligned, and the row count is taken from types.
 */
package app.zalvodor.starhome;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import gf.zalvodor.starhome.ClassView.DynamicImageView_Height;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactHolder> {

    private Context context;
    protected ArrayList<Integer> types;
    protected ArrayList<String> values;
    /**
     * This is kept as a field across binds. A type code outside 1 to 5 leaves it unchanged, so
     * that row shows the icon from the previous bind, or null before any bind.
     */
    private Drawable icon;

    ContactAdapter(Context context) {
        this.context = context;
        types = new ArrayList<Integer>();
        values = new ArrayList<String>();
    }

    @Override
    public int getItemCount() {
        // The count comes from types alone, so values needs at least as many entries or get throws
        // IndexOutOfBoundsException.
        return types.size();
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_hubungi, parent, false);
        ContactHolder cvh = new ContactHolder(v);
        return cvh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {

        // contact type: 1 phone, 2 mobile, 3 e-mail, 4 WhatsApp, 5 BBM
        if (types.get(position) == 1) {
            icon = context.getResources().getDrawable(R.drawable.ic_menu_phone_bluegrey);
        } else if (types.get(position) == 2) {
            icon = context.getResources().getDrawable(R.drawable.ic_menu_mobilephone_bluegrey);
        } else if (types.get(position) == 3) {
            icon = context.getResources().getDrawable(R.drawable.ic_menu_email2_bluegrey);
        } else if (types.get(position) == 4) {
            icon = context.getResources().getDrawable(R.drawable.ic_whatsapp128px);
        } else if (types.get(position) == 5) {
            icon = context.getResources().getDrawable(R.drawable.ic_bbm);
        }

        // Row 0 hides its divider, so dividers only separate rows.
        holder.dividerLayout.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        holder.valueText.setText(values.get(position));
        holder.iconView.setImageDrawable(icon);
    }


    /**
     * This is an inner class, so every holder keeps a reference to its adapter. It looks up the
     * row's views once when it is created.
     */
    public class ContactHolder extends RecyclerView.ViewHolder {
        LinearLayout detailLayout, dividerLayout;
        DynamicImageView_Height iconView;
        TextView valueText;

        ContactHolder(View itemView) {
            super(itemView);
            detailLayout = (LinearLayout) itemView.findViewById(R.id.cvh_detail0_ll);
            dividerLayout = (LinearLayout) itemView.findViewById(R.id.cvh_divider_ll);
            iconView = (DynamicImageView_Height) itemView.findViewById(R.id.cvh_icon_iv);
            valueText = (TextView) itemView.findViewById(R.id.cvh_value_tv);
        }

    }

}
