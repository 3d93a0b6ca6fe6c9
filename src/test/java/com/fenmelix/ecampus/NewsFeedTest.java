/*
 * Exercises the news screens in Robolectric against the server at ApiClient's roots: Home's news
 * page with its paging and filter tabs, one feed with its comments, the feed composer with picked
 * attachments, the attachment grid with downloads, the image viewer and the comment list. Expected
 * data is often read straight from the server through get-feeds with the signed-in token, so the
 * assertions compare the screens with what the server holds. Tests change shared state (the saved
 * session, the active network, Dexter's static instance) and either restore it before going on or
 * rely on the @Before reset. Helpers measure views at 1080x1920 and idle the main looper, so rows
 * bind and delayed checks run.
 */
package com.fenmelix.ecampus;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenmelix.ecampus.activities.AttachmentActivity;
import com.fenmelix.ecampus.activities.ComposeNewsFeedActivity;
import com.fenmelix.ecampus.activities.HomeActivity;
import com.fenmelix.ecampus.activities.ImageViewActivity;
import com.fenmelix.ecampus.activities.MoreListActivity;
import com.fenmelix.ecampus.activities.SingleNewsFeedActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.NewsFeeds;
import com.fenmelix.ecampus.models.SingleMessageView;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import adapters.HomePagerAdapter;
import app.fragments.NewsFeedFragment;
import app.network.ApiClient;
import utils.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news feed, one feed and its comments, the composer, attachments, images, comments. */
public class NewsFeedTest extends AppTest {

    /** Dexter keeps its request state in a static: each test starts with none pending. */
    @Before
    public void freshDexter() {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
    }

    /** Lays a view out at phone size, so a RecyclerView binds its rows. */
    private static void lay(View v) {
        // Exact specs give the view a fixed phone-sized area; without a measure and layout pass a
        // RecyclerView binds no rows.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Lets the window lay out what changed (a frame or so). */
    private static void frame() {
        // One hundred milliseconds on the main looper covers the callbacks a changed view posts
        // for its next layout.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Rows of the feed list once its own adapter is back (the placeholder rows count as -1). */
    private static int rows(RecyclerView list) {
        // While it loads, the list shows a different adapter of placeholder rows. Checking the
        // class name keeps a placeholder count from passing for feeds, so a wait for 10 ends only
        // when the feed adapter itself holds 10.
        return list.getAdapter().getClass().getSimpleName().equals("NewsFeedAdapter") ? list.getAdapter().getItemCount() : -1;
    }

    /** The stand-in's feeds of a filter, newest first, as the signed-in user reads them. */
    private static List<NewsFeeds.Datum> feeds(String filter) throws Exception {
        // Queries the server directly, outside the app, with the saved token; a limit of 50 takes
        // a whole filter in one page, so the tests see every feed.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiClient.getApiRoot() + "get-feeds").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + ECampusAppController.getUserSession().getUser().getToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"filterBy\":\"" + filter + "\",\"limit\":\"50\",\"pageNo\":\"1\"}").getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Parsed with the app's own model, so the data has the same shape the screens receive.
        return new Gson().fromJson(body, NewsFeeds.class).getResponse().getData();
    }

    private static NewsFeeds.Datum feed(int id) throws Exception {
        // Searches what the "blank" filter returns; an id that is not there fails the test with an
        // AssertionError.
        for (NewsFeeds.Datum d : feeds("blank")) if (d.getId() == id) return d;
        throw new AssertionError("no feed " + id);
    }

    /** Gives the saved session a token the server does not know; returns the good one. */
    private static SessionManager.UserDetails staleSession() {
        SessionManager.UserDetails u = ECampusAppController.getUserSession().getUser();
        // Saves a copy of the user with only the token replaced, so requests are refused while the
        // rest of the session stays; the returned details restore it.
        ECampusAppController.getUserSession().saveUserDetails(new SessionManager.UserDetails("stale", u.getType(),
                u.getId(), u.getStatus(), u.getImage(), u.getName(), u.getAccountType(), u.getUserName()));
        return u;
    }

    /** Sets the active network (null: offline) and returns the one before. */
    private static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The earlier network is returned so the caller can put it back; passing null leaves the
        // app with no active network.
        NetworkInfo was = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return was;
    }

    /** Scrolls up a little, then to the end, and lets the end check (a second later) run. */
    private static void scrollToEnd(RecyclerView list) {
        // Moving up first lets the next scroll reach the end again; the one-second idle lets the
        // delayed end check fire.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Signs in as a student and shows Home's news page. */
    private RecyclerView newsPage() throws Exception {
        signIn("ravi.kumar", "student123");
        // setup takes the activity through create, start, resume and visible, so the pager and its
        // pages exist.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.no_scroller_view);
        // Index 1 is the news page; false skips the smooth-scroll animation.
        pager.setCurrentItem(1, false);
        View page = ((HomePagerAdapter) pager.getAdapter()).getNewsFeedPage().getView();
        RecyclerView list = page.findViewById(R.id.rvNews);
        // The first page holds 10 feeds, and one frame afterwards lets their rows be laid out
        // before they are read.
        waitFor(() -> rows(list) == 10);
        frame();
        return list;
    }

    @Test
    public void feedListPagesOnScrollAndOpensScreens() throws Exception {
        RecyclerView list = newsPage();
        HomeActivity home = (HomeActivity) list.getContext();
        View page = (View) list.getParent();
        // Each row ends with the feed's comment count and attachment count.
        View first = list.getChildAt(0);
        assertTrue(texts(first).startsWith("Asha Verma\n"));
        assertTrue(texts(first).contains("Campus placement drive"));
        assertTrue(texts(first).contains("2 comments\n2 attachments"));
        // Opening a feed passes the whole feed and its comment list as serializable extras.
        first.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SingleNewsFeedActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, ((NewsFeeds.Datum) open.getSerializableExtra("news_feed")).getId());
        assertEquals(2, ((List<?>) open.getSerializableExtra("comment")).size());
        // The attachment screen receives documents and images as separate lists of server paths.
        first.findViewById(R.id.textAttachCount).performClick();
        Intent attach = shadowOf(home).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), attach.getComponent().getClassName());
        assertEquals("storage/feeds/drive-schedule.pdf", ((List<NewsFeeds.File>) attach.getSerializableExtra("file")).get(0).getPath());
        assertEquals("storage/feeds/drive-poster.png", ((List<NewsFeeds.File>) attach.getSerializableExtra("image")).get(0).getPath());
        page.findViewById(R.id.floatCompose).performClick();
        assertEquals(ComposeNewsFeedActivity.class.getName(), nextStarted(home));

        List<String> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        // A refused page, and the end reached offline, leave page 2 to be asked for next time.
        // A pending check may ask again for the refused page: all replies are awaited.
        SessionManager.UserDetails user = staleSession();
        ShadowToast.reset();
        AtomicInteger unanswered = unanswered();
        // Refused because of the stale token, the page adds nothing and "Sign in again" shows.
        // Waiting for every reply ensures that no late answer to a repeated check adds rows
        // afterwards.
        scrollToEnd(list);
        waitFor(() -> "Sign in again".equals(ShadowToast.getTextOfLatestToast()) && unanswered.get() == 0);
        ECampusAppController.getUserSession().saveUserDetails(user);
        // Offline, reaching the end shows the connection message instead of a request.
        NetworkInfo online = network(null);
        scrollToEnd(list);
        assertEquals(home.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        network(online);

        // The page holds the first 10 of 12: reaching its end fetches page 2, which is appended.
        scrollToEnd(list);
        waitFor(() -> rows(list) == 12);
        list.scrollBy(0, 100000);
        frame();
        assertTrue(texts(list.getChildAt(list.getChildCount() - 1)).contains("Results of last week's mock interviews"));
        // All 12 held: the end asks for no more.
        scrollToEnd(list);
        // With all 12 held, the loading footer stays hidden, and the observer has seen exactly one
        // insertion, 2 rows at position 10.
        assertEquals(View.GONE, page.findViewById(R.id.loadMoreLayout).getVisibility());
        assertEquals(Arrays.asList("10+2"), inserted);

        // A page shown before its view is built loads once it is; a retry after a failed load
        // (the connection gone by its reply) shows the feeds.
        NewsFeedFragment early = new NewsFeedFragment();
        early.setUserVisibleHint(true);
        staleSession();
        ShadowToast.reset();
        // commitNow attaches the page at once. The stale token plus the lack of a network make its
        // first load fail, which leaves a single try-again row in the feed adapter.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, early).commitNow();
        RecyclerView earlyList = early.getView().findViewById(R.id.rvNews);
        network(null);
        waitFor(() -> "Sign in again".equals(ShadowToast.getTextOfLatestToast()) && rows(earlyList) == 1);
        lay(earlyList);
        ECampusAppController.getUserSession().saveUserDetails(user);
        network(online);
        // The try-again row reloads with the session and network restored, which brings the first
        // 10 feeds.
        earlyList.getChildAt(0).findViewById(R.id.textTryAgain).performClick();
        waitFor(() -> rows(earlyList) == 10);
    }

    @Test
    public void filterTabsReloadTheList() throws Exception {
        RecyclerView list = newsPage();
        RecyclerView tabs = ((View) list.getParent()).findViewById(R.id.newsCategory);
        lay(tabs);
        // Each tab reloads the list with its filter: 5 for the second and 7 for the third, which
        // together make the 12 feeds, and the first tab returns to its first page of 10.
        assertEquals("ALL\nT & P\nOTHERS\n", texts(tabs));
        tabs.getChildAt(1).performClick();
        waitFor(() -> rows(list) == 5);
        lay(list);
        assertTrue(texts(list.getChildAt(1)).contains("Internship applications"));
        tabs.getChildAt(2).performClick();
        waitFor(() -> rows(list) == 7);
        lay(list);
        assertTrue(texts(list.getChildAt(0)).contains("Library will stay open"));
        tabs.getChildAt(0).performClick();
        waitFor(() -> rows(list) == 10);
    }

    private SingleNewsFeedActivity feedScreen(NewsFeeds.Datum feed) {
        // The comments travel as their own extra, the same way the list passes them.
        return launch(SingleNewsFeedActivity.class, new Intent(RuntimeEnvironment.getApplication(), SingleNewsFeedActivity.class)
                .putExtra("news_feed", feed).putExtra("comment", (Serializable) feed.getComments()));
    }

    @Test
    public void feedShowsCommentsAndPostsOne() throws Exception {
        signIn("priya.singh", "student456");
        SingleNewsFeedActivity screen = feedScreen(feed(1));
        assertEquals("Asha Verma", ((TextView) screen.findViewById(R.id.userName)).getText().toString());
        RecyclerView comments = screen.findViewById(R.id.rvMore);
        lay(comments);
        assertEquals(2, comments.getChildCount());
        assertEquals("2 comments", ((TextView) screen.findViewById(R.id.textCommentCount)).getText().toString());
        EditText edit = screen.findViewById(R.id.editComment);
        // A comment of only spaces is refused on the screen with the enter-comment toast.
        edit.setText("   ");
        screen.findViewById(R.id.btnAddComment).performClick();
        assertEquals(screen.getString(R.string.enter_your_comment), ShadowToast.getTextOfLatestToast());

        edit.setText("Count me in");
        screen.findViewById(R.id.btnAddComment).performClick();
        // The field clears once the server accepts the comment. The count goes from 2 to 3, the
        // new comment is the third row, and the server's copy of the feed holds it at index 2.
        waitFor(() -> edit.getText().length() == 0);
        assertEquals("3 comments", ((TextView) screen.findViewById(R.id.textCommentCount)).getText().toString());
        lay(comments);
        assertTrue(texts(comments.getChildAt(2)).contains("Priya Singh"));
        assertTrue(texts(comments.getChildAt(2)).contains("Count me in"));
        assertEquals("Count me in", feed(1).getComments().get(2).getComment());
    }

    @Test
    public void commentRefusedByServerShowsItsMessage() throws Exception {
        signIn("priya.singh", "student456");
        // A feed the server no longer has.
        com.google.gson.JsonObject gone = new Gson().toJsonTree(feed(2)).getAsJsonObject();
        // Copying feed 2 through a JsonObject changes only its id, giving a feed the server has no
        // record of.
        gone.addProperty("id", 999);
        SingleNewsFeedActivity screen = feedScreen(new Gson().fromJson(gone, NewsFeeds.Datum.class));
        ((EditText) screen.findViewById(R.id.editComment)).setText("Hello");
        ShadowToast.reset();
        screen.findViewById(R.id.btnAddComment).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's own message is shown as it stands, and the count stays at the feed's 1.
        assertEquals("No such feed", ShadowToast.getTextOfLatestToast());
        assertEquals("1 comments", ((TextView) screen.findViewById(R.id.textCommentCount)).getText().toString());
    }

    /** Answers the picker the composer started with content: files of the given names and bytes. */
    private static void pick(ComposeNewsFeedActivity compose, byte[] bytes, boolean asClip, String... names) {
        Intent result = new Intent();
        for (String name : names) {
            // Each name becomes a content URI whose stream is registered with the shadow resolver,
            // so the composer reads exactly the given bytes.
            Uri uri = Uri.parse("content://com.fenmelix.ecampus.test/" + name);
            shadowOf(compose.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
            // A single pick is set as the data URI; for several, the first creates the ClipData
            // and the rest are added to it as items.
            if (!asClip) result.setData(uri);
            else if (result.getClipData() == null) result.setClipData(ClipData.newRawUri("", uri));
            else result.getClipData().addItem(new ClipData.Item(uri));
        }
        // Takes the picker the composer started for a result and answers it with RESULT_OK, as the
        // system picker would.
        ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
        shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void composerUploadsAndPostsAFeed() throws Exception {
        signIn("asha.verma", "faculty123");
        // The permissions are granted up front, so no permission request comes between the taps
        // and the pickers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        ComposeNewsFeedActivity compose = launch(ComposeNewsFeedActivity.class, null);
        RecyclerView moderators = compose.findViewById(R.id.rvModerator);
        // Two moderators load, and the first is on by default; tapping the second moves the
        // selection, so only one is on at a time.
        waitFor(() -> moderators.getAdapter().getItemCount() == 2);
        lay(moderators);
        SwitchCompat first = moderators.getChildAt(0).findViewById(R.id.switchSelect);
        assertTrue(first.isChecked());
        assertEquals("Asha Verma (TPO)", first.getText().toString());
        moderators.getChildAt(1).performClick();
        lay(moderators);
        assertFalse(((SwitchCompat) moderators.getChildAt(0).findViewById(R.id.switchSelect)).isChecked());
        assertTrue(((SwitchCompat) moderators.getChildAt(1).findViewById(R.id.switchSelect)).isChecked());

        RecyclerView attached = compose.findViewById(R.id.lvAttachment);
        // Several images come back as ClipData, a single one as the data URI.
        compose.findViewById(R.id.fabImages).performClick();
        // Attachments accumulate across picks: two images from the ClipData make 2, one more image
        // makes 3, a PDF makes 4, and a name without an extension makes 5.
        pick(compose, new byte[]{1, 2, 3}, true, "photo.png", "chart.png");
        waitFor(() -> attached.getAdapter().getItemCount() == 2);
        compose.findViewById(R.id.fabImages).performClick();
        pick(compose, new byte[]{4, 5}, false, "board.jpg");
        waitFor(() -> attached.getAdapter().getItemCount() == 3);
        compose.findViewById(R.id.fabDocuments).performClick();
        pick(compose, "notes".getBytes(StandardCharsets.UTF_8), false, "notes.pdf");
        waitFor(() -> attached.getAdapter().getItemCount() == 4);
        compose.findViewById(R.id.fabDocuments).performClick();
        pick(compose, "text".getBytes(StandardCharsets.UTF_8), false, "README");
        waitFor(() -> attached.getAdapter().getItemCount() == 5);
        lay(attached);
        String listed = texts(attached);
        // Each attachment is listed as digits, an underscore and its name. The two ClipData images
        // may come back in either order, hence the alternation together with the contains checks.
        assertTrue(listed, listed.matches("(\\d+_(photo|chart)\\.png\n){2}\\d+_board\\.jpg\n\\d+_notes\\.pdf\n\\d+_README\n")
                && listed.contains("_photo.png") && listed.contains("_chart.png"));
        // Deleting the first row, one of the first two images, leaves 4 attachments.
        attached.getChildAt(0).findViewById(R.id.deleteAtttach).performClick();
        lay(attached);
        assertEquals(4, attached.getChildCount());

        compose.findViewById(R.id.sentNewsFeed).performClick();
        // With no text, posting is refused with the enter-news-feed toast.
        assertEquals(compose.getString(R.string.enter_news_feed), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.editNewsFeed)).setText("Lab manuals are in the library.");
        compose.findViewById(R.id.sentNewsFeed).performClick();
        waitFor(compose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        // Traced: one first-row image was deleted, so the post carries one of the first two images
        // plus board.jpg, making 2, and the two documents in the order they were picked.
        NewsFeeds.Datum posted = feeds("REST").get(0);  // newest first
        assertEquals("Lab manuals are in the library.", posted.getContent());
        assertEquals(2, posted.getImages().size());
        assertEquals("notes.pdf", posted.getFiles().get(0).getOriginalName());
        assertEquals("README", posted.getFiles().get(1).getOriginalName());
    }

    @Test
    public void uploadRefusedByServerShowsItsMessage() throws Exception {
        signIn("asha.verma", "faculty123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        ComposeNewsFeedActivity compose = launch(ComposeNewsFeedActivity.class, null);
        compose.findViewById(R.id.fabDocuments).performClick();
        ShadowToast.reset();
        // An empty file is refused by the server with its own message, and no attachment row is
        // added.
        pick(compose, new byte[0], false, "empty.pdf");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No file was sent", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) compose.findViewById(R.id.lvAttachment)).getAdapter().getItemCount());
    }

    @Test
    public void attachmentTapDownloadsAfterThePermission() throws Exception {
        signIn("ravi.kumar", "student123");
        NewsFeeds.Datum feed = feed(1);
        AttachmentActivity screen = launch(AttachmentActivity.class, new Intent(RuntimeEnvironment.getApplication(), AttachmentActivity.class)
                .putExtra("file", (Serializable) feed.getFiles()).putExtra("image", (Serializable) feed.getImages()));
        // Not yet granted: the permission is asked through Dexter's own screen.
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        // Dexter's activity is built from the started intent and answered with result 0, granted,
        // after which it finishes.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked, new int[]{0});
        assertTrue(dexter.isFinishing());

        RecyclerView grid = screen.findViewById(R.id.rvAttachment);
        lay(grid);
        // The image is listed before the document.
        assertEquals("drive-poster.png\ndrive-schedule.pdf\n", texts(grid));
        // The image shows its thumbnail from the public root, the document its type icon.
        ImageView thumb = grid.getChildAt(0).findViewById(R.id.fileView);
        // The thumbnail loads asynchronously, so the test waits until it has become a bitmap.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        ImageView icon = grid.getChildAt(1).findViewById(R.id.fileView);
        assertEquals(R.drawable.ic_pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Tapping a document queues one DownloadManager request for its public URL, saved under
        // the Documents directory by its file name.
        grid.getChildAt(1).performClick();
        DownloadManager manager = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(ApiClient.getPublicRoot() + "storage/feeds/drive-schedule.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOCUMENTS + "/drive-schedule.pdf"));

        // A message's attachments ("by" a message) live under storage/attachment/.
        List<SingleMessageView.Attachment> files = Arrays.asList(new Gson().fromJson(
                "[{\"attach_id\":7,\"attachment\":\"assignment3.pdf\"},{\"attach_id\":8,\"attachment\":\"README\"}]", SingleMessageView.Attachment[].class));
        // A message's attachments come in the "attachment" extra with "by" set, and their URLs are
        // built from the bare name under storage/attachment/.
        AttachmentActivity mail = launch(AttachmentActivity.class, new Intent(RuntimeEnvironment.getApplication(), AttachmentActivity.class)
                .putExtra("attachment", new ArrayList<>(files)).putExtra("by", "message"));
        RecyclerView mailGrid = mail.findViewById(R.id.rvAttachment);
        lay(mailGrid);
        assertEquals("assignment3.pdf\nREADME\n", texts(mailGrid));
        mailGrid.getChildAt(0).performClick();
        assertEquals(ApiClient.getPublicRoot() + "storage/attachment/assignment3.pdf",
                shadowOf(shadowOf(manager).getRequest(1)).getUri().toString());
        // A name without an extension shows the unknown-type icon and downloads.
        ImageView unknown = mailGrid.getChildAt(1).findViewById(R.id.fileView);
        assertEquals(R.drawable.ic_unknown_support, shadowOf(unknown.getDrawable()).getCreatedFromResId());
        mailGrid.getChildAt(1).performClick();
        assertEquals(ApiClient.getPublicRoot() + "storage/attachment/README",
                shadowOf(shadowOf(manager).getRequest(2)).getUri().toString());
    }

    @Test
    public void imageViewerTitleFollowsThePage() throws Exception {
        signIn("ravi.kumar", "student123");
        ImageViewActivity viewer = launch(ImageViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
                .putExtra("image", (Serializable) feed(4).getImages()).putExtra("attachment", ApiClient.getPublicRoot()));
        TextView title = viewer.findViewById(R.id.imageTitle);
        // The title shows the current image's name and follows page changes.
        assertEquals("sports-meet.png", title.getText().toString());
        ViewPager pager = viewer.findViewById(R.id.imageViewPager);
        pager.setCurrentItem(1);
        assertEquals("sports-ground.jpg", title.getText().toString());

        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the fragment of page 1.
        View image = viewer.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.imageViewPager + ":1")
                .getView().findViewById(R.id.imageView);
        // A tap hides the toolbar by moving it up by its full height and turns fullscreen on; a
        // second tap puts the translation back to 45 and clears fullscreen. The one-second idle
        // lets each animation finish.
        image.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A non-zero bottom makes the hidden translation a real shift rather than a trivial zero.
        assertNotEquals(0, viewer.toolbar.getBottom());
        assertEquals(-viewer.toolbar.getBottom(), viewer.toolbar.getTranslationY(), 0.1);
        assertTrue((viewer.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        image.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(45, viewer.toolbar.getTranslationY(), 0.1);
        assertEquals(0, viewer.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void moreListShowsTheComments() throws Exception {
        signIn("ravi.kumar", "student123");
        MoreListActivity more = launch(MoreListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MoreListActivity.class)
                .putExtra("comment", (Serializable) feed(4).getComments()));
        RecyclerView list = more.findViewById(R.id.rvMore);
        lay(list);
        assertEquals(2, list.getChildCount());
        // Each comment row reads name, comment, then date.
        assertEquals("Ravi Kumar\nThanks for the update.\n13-12-2026\n", texts(list.getChildAt(0)));
        assertTrue(texts(list.getChildAt(1)).contains(feed(4).getComments().get(1).getComment()));
    }
}
