/*
 * Shows comments in a RecyclerView, one card per CommentItem in comments, which starts empty. The
 * current user's ID is read from preferences once, in the constructor, and a comment's delete
 * button is shown only when its userId matches that ID. Tapping delete leaves the list unchanged.
 * It passes the comment's user, comment and reply IDs to the host context, which must implement
 * CommentDeleteListener.
 */
package app.zalvodor.starhome;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter{
	protected ArrayList<CommentItem> comments;
	private int currentUserId = 0;
	private Context host;

	CommentAdapter(Context host){
		this.host = host;
		comments = new ArrayList<CommentItem>();

		AppSettings.loadSettings();
		// AppSettings.prefs must already be set, as BaseActivity.initPrefs does. A missing User_ID
		// gives 0, so only comments with userId 0 would show delete.
		currentUserId = AppSettings.prefs.getInt("User_ID", 0);
	}
	
	@Override
	public int getItemCount() {
		return comments.size();
	}

        public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView nameText , commentText, deleteButton, dateText;
            CommentViewHolder (View itemView) {
                super(itemView);

                nameText = (TextView) itemView.findViewById(R.id.cvcv_namapelang_tv);
                commentText = (TextView) itemView.findViewById(R.id.cvcv_comment_tv);
                deleteButton = (TextView)itemView.findViewById(R.id.cvcv_commentdel_tv);
                dateText = (TextView)itemView.findViewById(R.id.cvcv_inputdatetime_tv);

                deleteButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The position is read at click time, so it matches the current list even after
                // rows move. The host cast throws ClassCastException unless the host implements
                // CommentDeleteListener.
                int pos = getAdapterPosition();

                ((CommentDeleteListener) host).onDeleteComment(comments.get(pos).userId, comments.get(pos).commentId, comments.get(pos).replyId);
            }
        }

	public CommentViewHolder createCommentHolder(ViewGroup viewGroup, int viewType) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_commentview, viewGroup, false);
		CommentViewHolder cvh = new CommentViewHolder(v);
		return cvh;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// There is only one view type, so every holder is a CommentViewHolder.
		bindComment((CommentViewHolder) holder, position);
	}

	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void bindComment(CommentViewHolder holder, int position) {
		holder.nameText.setText(comments.get(position).customerName);
		holder.commentText.setText(comments.get(position).comment);
		holder.dateText.setText(comments.get(position).inputDateTime);
		
		// Both branches set visibility, because a recycled holder keeps the previous row's
		// visibility otherwise.
		if (currentUserId == comments.get(position).userId)
			holder.deleteButton.setVisibility(View.VISIBLE);
		else
			holder.deleteButton.setVisibility(View.GONE);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createCommentHolder(viewGroup, viewType);
	}

	public interface CommentDeleteListener {
		void onDeleteComment(int userID, int commentID, int replyID);
	}

}
