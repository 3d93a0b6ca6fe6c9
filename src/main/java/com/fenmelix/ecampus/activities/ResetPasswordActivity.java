/*
 * Lets a user set a new password from a reset link. The token is taken from the URI that opened
 * the activity, the two password fields are checked in turn, and the password with the token is
 * posted under the "update-forget-password" tag. A JSON reply toasts the server's "response" text
 * and restarts at LoginActivity on a fresh task. Failures arrive as ApiClient.ApiResponse and
 * their body is toasted.
 */
package com.fenmelix.ecampus.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenmelix.ecampus.R;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;

import utils.AppUtils;
import utils.Logger;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity implements ApiClient.ResponseListener {

    private Context context;
    /**
     * Stays null when the activity was started without a data URI, and is posted as it stands.
     */
    private String token;
    private ApiClient apiService;

    public ResetPasswordActivity() {

        apiService = new ApiClient();
    }

    /**
     * Passes the full URI string to AppUtils.getTokenFromUrl.
     */
    private void readTokenFromIntent() {

        Uri uri = getIntent().getData();
        if (uri != null) {

            token = AppUtils.getTokenFromUrl(String.valueOf(uri));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_activity);
        context = this;

        final EditText newPasswordField = findViewById(R.id.editNewPass);
        final EditText confirmPasswordField = findViewById(R.id.editConPass);

        readTokenFromIntent();

        apiService.setResponseListener(this);

        findViewById(R.id.btnPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    String newPassword = newPasswordField.getText().toString().trim();
                    String confirmPassword = confirmPasswordField.getText().toString().trim();

                    // Checks run in this order: new password blank, shorter than 6, confirm blank,
                    // confirm shorter than 6, mismatch. Only the first failure is toasted.
                    // Example: "abc12" has 5 characters and gets enter_invalid_password.
                    if (newPassword.isEmpty() || newPassword.startsWith(" ")) {

                        AppUtils.showToast(context, R.string.enter_password);

                    } else if (newPassword.length() < 6 ) {

                        AppUtils.showToast(context, R.string.enter_invalid_password);

                    } else if (confirmPassword.isEmpty() || confirmPassword.startsWith(" ")) {

                        AppUtils.showToast(context, R.string.enter_password_confirm);

                    } else if (confirmPassword.length() < 6) {

                        AppUtils.showToast(context, R.string.invalid_confirm_password);

                    } else if (!newPassword.equals(confirmPassword)) {

                        AppUtils.showToast(context, R.string.new_pass_and_con_pass_same);

                    } else {

                        AppUtils.showProgress(context);

                        Map<String, String> params = new HashMap<>();
                        params.put("password", newPassword);
                        params.put("token", token);

                        final JSONObject jsonObject = new JSONObject(params);

                        apiService.postObject(Request.Method.POST, jsonObject, "update-forget-password", JSONObject.class);
                    }

                } catch (Exception e) {

                    Logger.error("Exception: ", e.getMessage());
                }

            }
        });
    }

    @Override
    public void onResponseReceived(Object response, String tag, VolleyError error) {

        AppUtils.hideProgress();

        if (response instanceof JSONObject) {

            if (tag.equals("update-forget-password")) {

                try {

                    // Any "response" value, not only a success text, is toasted and sends the user
                    // back to LoginActivity.
                    JSONObject jsonObject = (JSONObject) response;

                    String message = jsonObject.getString("response");
                    AppUtils.showToast(context, message);
                    // NEW_TASK with CLEAR_TASK clears the stack, so back from the login screen
                    // cannot reopen this form.
                    startActivity(new Intent(context, LoginActivity.class).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (response instanceof ApiClient.ApiResponse) {

            AppUtils.showToast(context, ((ApiClient.ApiResponse) response).getBody());

        }

    }
}
