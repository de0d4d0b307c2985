/*
 * Gives a RecyclerView item taps by putting one shared click listener on every item view, both
 * those present now and every view attached later. The listener resolves the view to its adapter
 * position and forwards it to the listener set with setOnItemClickListener. The constructor is
 * private, so each addTo call makes a new attacher and a new listener set.
 */
package gf.zalvodor.starhome.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Makes each item view of a RecyclerView tappable and reports the tapped adapter position:
 * ItemClickAttacher.addTo(recyclerView).setOnItemClickListener(...).
 */
public class ItemClickAttacher {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is resolved at tap time, not at bind time, so it stays right after
            // items are inserted or moved.
            int position = recyclerView.getChildAdapterPosition(v);
            // a view that is being removed has no position any more
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private ItemClickAttacher(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;

        // Views already laid out never pass through the attach callback, so they get the listener
        // here.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(clickListener);
        }

        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Runs on every attach, including recycled views. It replaces any click listener
                // an adapter put on the item's root view, and a second addTo on the same list
                // replaces this one.
                view.setOnClickListener(clickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickAttacher addTo(RecyclerView recyclerView) {
        return new ItemClickAttacher(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        // Until this is called, or after it is set to null, taps are swallowed.
        onItemClickListener = listener;
    }
}
