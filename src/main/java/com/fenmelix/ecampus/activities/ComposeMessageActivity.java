/*
 * Screen for writing a message. onCreate wires the views and, for a forward or reply, prefills the
 * receivers, subject and a quoted body from the launching intent. Tapping send checks the fields
 * in order, posts them with the thread and message ids to send-message, and shows a progress
 * dialog until onResponseReceived hides it. A reply that parses as SingleMessageView.Response
 * closes the screen with the result, while an error reply shows its message as a toast.
 */
package com.fenmelix.ecampus.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.customs.BodyView;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.customs.EnterSubject;
import com.fenmelix.ecampus.models.SingleMessageView;

import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient;
import utils.AppUtils;
import utils.DateUtils;
import utils.Logger;

/**
 * Writes a new message, or forwards (compose_type 1), replies (2) or replies to all (3) to the
 * message in the extras. Receivers are user names, e-mails or ids separated by commas. A sent
 * message comes back as RESULT_OK with the stored message under "message_list" in the "data" bundle.
 */
public class ComposeMessageActivity extends AppCompatActivity implements ApiClient.ResponseListener {

    private Context context;
    private EditText receiversView;
    private EnterSubject subjectView;
    private BodyView bodyView;
    private ApiClient apiClient = new ApiClient();
    /**
     * All zero for a new message, because fillFromMessage returns before reading the ids; the
     * server receives them in every request.
     */
    private int composeType, threadId, messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_message);
        context = this;
        apiClient.setResponseListener(this);
        Toolbar toolbar = findViewById(R.id.compose_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        receiversView = findViewById(R.id.compose_receivers);
        subjectView = findViewById(R.id.compose_subject);
        bodyView = findViewById(R.id.compose_body);
        fillFromMessage(getIntent());
        findViewById(R.id.compose_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
    }

    private void fillFromMessage(Intent intent) {
        composeType = intent.getIntExtra("compose_type", 0);
        if (composeType == 0) return;
        threadId = intent.getIntExtra("thread_id", 0);
        messageId = intent.getIntExtra("message_id", 0);
        // A reply goes to the sender, reply all to the sender and the receivers, a forward starts
        // from the receivers; reply all leaves out the writer. All of them stay editable.
        String ownId = String.valueOf(ECampusAppController.getUserSession().getUser().getId());
        // A LinkedHashSet drops repeated addresses while keeping the sender first.
        LinkedHashSet<String> receivers = new LinkedHashSet<>();
        // Example: replying to all on a message this user sent, with receivers A and B, prefills
        // only A and B.
        if (composeType != 1 && !(composeType == 3 && ownId.equals(intent.getStringExtra("sender_id")))) {
            receivers.add(intent.getStringExtra("sender_email"));
        }
        if (composeType != 2) {
            // Reads the receiver list stored under receiver_details in the extras bundle, which
            // forward and reply all therefore need.
            for (SingleMessageView.Receiver receiver : (List<SingleMessageView.Receiver>) intent.getBundleExtra("bundle").getSerializable("receiver_details")) {
                if (!(composeType == 3 && ownId.equals(String.valueOf(receiver.getId())))) receivers.add(receiver.getEmail());
            }
        }
        receiversView.setText(TextUtils.join(", ", receivers));
        subjectView.setText(intent.getStringExtra("subject"));
        String message = intent.getStringExtra("message");
        // Bodies that contain the text html are turned into plain text, so the markup is not
        // quoted raw.
        if (message.contains("html")) message = Html.fromHtml(message).toString().trim();
        // A forward quotes the date from the long extra date; replies quote the create_on text and
        // the sender name.
        String quote = (composeType == 1)
                ? getString(R.string.compose_forwarded, DateUtils.format(intent.getLongExtra("date", 0), DateUtils.DateFormat.DD_MM_YYYY_HH_MM_A))
                : getString(R.string.compose_wrote, intent.getStringExtra("create_on"), intent.getStringExtra("sender_name"));
        // Two blank lines lead the body, above the quote.
        bodyView.setText("\n\n" + quote + "\n" + message);
    }

    private void sendMessage() {
        String subject = subjectView.getText().toString().trim();
        String body = bodyView.getText().toString().trim();
        JSONArray receivers = new JSONArray();
        // Example: "a, ,b" yields ["a","b"], because empty parts between commas are dropped.
        for (String part : receiversView.getText().toString().split(",")) {
            if (!part.trim().isEmpty()) receivers.put(part.trim());
        }
        // The checks run in this order and stop at the first failure, so each tap shows at most
        // one toast.
        if (receivers.length() == 0) {
            AppUtils.showToast(context, R.string.compose_enter_receivers);
        } else if (subject.isEmpty()) {
            AppUtils.showToast(context, R.string.compose_enter_subject);
        } else if (body.isEmpty()) {
            AppUtils.showToast(context, R.string.compose_enter_message);
        } else if (!apiClient.isOnline()) {
            AppUtils.showToast(context, R.string.internet_connection);
        } else {
            try {
                JSONObject request = new JSONObject();
                request.put("receivers", receivers);
                request.put("subject", subject);
                request.put("body", body);
                request.put("thread_id", threadId);
                request.put("message_id", messageId);
                request.put("compose_type", composeType);
                // The progress dialog is hidden only in onResponseReceived, which ApiClient calls
                // for every reply and every error.
                AppUtils.showProgress(context);
                apiClient.postObject(Request.Method.POST, request, "send-message", SingleMessageView.Response.class);
            } catch (JSONException e) {
                // When building the request throws, the error is only logged, and no progress
                // dialog has been shown yet.
                Logger.error("Exception, ", e.getMessage());
            }
        }
    }

    @Override
    public void onResponseReceived(Object response, String tag, VolleyError error) {
        AppUtils.hideProgress();
        // A success of any other class or tag matches neither branch and changes nothing.
        if (tag.equals("send-message") && response instanceof SingleMessageView.Response) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("message_list", (SingleMessageView.Response) response);
            setResult(RESULT_OK, new Intent().putExtra("data", bundle));
            finish();
        } else if (response instanceof ApiClient.ApiResponse) {
            // Network, parse and server errors all arrive as ApiResponse, whose message is the
            // server's text or Volley's.
            AppUtils.showToast(context, ((ApiClient.ApiResponse) response).getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like Back, returning without setting a result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
