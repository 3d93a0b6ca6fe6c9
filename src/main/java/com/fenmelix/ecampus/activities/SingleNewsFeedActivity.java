/*
 * Shows one news-feed post passed in through the launching Intent and lets the user add comments
 * to it. onCreate reads the serialized post and its comment list from the Intent extras, fills the
 * header views, renders the post's HTML in a WebView and hands the shared comments list to a
 * RecyclerView adapter. The add button posts the trimmed text through ApiClient. The reply arrives
 * later in onResponseReceived, which appends the returned comment to that same list and refreshes
 * the count. The attachment icon forwards the post's files and images to AttachmentActivity.
 */
package com.fenmelix.ecampus.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.NewsFeeds;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import utils.AppUtils;
import utils.DateUtils;
import utils.Logger;
import app.network.ApiClient;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleNewsFeedActivity extends AppCompatActivity implements ApiClient.ResponseListener  {

    /**
     * Set to true once the server returns a newly posted comment.
     */
    private boolean commentPosted = false;
    private ApiClient apiClient;
    private CommentAdapter commentAdapter;
    private NewsFeeds.Datum newsFeed;
    private WebView contentWebView;
    private CircleImageView userImageView;
    private TextView userNameView;
    private EditText commentEditText;
    private TextView timeView;
    /**
     * The backing list is shared with commentAdapter by reference, so anything added here shows up
     * in the list after notifyDataSetChanged.
     */
    private ArrayList<NewsFeeds.Comment> comments = new ArrayList<>();
    private TextView commentCountView;
    private Context context;
    /**
     * Id of the displayed post, copied from newsFeed in onCreate and sent as feedId with every new
     * comment.
     */
    private int feedId;
    private ImageView attachmentImageView;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_news_feeds_activity);
        context = this;

        // The activity registers itself as the listener, so every ApiClient reply for this screen
        // lands in onResponseReceived.
        apiClient = new ApiClient();
        apiClient.setResponseListener(this);

        Toolbar toolbar = findViewById(R.id.mainToolBar);
        ImageView userImage = findViewById(R.id.userImage);
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first so that getSupportActionBar returns the
        // toolbar-backed bar; requireNonNull throws at once if there is none.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Loads the signed-in user's image from the session into the toolbar avatar, using
        // campus_logo while loading and on error.
        Glide.with(context).load(ECampusAppController.getUserSession().getUser().getImage())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.campus_logo)
                        .error(R.drawable.campus_logo)).into(userImage);

        RecyclerView recyclerView = findViewById(R.id.rvMore);
        contentWebView = findViewById(R.id.newsWebView);
         attachmentImageView = findViewById(R.id.attechmentImage);
        userImageView = findViewById(R.id.newsUserImage);
        userNameView = findViewById(R.id.userName);
        commentCountView = findViewById(R.id.textCommentCount);
        timeView = findViewById(R.id.textTime);
        commentEditText = findViewById(R.id.editComment);

        // The adapter keeps the same list instance as the comments field, not a copy.
        commentAdapter = new CommentAdapter(context, comments);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(commentAdapter);

        if (getIntent() != null) {

            // The post must have been put under the key news_feed as a serialized NewsFeeds.Datum;
            // if that extra is absent, newsFeed is null and the next line throws
            // NullPointerException.
            newsFeed = (NewsFeeds.Datum) getIntent().getSerializableExtra("news_feed");
            feedId = newsFeed.getId();
            userNameView.setText(newsFeed.getFirstName() + " " + newsFeed.getLastName());
            timeView.setText(DateUtils.format(newsFeed.getTime(), DateUtils.DateFormat.DD_MM_YYYY));
            RequestOptions options = new RequestOptions().placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo);
            // The avatar URL is the public root concatenated with the post's relative profile
            // image path.
            Glide.with(context).applyDefaultRequestOptions(options)
                    .load(ApiClient.getPublicRoot() + newsFeed.getProfileImage()).into(userImageView);
            contentWebView.getSettings().setJavaScriptEnabled(true);
            // JavaScript is enabled so scripts in the post HTML can run; an empty base URL renders
            // the content string directly as UTF-8 HTML.
            contentWebView.loadDataWithBaseURL("", newsFeed.getContent(), "text/html", "UTF-8", "");
            contentWebView.setBackgroundColor(Color.TRANSPARENT);
            // The initial count comes from the post's own comment list, while the rows come from
            // the separate comment extra, so the two can differ until a new comment is posted and
            // the count switches to comments.size().
            commentCountView.setText(getString(R.string.comment_count, String.valueOf(newsFeed.getComments().size())));

            // Unchecked cast: the comment extra must be a serialized List of NewsFeeds.Comment,
            // and addAll throws if it is missing.
            comments.addAll((List<NewsFeeds.Comment>) getIntent().getSerializableExtra("comment"));
            commentAdapter.notifyDataSetChanged();

            // Attachment icon is only shown when the feed has images or files
            if(newsFeed.getImages().isEmpty()&&newsFeed.getFiles().isEmpty()){
                attachmentImageView.setVisibility(View.GONE);
            }else {
                attachmentImageView.setVisibility(View.VISIBLE);
            }
        }

        // Checks the input, then starts an asynchronous POST; the result, including hiding the
        // progress dialog, is handled in onResponseReceived.
        findViewById(R.id.btnAddComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Blank or whitespace-only input only shows a toast, and nothing is sent.
                    if (commentEditText.getText().toString().trim().isEmpty() || commentEditText.getText().toString().trim().startsWith(" ")) {

                        AppUtils.showToast(context, R.string.enter_your_comment);
                    } else {
                        // Offline, the request is never built and the typed text is kept.
                        if (apiClient.isOnline()) {
                            AppUtils.showProgress(context);
                            // All body values are strings, for example feedId 42 becomes "42" and
                            // disabled becomes "true".
                            HashMap<String, String> body = new HashMap<>();
                            body.put("comment", commentEditText.getText().toString().trim());
                            body.put("disabled", String.valueOf(true));
                            body.put("feedId", String.valueOf(feedId));
                            // The endpoint name passed here is the one onResponseReceived compares
                            // against to recognise the reply.
                            apiClient.postObject(Request.Method.POST, new JSONObject(body), "post-news-feed-comment", JSONObject.class);
                        } else {
                            AppUtils.showToast(context, R.string.internet_connection);
                        }

                    }

                } catch (Exception e) {
                    // Any exception thrown while building or sending the request is only logged.
                    Logger.log("Exception, ", e.getMessage());
                }

            }
        });

        // Opens the attachment screen with the feed's files and/or images

        attachmentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // With both lists non-empty, both extras are sent; otherwise only the non-empty
                // one is sent. The icon is hidden when both are empty, so these three branches
                // cover every case in which it can be tapped.
                if(newsFeed.getFiles().size() !=0&& newsFeed.getImages().size() !=0){
                    intent = new Intent(context, AttachmentActivity.class).
                            putExtra("file", (Serializable) newsFeed.getFiles()).
                            putExtra("image", (Serializable) newsFeed.getImages());
                    startActivity(intent);
                }else if(newsFeed.getFiles().size() ==0)
                {
                    intent= new Intent(context, AttachmentActivity.class).
                            putExtra("image", (Serializable) newsFeed.getImages());
                    startActivity(intent);
                } else if(newsFeed.getImages().size() ==0) {
                    intent= new Intent(context, AttachmentActivity.class).
                            putExtra("file", (Serializable) newsFeed.getFiles());
                    startActivity(intent);
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so each menu event counts as handled.
        return true;
    }

    @Override
    public void onResponseReceived(Object response, String endPoint, VolleyError error) {

        AppUtils.hideProgress();
        // Only a JSONObject reply from post-news-feed-comment is parsed as a new comment; an
        // ApiClient.ApiResponse is treated as a message to show.
        if (endPoint.equals("post-news-feed-comment") && response instanceof JSONObject) {

            try {
                JSONObject jsonObject = (JSONObject) response;
                Gson gson = new Gson();
                // Expects the new comment as the first element of the data array, as in
                // {"data":[{...}]}, and Gson maps that element onto NewsFeeds.Comment.
                NewsFeeds.Comment comment = gson.fromJson(jsonObject.getJSONArray("data").get(0).toString(), NewsFeeds.Comment.class);
                comments.add(comment);
                commentAdapter.notifyDataSetChanged();
                commentEditText.setText("");
                // From here on, the count is derived from the shown rows rather than from the
                // post's original list.
                commentCountView.setText(getString(R.string.comment_count, String.valueOf(comments.size())));
                commentPosted = true;
            } catch (JSONException e) {
                // A missing or malformed data array is printed and shown as a toast; the typed
                // text stays in the box because setText("") was never reached.
                e.printStackTrace();
                AppUtils.showToast(context, e.getMessage());
            }
        } else if (response instanceof ApiClient.ApiResponse) {
            AppUtils.showToast(context, ((ApiClient.ApiResponse) response).getMessage());
        }
    }

    /**
     * Binds each comment to an item_user_comments row with avatar, date, name and text.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

        private Context context;
        private List<NewsFeeds.Comment> comments;

        /**
         * Keeps the caller's list reference, so rows always reflect the activity's comments field.
         */
        CommentAdapter(Context context, List<NewsFeeds.Comment> comments) {
            this.context = context;
            this.comments = comments;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_user_comments, viewGroup, false));
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(CommentViewHolder viewHolder, final int position) {
            NewsFeeds.Comment comment = comments.get(position);
            // The avatar URL is the public root plus the comment's relative profile image path,
            // with campus_logo shown while it loads.
            Glide.with(context).load(ApiClient.getPublicRoot() + comment.getProfileImage())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.campus_logo)
                            .placeholder(R.drawable.campus_logo))
                    .into(viewHolder.userImageView);
            viewHolder.dateTextView.setText(DateUtils.format(comment.getTime(), DateUtils.DateFormat.DD_MM_YYYY));
            viewHolder.nameTextView.setText(comment.getFirstName() + " " + comment.getLastName());
            viewHolder.commentTextView.setText(comment.getComment());
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        /**
         * Looks up the row's views once when the row is inflated, so binding a row does no
         * findViewById calls.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder {

            CircleImageView userImageView;
            TextView commentTextView;
            TextView dateTextView;
            TextView nameTextView;

            CommentViewHolder(View view) {
                super(view);
                userImageView = view.findViewById(R.id.userImage);
                commentTextView = view.findViewById(R.id.textComment);
                dateTextView = view.findViewById(R.id.textCommentDate);
                nameTextView = view.findViewById(R.id.textUserName);
            }


        }


    }
}
