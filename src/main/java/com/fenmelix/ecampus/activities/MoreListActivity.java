/*
 * Shows a read-only list of comments passed in the "comment" intent extra, under a toolbar with
 * the signed-in user's avatar and an up arrow. onCreate attaches CommentAdapter to an empty list,
 * then fills that same list from the intent and notifies the adapter. The inner adapter binds each
 * comment's avatar, date, full name and text into rows of item_user_comments.
 */
package com.fenmelix.ecampus.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.NewsFeeds;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import utils.DateUtils;

import app.network.ApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MoreListActivity extends AppCompatActivity {

    private Context context;
    /**
     * The adapter holds this same list object, so items added here appear once the adapter is
     * notified.
     */
    private ArrayList<NewsFeeds.Comment> comments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_list_layout);
        context = this;

        Toolbar toolbar = findViewById(R.id.mainToolBar);
        ImageView userImage = findViewById(R.id.userImage);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Throws NullPointerException if no action bar is present; setSupportActionBar above
        // supplies one from the toolbar.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The campus logo is shown while the image loads and if loading fails.
        Glide.with(context).load(ECampusAppController.getUserSession().getUser().getImage()).
                apply(new RequestOptions().
                        placeholder(R.drawable.campus_logo).
                        error(R.drawable.campus_logo)).
                into(userImage);

        RecyclerView rvMore = findViewById(R.id.rvMore);
        RecyclerView.Adapter commentAdapter = new CommentAdapter(context, comments);

        rvMore.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        rvMore.setAdapter(commentAdapter);

        if (getIntent() != null) {

            // The unchecked cast trusts the extra. If the extra is absent, getSerializableExtra
            // returns null and addAll throws NullPointerException.
            comments.addAll((List<NewsFeeds.Comment>) getIntent().getSerializableExtra("comment"));
            // Needed because the adapter was attached while the list was still empty.
            commentAdapter.notifyDataSetChanged();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {

            super.onBackPressed();

        }

        // Returns true for every item, so this activity consumes all menu selections.
        return true;
    }

    private class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

        private Context context;
        private List<NewsFeeds.Comment> comments;

        /**
         * Keeps a reference to the caller's list, not a copy, so changes made by the activity are
         * what getItemCount and onBindViewHolder see.
         */
        CommentAdapter(Context context, List<NewsFeeds.Comment> comments) {

            this.context = context;
            this.comments = comments;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(CommentViewHolder holder, int i) {

            NewsFeeds.Comment comment = comments.get(i);

            // The profile image path is relative and is prefixed with ApiClient's public root to
            // form the URL.
            Glide.with(context).load(
                    ApiClient.getPublicRoot() + comment.getProfileImage()).
                    apply(new RequestOptions().
                            placeholder(R.drawable.campus_logo).
                            placeholder(R.drawable.campus_logo)).
                    into(holder.profileImage);

            // DateUtils turns the comment time into the DD_MM_YYYY pattern.
            holder.commentDate.setText(DateUtils.format(comment.getTime(), DateUtils.DateFormat.DD_MM_YYYY));
            // The shown name is the first name, a space, then the last name.
            holder.userName.setText(comment.getFirstName() + " " + comment.getLastName());
            holder.commentText.setText(comment.getComment());

        }

        @Override
        public CommentAdapter.CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_user_comments, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        /**
         * Looks up the row's views once, so binding only sets their content.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder {

            CircleImageView profileImage;
            TextView userName, commentDate, commentText;

            CommentViewHolder(View itemView) {

                super(itemView);
                profileImage = itemView.findViewById(R.id.userImage);
                commentText = itemView.findViewById(R.id.textComment);
                commentDate = itemView.findViewById(R.id.textCommentDate);
                userName = itemView.findViewById(R.id.textUserName);

            }
        }
    }

}
