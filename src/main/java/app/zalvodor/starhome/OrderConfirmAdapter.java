/*
 * Shows the lines of an order for confirmation in a RecyclerView, one card per OrderItem, with
 * title, up to five labelled extra rows, a note, quantity and an optional unit and total price.
 * Each card's icon is read from a folder under external storage; when the file is missing, binding
 * starts an ImageDownloadTask that fetches it in the background. The adapter and task share
 * imageStates, indexed by adapter position, and the downloading list. The task's constructor
 * records the download as running, and its completion records success or failure and asks for the
 * row to be rebound, so the next bind picks the matching icon state.
 */
package app.zalvodor.starhome;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gf.zalvodor.starhome.ClassView.DynamicImageView_Width;
import gf.zalvodor.starhome.data.CurrencyFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class OrderConfirmAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Filled from outside the adapter; each position must also have a matching entry in
     * imageStates before a row whose icon file is missing is bound, since binding and the task
     * index both lists by the same position.
     */
    protected ArrayList<OrderItem> items;
    /**
     * When true, the unit price comes from wholesalePrice and the total from the stored
     * wholesaleTotal instead of quantity times price; the constructor sets it to false.
     */
    protected boolean wholesaleMode = false;

    /**
     * One entry per row, carrying the downloading and downloadFailed flags that bindOrderItem and
     * ImageDownloadTask read and write.
     */
    protected ArrayList<TwoFlags> imageStates;
    // The states whose download task is still running.
    private ArrayList<TwoFlags> downloading;
    /**
     * Relative to the external storage root, and the same folder downloadImage writes into, so a
     * finished download is found by the next bind.
     */
    private String imageDirName;

    private CurrencyFormatter currencyFormatter;
    /**
     * The price row is shown only when this is 1.
     */
    private int priceMode = 0;

    OrderConfirmAdapter(Context context) {
        this.context = context;
        items = new ArrayList<OrderItem>();

        imageStates = new ArrayList<TwoFlags>();
        downloading = new ArrayList<TwoFlags>();
        imageDirName = "Android/data/"+context.getPackageName()+"/gambar";

        currencyFormatter = new CurrencyFormatter();
        wholesaleMode=false;
        SharedPreferences konfig = context.getSharedPreferences("Client_Kontro",Context.MODE_PRIVATE);
        // A missing key yields 0, which hides prices on every card.
        priceMode = konfig.getInt("Konfig_ItemWajibHarga", 0);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public OrderItemViewHolder createOrderItemViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the card itself.
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.cardview_orderlistkonfirmasiitem, parent, false);
        return new OrderItemViewHolder(itemView);
    }

    // Hides the row when the value is empty, otherwise shows label and value
    private void setInfoRow(String content, String label, LinearLayout ll, TextView tvName, TextView tvContent){
        // Whitespace-only content counts as empty; content must not be null because trim is called
        // on it.
        if(content.trim().equals("")){
            ll.setVisibility(View.GONE);
            // Texts are cleared as well because a recycled holder would otherwise keep the
            // previous row's values.
            tvName.setText("");
            tvContent.setText("");
        }else{
            ll.setVisibility(View.VISIBLE);
            tvName.setText(label);
            tvContent.setText(content);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindOrderItem(final OrderItemViewHolder opvh, final int position) {
        // The divider separates cards, so the first card has none.
        if(position>0){
            opvh.dividerLayout.setVisibility(View.VISIBLE);
        }else{
            opvh.dividerLayout.setVisibility(View.GONE);
        }

        opvh.titleText.setText(items.get(position).title);

        setInfoRow(items.get(position).extraValue1,items.get(position).extraLabel1, opvh.extraInfo1Layout, opvh.extraInfo1NameText, opvh.extraInfo1ContentText);
        setInfoRow(items.get(position).extraValue2,items.get(position).extraLabel2, opvh.extraInfo2Layout, opvh.extraInfo2NameText, opvh.extraInfo2ContentText);
        setInfoRow(items.get(position).extraValue3,items.get(position).extraLabel3, opvh.extraInfo3Layout, opvh.extraInfo3NameText, opvh.extraInfo3ContentText);
        setInfoRow(items.get(position).extraValue4,items.get(position).extraLabel4, opvh.extraInfo4Layout, opvh.extraInfo4NameText, opvh.extraInfo4ContentText);
        setInfoRow(items.get(position).extraValue5,items.get(position).extraLabel5, opvh.extraInfo5Layout, opvh.extraInfo5NameText, opvh.extraInfo5ContentText);

        if(items.get(position).note.trim().equals("")){
            opvh.noteLayout.setVisibility(View.GONE);
            opvh.noteText.setText("");
        }else{
            opvh.noteLayout.setVisibility(View.VISIBLE);
            opvh.noteText.setText(items.get(position).note);
        }

        // Shows the formatted quantity, a space, then the unit.
        opvh.quantityText.setText(
                currencyFormatter.format(items.get(position).quantity)
                +" "+items.get(position).unit);

        double price;
        double totalPrice;

        if(wholesaleMode){
            price = items.get(position).wholesalePrice;
        }else{
            price = items.get(position).price;
        }

        // In retail mode the total is computed, e.g. quantity 3 at price 2.5 gives 7.5; in
        // wholesale mode the stored total is used as is.
        if(wholesaleMode) {
            totalPrice=items.get(position).wholesaleTotal;
        }else{
            totalPrice=items.get(position).quantity*price;
        }

        // Both conditions are needed: an item without a price hides the row even when priceMode is
        // 1.
        if(items.get(position).itemHasPrice && priceMode==1) {
            opvh.priceLayout.setVisibility(View.VISIBLE);
            opvh.unitPriceText.setText(""+currencyFormatter.format(price));
            opvh.totalPriceText.setText(""+currencyFormatter.format(totalPrice));
        }else{
            opvh.priceLayout.setVisibility(View.GONE);
            opvh.unitPriceText.setText("");
            opvh.totalPriceText.setText("");
        }

        // The icon is reset first because a recycled holder may still show another row's bitmap or
        // state.
        opvh.iconImage.setImageResource(android.R.color.transparent);
        opvh.iconImage.setVisibility(View.INVISIBLE);
        opvh.iconLoadingLayout.setVisibility(View.VISIBLE);

        final String fileName = items.get(position).iconFileName;
        final File file = new File(Environment.getExternalStorageDirectory(), imageDirName + "/" + fileName);

        // A blank icon name shows the placeholder and never starts a download.
        if (items.get(position).iconFileName.trim().equals("")) {
            opvh.iconImage.setVisibility(View.VISIBLE);
            opvh.iconLoadingLayout.setVisibility(View.INVISIBLE);
            opvh.iconImage.setImageResource(R.drawable.noimage);
        }else if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            opvh.iconImage.setImageBitmap(myBitmap);
            opvh.iconImage.setVisibility(View.VISIBLE);
            opvh.iconLoadingLayout.setVisibility(View.INVISIBLE);
        } else {
            // A rebind while the download still runs keeps the loader and starts nothing.
            if (downloading.contains(imageStates.get(position))) {
                opvh.iconLoadingBar.setVisibility(View.VISIBLE);
                opvh.iconRetryImage.setVisibility(View.INVISIBLE);
            // downloading true means a download was started and its completion has triggered this
            // rebind. It is cleared so the next bind can start another download. downloadFailed then
            // tells whether that download failed.
            } else if (imageStates.get(position).downloading) {
                imageStates.get(position).downloading = false;
                if (imageStates.get(position).downloadFailed) {
                    opvh.iconImage.setVisibility(View.INVISIBLE);
                    opvh.iconLoadingLayout.setVisibility(View.VISIBLE);
                    opvh.iconLoadingBar.setVisibility(View.INVISIBLE);
                    opvh.iconRetryImage.setVisibility(View.VISIBLE);
                }else{
                    opvh.iconImage.setVisibility(View.VISIBLE);
                    opvh.iconLoadingLayout.setVisibility(View.INVISIBLE);
                    opvh.iconLoadingBar.setVisibility(View.INVISIBLE);
                    opvh.iconRetryImage.setVisibility(View.INVISIBLE);
                }
            } else {
                // First bind with no file: shows the spinner, marks the state as downloading and
                // starts the task, whose constructor adds the state to downloading so rebinds
                // meanwhile take the first branch.
                opvh.iconImage.setVisibility(View.INVISIBLE);
                opvh.iconLoadingLayout.setVisibility(View.VISIBLE);
                opvh.iconLoadingBar.setVisibility(View.VISIBLE);
                opvh.iconRetryImage.setVisibility(View.INVISIBLE);
                imageStates.get(position).downloading = true;
                final ImageDownloadTask imageDownloadTask = new ImageDownloadTask(context, fileName, items.get(position).iconFileSize, position);
                imageDownloadTask.execute();
            }
            // Set on every bind that finds no file. A click acts only when downloading is false,
            // which after a failure is true once the rebind above has cleared it; the click then
            // shows the spinner again and starts a fresh task for the same position.
            opvh.iconRetryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageStates.get(position).downloading == false) {
                        opvh.iconImage.setVisibility(View.INVISIBLE);
                        opvh.iconLoadingLayout.setVisibility(View.VISIBLE);
                        opvh.iconLoadingBar.setVisibility(View.VISIBLE);
                        opvh.iconRetryImage.setVisibility(View.INVISIBLE);
                        imageStates.get(position).downloading = true;
                        final ImageDownloadTask imageDownloadTask = new ImageDownloadTask(context, fileName, items.get(position).iconFileSize, position);
                        imageDownloadTask.execute();
                    }
                }
            });
        }
    }

    /**
     * Binds a card's data to custom views when the RecyclerView processes that
     * card during the layout process.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns OrderItemViewHolder.
        bindOrderItem((OrderItemViewHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
    /**
     * Looks up every child view once per inflated card, so each bind only sets values on cached
     * references.
     */
    public class OrderItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout dividerLayout;
        DynamicImageView_Width iconImage;
        ProgressBar iconLoadingBar;
        RelativeLayout iconLoadingLayout;
        ImageView iconRetryImage;
        TextView titleText,
                quantityText, unitPriceText, totalPriceText,
                extraInfo1NameText,extraInfo1ContentText,
                extraInfo2NameText,extraInfo2ContentText,
                extraInfo3NameText,extraInfo3ContentText,
                extraInfo4NameText,extraInfo4ContentText,
                extraInfo5NameText,extraInfo5ContentText,
                noteText;
        LinearLayout priceLayout,
                extraInfo1Layout,extraInfo2Layout,extraInfo3Layout,extraInfo4Layout,extraInfo5Layout,
                noteLayout;

        OrderItemViewHolder(View v) {
            super(v);
            dividerLayout = (LinearLayout) v.findViewById(R.id.cvolri_divider_ll);
            iconImage = (DynamicImageView_Width) v.findViewById(R.id.cvolri_icon_iv);
            iconLoadingLayout = (RelativeLayout) v.findViewById(R.id.cvolri_iconloading_ll);

            iconLoadingBar = (ProgressBar) v.findViewById(R.id.cvolri_iconloading_pb);
            iconRetryImage = (ImageView) v.findViewById(R.id.cvolri_iconretry_iv);

            titleText = (TextView) v.findViewById(R.id.cvolri_title_tv);

            priceLayout = (LinearLayout) v.findViewById(R.id.cvolri_itemharga_ll);
            quantityText = (TextView) v.findViewById(R.id.cvolri_itemjumlah_tv);
            unitPriceText = (TextView) v.findViewById(R.id.cvolri_itemhargasatuan_tv);
            totalPriceText = (TextView) v.findViewById(R.id.cvolri_itemhargatotal_tv);

            extraInfo1Layout = (LinearLayout) v.findViewById(R.id.cvolri_itemexinfoorder1_ll);
            extraInfo2Layout = (LinearLayout) v.findViewById(R.id.cvolri_itemexinfoorder2_ll);
            extraInfo3Layout = (LinearLayout) v.findViewById(R.id.cvolri_itemexinfoorder3_ll);
            extraInfo4Layout = (LinearLayout) v.findViewById(R.id.cvolri_itemexinfoorder4_ll);
            extraInfo5Layout = (LinearLayout) v.findViewById(R.id.cvolri_itemexinfoorder5_ll);

            extraInfo1NameText = (TextView) v.findViewById(R.id.cvolri_itemexinfoorder1name_tv);
            extraInfo2NameText = (TextView) v.findViewById(R.id.cvolri_itemexinfoorder2name_tv);
            extraInfo3NameText = (TextView) v.findViewById(R.id.cvolri_itemexinfoorder3name_tv);
            extraInfo4NameText = (TextView) v.findViewById(R.id.cvolri_itemexinfoorder4name_tv);
            extraInfo5NameText = (TextView) v.findViewById(R.id.cvolri_itemexinfoorder5name_tv);

            extraInfo1ContentText = (TextView) v.findViewById(R.id.cvolri_itemexinfoorder1content_tv);
            extraInfo2ContentText = (TextView) v.findViewById(R.id.cvolri_itemexinfoorder2content_tv);
            extraInfo3ContentText = (TextView) v.findViewById(R.id.cvolri_itemexinfoorder3content_tv);
            extraInfo4ContentText = (TextView) v.findViewById(R.id.cvolri_itemexinfoorder4content_tv);
            extraInfo5ContentText = (TextView) v.findViewById(R.id.cvolri_itemexinfoorder5content_tv);

            noteLayout = (LinearLayout) v.findViewById(R.id.cvolri_itemcatatan_ll);
            noteText = (TextView) v.findViewById(R.id.cvolri_itemcatatancontent_tv);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOrderItemViewHolder(parent, viewType);
    }

    /**
     * notifyItemChanged makes the RecyclerView call onBindViewHolder again for this position; it
     * is how a finished download updates its card.
     */
    protected void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Canonical paths resolve ".." and links, and the appended separator stops a sibling such as
     * "gambar2" from matching "gambar". For folder /x/gambar and name "../a.jpg", the file
     * resolves to /x/a.jpg, which does not start with "/x/gambar/", so the result is false; any
     * IOException also yields false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so all list and
     * flag updates in finishDownload happen on the main thread.
     */
    protected class ImageDownloadTask extends AsyncTask<Boolean, Integer, Boolean> {
        private Context context;
        private final String fileName;
        private final int position;
        /**
         * The exact byte count the downloaded file must have to be kept.
         */
        private final int expectedSize;

        /**
         * Runs on the thread that creates the task. Clearing downloadFailed here means a retry starts
         * with no failure recorded.
         */
        protected ImageDownloadTask(Context context, String fileName, int expectedSize, int position) {
            this.context = context;
            this.fileName = fileName;
            this.expectedSize = expectedSize;
            this.position = position;
            // Clearing downloadFailed and adding the state here means a retry starts with no
            // failure recorded and is treated as running before execute is even called.
            imageStates.get(this.position).downloadFailed = false;
            downloading.add(imageStates.get(this.position));
        }

        /**
         * Returns true only when the whole response was written to the target file and its length
         * equals expectedSize; every other path returns false, and the file is removed once
         * writing has begun.
         */
        protected Boolean downloadImage(Boolean... params) {
            if (!AppUtils.isNetworkConnected(context)) {
                return false;
            }
            // A negative size could never match the byte count, so the request is skipped.
            if (expectedSize < 0) {
                return false;
            }
            File folder = new File(Environment.getExternalStorageDirectory().toString(), "Android/data/" + context.getPackageName() + "/gambar");
            final File file = new File(folder, fileName);
            // Stops a file name containing path segments from writing outside the icon folder.
            if (!isInsideFolder(folder, file)) {
                return false;
            }
            // Remove a stale copy, or a ".jpeg" variant of a ".jpg" name
            if (file.exists()) {
                file.delete();
            } else {
                String fileNameGambarNow = file.getPath();
                int filePeriodIndex = fileNameGambarNow.lastIndexOf(".");
                // Locale.ENGLISH keeps upper-casing independent of the device language, so "a.jpg"
                // and "A.JPG" both give "JPG".
                String ext = fileNameGambarNow.substring(filePeriodIndex + 1, fileNameGambarNow.length()).toUpperCase(Locale.ENGLISH);
                if (ext.equals("JPG")) {
                    // For "a.jpg" with no such file, an existing "a.jpeg" beside it is deleted.
                    File simpanJPEG = new File(fileNameGambarNow.substring(0, filePeriodIndex) + ".jpeg");
                    if (simpanJPEG.exists()) {
                        simpanJPEG.delete();
                    }
                }
            }

            // The file name is percent-encoded into the URL path. The output has the same path as
            // file, so the size check and deletion below act on what was written. Both streams are
            // closed however the download ends.
            try (InputStream input = new BufferedInputStream(new URL("http://" + AppSettings.location + "/photo/" + Uri.encode(fileName, "UTF-8")).openStream());
                 OutputStream output = new FileOutputStream(folder + "/" + fileName)) {
                // Copies in 1024-byte chunks, summing the bytes actually read into total for the
                // size check.
                byte data[] = new byte[1024];
                long total = 0;
                int count = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Keep the file only when the downloaded size matches the expected one
                if (total == expectedSize && expectedSize >= 0) {
                    return true;
                }
                if (file.exists()) {
                    file.delete();
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                if (file.exists()) {
                    file.delete();
                }
                return false;
            }
        }

        /**
         * Removing the state from downloading before refreshing is required: otherwise the rebind
         * would still see a running download and keep the spinner. downloadFailed is set first so
         * that rebind can show the retry icon.
         */
        protected void finishDownload(Boolean success) {
            super.onPostExecute(success);
            downloading.remove(imageStates.get(position));
            imageStates.get(position).downloadFailed = !success;
            refreshItem(this.position);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            finishDownload(success);
        }

        /**
         * Adds nothing beyond the base AsyncTask behaviour.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
