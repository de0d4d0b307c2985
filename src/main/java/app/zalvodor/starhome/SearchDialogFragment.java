package app.zalvodor.starhome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.zalvodor.starhome.ClassView.ClearableEditText;

/**
 * The hosting activity must implement SearchListener, because both the submit and dismiss paths
 * cast the host to it.
 */
public class SearchDialogFragment extends android.support.v4.b.n {

    public interface SearchListener {

        void onSearchSubmitted(String text);

        void onSearchDismissed(String text);

    }

    private Context mContext;

    private ClearableEditText mSearchInput;

    private ImageButton mCloseBT, mClearBT;
    private EditText mSearchET;
    private InputMethodManager imm;

    public SearchDialogFragment() {
        // Empty constructor is required for Dialogfragment
        // Make sure not to add arguments to the constructor
        // Use newInstance instead
    }

    /**
     * The query is stored under "searchtext", the same key read when the view is set up. A null
     * query shows as empty there.
     */
    public static SearchDialogFragment newInstance(String searchtext) {
        SearchDialogFragment frag = new SearchDialogFragment();
        Bundle args = new Bundle();
        args.putString("searchtext", searchtext);
        frag.g(args);
        return frag;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imm = (InputMethodManager) i().getSystemService(Context.INPUT_METHOD_SERVICE);
        return inflater.inflate(R.layout.dialog_search, container);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        mContext = i();

        a().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        a().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        a().getWindow().setGravity(Gravity.TOP);
        a().getWindow().getAttributes().windowAnimations = R.style.DialogSearchAnimation;
        b(false);

        mCloseBT = (ImageButton) view.findViewById(R.id.dsea_close_tv);
        mClearBT = (ImageButton) view.findViewById(R.id.dsea_clear_tv);
        mSearchInput = (ClearableEditText) view.findViewById(R.id.dsea_search_cet);
        mSearchET = (EditText) view.findViewById(R.id.dsea_search_et);

        mClearBT.setVisibility(View.INVISIBLE);
        mSearchET.setText(h().getString("searchtext", ""));
        // Preselecting the text lets the first keystroke replace the previous query.
        mSearchET.selectAll();

        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action reports the text and closes the dialog. Every action
                // returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Return input text to activity
                    SearchListener activity = (SearchListener) i();
                    activity.onSearchSubmitted(mSearchET.getText().toString());
                    a().dismiss();
                }
                return false;
            }
        });

        // The watcher is attached after setText, so a prefilled query leaves the clear button
        // hidden until the text next changes.
        mSearchET.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, so the clear button stays hidden for it.
                if (s.toString().trim().equals("")) {
                    mClearBT.setVisibility(View.INVISIBLE);
                } else {
                    mClearBT.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The close button reports the text through onSearchDismissed, not onSearchSubmitted. A
        // back press does the same.
        mCloseBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });

        mClearBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text triggers the watcher, which hides this button again.
                mSearchET.setText("");
            }
        });

        // Show soft keyboard automatically
        a().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void submitSearch() {
        // Return input text to activity
        SearchListener activity = (SearchListener) i();
        activity.onSearchDismissed(mSearchInput.getText().toString());
        a().dismiss();
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        // A back press is routed through submitSearch, so the host is notified before the dialog
        // is dismissed.
        return new Dialog(i(), b()) {
            @Override
            public void onBackPressed() {
                submitSearch();
            }
        };
    }
}
