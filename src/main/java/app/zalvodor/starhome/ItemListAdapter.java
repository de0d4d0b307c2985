/*
 * Shows a list of item cards in which a null entry in items becomes a spinner row instead of a
 * card. A card shows a color bar, title, plain-text description, category, optional dates and an
 * image. The image comes from a folder under external storage, and when the file is missing, an
 * ImageDownloadTask fetches it. states runs parallel to items, and its downloading and
 * downloadFailed flags carry an image's progress between binds. A bind sets downloading and starts
 * the task, and the task sets downloadFailed and asks for a rebind. The next bind clears
 * downloading and shows either the image or a retry icon.
 */
package app.zalvodor.starhome;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gf.zalvodor.starhome.ClassView.DynamicImageView_Width;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    protected ArrayList<ItemData> items;
    /**
     * Index i describes the image download for items[i], so both lists must grow, shrink and clear
     * together.
     */
    protected ArrayList<TwoFlags> states;
    private String imageDir;
    /**
     * These are the view type codes returned by getItemViewType.
     */
    private final int viewTypeItem = 1;
    private final int viewTypeProgress = 0;
    /**
     * 1 shows the publish and expire dates. Any other value hides them.
     */
    private int showDate = 1;

    ItemListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<ItemData>();
        states = new ArrayList<TwoFlags>();

        // The settings are loaded before AppSettings.prefs is read on the next lines.
        AppSettings.loadSettings();
        // This path is relative to the external storage root. ImageDownloadTask builds the same
        // path on its own, so the two must stay identical.
        this.imageDir = "Android/data/" + this.context.getPackageName() + "/gambar";
        showDate = AppSettings.prefs.getInt("Konfig_TampilTanggalPublishExpire", 1);
    }

    private void refreshItem(final int position) {
        // Triggers a rebind of this position, and that rebind reads the flags the task has just
        // set.
        notifyItemChanged(position);
    }

    private boolean isInsideDir(final File dir, final File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. The trailing separator keeps a
            // sibling such as ".../gambar2/x" from matching ".../gambar".
            final String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Empties the list and its parallel states.
     */
    void clear() {
        // Both lists are cleared together to keep them index-aligned.
        items.clear();
        states.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeItem) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_itemlist, parent, false);
            return new ItemHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            return new ProgressHolder(v);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecated")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).colorBar.setBackgroundColor(Color.parseColor("#FF" + this.items.get(position).colorHex));
            ((ItemHolder) holder).titleText.setText(this.items.get(position).title);
            ((ItemHolder) holder).descriptionText.setText(Html.fromHtml("<html><body>" + this.items.get(position).description + "</body></html>").toString());
            ((ItemHolder) holder).categoryText.setText(this.items.get(position).category + (!this.items.get(position).hashtags.trim().equals("") ? (" - " + this.items.get(position).hashtags) : ""));
            // The dates keep their first ten characters, so "YYYY-MM-DD hh:mm" shows "YYYY-MM-DD".
            // A non-blank date shorter than ten characters makes substring throw.
            if (this.showDate == 1) {
                ((ItemHolder) holder).publishText.setVisibility(View.VISIBLE);
                ((ItemHolder) holder).expireText.setVisibility(View.VISIBLE);
                ((ItemHolder) holder).publishText.setText(this.items.get(position).publishDate.trim().equals("") ? "" : (this.context.getResources().getString(R.string.txt_publis) + " : " + this.items.get(position).publishDate.substring(0, 10)));
                ((ItemHolder) holder).expireText.setText(this.items.get(position).expireDate.trim().equals("") ? "" : (this.context.getResources().getString(R.string.txt_expire) + " : " + this.items.get(position).expireDate.substring(0, 10)));
            } else {
                ((ItemHolder) holder).publishText.setVisibility(View.INVISIBLE);
                ((ItemHolder) holder).expireText.setVisibility(View.INVISIBLE);
            }
            ((ItemHolder) holder).imageView.setImageResource(android.R.color.transparent);
            ((ItemHolder) holder).imageView.setVisibility(View.INVISIBLE);
            ((ItemHolder) holder).loadingLayout.setVisibility(View.VISIBLE);
            // The holder is reset to its loading look before the image source is chosen, because a
            // recycled holder may still show another item's image.
            final String fileName = this.items.get(position).imageFileName;
            File file = new File(Environment.getExternalStorageDirectory(), this.imageDir + "/" + fileName);
            // A blank file name shows the bundled placeholder and never starts a download.
            if (this.items.get(position).imageFileName.trim().equals("")) {
                ((ItemHolder) holder).imageView.setVisibility(View.VISIBLE);
                ((ItemHolder) holder).loadingLayout.setVisibility(View.INVISIBLE);
                ((ItemHolder) holder).imageView.setImageResource(R.drawable.noimage);
            } else if (file.exists() && isInsideDir(new File(Environment.getExternalStorageDirectory(), this.imageDir), file)) {
                ((ItemHolder) holder).imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                ((ItemHolder) holder).imageView.setVisibility(View.VISIBLE);
                ((ItemHolder) holder).loadingLayout.setVisibility(View.INVISIBLE);
            } else {
                // Reaching this branch means the file is missing or lies outside the image folder.
                if (this.states.get(position).downloading) {
                    // This is the first bind since a download started. Clearing the flag means a
                    // later bind with the file still missing starts a new download. downloadFailed
                    // decides between showing the retry icon and showing the empty image view.
                    this.states.get(position).downloading = false;

                    if (this.states.get(position).downloadFailed) {
                        ((ItemHolder) holder).imageView.setVisibility(View.INVISIBLE);
                        ((ItemHolder) holder).loadingLayout.setVisibility(View.VISIBLE);
                        ((ItemHolder) holder).loadingBar.setVisibility(View.INVISIBLE);
                        ((ItemHolder) holder).retryIcon.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemHolder) holder).imageView.setVisibility(View.VISIBLE);
                        ((ItemHolder) holder).loadingLayout.setVisibility(View.INVISIBLE);
                        ((ItemHolder) holder).loadingBar.setVisibility(View.INVISIBLE);
                        ((ItemHolder) holder).retryIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ((ItemHolder) holder).imageView.setVisibility(View.INVISIBLE);
                    ((ItemHolder) holder).loadingLayout.setVisibility(View.VISIBLE);
                    ((ItemHolder) holder).loadingBar.setVisibility(View.VISIBLE);
                    ((ItemHolder) holder).retryIcon.setVisibility(View.INVISIBLE);
                    // The flag is set before the task starts. Any later bind, including one that
                    // runs before the task ends, takes the branch above.
                    this.states.get(position).downloading = true;

                    // The task's constructor resets downloadFailed to false for this position.
                    new ImageDownloadTask(this.context, fileName, this.items.get(position).imageSize, position).execute();
                }
                ((ItemHolder) holder).retryIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ItemListAdapter.this.states.get(position).downloading) {
                            ((ItemHolder) holder).imageView.setVisibility(View.INVISIBLE);
                            ((ItemHolder) holder).loadingLayout.setVisibility(View.VISIBLE);
                            ((ItemHolder) holder).loadingBar.setVisibility(View.VISIBLE);
                            ((ItemHolder) holder).retryIcon.setVisibility(View.INVISIBLE);

                            ItemListAdapter.this.states.get(position).downloading = true;

                            new ImageDownloadTask(ItemListAdapter.this.context, fileName, ItemListAdapter.this.items.get(position).imageSize, position).execute();
                        }
                    }
                });
            }
        } else {
            ProgressHolder progressHolder = (ProgressHolder) holder;
            // A null entry's row shows only an indeterminate spinner.
            progressHolder.progressBar.setIndeterminate(true);
        }
    }//public void onBindViewHolder

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the spinner row.
        return (items.get(position) != null ? viewTypeItem : viewTypeProgress);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        CardView card;
        LinearLayout detailLayout, colorBar;
        DynamicImageView_Width imageView;
        RelativeLayout loadingLayout;
        ProgressBar loadingBar;
        ImageView retryIcon;
        TextView titleText, descriptionText, categoryText, hashtagText, publishText, expireText;

        ItemHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.cardviewitemlist);
            detailLayout = (LinearLayout) itemView.findViewById(R.id.cvil_detail0_ll);
            colorBar = (LinearLayout) itemView.findViewById(R.id.cvil_detail1_ll);
            imageView = (DynamicImageView_Width) itemView.findViewById(R.id.cvil_icon_div);
            loadingLayout = (RelativeLayout) itemView.findViewById(R.id.cvil_iconloading_ll);
            loadingBar = (ProgressBar) itemView.findViewById(R.id.cvil_iconloading_pb);
            retryIcon = (ImageView) itemView.findViewById(R.id.cvil_iconretry_iv);
            titleText = (TextView) itemView.findViewById(R.id.cvil_title_tv);
            descriptionText = (TextView) itemView.findViewById(R.id.cvil_deskripsi_tv);
            categoryText = (TextView) itemView.findViewById(R.id.cvil_kategori_tv);
            hashtagText = (TextView) itemView.findViewById(R.id.cvil_hashtag_tv);
            publishText = (TextView) itemView.findViewById(R.id.cvil_publish_tv);
            expireText = (TextView) itemView.findViewById(R.id.cvil_expire_tv);
        }
    }

    public class ProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressHolder(View viewProgress) {
            super(viewProgress);
            progressBar = (ProgressBar) viewProgress.findViewById(R.id.pi_loading);
        }
    }

    // Downloads an image and keeps it only when its size matches the expected size.
    protected class ImageDownloadTask extends AsyncTask<Boolean, Integer, Boolean> {

        private Context context;
        private final String fileName;
        private final int expectedSize;
        /**
         * This is the index in items and states where the finished task writes its result.
         */
        private final int position;

        protected ImageDownloadTask(final Context context, final String fileName, final int expectedSize, final int position) {
            this.context = context;
            this.fileName = fileName;
            this.expectedSize = expectedSize;
            this.position = position;
            // The constructor runs on the calling UI thread, so the flag is cleared before any
            // bind can read a stale failure.
            ItemListAdapter.this.states.get(this.position).downloadFailed = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... param) {
            // Each early false leads onPostExecute to mark the item failed and show the retry
            // icon.
            if (!AppUtils.isNetworkConnected(this.context)) {
                return false;
            }
            // A negative expected size could never match the byte count, so no request is made.
            if (this.expectedSize < 0) return false;
            File dir = new File(Environment.getExternalStorageDirectory().toString(), "Android/data/" + this.context.getPackageName() + "/gambar");
            File file = new File(dir, this.fileName);
            // A file name whose canonical path falls outside the image folder is refused before
            // anything is deleted or written.
            if (!ItemListAdapter.this.isInsideDir(dir, file)) return false;
            if (file.exists()) {
                // A leftover file is removed before it is written again. When none exists and the
                // name ends in JPG in any case, a file with the same name ending in ".jpeg" is
                // removed instead, so "a.JPG" removes "a.jpeg".
                file.delete();
            } else {
                final String path = file.getPath();
                final int extPos = path.lastIndexOf(".");
                final String ext = path.substring(extPos + 1, path.length());
                if (ext.toUpperCase(Locale.ENGLISH).equals("JPG")) {
                    final String pathWithoutExt = path.substring(0, extPos);
                    File jpegFile = new File(pathWithoutExt + ".jpeg");
                    if (jpegFile.exists()) {
                        jpegFile.delete();
                    }
                }
            }
            try {
                long count, total = 0;
                // The host comes from AppSettings.location, and the file name is percent-encoded
                // into the path.
                URL url = new URL("http://" + AppSettings.location + "/photo/" + Uri.encode(this.fileName, "UTF-8"));
                // try-with-resources closes both streams even when reading or writing throws.
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(file)) {
                    byte data[] = new byte[1024];
                    while ((count = input.read(data)) != -1) {
                        // total counts every byte written and is checked against expectedSize
                        // below.
                        total += count;
                        output.write(data, 0, (int) count);
                    }
                    output.flush();
                }
                // Only an exact length match counts as success: an expected 20480 with 20480
                // received returns true. Receiving 20000 deletes the partial file and returns
                // false.
                if ((total == this.expectedSize) && (this.expectedSize >= 0)) {
                    return true;
                } else {
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                // Any failure during the transfer also deletes the partial file.
                e.printStackTrace();
                if (file.exists()) {
                    file.delete();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs on the UI thread. downloadFailed records a failure, and the refresh makes the next
            // bind see downloading still set.
            ItemListAdapter.this.states.get(this.position).downloadFailed = (!result);
            // This calls notifyItemChanged through refreshItem.
            ItemListAdapter.this.refreshItem(this.position);
        }
    }
}
