/*
 * A RecyclerView adapter that draws one category card per entry in items, which starts empty and
 * is only read here. The constructor reads a background effect style and two tint colors from
 * shared preferences. Each bind then sets the card background from that style and the item's
 * color. It chooses the icon, the badge and the name weight from the item's active flag and from
 * its type, which is compared against two integer resources. The two special types get a tinted
 * built-in icon, while other active items decode their own Base64 icon.
 */
package app.zalvodor.starhome;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gf.zalvodor.starhome.ClassView.DynamicImageView_Height;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

    private Context context;
    protected ArrayList<CategoryItem> items;
    /**
     * badgeCount only carries a value within one bind. effectStyle 0 draws a gradient background
     * and 1 draws a flat color. Any other value leaves the card background as it already was.
     */
    private int badgeCount = 0, padding = 0, effectStyle = 0;
    private boolean showDetail = false;
    private String colorNew = "FF0000", colorAll = "0000FF";

    CategoryAdapter(Context context, boolean showDetail) {
        this.context = context;
        this.items = new ArrayList<CategoryItem>();
        // Ten units scaled by DisplayUtil.density and truncated to pixels, so a density of 2.0
        // gives 20 and 1.5 gives 15.
        this.padding = (int) (10.0 * DisplayUtil.density);
        this.showDetail = showDetail;
        // Missing keys keep the red and blue defaults. The colors are six hex digits with no '#'
        // and no alpha.
        SharedPreferences prefs = this.context.getSharedPreferences("Client_Kontro", Context.MODE_PRIVATE);
        // onBindViewHolder reads this value to choose the card background.
        effectStyle = prefs.getInt("Konfig_EfekBackGroundKat", 0);
        colorNew = prefs.getString("Konfig_KatTerbaruIconColor", colorNew);
        colorAll = prefs.getString("Konfig_KatSemuaIconColor", colorAll);
    }

    // Decodes a data-URI style string: the Base64 part follows the first comma.
    private Bitmap decodeBase64Image(String imageData) {
        final String partSeparator = ",";
        // The text after the first comma is decoded, so "data:image/png;base64,AAAA" yields
        // "AAAA". With no comma, indexOf gives -1, the start index becomes 0, and the whole string
        // is decoded.
        final String encodedImg = imageData.substring(imageData.indexOf(partSeparator) + partSeparator.length());
        // Base64.decode throws IllegalArgumentException on malformed input, and
        // BitmapFactory.decodeStream returns null when the bytes are not an image.
        final byte[] decodedImg = Base64.decode(encodedImg.getBytes(), Base64.DEFAULT);
        InputStream stream = new ByteArrayInputStream(decodedImg);
        return BitmapFactory.decodeStream(stream);
    }

    private Drawable tintDrawable(final Drawable drawable, final String colorHex) {
        if (drawable != null) {
            // The "#FF" prefix makes the tint fully opaque. SRC_ATOP keeps the drawable's own
            // alpha, so its shape stays and only its color changes. A null drawable is returned
            // untouched.
            drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FF" + colorHex), PorterDuff.Mode.SRC_ATOP));
        }
        return drawable;
    }

    @SuppressWarnings("deprecated")
    private LayerDrawable createGradientBackground(final String colorHex) {
        // All three stops use the same color with alpha 0x10, 0x80 and 0xC0, which is about 6%,
        // 50% and 75% opacity from left to right. colorHex must be six hex digits, or parseColor
        // throws IllegalArgumentException.
        int colors[] = {Color.parseColor("#10" + colorHex),
                Color.parseColor("#80" + colorHex),
                Color.parseColor("#C0" + colorHex),};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setBounds(0, 0, 0, 4);
        Drawable[] dr = {gradientDrawable};
        // The gradient is wrapped as the single layer of a LayerDrawable.
        return new LayerDrawable(dr);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Every row uses the same layout, and the view type argument is ignored.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_kategori, parent, false);
        CategoryHolder cvh = new CategoryHolder(v);
        return cvh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(CategoryHolder holder, final int i) {

        holder.nameText.setText(items.get(i).name);
        holder.descriptionText.setText(items.get(i).description);

        if (this.effectStyle == 0) {
            // setBackgroundDrawable is the pre-API-16 call. A new gradient is built on every bind.
            holder.detail0Layout.setBackgroundDrawable(createGradientBackground(items.get(i).colorHex));
        } else if (this.effectStyle == 1) {
            holder.detail0Layout.setBackgroundColor(Color.parseColor("#C0" + items.get(i).colorHex));
        }

        // The badge is hidden first, so a recycled card never keeps another item's badge.
        holder.badgeText.setVisibility(View.INVISIBLE);
        if (items.get(i).active) {
            if (items.get(i).type == this.context.getResources().getInteger(R.integer.value_terbaru)) {
                badgeCount = items.get(i).badgeNumber;
                if (badgeCount > 0) {
                    holder.badgeText.setVisibility(View.VISIBLE);
                    // Counts above 99 are capped: 150 shows "99+" and 7 shows "7".
                    holder.badgeText.setText(badgeCount > 99 ? "99+" : String.valueOf(badgeCount));
                } else
                    holder.badgeText.setVisibility(View.INVISIBLE);

                holder.detail2Layout.setVisibility(View.GONE);
                holder.nameText.setTypeface(null, Typeface.BOLD);
                holder.iconView.setImageDrawable(tintDrawable(this.context.getResources().getDrawable(R.drawable.ic_menu_new4_red), this.colorNew));
                holder.iconView.setPadding(padding, padding, padding, padding);
            } else if (items.get(i).type == this.context.getResources().getInteger(R.integer.value_pilihsemua)) {
                holder.detail2Layout.setVisibility(View.GONE);
                holder.nameText.setTypeface(null, Typeface.BOLD);
                holder.iconView.setImageDrawable(tintDrawable(this.context.getResources().getDrawable(R.drawable.ic_menu_selectall_blue), this.colorAll));
                holder.iconView.setPadding(padding, padding, padding, padding);
            } else {
                // Ordinary categories show the detail row only when the adapter was created with
                // showDetail true.
                holder.detail2Layout.setVisibility(this.showDetail ? View.VISIBLE : View.GONE);
                holder.nameText.setTypeface(null, Typeface.NORMAL);
                // The icon is decoded again from the item's Base64 text on every bind, and it gets
                // no padding.
                holder.iconView.setImageBitmap(decodeBase64Image(items.get(i).iconData));
                holder.iconView.setPadding(0, 0, 0, 0);
            }
        } else {
            holder.detail2Layout.setVisibility(View.GONE);
            // Inactive items decide by fallbackType instead. Only the select-all value keeps an
            // icon, and every other inactive item gets a transparent image.
            if (items.get(i).fallbackType == this.context.getResources().getInteger(R.integer.value_pilihsemua)) {
                holder.nameText.setTypeface(null, Typeface.BOLD);
                holder.iconView.setImageDrawable(tintDrawable(this.context.getResources().getDrawable(R.drawable.ic_menu_selectall_blue), this.colorAll));
                holder.iconView.setPadding(padding, padding, padding, padding);
            } else {
                holder.nameText.setTypeface(null, Typeface.NORMAL);
                holder.iconView.setImageResource(android.R.color.transparent);
                holder.iconView.setPadding(0, 0, 0, 0);
            }
        }
    }


    /**
     * Looks up each view once per inflated card, so binding does no view searches.
     */
    public static class CategoryHolder extends RecyclerView.ViewHolder {
        LinearLayout detail0Layout, detail1Layout, detail2Layout, dividerLayout;
        RelativeLayout iconLayout;
        DynamicImageView_Height iconView;
        TextView nameText, descriptionText, badgeText;

        CategoryHolder(View itemView) {
            super(itemView);
            detail0Layout = (LinearLayout) itemView.findViewById(R.id.cvk_detail0_ll);
            detail1Layout = (LinearLayout) itemView.findViewById(R.id.cvk_detail1_ll);
            detail2Layout = (LinearLayout) itemView.findViewById(R.id.cvk_detail2_ll);
            dividerLayout = (LinearLayout) itemView.findViewById(R.id.cvk_divider_ll);
            iconLayout = (RelativeLayout) itemView.findViewById(R.id.cvk_icon_rl);
            iconView = (DynamicImageView_Height) itemView.findViewById(R.id.cvk_icon_iv);
            nameText = (TextView) itemView.findViewById(R.id.cvk_nama_tv);
            descriptionText = (TextView) itemView.findViewById(R.id.cvk_ket_tv);
            badgeText = (TextView) itemView.findViewById(R.id.cvk_iconbadge_tv);
        }

    }

}
