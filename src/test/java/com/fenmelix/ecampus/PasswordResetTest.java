/*
 * Drives password reset through the UI. The login screen's forgot-password dialog checks the
 * e-mail locally, then posts it and shows a spinner. The reset screen, opened by the link's
 * intent, checks its two password fields in order before posting. awaitReply must run right after
 * a tap that starts a request, because it takes whichever dialog is latest at that moment. One
 * test first gets a real token through ApiClient so the reset can succeed, then signs in with the
 * old and the new password.
 */
package com.fenmelix.ecampus;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.android.volley.Request;
import com.fenmelix.ecampus.activities.LoginActivity;
import com.fenmelix.ecampus.activities.ResetPasswordActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import app.network.ApiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The forgot-password dialog of the login screen and the reset screen its link opens. */
public class PasswordResetTest extends AppTest {

    /**
     * An address the server has an account for; the successful flows and the token lookup both key
     * on it.
     */
    private static final String EMAIL = "ravi.kumar@campus.example";

    /** Opens the forgot-password dialog on a fresh login screen. */
    private static Dialog openForgotDialog() {
        LoginActivity login = launch(LoginActivity.class, null);
        login.findViewById(R.id.textForgetPass).performClick();
        // The click shows the dialog, so the latest dialog Robolectric recorded is the one just
        // opened; any dialog shown after it would replace it here.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the e-mail and taps submit. */
    private static void submitEmail(Dialog dialog, String email) {
        ((EditText) dialog.findViewById(R.id.editEmail)).setText(email);
        dialog.findViewById(R.id.dialogSubmit).performClick();
    }

    /** Waits until the spinner that the last tap showed is gone: the reply has been handled. */
    private static void awaitReply() {
        // Taken at once after the tap, while the latest dialog is the progress spinner; calling
        // this after another dialog has opened would wait on the wrong one.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls until the spinner hides, and callers read toasts and dialog state only after this.
        waitFor(() -> !progress.isShowing());
    }

    /**
     * The VIEW intent a reset link fires, with the token as the last path segment, the same shape
     * the third test parses from the server's link.
     */
    private static Intent link(String token) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/reset-password/" + token));
    }

    private static ResetPasswordActivity openLink(String token) {
        // Launches the reset screen straight from that intent; whether the manifest routes the
        // link here is checked separately in the third test.
        return launch(ResetPasswordActivity.class, link(token));
    }

    /** Types both passwords and taps save. */
    private static void save(ResetPasswordActivity reset, String password, String confirm) {
        ((EditText) reset.findViewById(R.id.editNewPass)).setText(password);
        ((EditText) reset.findViewById(R.id.editConPass)).setText(confirm);
        reset.findViewById(R.id.btnPassword).performClick();
    }

    private static String toast() {
        // Robolectric keeps the text of the most recent toast, so an action that shows no toast
        // leaves the earlier text in place.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void forgotPasswordSendsTheLinkAndCloses() {
        Dialog dialog = openForgotDialog();

        // An empty address is refused before any request, so no spinner appears and the toast is
        // read straight away.
        submitEmail(dialog, "");
        assertEquals(dialog.getContext().getString(R.string.enter_valid_email), toast());

        submitEmail(dialog, EMAIL);
        awaitReply();
        assertEquals(dialog.getContext().getString(R.string.reset_password_link), toast());
        // On success the dialog closes itself, and the server now holds a reset token for the
        // address.
        assertFalse(dialog.isShowing());
        assertNotNull(server.resetTokenFor(EMAIL));
    }

    @Test
    public void forgotPasswordRefusesMalformedAndUnknownEmails() {
        Dialog dialog = openForgotDialog();

        // Fails the local format check, giving invalid_email rather than the enter_valid_email of
        // the empty case.
        submitEmail(dialog, "ravi.kumar@campus");
        assertEquals(dialog.getContext().getString(R.string.invalid_email), toast());

        submitEmail(dialog, "nobody@campus.example");
        awaitReply();
        // A well-formed but unknown address reaches the server, whose message is shown verbatim;
        // the dialog stays open so it can be corrected.
        assertEquals("No account uses the e-mail nobody@campus.example", toast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void resetSetsTheNewPasswordAndReturnsToLogin() throws Exception {
        ApiClient api = new ApiClient();
        // One-element array so the lambda can store the reply, since a captured local must be
        // effectively final.
        JSONObject[] reply = new JSONObject[1];
        api.setResponseListener((response, tag, error) -> reply[0] = (JSONObject) response);
        api.postObject(Request.Method.POST, new JSONObject().put("email", EMAIL), "forgot-password", JSONObject.class);
        // postObject answers asynchronously, so this polls until the listener has filled the slot.
        waitFor(() -> reply[0] != null);
        Uri sent = Uri.parse(reply[0].getString("link"));
        String token = sent.getLastPathSegment();

        ResetPasswordActivity reset = openLink(token);
        // The manifest sends the link that the server sent to this screen.
        ResolveInfo target = reset.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, sent), 0);
        assertEquals(ResetPasswordActivity.class.getName(), target.activityInfo.name);

        // Two ten-character passwords that differ are refused locally, before any request.
        save(reset, "campus2024", "campus2042");
        assertEquals(reset.getString(R.string.new_pass_and_con_pass_same), toast());

        save(reset, "campus2024", "campus2024");
        awaitReply();
        assertEquals("Your password has been changed, sign in with the new one", toast());
        // On success the screen finishes and starts the login screen.
        assertTrue(reset.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(reset));

        // The old password now fails, with signIn throwing IOException, while the new one returns
        // the user's details.
        assertThrows(IOException.class, () -> signIn("ravi.kumar", "student123"));
        assertEquals("ravi.kumar", signIn("ravi.kumar", "campus2024").getUserName());
    }

    @Test
    public void resetChecksFieldsInOrderAndRefusesBadToken() {
        // A token the server never issued: the local checks below run before any request, and only
        // the last save reaches the server.
        ResetPasswordActivity reset = openLink("not-a-token");

        save(reset, "", "");
        assertEquals(reset.getString(R.string.enter_password), toast());
        // Spaces around a password are trimmed before its length is checked.
        save(reset, " abcde ", "");
        assertEquals(reset.getString(R.string.enter_invalid_password), toast());
        // A confirmation of spaces counts as empty after trimming.
        save(reset, "abcdef", "  ");
        assertEquals(reset.getString(R.string.enter_password_confirm), toast());
        // A three-character confirmation gives invalid_confirm_password, not the mismatch message
        // that equal-length passwords got in the previous test.
        save(reset, "abcdef", "abc");
        assertEquals(reset.getString(R.string.invalid_confirm_password), toast());

        save(reset, "abcdef", "abcdef");
        awaitReply();
        assertEquals("This reset link is invalid or was already used", toast());
        // A refused token leaves the screen open with the server's message.
        assertFalse(reset.isFinishing());
    }
}
