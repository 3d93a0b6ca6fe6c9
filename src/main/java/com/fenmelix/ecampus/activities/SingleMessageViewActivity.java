/*
 * Shows a single message thread, whose id arrives as the "thread_id" intent extra, as a list of
 * messages. It lets the user forward, reply to, reply all to, or delete each message. onCreate
 * posts "get-single-message" and starts a shimmer placeholder, and onResponseReceived fills the
 * shared responses list that the inner MessageAdapter renders. Each row's menu records its
 * position in selectedPosition and opens a bottom sheet of actions. Compose actions go to
 * ComposeMessageActivity, whose result onActivityResult appends to the list. Delete goes through
 * showDeleteDialog, and the "delete-message" reply removes the recorded row.
 */
package com.fenmelix.ecampus.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.SingleMessageView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import utils.AppUtils;
import utils.DateUtils;
import utils.Logger;

import app.network.ApiClient;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import de.hdodenhof.circleimageview.CircleImageView;

import loading.LoadMoreBuilder;
import loading.LoadingIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class SingleMessageViewActivity extends AppCompatActivity implements ApiClient.ResponseListener {

    /**
     * Holds the row views for the thread; bound in onCreate to the adapter, the shimmer loader and
     * a vertical LinearLayoutManager.
     */
    private RecyclerView messageList;
    private Context context;
    private SingleMessageViewActivity.MessageAdapter adapter;
    /**
     * Shared with the adapter by reference, so any add or remove here is what the adapter shows
     * once it is notified.
     */
    private ArrayList<SingleMessageView.Response> responses = new ArrayList<>();
    /**
     * Kept as a field so onResponseReceived can close the dialog after a successful delete.
     */
    private AlertDialog deleteDialog;
    private ApiClient request;
    private TextView subjectText;
    /**
     * Defaults to 0 when the intent has no "thread_id"; it is also the id of the notification
     * cancelled in onCreate.
     */
    private int threadId;
    /**
     * Set by a row's menu tap and read when the "delete-message" reply arrives, to pick the row to
     * remove.
     */
    private int selectedPosition;
    private LoadingIndicator shimmerLayout;
    /**
     * The three request codes are only told apart in the compose launches; onActivityResult
     * handles all three the same way.
     */
    private final int REQUEST_COMPOSE_NEW = 908;
    private final int REQUEST_COMPOSE_REPLY = 734;
    private final int REQUEST_COMPOSE_REPLY_ALL = 843;

    /**
     * Builds a confirm dialog whose OK button is rewired in onShow so that a tap does not close
     * the dialog on its own. A tap posts msg_id and type to "delete-message", and the reply closes
     * the dialog in onResponseReceived. Cancel dismisses it directly.
     */
    private void showDeleteDialog(int messageId, int type) {
        deleteDialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .setTitle("Delete Message")
                .setMessage(AppUtils.getString(context, R.string.sure_about_delete_message))
                .setCancelable(false).create();
        // Buttons only exist after the dialog is shown, so their listeners are attached in onShow
        // rather than through the builder.
        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button okButton = deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancelButton = deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A tap sends the request only while the button still reads "OK". The
                            // first online tap relabels it with the wait string, so later taps
                            // send nothing as long as that string is not "OK".
                            if (deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("OK")) {
                                if (request.isOnline()) {
                                    deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(AppUtils.getString(context, R.string.wait));
                                    AppUtils.showProgress(context);
                                    Map<String, Integer> map = new HashMap<String, Integer>();
                                    map.put("msg_id", messageId);
                                    map.put("type", type);
                                    request.postObject(Request.Method.POST, new JSONObject(map), "delete-message", JSONObject.class);
                                } else {
                                    AppUtils.showToast(context, R.string.check_internet_connection);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while building or posting the request is logged and the
                            // dialog is left as it is.
                            Logger.error("Exception, ", e.getMessage());
                        }
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Dismissing only the dialog leaves the message list and selectedPosition
                        // unchanged.
                        deleteDialog.dismiss();
                    }
                });
            }
        });
        deleteDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful compose counts. A cancelled compose, or a result with no data intent,
        // leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_COMPOSE_NEW || requestCode == REQUEST_COMPOSE_REPLY || requestCode == REQUEST_COMPOSE_REPLY_ALL) {
                if (data != null) {
                    // The compose screen is expected to return a "data" bundle holding the sent
                    // message as a Serializable under "message_list". That message is appended to
                    // the end of the list.
                    Bundle bundle = data.getExtras().getBundle("data");
                    responses.add((SingleMessageView.Response) bundle.getSerializable("message_list"));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_message_view_activity);

        // Stored so the inner adapter and the dialog code can use the activity as their context.
        context = this;
        messageList = findViewById(R.id.rvSingleMessage);
        request = new ApiClient();
        // Every reply from this client, for both tags, arrives in onResponseReceived.
        request.setResponseListener(this);
        Toolbar toolbar = findViewById(R.id.mainToolBar);
        ImageView userImage = findViewById(R.id.userImage);
        subjectText = findViewById(R.id.subjectText);
        setSupportActionBar(toolbar);
        // The support action bar exists only after setSupportActionBar, so that call must come
        // first.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Show user image
        Glide.with(context)
                .load(ECampusAppController.getUserSession().getUser().getImage())
                .apply(new RequestOptions().placeholder(R.drawable.campus_logo)
                        .error(R.drawable.campus_logo)).into(userImage);

        // The adapter must exist before LoadMoreBuilder binds it, because the builder wraps it to
        // show five shimmer placeholder rows until hide is called.
        adapter = new SingleMessageViewActivity.MessageAdapter(context, responses);
        shimmerLayout = LoadMoreBuilder.bind(messageList)
                .adapter(adapter)
                .load(R.layout.item_dammy_news)
                .shimmer(true)
                .angle(20)
                .color(R.color.color_white_transparent)
                .frozen(false)
                .duration(1200)
                .count(5)
                .show();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        messageList.setLayoutManager(linearLayoutManager);
        // Setting the real adapter after the builder replaces the placeholder one on the
        // RecyclerView. The shimmer is shown again below before the request.
        messageList.setAdapter(adapter);
        if (getIntent() != null) {
            try {
                shimmerLayout.show();
                threadId = getIntent().getIntExtra("thread_id", 0);
                Map<String, String> map = new HashMap<String, String>();
                // The thread id is sent as a string inside the JSON body, for example
                // {"thread_id":"57"}.
                map.put("thread_id", String.valueOf(threadId));
                request.postObject(Request.Method.POST, new JSONObject(map), "get-single-message", SingleMessageView.class);

                //Cancel particular notification
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Opening the thread clears the notification whose id equals the thread id, for
                // example notification 57 for thread 57.
                Objects.requireNonNull(notificationManager).cancel(threadId);
            } catch (Exception e) {
                // A failure here is logged only, so the shimmer may keep showing with no request
                // sent.
                Logger.error("Exception, ", e.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow is handled; it behaves like back. Every item, handled or not,
        // reports true.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
        }
        return true;
    }

    @Override
    public void onResponseReceived(Object response, String tag, VolleyError error) {
        // Both loading indicators are cleared for every reply, whatever its tag and whether it
        // succeeded.
        shimmerLayout.hide();
        AppUtils.hideProgress();
        // The type check lets an error reply for either tag fall through to the ApiResponse
        // branch below, where its body is shown as a toast.
        if (tag.equals("get-single-message") && response instanceof SingleMessageView) {
            subjectText.setText(getString(R.string.subject_head, ((SingleMessageView) response).getmSubject()));
            // Rows are appended rather than replacing the list, so a second successful fetch would
            // show the messages twice.
            responses.addAll(((SingleMessageView) response).getResponse());
            adapter.notifyDataSetChanged();
        } else if(tag.equals("delete-message") && response instanceof JSONObject) {
            // Removes the row whose menu was tapped last; notifyItemRemoved animates just that row
            // instead of rebinding the list.
            responses.remove(selectedPosition);
            adapter.notifyItemRemoved(selectedPosition);
            if(deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } else if (response instanceof ApiClient.ApiResponse) {
            AppUtils.showToast(context, ((ApiClient.ApiResponse) response).getBody());
        }
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Renders each message with item_single_message_view. It reads the activity's own list,
     * request client and request codes, so it only works as an inner class of this activity.
     */
    private class MessageAdapter extends RecyclerView.Adapter<SingleMessageViewActivity.MessageAdapter.MessageViewHolder> {
        private Context context;
        private List<SingleMessageView.Response> responses;
        /**
         * Reassigned on every menu tap; each listener keeps its own final copy of the sheet it
         * belongs to.
         */
        private BottomSheetDialog bottomSheet;

        MessageAdapter(Context context, List<SingleMessageView.Response> responses) {
            this.context = context;
            this.responses = responses;
        }

        @Override
        public void onBindViewHolder(@NonNull SingleMessageViewActivity.MessageAdapter.MessageViewHolder viewHolder, int i) {
            // The list is indexed directly, so the item count and the list must be kept in step
            // through the notify calls.
            viewHolder.bind(responses.get(i));
        }

        @NonNull
        @Override
        public SingleMessageViewActivity.MessageAdapter.MessageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            return new SingleMessageViewActivity.MessageAdapter.MessageViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_single_message_view, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            return responses.size();
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            TextView subjectText;
            TextView bodyText;
            TextView timeText;
            TextView userName;
            CircleImageView userImage;
            TextView attachCountText;
            ImageView attachmentImage;
            ImageView menuAction;
            WebView matterWebView;

            MessageViewHolder(@NonNull View itemView) {
                super(itemView);
                menuAction = itemView.findViewById(R.id.imageMenuAction);
                attachmentImage = itemView.findViewById(R.id.attachmentImage);
                userName = itemView.findViewById(R.id.userName);
                bodyText = itemView.findViewById(R.id.bodyTextView);
                subjectText = itemView.findViewById(R.id.textSubject);
                timeText = itemView.findViewById(R.id.textTime);
                userImage = itemView.findViewById(R.id.userImage);
                attachCountText = itemView.findViewById(R.id.textAttachCount);
                matterWebView = itemView.findViewById(R.id.matterWebView);

                // The listener is set once per holder, so it reads the position at tap time rather
                // than at bind time; recycled holders then act on the row they currently show.
                menuAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedPosition= getAdapterPosition();
                        showActionSheet(responses.get(getAdapterPosition()));
                    }
                });

            }


            /**
             * Shows FORWARD, REPLY, REPLY ALL and DELETE, in that order. The click index picks the
             * action, so reordering the array changes which action runs. Every choice needs a
             * connection, and the sheet closes after any tap, online or not.
             */
            private void showActionSheet(SingleMessageView.Response response) {
                bottomSheet = new BottomSheetDialog(context);
                bottomSheet.setContentView(R.layout.dialog_bottom_action);
                ListView bottomActionRv =  bottomSheet.findViewById(R.id.rvBottomAction);
                String[] actions = new String[]{"FORWARD", "REPLY", "REPLY ALL", "DELETE"};

                // The list comes from the sheet's own layout, so a missing view fails here rather
                // than later.
                Objects.requireNonNull(bottomActionRv);
                bottomActionRv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, actions));
                bottomSheet.show();

                final BottomSheetDialog dialog = bottomSheet;

                bottomActionRv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if(request.isOnline()) {
                            switch (i) {
                                case 0: //Forward
                                    // Receivers are copied into an ArrayList, which is
                                    // Serializable, so they can go into the Bundle under
                                    // "receiver_details".
                                    ArrayList<SingleMessageView.Receiver> receiverList = new ArrayList<>();
                                    receiverList.addAll(response.getReceivers());
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("receiver_details", receiverList);
                                    // Forward is compose type 1 and carries the raw creation time
                                    // as "date" plus the attachments. Replies instead send the
                                    // formatted time shown in this row.
                                    startActivityForResult(new Intent(context, ComposeMessageActivity.class)
                                            .putExtra("compose_type", 1)
                                            .putExtra("message", response.getBody())
                                            .putExtra("thread_id", response.getThreadId())
                                            .putExtra("message_id", response.getMsgId())
                                            .putExtra("subject", response.getSubject())
                                            .putExtra("date", response.getCreatedOn())
                                            .putExtra("bundle", bundle)
                                            .putExtra("attachment", (Serializable) response.getAttachment()), REQUEST_COMPOSE_NEW);
                                    break;
                                case 1: //Reply
                                // Reply is compose type 2 and carries only the sender's details,
                                // with no receiver bundle.
                                startActivityForResult(new Intent(context, ComposeMessageActivity.class)
                                        .putExtra("subject", response.getSubject())
                                        .putExtra("message", response.getBody())
                                        .putExtra("thread_id", response.getThreadId())
                                        .putExtra("create_on", timeText.getText().toString().trim())
                                        .putExtra("message_id", response.getMsgId())
                                        .putExtra("compose_type",2)
                                        .putExtra("sender_id",String.valueOf(response.getSenderId()))
                                        .putExtra("sender_name",response.getFullName())
                                        .putExtra("sender_email",response.getEmail())
                                        .putExtra("sender_image",response.getProfileImage()), REQUEST_COMPOSE_REPLY);
                                    break;
                                case 2: //Reply all
                                    ArrayList<SingleMessageView.Receiver> receivers = new ArrayList<>();
                                    receivers.addAll(response.getReceivers());
                                    Bundle replyAllBundle = new Bundle();
                                    replyAllBundle.putSerializable("receiver_details", receivers);
                                    // Reply all is compose type 3 and adds the receiver bundle on
                                    // top of the reply extras, so the compose screen gets both the
                                    // sender and the receivers.
                                    startActivityForResult(new Intent(context, ComposeMessageActivity.class)
                                            .putExtra("subject", response.getSubject())
                                            .putExtra("message", response.getBody())
                                            .putExtra("thread_id", response.getThreadId())
                                            .putExtra("create_on", timeText.getText().toString().trim())
                                            .putExtra("message_id", response.getMsgId())
                                            .putExtra("compose_type",3)
                                            .putExtra("sender_id",String.valueOf(response.getSenderId()))
                                            .putExtra("sender_name",response.getFullName())
                                            .putExtra("sender_email",response.getEmail())
                                            .putExtra("bundle", replyAllBundle)
                                            .putExtra("sender_image",response.getProfileImage()), REQUEST_COMPOSE_REPLY_ALL);
                                    break;
                                case 3: //Delete
                                    // The delete type is fixed at 2 for every message deleted from
                                    // this screen.
                                    showDeleteDialog(response.getMsgId(), 2);
                                    break;
                            }
                        } else {
                        AppUtils.showToast(context, R.string.internet_connection);
                        }

                        // Uses the final copy so this sheet closes, even if another menu tap has
                        // since reassigned bottomSheet.
                        dialog.dismiss();
                    }
                });
            }

            /**
             * Fills a recycled row from one message. Every view and both attachment listeners are
             * set again on each call, so nothing from the previous message stays on a reused row.
             */
            @SuppressLint("SetJavaScriptEnabled")
            void bind(SingleMessageView.Response response) {

                userName.setText(response.getFullName());
                subjectText.setText(response.getSubject());
                // The per-row subject is filled but hidden, so only the activity's header shows
                // the subject.
                subjectText.setVisibility(View.GONE);
                timeText.setText((DateUtils.format(response.getCreatedOn(), DateUtils.DateFormat.DD_MM_YYYY_HH_MM_A)));

                //Show user image
                Glide.with(context)
                        .load(ApiClient.getPublicRoot() + response.getProfileImage())
                        .apply(new RequestOptions().placeholder(R.drawable.campus_logo)
                                .error(R.drawable.campus_logo)).into(userImage);

                // Scripts in the message body are not run; the body is loaded as HTML with an
                // empty base URL.
                matterWebView.getSettings().setJavaScriptEnabled(false);
                matterWebView.loadDataWithBaseURL("", response.getBody(), "text/html", "UTF-8", "");
                matterWebView.setBackgroundColor(Color.TRANSPARENT);

                // The body counts as HTML when it contains "html" anywhere. Each newline gets a
                // trailing space before parsing. For example, "<html><b>Hi</b></html>" shows a
                // bold "Hi", while "Hi\nthere" is set as plain text.
                if (response.getBody().contains("html")){
                    Spanned spannedString = Html.fromHtml(response.getBody().replace("\n", "\n "));
                    bodyText.setText(spannedString);
                }else{
                    bodyText.setText(response.getBody());
                }


                // With no attachments the count is hidden. One attachment uses the singular string
                // with "1", and three use the plural string with "3".
                if (response.getAttachment().size() == 0) {
                    attachCountText.setVisibility(View.GONE);
                } else {
                    attachCountText.setVisibility(View.VISIBLE);
                    if (response.getAttachment().size() == 1) {
                        attachCountText.setText(getString(R.string.attachment_count,
                                String.valueOf(response.getAttachment().size())));
                    } else {
                        attachCountText.setText(getString(R.string.attachments_count,
                                String.valueOf(response.getAttachment().size())));
                    }
                }

                // The count label and the clip icon open the same attachment screen. Both check
                // the attachment count again at tap time, so a tap does nothing for a message with
                // none.
                attachCountText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (response.getAttachment().size() != 0) {
                            if (request.isOnline()) {
                                startActivity(new Intent(context, AttachmentActivity.class)
                                        .putExtra("attachment", (Serializable) response.getAttachment())
                                        .putExtra("by", "Message"));
                            } else {
                                AppUtils.showToast(context, R.string.internet_connection);
                            }
                        }
                    }
                });

                attachmentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (response.getAttachment().size() != 0) {
                            if (request.isOnline()) {
                                startActivity(new Intent(context, AttachmentActivity.class)
                                        .putExtra("attachment", (Serializable) response.getAttachment())
                                        .putExtra("by", "Message"));
                            } else {
                                AppUtils.showToast(context, R.string.internet_connection);
                            }
                        }
                    }
                });
            }
        }
    }

}
