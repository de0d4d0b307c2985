/*
 * Shows order history rows with the order number, order date and a status text. The status is
 * chosen by priority. A non-blank delete date wins first, then a close date, then a cancel date.
 * Otherwise the order status code picks the text, and code 0 is split further by whether the
 * payment was confirmed.
 */
package app.zalvodor.starhome;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import gf.zalvodor.starhome.data.CurrencyFormatter;

import java.util.ArrayList;

public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.OrderHolder> {

    private Context context;
    private CurrencyFormatter currencyFormatter;
    /**
     * status is a scratch field that each bind rebuilds from an empty string.
     */
    private String currencySymbol = "", status = "";
    protected ArrayList<OrderHistoryItem> orders;

    OrderHistoryAdapter(Context context) {
        this.context = context;
        this.orders = new ArrayList<OrderHistoryItem>();
        this.currencyFormatter = new CurrencyFormatter();
        this.context.getSharedPreferences("Client_Kontro", Context.MODE_PRIVATE);
        // The symbol is read from AppSettings.prefs and defaults to "Rp" when the key is missing.
        this.currencySymbol = AppSettings.prefs.getString("Konfig_SimbolMataUang", "Rp");
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_orderlisthistory, parent, false);
        return new OrderHolder(v);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(OrderHolder holder, int position) {

        OrderHistoryItem order = orders.get(position);

        // Concatenating with "" turns the value into text. Passing a bare int to setText would be
        // taken as a string resource id.
        holder.orderNumberText.setText("" + order.orderNo);
        holder.orderDateText.setText("" + order.orderDate);

        // The reset matters because a status code outside 0 to 3 matches no branch and must leave
        // the text empty rather than keep the last row's status.
        status = "";
        // The order of checks sets priority: an order with both a close date and a cancel date
        // shows as closed.
        if (!order.deleteDate.trim().equals("")) {
            status = this.context.getResources().getString(R.string.msg_olhstatus_orderhapus);
        } else if (!order.closeDate.trim().equals("")) {
            status = this.context.getResources().getString(R.string.msg_olhstatus_ordertutup);
        } else if (!order.cancelDate.trim().equals("")) {
            status = this.context.getResources().getString(R.string.msg_olhstatus_orderbatal);
        } else {
            // order status: 3 received, 2 in delivery, 1 in process, 0 awaiting payment
            if (order.orderStatus == 3) {
                status = this.context.getResources().getString(R.string.msg_olhstatus_orderditerima);
            } else if (order.orderStatus == 2) {
                status = this.context.getResources().getString(R.string.msg_olhstatus_orderdlmkirim);
            } else if (order.orderStatus == 1) {
                status = this.context.getResources().getString(R.string.msg_olhstatus_ordersdgproses);
            } else if (order.orderStatus == 0) {
                // A paymentConfirmed value of 1 shows that payment was received. Any other value
                // shows that it is awaiting confirmation.
                if (order.paymentConfirmed == 1) {
                    status = this.context.getResources().getString(R.string.msg_olhstatus_bayarsdhterima);
                } else {
                    status = this.context.getResources().getString(R.string.msg_olhstatus_bayartggkonf);
                }
            }
        }

        holder.orderStatusText.setText("" + status);
    }


    /**
     * Looks up the row's views once. This holder is also an inner class, so it keeps a reference
     * to its adapter.
     */
    public class OrderHolder extends RecyclerView.ViewHolder {
        LinearLayout dividerLayout;
        TextView orderNumberText, orderDateText, orderStatusText;

        OrderHolder(View v) {
            super(v);

            dividerLayout = (LinearLayout) v.findViewById(R.id.cvolh_divider_ll);
            orderNumberText = (TextView) v.findViewById(R.id.cvolh_orderno_tv);
            orderDateText = (TextView) v.findViewById(R.id.cvolh_ordertgl_tv);
            orderStatusText = (TextView) v.findViewById(R.id.cvolh_orderstatus_tv);
        }

    }

}
