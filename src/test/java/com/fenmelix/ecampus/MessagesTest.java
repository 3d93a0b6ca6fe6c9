/*
 * Drives the messaging screens through Robolectric against the server whose root is the
 * ecampus.server system property: Home's message page lists threads and switches category, the
 * composer checks its fields and sends, and a thread's action sheet leads to delete, reply,
 * reply-all and forward. The helpers lay a RecyclerView out at 1080x1920 so rows are bound before
 * they are read, and waitFor polls until an asynchronous reply has changed the screen. Each test
 * signs in first, because every screen reads the saved session token. Composer results are handed
 * back with receiveResult so the opener's own update of its list can be checked.
 */
package com.fenmelix.ecampus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.activities.AttachmentActivity;
import com.fenmelix.ecampus.activities.ComposeMessageActivity;
import com.fenmelix.ecampus.activities.HomeActivity;
import com.fenmelix.ecampus.activities.SingleMessageViewActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.SingleMessageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message list (page 2 of Home), a thread and the composer, against the stand-in. */
public class MessagesTest extends AppTest {

    /** Lays a list out on a full screen, so that every row up to the screen's end is bound. */
    private static RecyclerView laidOut(RecyclerView list) {
        // Exact measure specs make the list fill the whole area; without this measure and layout
        // pass no view holders are bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // The lookup returns null for a position that is not bound, so asking for a row past the
        // screen's end fails here with a NullPointerException.
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView messagePage(HomeActivity home) {
        ((ViewGroup) home.findViewById(R.id.bottom_bar)).getChildAt(2).performClick();
        return home.findViewById(R.id.rvMessage);
    }

    private static SingleMessageViewActivity thread(int id) {
        // The screen gets only the id as the "thread_id" extra and loads the rest itself, so a
        // non-empty subject is the sign that the load has answered.
        SingleMessageViewActivity thread = launch(SingleMessageViewActivity.class, new Intent().putExtra("thread_id", id));
        waitFor(() -> ((TextView) thread.findViewById(R.id.subjectText)).length() > 0);
        return thread;
    }

    /** Picks an entry of the action sheet of a thread's row, and answers the screen it opens. */
    private static Intent action(SingleMessageViewActivity thread, int row, String label) {
        // The row's menu icon shows a dialog holding the action list, and the latest dialog is
        // taken as that sheet.
        row(thread.findViewById(R.id.rvSingleMessage), row).findViewById(R.id.imageMenuAction).performClick();
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.rvBottomAction);
        // The sheet's order is fixed, so "REPLY" maps to index 1; the assertion checks that the
        // entry there really carries the label, so a reordered sheet fails here instead of
        // clicking the wrong action.
        int i = Arrays.asList("FORWARD", "REPLY", "REPLY ALL", "DELETE").indexOf(label);
        assertEquals(label, actions.getItemAtPosition(i));
        actions.performItemClick(null, i, i);
        // Lets queued work run before the started screen is read; DELETE starts no screen, so null
        // comes back for it.
        waitFor(() -> true);
        return shadowOf(thread).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Sends, and answers the composer's result (null when it stays open). */
    private static Intent send(ComposeMessageActivity composer) {
        // The toast shown before the click is kept, so a refusal shows up as a different latest
        // toast; String.valueOf turns a missing toast into "null", so the comparison never throws.
        String toast = ShadowToast.getTextOfLatestToast();
        composer.findViewById(R.id.compose_send).performClick();
        waitFor(() -> composer.isFinishing() || !String.valueOf(ShadowToast.getTextOfLatestToast()).equals(String.valueOf(toast)));
        // A finishing composer has already set its result; otherwise it stayed open and null is
        // returned.
        return composer.isFinishing() ? shadowOf(composer).getResultIntent() : null;
    }

    private static SingleMessageView.Response sent(Intent result) {
        // The composer returns the sent message as a serializable under "message_list", inside the
        // bundle extra "data".
        return (SingleMessageView.Response) result.getBundleExtra("data").getSerializable("message_list");
    }

    @Test
    public void inboxListsThreadsSentTabSwitchesAndReloadsAfterCompose() throws Exception {
        signIn("ravi.kumar", "student123");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        RecyclerView list = messagePage(home);
        // Waits until the second thread is bound, which shows that the first page has arrived.
        waitFor(() -> texts(laidOut(list)).contains("Project groups"));
        String inbox = texts(list);
        // texts joins each row's lines with newlines, so a thread reads sender, then subject; the
        // deadline thread comes first and a thread of another category is absent.
        assertTrue(inbox, inbox.startsWith("Asha Verma\nAssignment 3 deadline\n"));
        assertTrue(inbox, inbox.contains("Asha Verma\nProject groups\n"));
        assertFalse(inbox, inbox.contains("Lab batch change"));
        row(list, 1).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SingleMessageViewActivity.class.getName(), open.getComponent().getClassName());
        // Row 1 is the project-groups thread, and the list opens it by passing its id, 104, as
        // thread_id.
        assertEquals(104, open.getIntExtra("thread_id", 0));

        // The second category tab reloads the list; the wait ends only once the thread missing
        // from that category is gone and the new list has been bound.
        laidOut(home.findViewById(R.id.messageCategory)).getChildAt(1).performClick();
        waitFor(() -> !texts(laidOut(list)).contains("Project groups")
                && texts(list).startsWith("Asha Verma\nAssignment 3 deadline\n"));
        assertTrue(texts(list), texts(list).startsWith("Asha Verma\nAssignment 3 deadline\n"));

        home.findViewById(R.id.floatCompose).performClick();
        Intent compose = shadowOf(home).getNextStartedActivity();
        ComposeMessageActivity composer = launch(ComposeMessageActivity.class, compose);
        assertEquals("", ((EditText) composer.findViewById(R.id.compose_receivers)).getText().toString());
        // The checks run in order: no receivers, then no subject, then a receiver the server does
        // not know ("nobody"). Each refusal keeps the composer open and shows its own toast.
        assertEquals(null, send(composer));
        assertEquals("Add at least one receiver.", ShadowToast.getTextOfLatestToast());
        type(composer, R.id.compose_receivers, "priya.singh, nobody");
        assertEquals(null, send(composer));
        assertEquals("Enter a subject.", ShadowToast.getTextOfLatestToast());
        type(composer, R.id.compose_subject, "Lab notes");
        type(composer, R.id.compose_body, "Notes of today's lab.");
        assertEquals(null, send(composer));
        assertEquals("Unknown receiver nobody", ShadowToast.getTextOfLatestToast());
        type(composer, R.id.compose_receivers, "priya.singh");
        // With only known receivers the composer finishes with RESULT_OK and returns the message
        // it sent.
        Intent result = send(composer);
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        assertEquals("Notes of today's lab.", sent(result).getBody());

        // Handing the result back to Home, as if the composer had closed, makes the list reload
        // and show the new thread.
        shadowOf(home).receiveResult(compose, Activity.RESULT_OK, result);
        waitFor(() -> texts(laidOut(list)).contains("Priya Singh\nLab notes\n"));
    }

    @Test
    public void scrollingAppendsPagesUntilTheTotal() throws Exception {
        // Sends 22 messages to the student directly over HTTP with the faculty token, so the inbox
        // holds 24 threads, more than one page of 20.
        String asha = signIn("asha.verma", "faculty123").getToken();
        for (int i = 0; i < 22; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("ecampus.server") + "api/send-message").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + asha);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("{\"receivers\":[\"ravi.kumar\"],\"subject\":\"Note " + i + "\",\"body\":\"-\"}").getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
        }
        signIn("ravi.kumar", "student123");
        RecyclerView list = messagePage(launch(HomeActivity.class, new Intent()));
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        List<String> inserted = new ArrayList<>();
        // Records each insertion, so the test can tell that page 2 was appended once and not
        // reloaded.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        // A page that fails (the session is gone) is asked for again on the next scroll. A pending
        // check may ask again for it before that: all replies are awaited.
        ECampusAppController.getUserSession().logout();
        // Counts the requests still waiting for a reply, so the wait below also covers a repeated
        // fetch.
        AtomicInteger unanswered = unanswered();
        list.scrollBy(0, 100000);
        // Advances the main looper by two seconds so the delayed end-of-list check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "Sign in again".equals(ShadowToast.getTextOfLatestToast()) && unanswered.get() == 0);
        signIn("ravi.kumar", "student123");
        // Moves off the end first, so the following scrolls reach it again.
        list.scrollBy(0, -500);
        // Two passes: whichever pass fetches page 2, the count must reach 24, and a pass made at
        // the full total must add nothing.
        for (int i = 0; i < 2; i++) {
            list.scrollBy(0, 100000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            waitFor(() -> list.getAdapter().getItemCount() == 24);
        }
        // Traced: notes 0 to 21 come newest first, so page 1 holds Note 21 down to Note 2. Row 20
        // is then Note 1, and the trailing newline keeps "Note 10" to "Note 19" from matching. Row
        // 23, the last row, is an older thread.
        assertTrue(texts(row(list, 20)).contains("Note 1\n"));
        assertTrue(texts(row(list, 23)).contains("Project groups"));
        // One insertion of 4 rows at 20: the refused fetch added nothing.
        assertEquals("[20+4]", inserted.toString());
    }

    @Test
    public void threadShowsAndDeletesAMessage() throws Exception {
        signIn("ravi.kumar", "student123");
        SingleMessageViewActivity thread = thread(101);
        RecyclerView list = thread.findViewById(R.id.rvSingleMessage);
        assertEquals("Subject: Assignment 3 deadline", ((TextView) thread.findViewById(R.id.subjectText)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        String rows = texts(laidOut(list));
        assertTrue(rows, rows.startsWith("Asha Verma\n14-12-2026 03:43 AM\nThe deadline for assignment 3 moves to next Monday.\n1 attachment\n"));
        assertTrue(rows, rows.contains("Ravi Kumar\n14-12-2026 06:30 AM\nThank you, ma'am. Can we submit it on paper?\n"));

        // Tapping the count label opens the attachment screen, with "by" telling it that the files
        // belong to a message.
        row(list, 0).findViewById(R.id.textAttachCount).performClick();
        Intent attachments = shadowOf(thread).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), attachments.getComponent().getClassName());
        assertEquals("Message", attachments.getStringExtra("by"));
        // A row bound to a message without attachments, then reused for one with them.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // One holder is bound first to row 1, which has no attachments, then to row 0. The count
        // label must show again after a bind that had nothing to show.
        RecyclerView.ViewHolder reused = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(reused, 1);
        adapter.bindViewHolder(reused, 0);
        assertEquals("1 attachment\n", texts(reused.itemView.findViewById(R.id.textAttachCount)));

        assertEquals(null, action(thread, 1, "DELETE"));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this message?", shadowOf(ask).getMessage().toString());
        // Confirming deletes the second message: the list drops to two rows, and a freshly opened
        // screen for the same thread also shows two, so the server deleted it too.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ask.isShowing());
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(texts(laidOut(list)).contains("Can we submit it on paper?"));
        assertEquals(2, thread(101).<RecyclerView>findViewById(R.id.rvSingleMessage).getAdapter().getItemCount());
    }

    @Test
    public void replyIsComposedAndAppendedToTheThread() throws Exception {
        signIn("ravi.kumar", "student123");
        SingleMessageViewActivity thread = thread(101);
        // REPLY on row 2 addresses that message's sender, keeps the subject and quotes the body
        // under a "wrote:" line.
        Intent reply = action(thread, 2, "REPLY");
        ComposeMessageActivity composer = launch(ComposeMessageActivity.class, reply);
        assertEquals("asha.verma@campus.example", ((EditText) composer.findViewById(R.id.compose_receivers)).getText().toString());
        assertEquals("Assignment 3 deadline", ((EditText) composer.findViewById(R.id.compose_subject)).getText().toString());
        String quoted = ((EditText) composer.findViewById(R.id.compose_body)).getText().toString();
        assertTrue(quoted, quoted.endsWith("Asha Verma wrote:\nYes, paper is fine."));
        // A body of only spaces counts as empty, so it is refused with its own toast.
        type(composer, R.id.compose_body, "  ");
        assertEquals(null, send(composer));
        assertEquals("Write a message.", ShadowToast.getTextOfLatestToast());
        type(composer, R.id.compose_body, "Thank you, ma'am.");
        Intent result = send(composer);

        shadowOf(thread).receiveResult(reply, Activity.RESULT_OK, result);
        RecyclerView list = thread.findViewById(R.id.rvSingleMessage);
        assertEquals(4, list.getAdapter().getItemCount());
        // The appended row's time is read back from the row itself, because it is the moment of
        // sending.
        assertTrue(texts(laidOut(list)).endsWith("Ravi Kumar\n" + ((TextView) row(list, 3).findViewById(R.id.textTime)).getText() + "\nThank you, ma'am.\n"));
        // A freshly opened thread also shows four rows, so the reply was stored on the server.
        assertEquals(4, thread(101).<RecyclerView>findViewById(R.id.rvSingleMessage).getAdapter().getItemCount());
    }

    @Test
    public void forwardAndReplyAllFillTheReceivers() throws Exception {
        signIn("ravi.kumar", "student123");
        SingleMessageViewActivity thread = thread(101);
        // On row 0, REPLY ALL fills the sender plus the other receivers and leaves out the
        // signed-in user, while FORWARD fills that message's own receivers, the signed-in user
        // included.
        ComposeMessageActivity all = launch(ComposeMessageActivity.class, action(thread, 0, "REPLY ALL"));
        assertEquals("asha.verma@campus.example, priya.singh@campus.example, arjun.nair@campus.example",
                ((EditText) all.findViewById(R.id.compose_receivers)).getText().toString());

        Intent forwarding = action(thread, 0, "FORWARD");
        ComposeMessageActivity forward = launch(ComposeMessageActivity.class, forwarding);
        assertEquals("ravi.kumar@campus.example, priya.singh@campus.example, arjun.nair@campus.example",
                ((EditText) forward.findViewById(R.id.compose_receivers)).getText().toString());
        String body = ((EditText) forward.findViewById(R.id.compose_body)).getText().toString();
        // The forwarded body carries a header holding the original message's time.
        assertTrue(body, body.contains("Forwarded message (14-12-2026 03:43 AM)"));
        type(forward, R.id.compose_receivers, "meena.joshi");
        Intent result = send(forward);
        // The original's one attachment is sent along even after the receivers are replaced.
        assertEquals(1, sent(result).getAttachment().size());
        // The forward stays in the thread it came from, on screen and after reopening.
        shadowOf(thread).receiveResult(forwarding, Activity.RESULT_OK, result);
        assertEquals(4, thread.<RecyclerView>findViewById(R.id.rvSingleMessage).getAdapter().getItemCount());
        assertEquals(4, thread(101).<RecyclerView>findViewById(R.id.rvSingleMessage).getAdapter().getItemCount());
    }
}
