/*
 * Home dashboard that asks the server for get-latest-content each time it becomes visible to the
 * user. From the reply it shows at most one news feed item, one message and the next lecture,
 * since only the first element of each array is used. loadLatestContent swaps the content layout
 * for a progress bar and sends the request. onResponseReceived is called back through the listener
 * registered in onCreate; it swaps the views back, clears the two row containers and rebuilds
 * them. addNewsFeedView and addMessageView each inflate one row, bind it from a Gson-parsed model
 * and attach click handlers that open detail or attachment screens. The view fields are set in
 * onCreateView and read by every later step.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.network.ApiClient;
import utils.AppUtils;
import utils.DateUtils;
import utils.Logger;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.AttachmentActivity;
import com.fenmelix.ecampus.activities.SingleMessageViewActivity;
import com.fenmelix.ecampus.activities.SingleNewsFeedActivity;
import com.fenmelix.ecampus.models.MessageInbox;
import com.fenmelix.ecampus.models.NewsFeeds;
import com.fenmelix.ecampus.models.realm.LecturesRealm;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.VolleyError;

public class HomeFragment extends Fragment implements ApiClient.ResponseListener {

    private LinearLayout newsContainer;
    private LinearLayout messageContainer;
    private Context context;
    /**
     * One client per fragment. onCreate sets its listener to this fragment, so replies to
     * getRequest arrive in onResponseReceived.
     */
    private ApiClient networkRequest = new ApiClient();
    private LinearLayout lectureContainer;
    private TextView lectureDetails;
    private TextView messageText;
    private RelativeLayout contentLayout;
    private ProgressBar progressView;
    /**
     * These two sections are set visible or gone depending on whether the reply's message and
     * newsfeed arrays are empty. The rows themselves go into messageContainer and newsContainer.
     */
    private LinearLayout messageSection;
    private LinearLayout newsSection;

    /**
     * Builds one news feed row from a parsed item and appends it to newsContainer.
     * onResponseReceived calls it only with the first element of the reply's newsfeed array.
     */
    private void addNewsFeedView(final NewsFeeds.Datum newsFeed) {
        //get layout inflater service
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //inflate the layout using inflater object
        View itemView = inflater.inflate(R.layout.item_news_feeds, null);

        // Every view below comes from the freshly inflated row, not the fragment layout, so each
        // call binds its own independent set.
        WebView webView = itemView.findViewById(R.id.newsWebView);
        ImageView attachmentImage = itemView.findViewById(R.id.attechmentImage);
        ImageView feedImage = itemView.findViewById(R.id.feedImage);
        CircleImageView userImage = itemView.findViewById(R.id.userImage);
        TextView userName = itemView.findViewById(R.id.userName);
        TextView textTime = itemView.findViewById(R.id.textTime);
        TextView bodyText = itemView.findViewById(R.id.bodyTextView);
        TextView commentText = itemView.findViewById(R.id.textCommentCount);
        TextView attachmentText = itemView.findViewById(R.id.textAttachCount);

        userName.setText(newsFeed.getFirstName() + " " + newsFeed.getLastName());
        textTime.setText(DateUtils.format(newsFeed.getTime(), DateUtils.DateFormat.DD_MM_YYYY_HH_MM_A));

        // The profile image URL is the public root joined to the feed's relative image path.
        // campus_logo is shown while loading and on failure.
        Glide.with(context).applyDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo)).load(ApiClient.getPublicRoot() + newsFeed.getProfileImage()).into(userImage);

        // The content is rendered twice: as HTML in the WebView, with JavaScript off and an empty
        // base URL, and again as text in bodyText below.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadDataWithBaseURL("", newsFeed.getContent(), "text/html", "UTF-8", "");
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Content containing the substring html is parsed as HTML after each newline becomes a
        // newline plus a space. Anything else is shown as plain text. For example, a\nb with no
        // html in it is shown unchanged.
        bodyText.setText(newsFeed.getContent().contains("html") ? Html.fromHtml(newsFeed.getContent().replace("\n", "\n ")) : newsFeed.getContent());

        // The row shows only the first image. With no images the view is set to GONE, so it takes
        // no space in the row.
        if (newsFeed.getImages().size() != 0) {
            Glide.with(context).load(ApiClient.getPublicRoot() + newsFeed.getImages().get(0).getPath())
                    .apply(new RequestOptions().placeholder(R.drawable.ecampus_logo).error(R.drawable.ecampus_logo)).into(feedImage);
        } else {
            feedImage.setVisibility(View.GONE);
        }

        // The label counts images and files together and picks the singular string only for a
        // total of exactly one. Example: 1 image and 0 files gives attachment_count with 1; 2
        // images and 1 file gives attachments_count with 3.
        if (newsFeed.getImages().isEmpty() && newsFeed.getFiles().isEmpty()) {
            attachmentText.setVisibility(View.GONE);
        } else {
            attachmentText.setText((newsFeed.getImages().size() + newsFeed.getFiles().size()) == 1 ? getString(R.string.attachment_count, String.valueOf(newsFeed.getFiles().size() + newsFeed.getImages().size())) : getString(R.string.attachments_count, String.valueOf(newsFeed.getFiles().size() + newsFeed.getImages().size())));
        }
        commentText.setText(getString(R.string.comment_count, String.valueOf(newsFeed.getComments().size())));

        //listener of single item
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkRequest.isOnline()) {
                    startActivity(new Intent(context, SingleNewsFeedActivity.class).putExtra("news_feed", newsFeed).putExtra("comment", (Serializable) newsFeed.getComments()));
                } else {
                    AppUtils.showToast(context, R.string.internet_connection);
                }
            }
        });

        // The comment label opens the same screen. It only gets a click handler when there is at
        // least one comment.
        if (newsFeed.getComments().size() != 0) {
            commentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkRequest.isOnline()) {
                        startActivity(new Intent(context, SingleNewsFeedActivity.class).putExtra("news_feed", newsFeed).putExtra("comment", (Serializable) newsFeed.getComments()));
                    } else {
                        AppUtils.showToast(context, R.string.internet_connection);
                    }
                }
            });
        }

        // Routing works as follows. With both files and images present, both lists are sent. With
        // no files, only the image list is sent. With files and no images, only the file list is
        // sent. All of this happens only when online.
        attachmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkRequest.isOnline()) {
                    if (newsFeed.getFiles().size() != 0 && newsFeed.getImages().size() != 0) {//both image and file available
                        startActivity(new Intent(context, AttachmentActivity.class).putExtra("file", (Serializable) newsFeed.getFiles()).putExtra("image", (Serializable) newsFeed.getImages()));
                    } else {
                        if (newsFeed.getFiles().size() == 0) {
                            startActivity(new Intent(context, AttachmentActivity.class).putExtra("image", (Serializable) newsFeed.getImages()));
                        } else {
                            if (newsFeed.getImages().size() != 0) ;
                            else {
                                startActivity(new Intent(context, AttachmentActivity.class).putExtra("file", (Serializable) newsFeed.getFiles()));
                            }
                        }
                    }
                } else {
                    AppUtils.showToast(context, R.string.internet_connection);
                }
            }
        });

        // Same routing as the attachment label, but without the online check.
        attachmentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newsFeed.getFiles().size() != 0 && newsFeed.getImages().size() != 0) {
                    //both image and file available
                    startActivity(new Intent(context, AttachmentActivity.class).putExtra("file", (Serializable) newsFeed.getFiles()).putExtra("image", (Serializable) newsFeed.getImages()));
                } else {
                    if (newsFeed.getFiles().size() == 0) {
                        startActivity(new Intent(context, AttachmentActivity.class).putExtra("image", (Serializable) newsFeed.getImages()));
                    } else {
                        if (newsFeed.getImages().size() != 0) ;
                        else {
                            startActivity(new Intent(context, AttachmentActivity.class).putExtra("file", (Serializable) newsFeed.getFiles()));
                        }
                    }
                }
            }
        });

        // The row is attached only here. It was inflated with a null parent, so newsContainer
        // supplies its layout params.
        newsContainer.addView(itemView);
    }

    /**
     * The activity is kept as the context for inflation, Glide and toasts. The listener is
     * registered here, before any request can be sent.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        networkRequest.setResponseListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views. Loading is left to setUserVisibleHint.
        View layout = inflater.inflate(R.layout.home_fragment, container, false);

        messageContainer = layout.findViewById(R.id.llMessage);
        messageText = layout.findViewById(R.id.messageText);
        newsContainer = layout.findViewById(R.id.llNews);
        lectureContainer = layout.findViewById(R.id.rlLecture);
        messageSection = layout.findViewById(R.id.rvMessage);
        newsSection = layout.findViewById(R.id.rlNews);

        lectureDetails = layout.findViewById(R.id.textLectureDetails);
        contentLayout = layout.findViewById(R.id.rvLayout);
        progressView = layout.findViewById(R.id.progressView);

        return layout;
    }

    /**
     * Builds one inbox row from the first message in the reply and appends it to messageContainer.
     */
    private void addMessageView(final MessageInbox.Response response) {
        //get layout inflater service
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //inflate the layout using inflater object
        View itemView = inflater.inflate(R.layout.item_message_view, null);

        TextView textTime = itemView.findViewById(R.id.textTime);
        TextView textSubject = itemView.findViewById(R.id.textSubject);
        ImageView userImage = itemView.findViewById(R.id.userImage);
        TextView userName = itemView.findViewById(R.id.userName);
        ImageView imageStarred = itemView.findViewById(R.id.imageStarred);
        ImageView attachmentImage = itemView.findViewById(R.id.attachmentImage);
        View bottomView = itemView.findViewById(R.id.bottomView);

        // The star and bottom view are hidden in this summary row.
        imageStarred.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);


        textTime.setText(DateUtils.format(response.getUpdatedOn(), DateUtils.DateFormat.DD_MM_YYYY_HH_MM_A));
        userName.setText(response.getSenders().getFullName());
        textSubject.setText(response.getInfo().getSubject());
        imageStarred.setImageResource(response.getInfo().getStarStatus() == 1 ? R.drawable.ic_star : R.drawable.ic_star_border);

        // An attachment flag of exactly 1 shows the attachment icon; any other value hides it.
        if (response.getInfo().getAttachment() == 1) {
            attachmentImage.setVisibility(View.VISIBLE);
        } else {
            attachmentImage.setVisibility(View.GONE);
        }

        // The sender's image is loaded from the public root joined to their profile image path,
        // with campus_logo as placeholder and error image.
        Glide.with(context).load(ApiClient.getPublicRoot() + response.getSenders().getProfileImage())
                .apply(new RequestOptions().placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo)).into(userImage);

        //listener of single item
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkRequest.isOnline()) {
                    startActivity(new Intent(context, SingleMessageViewActivity.class).putExtra("thread_id", response.getThreadId()));
                } else {
                    AppUtils.showToast(context, R.string.internet_connection);
                }
            }
        });

        messageContainer.addView(itemView);
    }

    /**
     * Reloads content every time the fragment is reported visible, so returning to it fetches
     * again. A false hint does nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            loadLatestContent();
        }
    }

    /**
     * Shows the progress bar in place of the content before sending, so the reply handler must
     * restore both views. onResponseReceived checks for the tag get-latest-content, the same
     * string passed here.
     */
    private void loadLatestContent() {
        try {
            if (networkRequest.isOnline()) {
                progressView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                networkRequest.getRequest(Request.Method.GET, "get-latest-content", JSONObject.class);
            } else {
                AppUtils.showToast(context, R.string.internet_connection);
            }
        } catch (Exception e) {
            // Any exception from the request setup is logged with its message only.
            Logger.log("Exception, ", e.getMessage());
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResponseReceived(Object response, String tag, VolleyError error) {
        // A reply that arrives after the fragment has left its activity is ignored, as are other
        // tags. An error reply gives the content back and shows the server's message.
        if (tag.equals("get-latest-content") && response instanceof JSONObject && isAdded()) {
            // Progress and content are swapped back first. Both containers are cleared before
            // adding, so repeated visits replace the rows instead of stacking them.
            try {
                progressView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);

                messageContainer.removeAllViews();
                newsContainer.removeAllViews();

                // All three arrays are read with getJSONArray, which throws JSONException when a
                // key is missing. That exception is caught below, after the containers have
                // already been cleared.
                JSONArray newsFeeds = ((JSONObject) response).getJSONArray("newsfeed");
                JSONArray messages = ((JSONObject) response).getJSONArray("message");
                JSONArray lecture = ((JSONObject) response).getJSONArray("lecture");

                // Example: a newsfeed array of three items with an empty message array shows only
                // the first feed item and hides the message section.
                if (newsFeeds.length() != 0) {
                    addNewsFeedView(new Gson().fromJson(newsFeeds.get(0).toString(), NewsFeeds.Datum.class));
                    newsSection.setVisibility(View.VISIBLE);
                } else {
                    newsSection.setVisibility(View.GONE);
                }

                if (messages.length() != 0) {
                    addMessageView(new Gson().fromJson(messages.get(0).toString(), MessageInbox.Response.class));
                    messageSection.setVisibility(View.VISIBLE);
                } else {
                    messageSection.setVisibility(View.GONE);
                }

                if (lecture.length() != 0) {
                    lectureContainer.setVisibility(View.VISIBLE);
                    // The first lecture entry is treated as the next lecture. Its start and end
                    // times are formatted with HH_12 and placed, together with the subject name
                    // and room, into next_lecture_text.
                    LecturesRealm nextLecture = new Gson().fromJson(lecture.get(0).toString(), LecturesRealm.class);
                    String startTime = DateUtils.format(nextLecture.getStart_time(), DateUtils.DateFormat.HH_12);
                    String endTime = DateUtils.format(nextLecture.getEnd_time(), DateUtils.DateFormat.HH_12);

                    lectureDetails.setText(getString(R.string.next_lecture_text, nextLecture.getSubject_name(),startTime,endTime,nextLecture.getRoom()));
                } else {
                    lectureContainer.setVisibility(View.GONE);
                }

                // The empty-state text is hidden when any section has content, and shown again
                // when none has.
                if(lecture.length()!=0 || messages.length()!=0 || newsFeeds.length()!=0){
                    messageText.setVisibility(View.GONE);
                } else {
                    messageText.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (tag.equals("get-latest-content") && response instanceof ApiClient.ApiResponse) {
            progressView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            AppUtils.showToast(context, ((ApiClient.ApiResponse) response).getMessage());
        }
    }
}
