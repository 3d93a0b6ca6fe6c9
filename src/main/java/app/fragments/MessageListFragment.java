/*
 * Shows a paged list of message threads for one category at a time (inbox, sent or starred),
 * fetched through ApiClient and drawn by an inner adapter. setCategory resets the page counter and
 * all three lists, then starts the first request. The scroll listener installed when the fragment
 * becomes visible asks for the next page once the last row is in view. Each response comes back
 * through onResponseReceived, which keeps only the list matching the response type, appends the
 * new rows and records the server's total. The adapter holds the same three list objects the
 * fragment fills, so the notify calls are enough to redraw.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.ComposeMessageActivity;
import com.fenmelix.ecampus.activities.SingleMessageViewActivity;
import com.fenmelix.ecampus.models.MessageInbox;
import com.fenmelix.ecampus.models.MessageSent;
import com.fenmelix.ecampus.models.MessageStarred;
import com.fenmelix.ecampus.models.Weeks;

import de.hdodenhof.circleimageview.CircleImageView;

import adapters.WeekAdapter;
import app.network.ApiClient;
import utils.AppUtils;
import utils.DateUtils;
import utils.Logger;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import loading.LoadMoreBuilder;
import loading.LoadingIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ApiClient.ResponseListener so that every request made through presenter reports back
 * through onResponseReceived.
 */
public class MessageListFragment extends Fragment implements ApiClient.ResponseListener {

    /**
     * Root URL that each avatar's profile image path is appended to before Glide loads it.
     */
    private static final String PROFILE_PIC_URL = ApiClient.getPublicRoot();

    private LinearLayoutManager layoutManager;
    private ArrayList<Weeks> weeks;
    private MessageAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Category code: 1 inbox, 2 sent, 3 starred, matching getCategoryPath. It picks which load
     * method the scroll paging calls.
     */
    private int category;
    /**
     * Created with the fragment. Its listener is set in onCreate, before any request can be made.
     */
    private ApiClient presenter = new ApiClient();
    private Context activity;
    private final int inboxCategory = 1;
    /**
     * Request code for the compose screen, matched again in onActivityResult.
     */
    private final int composeRequestCode = 247;
    /**
     * Set by the first successful response of any category. While it is false, becoming visible
     * loads the inbox.
     */
    private boolean loaded = false;
    /**
     * URL of the latest request. List responses for any other URL are dropped, so a late page from
     * a previous category is not mixed into the current one.
     */
    private String currentUrl;
    /**
     * Tracks whether the placeholder rows are up, so a response hides them only when a load method
     * showed them.
     */
    private boolean showingLoader = false;
    private LoadingIndicator loader;
    /**
     * Captured in onScrolled and read one second later by the delayed paging check.
     */
    private int itemCount;
    private int lastVisible;
    /**
     * These three lists are handed to the adapter by reference. After any list response, only one
     * of them holds rows.
     */
    private ArrayList<MessageInbox.Response> inboxItems;
    private ArrayList<MessageSent.Response> sentItems;
    private ArrayList<MessageStarred.Response> starredItems;
    /**
     * Total row count the server reported for the current category. Paging stops once the held
     * count equals it.
     */
    private int totalCount;
    /**
     * True while a page request is outstanding. It blocks further paging from the scroll listener
     * until a response clears it.
     */
    private boolean loading;
    /**
     * Zero-based page index that becomes the last URL segment.
     */
    private int page;
    private int pageSize;

    /**
     * Starts on the inbox at page 0 with 20 rows per page.
     */
    public MessageListFragment() {
        weeks = new ArrayList<>();
        inboxItems = new ArrayList<>();
        sentItems = new ArrayList<>();
        starredItems = new ArrayList<>();
        category = inboxCategory;
        page = 0;
        pageSize = 20;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (presenter != null) {
            if (presenter.isOnline()) {
                // After the compose screen returns OK with data while the sent list is showing,
                // the sent list is reloaded from page 0 so the new message appears.
                if (category == 2 && (resultCode == Activity.RESULT_OK && requestCode == composeRequestCode) && data != null) {
                    setCategory(2);
                }
            } else AppUtils.showToast(activity, R.string.internet_connection);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Stored context used for toasts, adapters, inflation and intents throughout the fragment.
        activity = getActivity();
        // Registers this fragment for callbacks before any request is issued.
        presenter.setResponseListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.message_fragment, viewGroup, false);
        recyclerView = view.findViewById(R.id.rvMessage);
        RecyclerView weekListRecycler = view.findViewById(R.id.messageCategory);

        // Cleared first because weeks outlives the view, and a recreated view would otherwise list
        // each tab twice.
        weeks.clear();
        // Tab ids 1 and 2 are the same codes used for category. No starred tab is added here.
        weeks.add(new Weeks(1, "INBOX", true));
        weeks.add(new Weeks(2, "SENT", false));

        WeekAdapter weekAdapter = new WeekAdapter(activity, weeks, 4);

        weekListRecycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        weekListRecycler.setAdapter(weekAdapter);

        // The adapter receives the fragment's own list objects, so appending to them here changes
        // what it draws.
        adapter = new MessageAdapter(activity, inboxItems, sentItems, starredItems);
        layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        // Binds shimmering placeholder rows built from item_dammy_message to the list and shows
        // them at once, until a response hides them.
        loader = LoadMoreBuilder.bind(recyclerView)
                .adapter(adapter).load(R.layout.item_dammy_message)
                .shimmer(true)
                .angle(20)
                .color(R.color.color_white_transparent)
                .frozen(false)
                .duration(1200)
                .count(5)
                .show();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Opens the compose screen for a result only when online. The result comes back in
        // onActivityResult.
        view.findViewById(R.id.floatCompose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter.isOnline()) {
                    startActivityForResult(new Intent(activity, ComposeMessageActivity.class), composeRequestCode);
                } else AppUtils.showToast(activity, R.string.internet_connection);
            }
        });
        return view;
    }

    /**
     * Builds the URL as path/pageSize/page. For example, category 1 on page 2 gives
     * "get-inbox/20/2", parsed as MessageInbox. Placeholders are shown only when no inbox rows are
     * held, i.e. for a first page. Any exception is logged and swallowed.
     */
    private void loadInbox() {
        try {
            if (this.presenter != null) {
                if (this.presenter.isOnline()) {
                    if (inboxItems.size() == 0) {
                        if (loader != null) {
                            loader.show();
                            showingLoader = true;
                        }
                    }
                    // The path comes from the current category field, not from a fixed inbox path.
                    currentUrl = getCategoryPath(category) + "/" + String.valueOf(pageSize) + "/" + String.valueOf(page);
                    this.presenter.getRequest(Request.Method.GET, currentUrl, MessageInbox.class);
                } else AppUtils.showToast(activity, R.string.internet_connection);
            }
        } catch (Exception ex) {
            Logger.log("Exception: ", ex.getMessage());
        }
    }

    /**
     * Same flow as loadInbox but parsed as MessageSent. For example, the second page is
     * "get-sentbox/20/1".
     */
    private void loadSent() {
        try {
            if (this.presenter != null) {
                if (sentItems.size() == 0){
                    if (loader != null) {
                        loader.show();
                        showingLoader = true;
                    }
                }
                currentUrl = getCategoryPath(category) + "/" + String.valueOf(pageSize) + "/" + String.valueOf(page);
                this.presenter.getRequest(Request.Method.GET, currentUrl, MessageSent.class);
            }
        } catch (Exception ex) {
            Logger.log("Exception: ", ex.getMessage());
        }
    }

    /**
     * Same flow again, parsed as MessageStarred. For example, the first page is
     * "get-starred-messages/20/0".
     */
    private void loadStarred() {
        try {
            if (presenter != null) {
                if (starredItems.size() == 0){
                    loader.show();
                    showingLoader = true;
                }
                currentUrl = getCategoryPath(category) + "/" + String.valueOf(pageSize) + "/" + String.valueOf(page);
                presenter.getRequest(Request.Method.GET, currentUrl, MessageStarred.class);
            }
        } catch (Exception ex) {
            Logger.log("Exception: ", ex.getMessage());
        }
    }

    /**
     * default sits with the inbox case, so any unknown code, such as 0, maps to "get-inbox".
     */
    private String getCategoryPath(int category) {
        switch (category) {
            default:
            case inboxCategory:
                return "get-inbox";
            case 2:
                return "get-sentbox";
            case 3:
                return "get-starred-messages";
        }
    }

    @Override
    public void onResponseReceived(Object response, String url, VolleyError error) {
        // Placeholders come down on any callback, success or not, once a load method has shown
        // them.
        if (showingLoader)
        loader.hide();
        showingLoader = false;
        // Each success branch first clears the other two lists. This keeps the matching rows
        // starting at adapter position 0.
        if (url.equals(currentUrl) && response instanceof MessageInbox) {
            sentItems.clear();
            starredItems.clear();
            // The offset is the list size before appending, so it is the position of the first new
            // row. With 20 rows held and 20 more arriving, the offset is 20 and the new size is
            // 40. A first page replaces the empty placeholder row, so the whole list is redrawn.
            int offset = inboxItems.size();
            inboxItems.addAll(((MessageInbox) response).getResponse());
            if (offset == 0) adapter.notifyDataSetChanged();
            else adapter.notifyItemRangeInserted(offset, inboxItems.size() - offset);
            Integer total = ((MessageInbox) response).getTotal();
            // Clearing loading lets the scroll listener ask for the next page. Setting loaded
            // stops later visibility changes from reloading the inbox.
            loading = false; loaded = true;
            totalCount = total;

        } else if (url.equals(currentUrl) && response instanceof MessageSent) {
            inboxItems.clear();
            starredItems.clear();
            int offset = sentItems.size();
            sentItems.addAll(((MessageSent) response).getResponse());
            if (offset == 0) adapter.notifyDataSetChanged();
            else adapter.notifyItemRangeInserted(offset, sentItems.size() - offset);
            Integer total = ((MessageSent) response).getTotal();
            loading = false; loaded = true;
            totalCount = total;
        } else if (url.equals(currentUrl) && response instanceof MessageStarred) {
            inboxItems.clear();
            sentItems.clear();
            int offset = starredItems.size();
            starredItems.addAll(((MessageStarred) response).getResponse());
            if (offset == 0) adapter.notifyDataSetChanged();
            else adapter.notifyItemRangeInserted(offset, starredItems.size() - offset);
            Integer total = ((MessageStarred) response).getTotal();
            loading = false; loaded = true;
            totalCount = total;
        } else if (response instanceof ApiClient.ApiResponse) {
            AppUtils.showToast(activity, ((ApiClient.ApiResponse) response).getBody());
            // A later page that failed is asked for again on the next scroll.
            if (url.equals(currentUrl) && page > 0) { page = page - 1; loading = false; }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    // Read now because the check below runs later and needs the positions from
                    // this scroll event.
                    itemCount = layoutManager.getItemCount();
                    lastVisible = layoutManager.findLastVisibleItemPosition();

                    // Request the next page shortly after the end of the list comes into view
                    Handler handler = new Handler();
                    // Each scroll event posts its own check. All checks run on the main thread, so
                    // the first one to pass sets loading and the rest see it. Example: 20 rows
                    // held, last visible position 19, total 45. Then 20 <= 20 passes and page 1 is
                    // requested.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Once the held count equals the total, for example 45 of 45, no
                            // further page is requested.
                            if (!loading && itemCount <= (lastVisible + 1) && inboxItems.size() + sentItems.size() != totalCount) {
                                if (category == inboxCategory) {
                                    page = page + 1;
                                    loadInbox();
                                } else if (category == 2) {
                                    page = page + 1;
                                    loadSent();
                                } else if (category == 3){
                                    page = page + 1;
                                    loadStarred();
                                }
                                // Set after the request is issued, so no second page goes out
                                // before onResponseReceived clears it.
                                loading = true;
                            }
                        }
                    }, 1000);
                }
            });

            // The first time the fragment becomes visible, the initial inbox page is loaded.
            if (!loaded) {
                loadInbox();
            }
        }
    }

    /**
     * Called from the compose result and from the retry row. The category is stored even when
     * offline, so a later retry and the paging use it.
     */
    public void setCategory(int category) {
        this.category = category;
        if (presenter.isOnline()) {
            switch (category) {
                case inboxCategory:
                    page = 0;
                    // All three lists are emptied so the load method sees an empty target and
                    // shows placeholders. The adapter is not notified here: the response arrives
                    // with offset 0 and redraws everything.
                    inboxItems.clear();
                    sentItems.clear();
                    starredItems.clear();
                    loadInbox();
                    break;

                case 2:
                    page = 0;
                    inboxItems.clear();
                    sentItems.clear();
                    starredItems.clear();
                    loadSent();
                    break;

                case 3:
                    page = 0;
                    inboxItems.clear();
                    sentItems.clear();
                    starredItems.clear();
                    loadStarred();
                    break;
            }
            // Set for every code, so scroll paging waits for the first page's response.
            loading = true;
        } else AppUtils.showToast(activity, R.string.internet_connection);
    }

    /**
     * Lays positions out as inbox rows, then sent rows, then starred rows. When all three lists
     * are empty, it shows a single empty-state row instead.
     */
    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<MessageInbox.Response> inboxItems;
        private List<MessageSent.Response> sentItems;
        private List<MessageStarred.Response> starredItems;

        /**
         * The four view types only need to be distinct integers, since they are compared only with
         * each other.
         */
        private final int viewTypeInbox = 897;
        private final int viewTypeSent = 898;
        private final int viewTypeStarred = 754;
        private final int viewTypeEmpty = 665;

        MessageAdapter(Context context, List<MessageInbox.Response> inboxItems, List<MessageSent.Response> sentItems, List<MessageStarred.Response> starredItems) {
            this.context = context;
            this.inboxItems = inboxItems;
            this.sentItems = sentItems;
            this.starredItems = starredItems;
        }

        // An empty list still shows one row for the empty / retry view
        @Override
        public int getItemCount() {
            // For example, 0 held rows gives 1 row for the empty view, and 20 inbox rows give 20.
            return inboxItems.size() + sentItems.size() + starredItems.size() == 0
                    ? 1 : inboxItems.size() + sentItems.size() + starredItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < inboxItems.size()) {
                return viewTypeInbox;
            } else if (position - inboxItems.size() < sentItems.size()) {
                return viewTypeSent;
            } else if (position - (inboxItems.size() + sentItems.size()) < starredItems.size()) {
                return viewTypeStarred;
            } else if (inboxItems.size() + sentItems.size() + starredItems.size() == 0) {
                return viewTypeEmpty;
            }
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            switch (i) {
                case viewTypeInbox:
                    return new InboxHolder(LayoutInflater
                            .from(context).inflate(R.layout.item_message_view, viewGroup, false));
                case viewTypeSent:
                    return new SentHolder(LayoutInflater
                            .from(context).inflate(R.layout.item_message_view, viewGroup, false));
                case viewTypeStarred:
                    return new StarredHolder(LayoutInflater
                            .from(context).inflate(R.layout.item_message_view, viewGroup, false));
                case viewTypeEmpty:
                    return new FooterHolder(LayoutInflater.from(context).inflate(R.layout.refresh_layout, viewGroup, false));
                default:
                    return new InboxHolder(LayoutInflater
                            .from(context).inflate(R.layout.item_message_view, viewGroup, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case viewTypeInbox:
                    ((InboxHolder) holder).bind(inboxItems.get(position));
                    break;
                case viewTypeSent:
                    ((SentHolder) holder).bind(sentItems.get(position - inboxItems.size()));
                    break;
                case viewTypeStarred:
                    ((StarredHolder) holder).bind(starredItems.get(position - (inboxItems.size() + sentItems.size())));
                    break;
                case viewTypeEmpty:
                    // Connectivity is checked at bind time. Offline shows the connection error
                    // with a try-again control; online shows the no-data text and hides that
                    // control.
                    if (!presenter.isOnline()) {
                        ((FooterHolder) holder).messageView.setText(AppUtils.getString(context, R.string.connection_error));
                        ((FooterHolder) holder).tryAgainView.setVisibility(View.VISIBLE);
                        ((FooterHolder) holder).tryAgainView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Re-runs the current category from page 0, with fresh lists.
                                setCategory(category);
                            }
                        });
                    } else {
                        ((FooterHolder) holder).messageView.setText(AppUtils.getString(context, R.string.no_data_found));
                        ((FooterHolder) holder).tryAgainView.setVisibility(View.GONE);
                    }
                    ((FooterHolder) holder).messageView.setTextColor(AppUtils.getColor(context, android.R.color.white));
                    break;
            }
        }

        /**
         * Shows a starred thread with its first sender's name and avatar, its update time, its
         * subject, and an attachment icon when the flag equals 1.
         */
        class StarredHolder extends RecyclerView.ViewHolder {
            TextView timeView;
            TextView subjectView;
            ImageView attachmentView;
            TextView nameView;
            CircleImageView avatarView;
            ImageView starredView;

            StarredHolder(@NonNull View itemView) {
                super(itemView);
                timeView = itemView.findViewById(R.id.textTime);
                subjectView = itemView.findViewById(R.id.textSubject);
                attachmentView = itemView.findViewById(R.id.attachmentImage);
                nameView = itemView.findViewById(R.id.userName);
                avatarView = itemView.findViewById(R.id.userImage);
                starredView = itemView.findViewById(R.id.imageStarred);
            }

            void bind(MessageStarred.Response response) {
                // Takes the sender at index 0, so the senders list must hold at least one entry.
                MessageStarred.Sender sender = response.getSenders().get(0);
                nameView.setText(sender.getFullName());
                timeView.setText(DateUtils.format(response.getUpdatedOn(), DateUtils.DateFormat.DD_MM_YYYY_HH_MM_A));
                subjectView.setText(response.getSubject());
                if (response.getAttachment() == 1) attachmentView.setVisibility(View.VISIBLE);
                else attachmentView.setVisibility(View.GONE);
                // The avatar URL is the public root plus the sender's image path. The campus logo
                // shows while the image loads and if loading fails.
                Glide.with(context)
                        .load(PROFILE_PIC_URL + sender.getProfileImage())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo))
                        .into(avatarView);

                // The listener is replaced on every bind, so a recycled row opens its current
                // thread by thread_id. Offline, it shows a toast instead.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (presenter.isOnline()) {
                            startActivity(new Intent(context, SingleMessageViewActivity.class).putExtra("thread_id", response.getThreadId()));
                        } else AppUtils.showToast(context, R.string.internet_connection);
                    }
                });
            }
        }

        /**
         * Shows a sent thread using its first receiver for the name and avatar, and its info
         * object for the subject and attachment flag.
         */
        class SentHolder extends RecyclerView.ViewHolder {
            TextView timeView;
            TextView subjectView;
            TextView nameView;
            CircleImageView avatarView;
            ImageView attachmentView;
            ImageView starredView;

            SentHolder(@NonNull View itemView) {
                super(itemView);

                timeView = itemView.findViewById(R.id.textTime);
                subjectView = itemView.findViewById(R.id.textSubject);
                nameView = itemView.findViewById(R.id.userName);
                avatarView = itemView.findViewById(R.id.userImage);
                attachmentView = itemView.findViewById(R.id.attachmentImage);
                starredView = itemView.findViewById(R.id.imageStarred);
            }

            void bind(MessageSent.Response response) {
                // Only the first receiver is shown. Without a receiver the name is cleared and the
                // campus logo shown.
                if (response.getReceivers().size() != 0) {
                    nameView.setText(response.getReceivers().get(0).getFullName());
                    Glide.with(context)
                            .load(PROFILE_PIC_URL + response.getReceivers().get(0).getProfile_image())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo))
                            .into(avatarView);
                } else {
                    nameView.setText("");
                    // Clearing cancels any Glide load still aimed at this recycled view, so an
                    // earlier receiver's image cannot replace the logo set next.
                    Glide.with(context).clear(avatarView);
                    avatarView.setImageResource(R.drawable.campus_logo);
                }
                timeView.setText(DateUtils.format(response.getUpdatedOn(), DateUtils.DateFormat.DD_MM_YYYY_HH_MM_A));
                // Unlike starred rows, sent rows read the subject and attachment flag from the
                // nested info object.
                subjectView.setText(response.getInfo().getSubject());
                attachmentView.setVisibility(response.getInfo().getAttachment() == 1 ? View.VISIBLE : View.GONE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (presenter.isOnline()) {
                            startActivity(new Intent(context, SingleMessageViewActivity.class).putExtra("thread_id", response.getThreadId()));
                        } else AppUtils.showToast(context, R.string.internet_connection);
                    }
                });
            }
        }

        /**
         * Shows an inbox thread. Here senders is a single object, not a list, and the subject and
         * attachment flag come from info.
         */
        class InboxHolder extends RecyclerView.ViewHolder {
            TextView timeView;
            TextView subjectView;
            TextView nameView;
            CircleImageView avatarView;
            ImageView starredView;
            ImageView attachmentView;

            InboxHolder(@NonNull View itemView) {
                super(itemView);
                timeView = itemView.findViewById(R.id.textTime);
                subjectView = itemView.findViewById(R.id.textSubject);
                nameView = itemView.findViewById(R.id.userName);
                avatarView = itemView.findViewById(R.id.userImage);
                starredView = itemView.findViewById(R.id.imageStarred);
                attachmentView = itemView.findViewById(R.id.attachmentImage);
            }

            void bind(MessageInbox.Response response) {
                nameView.setText(response.getSenders().getFullName());
                timeView.setText(DateUtils.format(response.getUpdatedOn(), DateUtils.DateFormat.DD_MM_YYYY_HH_MM_A));
                subjectView.setText(response.getInfo().getSubject());
                Glide.with(context)
                        .load(PROFILE_PIC_URL + response.getSenders().getProfileImage())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo))
                        .into(avatarView);
                // An attachment flag of 1 shows the icon. Any other value hides it, so recycled
                // rows do not keep a stale icon.
                attachmentView.setVisibility(response.getInfo().getAttachment() == 1 ? View.VISIBLE : View.GONE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (presenter.isOnline()) {
                            startActivity(new Intent(context, SingleMessageViewActivity.class).putExtra("thread_id", response.getThreadId()));
                        } else AppUtils.showToast(context, R.string.internet_connection);
                    }
                });
            }
        }

        /**
         * Holds the empty-state text and the try-again control, both set in onBindViewHolder.
         */
        class FooterHolder extends RecyclerView.ViewHolder {
            TextView messageView;
            TextView tryAgainView;

            FooterHolder(@NonNull View view) {
                super(view);
                messageView = view.findViewById(R.id.messageText);
                tryAgainView = view.findViewById(R.id.textTryAgain);
            }
        }
    }
}
