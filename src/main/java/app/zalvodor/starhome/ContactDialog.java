/*
 * Shows a dialog listing contact entries from two ";"-separated argument strings and acts on the
 * tapped entry. newInstance stores both strings in the arguments Bundle. onViewCreated splits
 * them, keeps only well-formed pairs, fills the adapter's parallel lists and attaches a tap
 * handler. The handler passes the pair at the tapped position to openContact, which starts a
 * dialer, mail or WhatsApp intent or copies a PIN, and then closes the dialog.
 */
package app.zalvodor.starhome;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import gf.zalvodor.starhome.data.ItemClickAttacher;

/**
 * Lists the shop's contact entries and opens the tapped one. type and value are ";"-joined lists
 * read side by side, as the callers build them: each type is 1 phone, 2 mobile, 3 e-mail,
 * 4 WhatsApp or 5 BBM, and the value at the same place is its number, address or PIN.
 */
public class ContactDialog extends DialogFragment {

    private RecyclerView recyclerView;
    private ContactAdapter adapter;

    public ContactDialog() {
        // Empty constructor is required for DialogFragment; use newInstance instead
    }

    /**
     * The strings travel in the arguments Bundle, so the fragment gets them back after the system
     * recreates it.
     */
    public static ContactDialog newInstance(String type, String value) {
        ContactDialog frag = new ContactDialog();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("value", value);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar must be switched off before the layout is inflated into the dialog, so
        // this call comes before inflate.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_hubungi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.dhub_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ContactAdapter(getActivity());

        // split(";") drops trailing empty pieces. A missing argument reads as "", which splits to
        // one blank piece that fails to parse and is skipped.
        String[] types = getArguments().getString("type", "").split(";");
        String[] values = getArguments().getString("value", "").split(";");
        // Pairs are matched by index, and the walk stops at the shorter list, so an extra type or
        // value has no partner and is dropped.
        for (int i = 0; i < types.length && i < values.length; i++) {
            int type;
            try {
                type = Integer.parseInt(types[i].trim());
            } catch (NumberFormatException e) {
                continue; // a blank or unknown entry is not listed
            }
            // Example: types "1;9;3" with values "v1;v2;" list only "1"/"v1". Type 9 is out of
            // range, and type 3 has no value left after the split.
            if (type >= 1 && type <= 5 && !values[i].trim().equals("")) {
                adapter.types.add(type);
                adapter.values.add(values[i].trim());
            }
        }
        recyclerView.setAdapter(adapter);

        // Rows were added to adapter.types and adapter.values in the same order, so the tapped
        // position indexes both lists alike.
        ItemClickAttacher.addTo(recyclerView).setOnItemClickListener(new ItemClickAttacher.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View v) {
                // openContact reads getActivity() for its toasts and system services, so it runs
                // before dismiss.
                openContact(adapter.types.get(position), adapter.values.get(position));
                dismiss();
            }
        });
    }

    /**
     * Phone and mobile numbers open the dialer, an e-mail address the mail app, a WhatsApp number
     * a WhatsApp chat; a BBM PIN is copied to the clipboard for the BBM app.
     */
    private void openContact(int type, String value) {
        Context context = getActivity();
        Intent intent;
        if (type == 1 || type == 2) {
            // Uri.encode escapes characters such as spaces and "#" that would otherwise break the
            // tel: URI.
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(value)));
        } else if (type == 3) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
        } else if (type == 4) {
            // Only the digits are kept, so "+12 34-56" becomes "123456".
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + value.replaceAll("[^0-9]", "")));
        } else {
            // Type 5 reaches this branch, since the list only holds types 1 to 5. It starts no
            // intent.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("PIN", value));
            Toast.makeText(context, context.getResources().getString(R.string.msg_pinbbmdisalin) + " : " + value, Toast.LENGTH_SHORT).show();
            return;
        }

        // Without an app that handles the intent, startActivity throws, and a message toast is
        // shown instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getResources().getString(R.string.msg_tdkadaaplikasi), Toast.LENGTH_SHORT).show();
        }
    }
}
