/*
 * A full-screen dialog at the top of the window for editing search text. Its result goes to the
 * host activity, which must implement SearchListener. The starting text comes from newInstance and
 * is preselected. The keyboard's search action reports the text through onSearchSubmitted. The
 * close button and the back key both go through dismissSearch and report through
 * onSearchDismissed. Each path dismisses the dialog afterwards. A clear button appears only while
 * the text is not blank.
 */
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

import gf.zalvodor.starhome.ClassView.ClearableEditText;

public class SearchDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * The host activity implements this. Both callbacks receive the box's current text untrimmed.
     */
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
     * Stores the text in the fragment arguments, which the framework keeps when it recreates the
     * fragment. onViewCreated reads them back, so the dialog should be built through this method.
     */
    public static SearchDialogFragment newInstance(String searchtext) {
        SearchDialogFragment frag = new SearchDialogFragment();
        Bundle args = new Bundle();
        args.putString("searchtext", searchtext);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field after onCreateView runs.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        return inflater.inflate(R.layout.dialog_search, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getActivity();

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        getDialog().getWindow().setGravity(Gravity.TOP);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogSearchAnimation;
        // Touching outside cannot dismiss the dialog, so it closes only through the search action,
        // the close button or the back key.
        setCancelable(false);

        mCloseBT = (ImageButton) view.findViewById(R.id.dsea_close_tv);
        mClearBT = (ImageButton) view.findViewById(R.id.dsea_clear_tv);
        mSearchInput = (ClearableEditText) view.findViewById(R.id.dsea_search_cet);
        mSearchET = (EditText) view.findViewById(R.id.dsea_search_et);

        // Hidden at first; the text watcher below updates it whenever the text changes.
        mClearBT.setVisibility(View.INVISIBLE);
        mSearchET.setText(getArguments().getString("searchtext", ""));
        // Preselects the starting text so that typing replaces it.
        mSearchET.selectAll();

        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action reports and dismisses. Returning false for every action
                // leaves the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Return input text to activity
                    SearchListener activity = (SearchListener) getActivity();
                    activity.onSearchSubmitted(mSearchET.getText().toString());
                    getDialog().dismiss();
                }
                return false;
            }
        });

        mSearchET.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as blank and hides the clear button.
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

        mCloseBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSearch();
            }
        });

        mClearBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text also fires the watcher above, which hides the clear button
                // again.
                mSearchET.setText("");
            }
        });

        // Show soft keyboard automatically
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Shared by the close button and the back key, so both report the text before dismissing.
     */
    private void dismissSearch() {
        // Return input text to activity
        SearchListener activity = (SearchListener) getActivity();
        activity.onSearchDismissed(mSearchET.getText().toString());
        getDialog().dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A back press is routed through dismissSearch, so the host is notified before the dialog
        // is dismissed.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                dismissSearch();
            }
        };
    }
}
