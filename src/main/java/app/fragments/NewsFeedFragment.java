/*
 * Shows a paged news feed: a horizontal strip of three filter entries sits above a vertical list
 * that is filled ten items at a time from the "get-feeds" POST request. Loading starts when the
 * page becomes visible in setUserVisibleHint. A scroll listener asks for the next page once the
 * last row is visible and fewer than totalCount items are held, and filterFeeds empties the list
 * and restarts at page 1 with a new filter value. Every response returns through
 * onResponseReceived, which hides the shimmer placeholders, appends the new items, records
 * totalCount and clears loadingMore. The inner adapter shows a single refresh row while the list
 * is empty.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.AttachmentActivity;
import com.fenmelix.ecampus.activities.ComposeNewsFeedActivity;
import com.fenmelix.ecampus.activities.SingleNewsFeedActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.NewsFeeds;
import com.fenmelix.ecampus.models.Weeks;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import app.network.ApiClient;

import loading.LoadingIndicator;
import loading.LoadMoreBuilder;
import adapters.WeekAdapter;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import utils.AppUtils;
import utils.DateUtils;
import utils.Logger;

/**
 * A simple {@link Fragment} subclass.
 */
public class NewsFeedFragment extends Fragment implements ApiClient.ResponseListener {

    /**
     * Matches the id of the "ALL" entry built in onCreateView. As a constant it can serve as a
     * case label in resolveFilter.
     */
    private final int filterAll = 1;
    /**
     * Request codes for the compose screen and the single-feed screen opened with
     * startActivityForResult.
     */
    private final int composeRequestCode = 880;
    private final int singleFeedRequestCode = 767;

    /**
     * The hosting activity. It also serves as the context for both adapters and for toasts.
     */
    private Context activity;
    /**
     * Value sent as "filterBy". resolveFilter sets it to "blank", "TPO" or "REST", and it starts
     * as "blank", which is the same as ALL.
     */
    private String filterBy = "blank";
    /**
     * Server count from the latest feed response. It stays 0 until the first response, and the
     * scroll check compares the list size against it.
     */
    private int totalCount;
    /**
     * Set by the first feed response. While it is false, each visible event starts a full load
     * with shimmer.
     */
    private boolean feedsLoaded = false;
    /**
     * Written on every scroll event and read one second later by the delayed runnable, which
     * therefore sees the values from the latest scroll.
     */
    private int itemCount, lastVisiblePosition;
    /**
     * Marks that the shimmer was shown for a load; the next response of any kind hides the shimmer
     * and clears this flag.
     */
    private boolean refreshing = false;
    private RecyclerView feedList;
    private LinearLayoutManager layoutManager;
    /**
     * Set once a next-page request goes out while online, and cleared when a feed or error
     * response arrives. While it is set, further scroll events request no more pages.
     */
    private boolean loadingMore;
    private NewsFeedAdapter adapter;
    private RelativeLayout loadMoreLayout;
    private LoadingIndicator shimmerController;
    /**
     * A single client whose listener is this fragment, so every request made here comes back to
     * onResponseReceived.
     */
    private ApiClient api = new ApiClient();
    /**
     * One-based page index. Each scroll-triggered load increments it (a refused one takes it
     * back), and filterFeeds resets it to 1.
     */
    private int pageNo = 1;
    /**
     * The same list instance is handed to the adapter. Adding items here and then notifying the
     * adapter is how rows appear.
     */
    private ArrayList<NewsFeeds.Datum> feeds = new ArrayList<>();
    private ArrayList<Weeks> weeks = new ArrayList<>();

    public NewsFeedFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Registered before any view or request exists, so the first response already has a
        // listener.
        api.setResponseListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.news_feed_fragment, container, false);

        RecyclerView newsWeek = view.findViewById(R.id.newsCategory);
        feedList = view.findViewById(R.id.rvNews);
        loadMoreLayout = view.findViewById(R.id.loadMoreLayout);

        // Cleared first because onCreateView can run again on the same instance, and the field
        // would otherwise collect duplicate entries.
        weeks.clear();
        // Ids 1 to 3 are the selections resolveFilter understands: 1 gives "blank", 2 gives "TPO"
        // and 3 gives "REST". ALL starts selected, matching the initial filterBy.
        weeks.add(new Weeks(1, "ALL", true));
        weeks.add(new Weeks(2, "T & P", false));
        weeks.add(new Weeks(3, "OTHERS", false));

        WeekAdapter weekAdapter = new WeekAdapter(activity, weeks, 3);
        newsWeek.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        newsWeek.setAdapter(weekAdapter);

        // The adapter is built over the shared feeds list, not over a copy of it.
        adapter = new NewsFeedAdapter(activity, feeds);

        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        // Wraps the list with five shimmering placeholder rows of item_dammy_news. A response with
        // refreshing set hides them.
        shimmerController = LoadMoreBuilder.bind(feedList)
                .adapter(adapter)
                .load(R.layout.item_dammy_news)
                .shimmer(true)
                .angle(20)
                .color(R.color.color_white_transparent)
                .frozen(false)
                .duration(1200)
                .count(5)
                .show();

        // The scroll listener reads layoutManager for its counts, so this same instance must be
        // the one attached to the list.
        feedList.setLayoutManager(layoutManager);
        feedList.setAdapter(adapter);

        view.findViewById(R.id.floatCompose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compose opens only while online; offline shows a toast.
                if (api.isOnline()) {
                    startActivityForResult(new Intent(activity, ComposeNewsFeedActivity.class), composeRequestCode);
                } else {
                    AppUtils.showToast(activity, R.string.internet_connection);
                }
            }
        });

        // A page shown before its view was built loads now.
        if (getUserVisibleHint()) setUserVisibleHint(true);
        // The filter strip and the feed list are both set up by this point.
        return view;
    }

    /**
     * Maps a selection id to the server filter value. As a side effect it shows the shimmer and
     * sets refreshing, so the next response hides the shimmer. Example: 2 gives "TPO", while an
     * unknown id such as 4 keeps "blank".
     */
    private String resolveFilter(int filterSelection) {
        if(shimmerController != null){
            refreshing = true;
            shimmerController.show();
        }

        String filter = "blank";

        switch (filterSelection) {
            case filterAll:
                filter = "blank";
                break;
            case 2:
                filter = "TPO";
                break;
            case 3:
                filter = "REST";
                break;
        }
        return filter;
    }

    @Override
    public void onResponseReceived(Object result, final String tag, VolleyError error) {
        // Any response ends a refresh, whether it carries feeds or an error.
        if (refreshing) {
            if (shimmerController != null)
                shimmerController.hide();
            refreshing = false;
        }
        // The load-more bar is hidden for every response, including errors.
        loadMoreLayout.setVisibility(View.GONE);
        if (result instanceof NewsFeeds && tag.equals("get-feeds")) {
            // Only the new rows are announced. Example: with 10 held and 10 arriving,
            // notifyItemRangeInserted(10, 10) is called.
            int len = feeds.size();
            feeds.addAll(((NewsFeeds)result).getResponse().getData());
            adapter.notifyItemRangeInserted(len, feeds.size() - len);
            loadingMore = false;
            feedsLoaded = true;
            // Taken from each feed response, so a later page or a new filter can change the limit
            // that paging stops at.
            totalCount = ((NewsFeeds)result).getResponse().getCount();
        } else if (result instanceof ApiClient.ApiResponse) {
            // A refused next page is asked for again on the next scroll.
            if (loadingMore) pageNo--;
            loadingMore = false;
            AppUtils.showToast(activity, ((ApiClient.ApiResponse) result).getBody());
        }
    }

    /**
     * Posts the current filterBy and pageNo with a limit of 10 under the tag "get-feeds". Offline
     * it only shows a toast and sends nothing, and any exception is logged and then dropped.
     */
    private void loadFeeds(boolean showLoading) {
        try {
            if (api.isOnline()) {
                if (showLoading)
                    shimmerController.show();
                Map<String, String> params = new HashMap<>();
                params.put("filterBy", filterBy);
                params.put("limit", String.valueOf(10));
                params.put("pageNo", String.valueOf(pageNo));
                // Asking for NewsFeeds.class is what lets onResponseReceived recognise the result
                // with instanceof NewsFeeds.
                api.postObject(Request.Method.POST, new JSONObject(params), "get-feeds", NewsFeeds.class);
            } else {
                AppUtils.showToast(activity, R.string.internet_connection);
            }
        } catch (Exception e) {
            Logger.log("Exception, ", e.getMessage());
        }
    }

    /**
     * Runs when the pager changes this page's visibility and once more from onCreateView. Before
     * the view exists feedList is null and nothing happens.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && feedList != null) {
            // One listener per view: the one added on an earlier visit is replaced.
            feedList.clearOnScrollListeners();
            feedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Only recorded here; the decision to load is made one second later by the
                    // posted runnable.
                    itemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // Load the next page once the end of the list is reached
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runnables posted from scroll events run one at a time on the main
                            // thread. The first one that sends a request sets loadingMore, so the
                            // later ones queued by the same scroll skip.
                            if (!loadingMore) {
                                // The end counts as reached when the last visible position is the
                                // final item. Example: 10 items with last visible position 9 gives
                                // 10 <= 10, so a load starts.
                                if (itemCount <= lastVisiblePosition + 1) {
                                    // Paging stops once the list holds totalCount items. For
                                    // example, with a count of 25 it stops at 25.
                                    if (feeds.size() < totalCount) {
                                        // Incremented before the request, so loadFeeds asks for
                                        // the next page; offline no page is asked for or skipped.
                                        if (api.isOnline()) pageNo++;
                                        // loadFeeds checks the connection again itself, so offline
                                        // it only shows a toast.
                                        loadFeeds(false);

                                        if (api.isOnline()) {
                                            // Set only once a request has gone out. The feed or
                                            // error response clears it.
                                            loadingMore = true;
                                            loadMoreLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }
                    }, 1000);
                }
            });

            // Only the first visit loads with shimmer; later visits keep the feeds already held.
            if (!feedsLoaded) {
                refreshing = true;
                loadFeeds(true);
            }
        }
    }

    /**
     * Works only while online. resolveFilter shows the shimmer and sets refreshing, the held list
     * is emptied and the page goes back to 1, so the response refills the list from the start.
     */
    public void filterFeeds(int selectedFilter) {
        if (api.isOnline()) {
            filterBy = resolveFilter(selectedFilter);
            feeds.clear();
            pageNo = 1;
            loadFeeds(false);
            // Hides a load-more bar left showing from paging under the previous filter.
            loadMoreLayout.setVisibility(View.GONE);
        } else {
            AppUtils.showToast(ECampusAppController.getInstance(), R.string.internet_connection);
        }
    }

    /**
     * Shows one refresh row when the list is empty and one news row per item otherwise; the row
     * kind comes from getItemViewType.
     */
    private class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.BaseViewHolder> {

        /**
         * Only the difference between these two view-type ids matters; they are compared in
         * onCreateViewHolder and onBindViewHolder.
         */
        private final int refreshViewType = 988;
        private final int newsViewType = 897;
        private Context context;
        private List<NewsFeeds.Datum> items;

        NewsFeedAdapter(Context context, List<NewsFeeds.Datum> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType returns only these two types, so one of the cases always matches.
            switch (viewType) {
                case newsViewType:
                    return new NewsFeedViewHolder(LayoutInflater.from(context)
                            .inflate(R.layout.item_news_feeds, parent, false));

                case refreshViewType:
                    return new RefreshViewHolder(LayoutInflater.from(context)
                            .inflate(R.layout.refresh_layout, parent, false));
            }
            return null;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void onBindViewHolder(BaseViewHolder holder, final int position) {
            switch (holder.getItemViewType()) {
                case newsViewType:
                    ((NewsFeedViewHolder) holder).bind(items.get(position));
                    break;

                case refreshViewType:
                    RefreshViewHolder refreshViewHolder = (RefreshViewHolder) holder;
                    // When the list is empty while online, the row says no data and hides "try
                    // again". Offline it shows a connection error, and "try again" reloads with
                    // the shimmer.
                    if (api.isOnline()) {
                        refreshViewHolder.messageText.setText(AppUtils.getString(context, R.string.no_data_found));
                        refreshViewHolder.tryAgainText.setVisibility(View.GONE);
                    } else {
                        refreshViewHolder.messageText.setText(AppUtils.getString(context, R.string.connection_error));
                        refreshViewHolder.tryAgainText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                refreshing = true;
                                loadFeeds(true);
                            }
                        });
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // An empty list still reports one row, so the refresh row can show. Example: 0 items
            // gives 1 row, while 3 items give 3 rows.
            return items.size() == 0 ? 1 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row is of one type at a time, because the type depends only on whether the
            // list is empty.
            return items.size() == 0 ? refreshViewType : newsViewType;
        }

        class RefreshViewHolder extends BaseViewHolder {
            /**
             * Filled in onBindViewHolder according to the connection state.
             */
            TextView messageText, tryAgainText;

            RefreshViewHolder(View view) {
                super(view);

                messageText = view.findViewById(R.id.messageText);
                tryAgainText = view.findViewById(R.id.textTryAgain);
            }
        }

        /**
         * Holds the views for one feed item. bind fills them and sets up their click handling.
         */
        class NewsFeedViewHolder extends BaseViewHolder {

            private CircleImageView userImage;
            private WebView contentWebView;
            private TextView userName, timeText, bodyText, commentCountText, attachCountText;
            private ImageView attachmentImage, feedImage;

            NewsFeedViewHolder(View view) {
                super(view);

                contentWebView = view.findViewById(R.id.newsWebView);
                attachmentImage = view.findViewById(R.id.attechmentImage);
                userImage = view.findViewById(R.id.userImage);
                userName = view.findViewById(R.id.userName);
                feedImage = view.findViewById(R.id.feedImage);
                timeText = view.findViewById(R.id.textTime);
                commentCountText = view.findViewById(R.id.textCommentCount);
                bodyText = view.findViewById(R.id.bodyTextView);
                attachCountText = view.findViewById(R.id.textAttachCount);
            }

            /**
             * Fills every view from one item and sets click handlers that capture that item, so a
             * recycled holder gets fresh handlers on each bind.
             */
            @SuppressLint({"SetTextI18n", "SetJavaScriptEnabled"})
            void bind(final NewsFeeds.Datum datum) {

                userName.setText((datum.getFirstName() + " " + datum.getLastName()));
                timeText.setText(DateUtils.format(datum.getTime(), DateUtils.DateFormat.DD_MM_YYYY_HH_MM_A));

                // The profile image path is appended to the public root. The logo stands in while
                // loading and on error.
                Glide.with(context)
                        .setDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo))
                        .load(ApiClient.getPublicRoot() + datum.getProfileImage())
                        .into(userImage);

                // JavaScript is turned off before the HTML content is loaded into the WebView.
                contentWebView.getSettings().setJavaScriptEnabled(false);
                contentWebView.loadDataWithBaseURL("", datum.getContent(), "text/html", "UTF-8", "");
                contentWebView.setBackgroundColor(Color.TRANSPARENT);

                // Content that contains "html" is parsed with Html.fromHtml after each newline is
                // followed by a space; any other content is shown as plain text.
                if (datum.getContent().contains("html")) {
                    String body = datum.getContent();
                    Spanned spanned = Html.fromHtml(body.replace("\n", "\n "));
                    bodyText.setText(spanned);
                } else {
                    bodyText.setText(datum.getContent());
                }

                // Only the first image is previewed; the full set is opened through the attachment
                // handlers.
                if (datum.getImages().size() != 0) {
                    feedImage.setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(ApiClient.getPublicRoot() + datum.getImages().get(0).getPath())
                            .apply(new RequestOptions().placeholder(R.drawable.ecampus_logo).error(R.drawable.ecampus_logo))
                            .into(feedImage);

                } else {
                    feedImage.setVisibility(View.GONE);
                }

                //attachment size count
                if (datum.getImages().size() == 0 && datum.getFiles().size() == 0) {
                    attachCountText.setVisibility(View.GONE);
                } else {
                    // The singular string is used for a total of exactly 1 and the plural
                    // otherwise. Example: 2 images plus 1 file shows "3" with attachments_count.
                    if (datum.getImages().size() + datum.getFiles().size() == 1)
                        attachCountText.setText(getString(R.string.attachment_count, String.valueOf(datum.getFiles().size() + datum.getImages().size())));
                    else
                        attachCountText.setText(getString(R.string.attachments_count, String.valueOf(datum.getFiles().size() + datum.getImages().size())));

                    attachCountText.setVisibility(View.VISIBLE);
                }

                commentCountText.setText(getString(R.string.comment_count, String.valueOf(datum.getComments().size())));

                // Sends only the non-empty lists to AttachmentActivity. When both lists are empty,
                // the second branch runs and sends the empty image list.
                attachCountText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (api.isOnline()) {
                            if (datum.getFiles().size() != 0 && datum.getImages().size() != 0) {
                                startActivity(new Intent(context, AttachmentActivity.class)
                                        .putExtra("file", (Serializable) datum.getFiles())
                                        .putExtra("image", (Serializable) datum.getImages()));

                            } else if (datum.getFiles().size() == 0) {
                                startActivity(new Intent(context, AttachmentActivity.class).putExtra("image", (Serializable) datum.getImages()));

                            } else if (datum.getImages().size() == 0) {
                                startActivity(new Intent(context, AttachmentActivity.class).putExtra("file", (Serializable) datum.getFiles()));
                            }
                        } else {
                            AppUtils.showToast(context, R.string.internet_connection);
                        }
                    }
                });
                // Same choice of extras as the count text, for taps on the attachment icon.
                attachmentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (api.isOnline()) {
                            if (datum.getFiles().size() != 0 && datum.getImages().size() != 0) {
                                startActivity(new Intent(context, AttachmentActivity.class)
                                        .putExtra("file", (Serializable) datum.getFiles())
                                        .putExtra("image", (Serializable) datum.getImages()));

                            } else if (datum.getFiles().size() == 0) {
                                startActivity(new Intent(context, AttachmentActivity.class).putExtra("image", (Serializable) datum.getImages()));

                            } else if (datum.getImages().size() == 0) {
                                startActivity(new Intent(context, AttachmentActivity.class).putExtra("file", (Serializable) datum.getFiles()));
                            }
                        } else {
                            AppUtils.showToast(context, R.string.internet_connection);
                        }
                    }
                });

                // Opens the single-feed screen with the item and its comments. It uses the request
                // code so that screen can return a result.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (api.isOnline()) {
                            startActivityForResult(new Intent(context, SingleNewsFeedActivity.class)
                                    .putExtra("news_feed", datum)
                                    .putExtra("comment", (Serializable) datum.getComments()), singleFeedRequestCode);
                        } else {
                            AppUtils.showToast(context, R.string.internet_connection);
                        }
                    }
                });
            }
        }

        /**
         * Common base type so that onCreateViewHolder can return either kind of holder.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View view) {
                super(view);
            }
        }
    }
}
