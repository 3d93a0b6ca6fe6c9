package com.fenmelix.ecampus.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.UserLogin;
import com.google.firebase.iid.FirebaseInstanceId;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;

import utils.AppUtils;
import utils.Logger;
import utils.SessionManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import storage.Prefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ApiClient.ResponseListener {

    private Context context;
    private Dialog forgetPasswordDialog;
    /**
     * Created in the constructor, but its listener is only attached in onCreate, before any click
     * can send a request.
     */
    private ApiClient apiService;
    private TextView forgetPassText;
    private ImageView whiteLogo, loginButton, logoCenter;
    private TextView copyRightText;
    private LinearLayout linearLayout;

    public LoginActivity() {
        apiService = new ApiClient();
    }

    /**
     * Offsets the view by position pixels on X and animates it back to its layout place over 1500
     * ms after a 100 ms delay; negative values enter from the left, positive from the right. The
     * other slide helpers use the same timing.
     */
    private void slideInText(TextView text, int position) {
        text.setTranslationX(position);
        text.animate().translationX(0).setDuration(1500).setStartDelay(100);
    }

    /**
     * Makes the last 9 characters of the copy_right string a white, tappable span that opens the
     * link resource in a browser. Example: for a 30-character string the span covers indices 21 to
     * 30. The string must be at least 9 characters long, or setSpan throws
     * IndexOutOfBoundsException.
     */
    private void setupCopyRightLink() {
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.qualwebs_link)));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                // Colour alone marks the link, because the underline is removed.
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        String copyRight = AppUtils.getString(context, R.string.copy_right);
        SpannableString spannableString = new SpannableString(copyRight);
        spannableString.setSpan(clickableSpan, copyRight.length() - 9, copyRight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), copyRight.length() - 9, copyRight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        copyRightText.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, and the
        // link would not respond.
        copyRightText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void slideInImage(ImageView image, int position) {
        image.setTranslationX(position);
        image.animate().translationX(0).setDuration(1500).setStartDelay(100);
    }

    public void zoomOutImage(ImageView image) {
        Animation zoomOut = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
        image.startAnimation(zoomOut);
    }

    /**
     * Vertical version of the slide; a positive offset starts the view below its place.
     */
    public void slideInImageVertical(ImageView button, int position) {
        button.setTranslationY(position);
        button.animate().translationY(0).setDuration(1500).setStartDelay(100);
    }

    public void slideInLayout(LinearLayout layout, int i) {
        layout.setTranslationX(i);
        layout.animate().translationX(0).setDuration(1500).setStartDelay(100);
    }

    public void slideInLabel(TextView text, int i) {
        text.setTranslationX(i);
        text.animate().translationX(0).setDuration(1500).setStartDelay(100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        context = LoginActivity.this;

        apiService.setResponseListener(this);

        // An empty type means no saved login. Any other value counts as signed in.
        final String userType = ECampusAppController.getUserSession().getUser().getType();

        if (!userType.equals("")) {

            // NEW_TASK with CLEAR_TASK drops this screen from the back stack, so back from Home
            // does not return here.
            startActivity(new Intent(context, HomeActivity.class).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            finish();

        }

        final EditText usernameField = findViewById(R.id.edit_username);
        final EditText passwordField = findViewById(R.id.edit_password);
        whiteLogo = findViewById(R.id.white_logo);
        loginButton = findViewById(R.id.btnLogin);
        logoCenter = findViewById(R.id.logo_center);
        copyRightText = findViewById(R.id.textCopyRight);
        linearLayout = findViewById(R.id.linear_layout);
        forgetPassText = findViewById(R.id.textForgetPass);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    String loginId = usernameField.getText().toString().trim();
                    String password = passwordField.getText().toString().trim();

                    // The text is trimmed before the check, so an input made only of spaces counts
                    // as empty.
                    if (usernameField.getText().toString().trim().isEmpty() || usernameField.getText().toString().trim().startsWith(" ")) {

                        AppUtils.showToast(context, R.string.enter_username);

                    } else if (passwordField.getText().toString().trim().isEmpty() || passwordField.getText().toString().trim().startsWith(" ")) {

                        AppUtils.showToast(context, R.string.enter_password);

                    } else {

                        AppUtils.showProgress(context);

                        Map<String, String> params = new HashMap<>();
                        // The username is lowercased and the password only trimmed, so leading and
                        // trailing spaces in the password are not sent.
                        params.put("username", loginId.toLowerCase());
                        params.put("password", password);
                        params.put("version_code", "1.6.8");
                        // The current push token from FirebaseInstanceId travels with the
                        // credentials.
                        params.put("firebaseToken", FirebaseInstanceId.getInstance().getToken());

                        final JSONObject jsonObject = new JSONObject(params);

                        // The progress indicator stays up until onResponseReceived hides it; the
                        // reply comes back with tag "login" and is parsed as UserLogin.
                        apiService.postObject(Request.Method.POST, jsonObject, "login", UserLogin.class);
                    }

                } catch (Exception e) {

                    // Exceptions are only logged, and the user gets no toast.
                    Logger.error("Exception, ", e.getMessage());

                }

            }
        });

        findViewById(R.id.textForgetPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new dialog is built on each tap and kept in the field, so the success branch
                // in onResponseReceived can dismiss it.
                forgetPasswordDialog = new Dialog(context);
                forgetPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                forgetPasswordDialog.setContentView(R.layout.dialog_forget_password);
                forgetPasswordDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The dialog cannot be cancelled, so only Cancel or a successful reset closes it.
                forgetPasswordDialog.setCancelable(false);
                forgetPasswordDialog.show();

                final EditText emailField = forgetPasswordDialog.findViewById(R.id.editEmail);

                forgetPasswordDialog.findViewById(R.id.dialogCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        forgetPasswordDialog.dismiss();

                    }
                });

                forgetPasswordDialog.findViewById(R.id.dialogSubmit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {

                            String email = emailField.getText().toString().trim();

                            // The two checks give different toasts: blank input gets
                            // enter_valid_email, and malformed input gets invalid_email.
                            if (email.isEmpty() || email.startsWith(" ")) {

                                AppUtils.showToast(context, R.string.enter_valid_email);

                            } else if (!AppUtils.isValidEmail(email)) {

                                AppUtils.showToast(context, R.string.invalid_email);

                            } else {

                                AppUtils.showProgress(context);

                                Map<String, String> params = new HashMap<>();
                                params.put("email", email);

                                final JSONObject jsonObject = new JSONObject(params);

                                // The reply is handled in onResponseReceived under the
                                // "forgot-password" tag as a JSONObject.
                                apiService.postObject(Request.Method.POST, jsonObject, "forgot-password", JSONObject.class);

                            }

                        } catch (Exception e) {

                            Logger.error("Exception, ", e.getMessage());

                        }

                    }
                });
            }
        });

        // Entry animations start only after every view is bound. Offsets are -700 (from the left),
        // 700 (from the right) and 300 (from below).
        setupCopyRightLink();
        slideInImage(whiteLogo, -700);
        zoomOutImage(logoCenter);
        slideInLayout(linearLayout, 700);
        slideInText(forgetPassText, -700);
        slideInImageVertical(loginButton, 300);
        slideInLabel(copyRightText, 700);

    }

    /**
     * Handles replies to both requests. The error argument is not read: failures arrive as
     * ApiClient.ApiResponse and go to the last branch.
     */
    @Override
    public void onResponseReceived(Object response, String requestTag, VolleyError error) {

        // Runs first, so every branch clears the progress shown before the request.
        AppUtils.hideProgress();

        if (requestTag.equals("login") && response instanceof UserLogin) {

           final UserLogin mUserLogin = (UserLogin) response;
            int status = mUserLogin.getStatus();

            int[] allowedStatuses = AppUtils.getAllowedStatuses();
            int[] staffStatuses = AppUtils.getStaffStatuses();

            // Sign-in needs the status to be in the allowed list. Within it, staff statuses go to
            // SplashActivity and all others to SplashStudentActivity; an allowed status that is
            // not a staff status takes the student path.
            if (AppUtils.containsStatus(allowedStatuses, status)) {

                if (AppUtils.containsStatus(staffStatuses, status)) {

                    // The session is saved before navigation, and the Prefs write below reads back
                    // from this saved session.
                    ECampusAppController.getUserSession().saveUserDetails(new SessionManager.UserDetails(
                            mUserLogin.getAuthToken(),
                            mUserLogin.getType(),
                            mUserLogin.getId(),
                            mUserLogin.getStatus(),
                            mUserLogin.getImage(),
                            mUserLogin.getName(),
                            mUserLogin.getAccountType(),
                            mUserLogin.getUsername()
                    ));

                    startActivity(new Intent(context, SplashActivity.class).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                    // For staff the stored display name is the account type, a space, then the
                    // name.
                    Prefs.setUserName(ECampusAppController.getUserSession().getUser().getAccountType() + " " +
                            ECampusAppController.getUserSession().getUser().getName());

                } else {

                    ECampusAppController.getUserSession().saveUserDetails(new SessionManager.UserDetails(
                            mUserLogin.getAuthToken(),
                            mUserLogin.getType(),
                            mUserLogin.getId(),
                            mUserLogin.getStatus(),
                            mUserLogin.getImage(),
                            mUserLogin.getName(),
                            mUserLogin.getAccountType(),
                            mUserLogin.getUsername()
                    ));

                    startActivity(new Intent(context, SplashStudentActivity.class).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                    // For students the name and the account type are stored separately.
                    Prefs.setUserName(ECampusAppController.getUserSession().getUser().getName());
                    Prefs.setAccountType(ECampusAppController.getUserSession().getUser().getAccountType());
                }

            } else {

                // A status outside the allowed list saves nothing and only shows an alert.
                AppUtils.showAlertDialog(context, R.string.not_authorised_for_sign_in);
            }

        } else if (requestTag.equals("forgot-password") && response instanceof JSONObject) {

            try {

                JSONObject jsonObject = (JSONObject) response;

                // A missing "response" key throws JSONException, which is caught and printed.
                String message = jsonObject.getString("response");

                // Only the exact text "Success" shows the toast and closes the dialog. Any other
                // value leaves the dialog open with no message.
                if (message.equals("Success")) {

                    AppUtils.showToast(context, R.string.reset_password_link);

                    if (forgetPasswordDialog != null) {
                        forgetPasswordDialog.dismiss();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (response instanceof ApiClient.ApiResponse) {

            // Failure text comes from the body for forgot-password and from the message for login.
            AppUtils.showToast(context, requestTag.equals("forgot-password") ? ((ApiClient.ApiResponse) response).getBody() : ((ApiClient.ApiResponse) response).getMessage());

        }
    }
}
