/*
 * Shows the lines of an order in a RecyclerView, one card per item. Each card has the name, the
 * quantity with its unit, an optional unit and total price, up to five extra info rows, a note, a
 * warning and an icon, plus edit and delete buttons that report to the hosting context as an
 * OrderItemListener. items and itemStates are parallel lists read by the same position. When an
 * icon file is not yet on external storage, bindHolder starts an ImageDownloadTask for it; the
 * task records its outcome in the row's TwoFlags and asks for that row to be redrawn, and the next
 * bind turns the outcome into the icon, a retry button or a new download. getTotal and
 * hasInvalidItems summarize the whole list for the caller.
 */
package app.zalvodor.starhome;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

public class OrderListAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * items and itemStates must keep the same length and order. bindHolder and ImageDownloadTask
     * read itemStates at the item's index, and removeItem drops both entries together.
     */
    protected ArrayList<OrderItem> items;
    protected ArrayList<TwoFlags> itemStates;
    // The states whose download task is still running.
    private ArrayList<TwoFlags> downloading;

    /**
     * Path relative to the external storage root. bindHolder looks for icons under it, while
     * downloadImage builds the same folder separately to write them.
     */
    private String imageDir;

    private CurrencyFormatter formatter;

    /**
     * Both settings are copied into fields once, in the constructor, so a changed preference takes
     * effect only in a new adapter. priceRequired == 1 lets priced items show their prices, and a
     * nonzero allowNegativeStock hides the warning for state 4.
     */
    private int priceRequired = 0;
    private int allowNegativeStock = 0;

    OrderListAdapter(Context context) {

        this.context = context;

        this.items = new ArrayList<>();
        this.itemStates = new ArrayList<>();
        this.downloading = new ArrayList<>();
        this.imageDir = "Android/data/" + context.getPackageName() + "/gambar";

        this.formatter = new CurrencyFormatter();

        SharedPreferences sharePref = context.getSharedPreferences(
                "Client_Kontro",
                Context.MODE_PRIVATE);
        // An absent key yields 0, which keeps the price block hidden for every item.
        this.priceRequired = sharePref.getInt(
                "Konfig_ItemWajibHarga",
                0);

        // Read from AppSettings.prefs rather than the preferences opened above. An absent key
        // yields 0, so the state 4 warning is shown.
        this.allowNegativeStock = AppSettings.prefs.getInt(
                "Konfig_OrderListItemBolehMinus",
                0);
    }

    /**
     * Implemented by the context passed to the constructor. The click handlers cast context to
     * this type, so a context that does not implement it throws ClassCastException on the first
     * edit or delete click. onEditItem receives the item's stored fields, with the quantity as
     * itemOrder, followed by the adapter position.
     */
    public interface OrderItemListener {

        void onDeleteItem(int rowId, int position);

        void onEditItem(int rowId, int itemId,
               String itemName, double itemStock,
               double itemPrice, String itemUnit,
               String exInfoOrderLabel1, String exInfoOrderLabel2,
               String exInfoOrderLabel3, String exInfoOrderLabel4,
               String exInfoOrderLabel5, String exInfoOrderChoice1,
               String exInfoOrderChoice2, String exInfoOrderChoice3,
               String exInfoOrderChoice4, String exInfoOrderChoice5,
               String iconFileName, double itemOrder,
               String itemExInfoOrder1, String itemExInfoOrder2,
               String itemExInfoOrder3, String itemExInfoOrder4,
               String itemExInfoOrder5, String itemNote,
               int position);
    }

    /**
     * Compares canonical paths, so a name containing ".." or a symbolic link that leads out of dir
     * is refused. The separator is appended before startsWith so that a sibling such as
     * ".../gambar2/x.png" does not pass for ".../gambar". An IOException while resolving counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Blank or whitespace-only content hides the whole row and clears both texts, so a recycled
     * holder keeps nothing from its previous item. content must not be null, because trim is
     * called on it. The label is shown only together with content.
     */
    private void setTextOrHide(String content, String label, LinearLayout placeLayout, TextView labelTextView, TextView contentTextView) {
        if (content.trim().equals("")) {
            placeLayout.setVisibility(View.GONE);
            labelTextView.setText("");
            contentTextView.setText("");
        }
        else {
            placeLayout.setVisibility(View.VISIBLE);
            labelTextView.setText(label);
            contentTextView.setText(content);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Views are looked up once per inflated card and reused when the RecyclerView recycles the
     * holder. bindHolder therefore has to set every view it touches on each bind.
     */
    public class OrderItemHolder extends RecyclerView.ViewHolder {

        LinearLayout dividerLayout;

        DynamicImageView_Width iconView;
        RelativeLayout iconLoadingLayout;
        ProgressBar iconLoadingBar;
        ImageView iconRetryView;

        TextView titleView;

        LinearLayout priceLayout;
        TextView quantityView;
        TextView unitPriceView;
        TextView totalPriceView;

        LinearLayout extraInfoLayout1;
        LinearLayout extraInfoLayout2;
        LinearLayout extraInfoLayout3;
        LinearLayout extraInfoLayout4;
        LinearLayout extraInfoLayout5;

        TextView extraInfoName1;
        TextView extraInfoName2;
        TextView extraInfoName3;
        TextView extraInfoName4;
        TextView extraInfoName5;

        TextView extraInfoContent1;
        TextView extraInfoContent2;
        TextView extraInfoContent3;
        TextView extraInfoContent4;
        TextView extraInfoContent5;

        LinearLayout noteLayout;
        TextView noteContent;

        LinearLayout warningLayout;
        TextView warningText;

        ImageButton editButton;
        ImageButton deleteButton;

        OrderItemHolder(View view) {

            super(view);

            dividerLayout = (LinearLayout) view.findViewById(R.id.cvoli_divider_ll);

            iconView = (DynamicImageView_Width) view.findViewById(R.id.cvoli_icon_iv);
            iconLoadingLayout = (RelativeLayout) view.findViewById(R.id.cvoli_iconloading_ll);
            iconLoadingBar = (ProgressBar) view.findViewById(R.id.cvoli_iconloading_pb);
            iconRetryView = (ImageView) view.findViewById(R.id.cvoli_iconretry_iv);

            titleView = (TextView) view.findViewById(R.id.cvoli_title_tv);

            priceLayout = (LinearLayout) view.findViewById(R.id.cvoli_itemharga_ll);
            quantityView = (TextView) view.findViewById(R.id.cvoli_itemjumlah_tv);
            unitPriceView = (TextView) view.findViewById(R.id.cvoli_itemhargasatuan_tv);
            totalPriceView = (TextView) view.findViewById(R.id.cvoli_itemhargatotal_tv);

            extraInfoLayout1 = (LinearLayout) view.findViewById(R.id.cvoli_itemexinfoorder1_ll);
            extraInfoLayout2 = (LinearLayout) view.findViewById(R.id.cvoli_itemexinfoorder2_ll);
            extraInfoLayout3 = (LinearLayout) view.findViewById(R.id.cvoli_itemexinfoorder3_ll);
            extraInfoLayout4 = (LinearLayout) view.findViewById(R.id.cvoli_itemexinfoorder4_ll);
            extraInfoLayout5 = (LinearLayout) view.findViewById(R.id.cvoli_itemexinfoorder5_ll);

            extraInfoName1 = (TextView) view.findViewById(R.id.cvoli_itemexinfoorder1name_tv);
            extraInfoName2 = (TextView) view.findViewById(R.id.cvoli_itemexinfoorder2name_tv);
            extraInfoName3 = (TextView) view.findViewById(R.id.cvoli_itemexinfoorder3name_tv);
            extraInfoName4 = (TextView) view.findViewById(R.id.cvoli_itemexinfoorder4name_tv);
            extraInfoName5 = (TextView) view.findViewById(R.id.cvoli_itemexinfoorder5name_tv);

            extraInfoContent1 = (TextView) view.findViewById(R.id.cvoli_itemexinfoorder1content_tv);
            extraInfoContent2 = (TextView) view.findViewById(R.id.cvoli_itemexinfoorder2content_tv);
            extraInfoContent3 = (TextView) view.findViewById(R.id.cvoli_itemexinfoorder3content_tv);
            extraInfoContent4 = (TextView) view.findViewById(R.id.cvoli_itemexinfoorder4content_tv);
            extraInfoContent5 = (TextView) view.findViewById(R.id.cvoli_itemexinfoorder5content_tv);

            noteLayout = (LinearLayout) view.findViewById(R.id.cvoli_itemcatatan_ll);
            noteContent = (TextView) view.findViewById(R.id.cvoli_itemcatatancontent_tv);

            warningLayout = (LinearLayout) view.findViewById(R.id.cvoli_warningtext_ll);
            warningText = (TextView) view.findViewById(R.id.cvoli_warningtext_tv);

            editButton = (ImageButton) view.findViewById(R.id.cvoli_edit_ibt);
            deleteButton = (ImageButton) view.findViewById(R.id.cvoli_delete_ibt);

            // Both click handlers read the position at click time with getAdapterPosition rather
            // than keeping the bind position, so they act on the row's current index after inserts
            // or removals.
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Only the rowId and the index reach the listener. The adapter removes nothing
                    // on this click; removeItem drops the row when it is called.
                    int position = getAdapterPosition();
                    // NO_POSITION until the list is laid out again after a change.
                    if (position == RecyclerView.NO_POSITION) return;

                    ((OrderItemListener) context).onDeleteItem(
                            items.get(position).rowId, position);
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The listener receives the field values as arguments, so reassigning them
                    // there does not change the item. updateItem writes new values back.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;

                    ((OrderItemListener) context).onEditItem(
                            items.get(position).rowId, items.get(position).itemId,
                            items.get(position).itemName, items.get(position).itemStock, items.get(position).itemPrice,
                            items.get(position).itemUnit, items.get(position).extraLabel1, items.get(position).extraLabel2,
                            items.get(position).extraLabel3, items.get(position).extraLabel4, items.get(position).extraLabel5,
                            items.get(position).exInfoOrderChoice1, items.get(position).exInfoOrderChoice2, items.get(position).exInfoOrderChoice3,
                            items.get(position).exInfoOrderChoice4, items.get(position).exInfoOrderChoice5, items.get(position).iconFileName,
                            items.get(position).quantity,
                            items.get(position).extraValue1, items.get(position).extraValue2, items.get(position).extraValue3,
                            items.get(position).extraValue4, items.get(position).extraValue5, items.get(position).note,
                            position);
                }
            });
        }
    }

    public OrderItemHolder createHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cardview_orderlistitem, viewGroup, false);
        return new OrderItemHolder(v);
    }

    /**
     * Overwrites the ids, warning state, quantity, extra values and note of the item at position,
     * and leaves name, price, unit and labels as they were. Only that row is redrawn. position
     * must be a valid index into items.
     */
    protected void updateItem(int position,
                     int rowId, int itemId,
                     int itemWarningState, double itemOrder,
                     String itemExInfoOrder1, String itemExInfoOrder2,
                     String itemExInfoOrder3, String itemExInfoOrder4,
                     String itemExInfoOrder5,
                     String itemNote) {

        items.get(position).rowId = rowId;
        items.get(position).itemId = itemId;
        items.get(position).itemWarningState = itemWarningState;
        items.get(position).quantity = itemOrder;
        items.get(position).extraValue1 = itemExInfoOrder1;
        items.get(position).extraValue2 = itemExInfoOrder2;
        items.get(position).extraValue3 = itemExInfoOrder3;
        items.get(position).extraValue4 = itemExInfoOrder4;
        items.get(position).extraValue5 = itemExInfoOrder5;
        items.get(position).note = itemNote;
        refreshItem(position);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        OrderItemHolder holder = (OrderItemHolder) viewHolder;
        bindHolder(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindHolder(final OrderItemHolder holder, final int position) {

        // The divider separates a card from the one above it, so the first row has none.
        holder.dividerLayout.setVisibility((position > 0) ? View.VISIBLE : View.GONE);

        holder.titleView.setText(items.get(position).itemName);

        setTextOrHide(items.get(position).extraValue1, items.get(position).extraLabel1,
                holder.extraInfoLayout1, holder.extraInfoName1, holder.extraInfoContent1);
        setTextOrHide(items.get(position).extraValue2, items.get(position).extraLabel2,
                holder.extraInfoLayout2, holder.extraInfoName2, holder.extraInfoContent2);
        setTextOrHide(items.get(position).extraValue3, items.get(position).extraLabel3,
                holder.extraInfoLayout3, holder.extraInfoName3, holder.extraInfoContent3);
        setTextOrHide(items.get(position).extraValue4, items.get(position).extraLabel4,
                holder.extraInfoLayout4, holder.extraInfoName4, holder.extraInfoContent4);
        setTextOrHide(items.get(position).extraValue5, items.get(position).extraLabel5,
                holder.extraInfoLayout5, holder.extraInfoName5, holder.extraInfoContent5);

        // Uses the same blank rule as setTextOrHide, but the note has no label.
        if (items.get(position).note.trim().equals("")) {
            holder.noteLayout.setVisibility(View.GONE);
            holder.noteContent.setText("");
        }
        else {
            holder.noteLayout.setVisibility(View.VISIBLE);
            holder.noteContent.setText(items.get(position).note);
        }

        // Shows the formatted quantity, a space, then the unit text.
        holder.quantityView.setText(formatter.format(items.get(position).quantity) +
                " " + items.get(position).itemUnit);

        // The total is quantity times unit price, for example 3 × 2500 = 7500. Both are shown only
        // when the item has a price and priceRequired is 1; otherwise the block is hidden and its
        // texts cleared.
        double itemHarga = items.get(position).itemPrice;
        double itemHargaTotal = items.get(position).quantity * itemHarga;

        if (items.get(position).itemHasPrice && priceRequired == 1) {
            holder.priceLayout.setVisibility(View.VISIBLE);
            holder.unitPriceView.setText("" + formatter.format(itemHarga));
            holder.totalPriceView.setText("" + formatter.format(itemHargaTotal));
        }
        else {
            holder.priceLayout.setVisibility(View.GONE);
            holder.unitPriceView.setText("");
            holder.totalPriceView.setText("");
        }

        // 1: not in the customer's group, 2/3: item not available, 4: not enough stock
        int warningState = items.get(position).itemWarningState;
        // States 1 to 3 disable editing. State 4 keeps editing enabled and, when
        // allowNegativeStock is not 0, hides the warning; the state stays set, so the item still
        // counts in hasInvalidItems.
        if (warningState > 0) {
            holder.warningLayout.setVisibility(View.VISIBLE);
            String warningString = "";
            if (warningState == 1) {
                warningString = context.getResources().getString(R.string.msg_olitemwarningbukandrgruppelang);
                holder.editButton.setEnabled(false);
            }
            else if (warningState == 2 ||
                    warningState == 3) {
                warningString = context.getResources().getString(R.string.msg_olitemwarningitemtidaktersedia);
                holder.editButton.setEnabled(false);
            }
            else if (warningState == 4) {
                if (allowNegativeStock == 0) {
                    warningString = context.getResources().getString(R.string.msg_olitemwarningitemstokgkckp);
                }
                else {
                    holder.warningLayout.setVisibility(View.GONE);
                }
                holder.editButton.setEnabled(true);
            }
            holder.warningText.setText(warningString);
        }
        else {
            holder.warningLayout.setVisibility(View.GONE);
            holder.warningText.setText("");
            holder.editButton.setEnabled(true);
        }

        // A recycled holder may still show the previous row's bitmap, so the icon is cleared and
        // the loading view shown before deciding what to draw.
        holder.iconView.setImageResource(android.R.color.transparent);
        holder.iconView.setVisibility(View.INVISIBLE);
        holder.iconLoadingLayout.setVisibility(View.VISIBLE);

        final String fileName = items.get(position).iconFileName;

        File file = new File(
                Environment.getExternalStorageDirectory(),
                imageDir + "/" + fileName);

        // An empty or blank name means the item has no icon. The placeholder drawable is shown and
        // no download starts.
        if (items.get(position).iconFileName.trim().equals("")) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconLoadingLayout.setVisibility(View.INVISIBLE);
            holder.iconView.setImageResource(R.drawable.noimage);
        }
        else {
            // A file already on disk is decoded on the main thread and shown directly, without
            // looking at the download state.
            if (file.exists()) {
                holder.iconView.setImageBitmap(
                        BitmapFactory.decodeFile(file.getAbsolutePath()));
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconLoadingLayout.setVisibility(View.INVISIBLE);
            }
            else {
                // A rebind while the task still runs keeps the loading view and starts nothing.
                if (downloading.contains(itemStates.get(position))) {
                    holder.iconLoadingBar.setVisibility(View.VISIBLE);
                    holder.iconRetryView.setVisibility(View.INVISIBLE);
                }
                else if (itemStates.get(position).downloading) {
                    itemStates.get(position).downloading = false;
                    if (itemStates.get(position).downloadFailed) {
                        holder.iconView.setVisibility(View.INVISIBLE);
                        holder.iconLoadingLayout.setVisibility(View.VISIBLE);
                        holder.iconLoadingBar.setVisibility(View.INVISIBLE);
                        holder.iconRetryView.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconLoadingLayout.setVisibility(View.INVISIBLE);
                        holder.iconLoadingBar.setVisibility(View.INVISIBLE);
                        holder.iconRetryView.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    // First bind without the file. The flag is set and a task started, and the
                    // task constructor adds the state to downloading, so rebinds take the first
                    // branch until the task ends.
                    holder.iconView.setVisibility(View.INVISIBLE);
                    holder.iconLoadingLayout.setVisibility(View.VISIBLE);
                    holder.iconLoadingBar.setVisibility(View.VISIBLE);
                    holder.iconRetryView.setVisibility(View.INVISIBLE);
                    itemStates.get(position).downloading = true;
                    new ImageDownloadTask(
                            context, fileName,
                            items.get(position).iconFileSize, position).execute();
                }

                // Set on every bind that reaches this branch, replacing the listener left on a
                // recycled holder. It re-reads the position at click time and starts a task only
                // when no download is marked for that row.
                holder.iconRetryView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        int position = holder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION && !itemStates.get(position).downloading) {
                            holder.iconView.setVisibility(View.INVISIBLE);
                            holder.iconLoadingLayout.setVisibility(View.VISIBLE);
                            holder.iconLoadingBar.setVisibility(View.VISIBLE);
                            holder.iconRetryView.setVisibility(View.INVISIBLE);
                            itemStates.get(position).downloading = true;
                            new ImageDownloadTask(
                                    context, fileName,
                                    items.get(position).iconFileSize, position).execute();
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches one icon off the main thread. The task keeps the state of the row it was created
     * for; the result goes into that state, and the row is redrawn at its current position, so
     * rows removed meanwhile do not shift the result onto another row.
     */
    protected class ImageDownloadTask extends AsyncTask<Boolean, Void, Boolean> {

        private Context context;
        private final String fileName;
        private final int expectedSize;
        /**
         * Identifies the row by its TwoFlags object instead of an index, which lets finishDownload
         * find the row after removals.
         */
        private final TwoFlags state;

        /**
         * Must run on the main thread with a valid position. It takes the row's state by index,
         * clears any earlier failure and adds the state to downloading before execute is called.
         */
        protected ImageDownloadTask(Context context, String fileName, int expectedSize, int position) {
            this.context = context;
            this.fileName = fileName;
            this.expectedSize = expectedSize;
            this.state = itemStates.get(position);

            state.downloadFailed = false;
            downloading.add(state);
        }

        /**
         * Runs on the worker thread through doInBackground. Returns false without touching the
         * disk when AppUtils.isNetworkConnected reports no connection, when expectedSize is
         * negative, or when fileName resolves outside the icon folder.
         */
        protected Boolean downloadImage(Boolean... params) {
            if (!AppUtils.isNetworkConnected(this.context)) return false;
            if (expectedSize < 0) return false;

            File dirPath = new File(
                    Environment.getExternalStorageDirectory().toString(),
                    "Android/data/" + context.getPackageName() + "/gambar");

            File file = new File(dirPath, fileName);
            if (!isInsideDir(dirPath, file)) return false;
            // An old copy is deleted before writing, so a stale file does not stay next to the new
            // download.
            if (file.exists()) {
                file.delete();
            }
            else {
                // A ".jpg" icon may be stored under a ".jpeg" name; remove that copy too
                String filePath = file.getPath();
                // For example ".../gambar/ab.JPG" splits at the last dot, "JPG" matches after
                // upper-casing, and ".../gambar/ab.jpeg" is deleted if present. A path without a
                // dot makes the whole path the extension, which does not match.
                int filePointPos = filePath.lastIndexOf(".");
                String filePointExt = filePath.substring(filePointPos + 1, filePath.length());
                filePointExt = filePointExt.toUpperCase(Locale.ENGLISH);
                if (filePointExt.equals("JPG")) {
                    file = new File(filePath.substring(0, filePointPos) + ".jpeg");
                    if (file.exists()) file.delete();
                }
                // Restores the target after file was reused for the ".jpeg" check.
                file = new File(dirPath, fileName);
            }

            // The file name is percent-encoded so spaces and reserved characters survive in the
            // URL path. Both streams are closed however the download ends.
            try (InputStream input = new BufferedInputStream(
                    new URL("http://" + AppSettings.location + "/photo/" + Uri.encode(fileName, "UTF-8")).openStream());
                 OutputStream output = new FileOutputStream(file)) {

                // Copies in 1024-byte chunks and counts the bytes, because the byte count is the
                // only test of a complete download.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();

                output.close();
                input.close();

                // Keep the file only if it has the expected size
                if (total == expectedSize && expectedSize >= 0) return true;
                else {
                    if (file.exists()) file.delete();
                    return false;
                }
            } catch (Exception e) {

                // A network or write error deletes whatever was written and reports failure, so no
                // partial icon is left for bindHolder to decode.
                e.printStackTrace();
                if (file.exists()) file.delete();
                return false;
            }
        }

        /**
         * Runs on the main thread from onPostExecute. The state leaves downloading and records its
         * outcome before refreshItem, so the redraw does not take the still-running branch. On
         * success the file now exists and is shown; on failure the finished-task branch of
         * bindHolder shows the retry button.
         */
        protected void finishDownload(Boolean result) {
            super.onPostExecute(result);
            downloading.remove(state);
            state.downloadFailed = !result;
            // -1 when the row was removed while the task ran.
            int position = itemStates.indexOf(state);
            if (position >= 0) refreshItem(position);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Runs on a background thread; the result is delivered to onPostExecute on the main
            // thread.
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishDownload(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sums quantity × itemPrice over every item, whether or not itemHasPrice or priceRequired
     * would show the price. For example, 2 × 1500 + 3 × 0.5 = 3001.5. An empty list gives 0.
     */
    protected double getTotal() {

        double total = 0;
        int itemSize = getItemCount();
        for (int i = 0; i < itemSize; i++) {
            total += (items.get(i).quantity *
                    items.get(i).itemPrice);
        }
        return total;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * Returns true at the first item with a warning state above 0, including state 4 whose warning
     * bindHolder may hide. An empty list gives false.
     */
    protected boolean hasInvalidItems() {

        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            if (items.get(i).itemWarningState > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes both parallel entries at the same index so later rows keep their own states. It then
     * redraws everything, which also updates the dividers of rows that moved up. A task still
     * running for the removed row redraws nothing when it ends.
     */
    protected void removeItem(int position) {

        items.remove(position);
        itemStates.remove(position);
        refresh();
    }

    /**
     * Redraws every row, for changes to more than one item.
     */
    protected void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Redraws only the row at position, which reruns bindHolder for it.
     */
    protected void refreshItem(int position) {
        notifyItemChanged(position);
    }
}
