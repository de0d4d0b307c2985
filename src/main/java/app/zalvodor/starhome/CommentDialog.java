/*
 * Shows a full-screen, bottom-anchored dialog listing the comments of one item, fetching them page
 * by page from a server in a background task and appending them to a RecyclerView adapter.
 * showComments opens the dialog. With refresh set, it also resets lastrecid and swaps in a fresh
 * adapter, and it starts a load whenever the adapter is empty. The refresh button calls
 * showComments again with refresh, the view-more label loads the next page, and the close button
 * reports to the hosting context. CommentLoadTask shares lastrecid, changed and the adapter field
 * with the dialog: doInBackground appends rows to the adapter's list, and onPostExecute notifies
 * the inserted range and recounts loaded items.
 */
package app.zalvodor.starhome;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import gf.zalvodor.starhome.data.HttpClient;
import gf.zalvodor.starhome.data.JsonArrayWrapper;
import gf.zalvodor.starhome.data.JsonResponse;

public class CommentDialog {

    /**
     * The hosting context must implement this, because dismiss casts the context to it; any other
     * context makes closing throw a ClassCastException.
     */
    public interface OnCloseListener {
        void onClose(boolean changed);
    }

    private Context context;

    private Dialog dialog;
    private TextView tv_title, tv_viewmore;
    private ImageButton ib_close, ib_refresh;
    private RecyclerView rv_usercomment;
    private LinearLayoutManager llm_usercomment;
    private CommentAdapter commentadapter;
    private ProgressBar progressbar;
    /**
     * loadedcount mirrors the adapter's item count after each load, while totalcount is the total
     * passed in by the caller; together they drive the title and whether view-more is shown.
     */
    private int loadedcount, totalcount, itemid;

    private CommentLoadTask task = null;
    /**
     * These are sent with every request; lastrecid holds the MID of the last comment received so
     * the next request continues after it, and a refreshing showComments sets it back to 0.
     */
    private int offset = 0, limit = 20;
    private int lastrecid = 0;

    private boolean refreshing = false;
    /**
     * Starts true, is cleared by a refreshing showComments, and is set again whenever a response
     * parses as valid JSON; dismiss hands it to the listener.
     */
    private boolean changed = true;

    public CommentDialog(Context context, int itemid, int totalcomment) {
        this.context = context;
        this.itemid = itemid;
        this.totalcount = totalcomment;

        DisplayUtil.setDensity(this.context);
        DisplayUtil.loadScreenSize(this.context);
        dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_commentview);

        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        // Dims whatever is behind the dialog to 80 percent.
        wlp.dimAmount=0.8f;
        dialog.getWindow().setAttributes(wlp);

        dialog.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        tv_title = (TextView) dialog.findViewById(R.id.dcommv_title_tv);
        ib_close = (ImageButton) dialog.findViewById(R.id.dcommv_close_ib);
        ib_refresh = (ImageButton) dialog.findViewById(R.id.dcommv_refresh_ib);
        tv_viewmore = (TextView) dialog.findViewById(R.id.dcommv_viewmore_tv);
        progressbar = (ProgressBar) dialog.findViewById(R.id.pi_loading);

        rv_usercomment = (RecyclerView) dialog.findViewById(R.id.dcommv_usercomment_rv);
        // Declares that item changes never resize the RecyclerView itself, so inserts skip a full
        // relayout.
        rv_usercomment.setHasFixedSize(true);
        llm_usercomment = new LinearLayoutManager(this.context);
        rv_usercomment.setLayoutManager(llm_usercomment);
        commentadapter = new CommentAdapter(this.context);
        rv_usercomment.setAdapter(commentadapter);

        ib_close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dismiss();
            }
        });

        ib_refresh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Reloads from the first page but keeps the current totalcount.
                showComments(totalcount, true);
            }
        });

        tv_viewmore.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                loadComments();
            }
        });
    }

    private void updateViews(){
        // The plural label is chosen when totalcount is above 1; for example, loadedcount 20 and
        // totalcount 45 give the label, then "20", the of-text and "45".
        tv_title.setText(context.getResources().getString(totalcount > 1 ? R.string.txt_comments : R.string.txt_comment) +
                " " + String.valueOf(loadedcount) + " " + context.getResources().getString(R.string.txt_of) + " " +
                String.valueOf(totalcount));
        // Shows view-more only while fewer comments are loaded than the total: 45 minus 20 is 25,
        // so it is visible. INVISIBLE keeps the view's space in the layout.
        tv_viewmore.setVisibility(totalcount - loadedcount > 0 ? View.VISIBLE : View.INVISIBLE);
        progressbar.setVisibility(View.INVISIBLE);
    }

    private void loadComments(){
        // Without a connection only a toast appears, and no task runs.
        if (AppUtils.isNetworkConnected(context)){
            task = null;
            // An AsyncTask instance can execute only once, so every page needs a new task.
            task = new CommentLoadTask(context);
            task.execute();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.msg_tdkadakoneksi), Toast.LENGTH_SHORT).show();
        }
    }

    protected void dismiss(){
        ((OnCloseListener)context).onClose(changed);
        // hide keeps the dialog and its loaded rows, so a later showComments without refresh shows
        // them again without a new request.
        dialog.hide();
    }

    protected void showComments(int totalcomment, boolean refresh){
        this.refreshing = refresh;
        if (refresh){
            lastrecid = 0;
            changed = false;
            // The old rows are dropped with the old adapter. The RecyclerView must be given the
            // new one because the task writes through the commentadapter field.
            commentadapter = null;
            commentadapter = new CommentAdapter(context);
            rv_usercomment.setAdapter(commentadapter);
        }

        // Loads only when nothing is held, so reopening without refresh reuses rows already
        // fetched.
        if (commentadapter.getItemCount() == 0)
            loadComments();

        this.totalcount = totalcomment;
        updateViews();

        dialog.show();
    }

    private class CommentLoadTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private HttpClient client;
        /**
         * These sentinels replace the raw reply so onPostExecute can pick a message; an unchanged
         * empty result means no request was made or the reply was blank.
         */
        private final String noobjekstring = "Object not found";
        private final String connectimeoutstring = "TIMEOUT";
        private boolean noobjek = false;
        private List<NameValuePair> npv = new ArrayList<NameValuePair>(2);
        private String result = "";
        private final String notJSON = "NOTJSONOBJECT";
        private JsonResponse jsonrec;
        private int totalrec, insertcount;
        protected CommentLoadTask(Context context){
            this.context = context;
            client = new HttpClient(this.context);
            // Settings are loaded so AppSettings.location holds the server host used in the URL.
            AppSettings.loadSettings();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A blank location skips the request entirely, leaving result empty, which
            // onPostExecute reports as a network error.
            if (!AppSettings.location.trim().equals("")) {
                npv.clear();
                npv.add(new BasicNameValuePair("itemid", "" + itemid));
                npv.add(new BasicNameValuePair("start", "" + offset));
                npv.add(new BasicNameValuePair("limit", "" + limit));
                npv.add(new BasicNameValuePair("lastrecid", "" + lastrecid));
                result = client.request("http://" + AppSettings.location + "/androidphp/getcomment.php", 2, npv);
                if (AppUtils.isObjectNotFoundError(result)) {
                    result = noobjekstring;
                    noobjek = true;
                } else if (AppUtils.isConnectTimeoutError(result)) {
                    result = connectimeoutstring;
                } else if (!result.trim().equals("") && !result.trim().equals("0")) {
                    jsonrec = new JsonResponse(result);
                    if (jsonrec.isValid()) {
                        changed = true;
                        totalrec = jsonrec.getInt("TRec");
                        JsonArrayWrapper jsonusercomment = jsonrec.getArray("Recs");
                        insertcount = 0;
                        int sizejsonarray = jsonusercomment.length();
                        for (int i = 0; i < sizejsonarray; i++) {
                            JsonResponse jsonrecord = jsonusercomment.getObject(i);
                            // Overwritten for each row, so after the loop it holds the last row's
                            // MID for the next page request.
                            lastrecid = jsonrecord.getInt("MID");
                            // Rows go straight into the adapter's list here, but the RecyclerView
                            // only learns of them from the notify call in onPostExecute.
                            commentadapter.comments.add(new CommentItem(lastrecid,
                                    jsonrecord.getInt("IID"),
                                    jsonrecord.getInt("PID"),
                                    jsonrecord.getString("PEL"),
                                    jsonrecord.getString("IDT"),
                                    jsonrecord.getString("CO")));
                            insertcount += 1;
                        }
                        // "1" marks a parsed page, which is the only result that triggers an
                        // insert notification.
                        result = "1";
                    } else {
                        result = notJSON;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tv_viewmore.setVisibility(View.INVISIBLE);
            progressbar.setVisibility(View.VISIBLE);
            // Records the count before loading so only the new range is announced: for example, 20
            // existing rows plus 15 inserted give notifyItemRangeInserted(20, 15).
            prevcommentcount = commentadapter.getItemCount();
        }

        private int prevcommentcount;
        @Override
        protected void onPostExecute(Void aVoid){
            super.onPostExecute(aVoid);
            tv_viewmore.setVisibility(View.VISIBLE);
            String pesan = "";
            // The object-not-found sentinel maps to the server-failure message, while a timeout or
            // an empty result maps to the network-error message.
            if (result.equals(noobjekstring) || result.equals(connectimeoutstring) || result.equals("")){
                pesan = context.getResources().getString(result.equals(noobjekstring) ?
                        R.string.msg_konekservergagal : R.string.msg_networkerror);
                Toast.makeText(context, pesan, Toast.LENGTH_SHORT).show();
            } else if (result.equals(notJSON)) {
                pesan = context.getResources().getString(R.string.msg_getdatajsongagal);
                Toast.makeText(context, pesan, Toast.LENGTH_SHORT).show();
            } else if (result.equals("0")) {
                pesan = context.getResources().getString(R.string.msg_tidakadadata);
                Toast.makeText(context, pesan, Toast.LENGTH_SHORT).show();
            } else if (result.equals("1")) {
                commentadapter.notifyItemRangeInserted(prevcommentcount, insertcount);
            }
            // Recounted on every outcome, including failures, so the title always matches the rows
            // the adapter holds.
            loadedcount = commentadapter.getItemCount();
            updateViews();
        }
    }
}
