/*
 * Adds to BaseActivity one static OrderItem list that all its instances and subclasses share.
 */
package app.zalvodor.starhome;

import android.os.Bundle;

import java.util.ArrayList;

public class BaseListActivity extends BaseActivity {
    protected static ArrayList<OrderItem> items;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
