/*
 * Builds a two-row options dialog and reports the chosen row to the host activity as option 1 or
 * 2. newInstance puts the title in the arguments Bundle. onCreateDialog reads it back and builds
 * an AlertDialog whose rows come from string resources, in the same order as the option numbers.
 */
package app.zalvodor.starhome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * The account screen's options dialog: edit the account data (option 1) or change the password
 * by a verification code (option 2). The choice goes to the host activity, which must implement
 * GroupDialogListener.
 */
public class GroupDialogs extends DialogFragment {

    /**
     * The title goes through the arguments Bundle, so it survives the dialog being recreated.
     */
    public static GroupDialogs newInstance(String title) {
        GroupDialogs dialog = new GroupDialogs();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title", "");
        String[] options = {
                getString(R.string.useraccount_opt_editdata),
                getString(R.string.useraccount_opt_changepass)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An empty title leaves the dialog without a title bar.
        if (!title.equals("")) {
            builder.setTitle(title);
        }
        // which counts from 0, so the first row reports 1 and the second 2. A host that does not
        // implement GroupDialogListener throws ClassCastException on the tap.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((GroupDialogListener) getActivity()).onDialogOption(which + 1);
            }
        });
        return builder.create();
    }

    public interface GroupDialogListener {
        void onDialogOption(int optionId);
    }
}
