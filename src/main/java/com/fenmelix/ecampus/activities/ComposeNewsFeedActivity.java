/*
 * Lets the user compose a news-feed post: it loads the feed moderators, uploads chosen images and
 * documents one at a time, then posts the text, the chosen moderator's id and the uploaded file
 * names as a single JSON body. The images or documents button asks for permissions through Dexter,
 * sets isDocumentMode and opens a picker. onActivityResult passes each picked path or URI to
 * uploadFile, and uploadReceiver turns each server reply into an AttachModel held in a typed list
 * and in the shared attachments list that AttachmentAdapter shows. The send button reads those
 * lists, and onResponseReceived handles both the moderator load and the post reply, telling them
 * apart by tag.
 */
package com.fenmelix.ecampus.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.gotev.uploadservice.ServerResponse;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.AttachModel;
import com.fenmelix.ecampus.models.ComposeNews;
import com.fenmelix.ecampus.models.Moderator;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterBuilder;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;

import utils.AppUtils;
import utils.Logger;

import app.core.FilePicker;

import app.network.ApiClient;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import app.core.FileFilterType;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ComposeNewsFeedActivity extends AppCompatActivity implements ApiClient.ResponseListener {

    /**
     * Request code for the ACTION_OPEN_DOCUMENT picker. onActivityResult sends its result, a
     * single URI in data.getData(), to the document branch.
     */
    private final int documentRequestCode = 123;
    /**
     * Request code for the image chooser. Its result may carry several URIs in ClipData, and each
     * one is uploaded separately.
     */
    int imageRequestCode = 1;
    private Context context;
    private ApiClient apiClient;
    private FloatingActionMenu attachMenu;
    private LinearLayout sendButton;
    private EditText newsEditText;
    private FloatingActionButton documentsButton, imagesButton;
    private RecyclerView moderatorList, attachmentList;
    /**
     * Set to true by the documents button and to false by the images button, each time just before
     * its picker opens. uploadFile reads it to choose the upload endpoint.
     */
    private boolean isDocumentMode = false;
    /**
     * Uploaded documents, status 2. The send button turns this list into the post's attachment
     * names.
     */
    private ArrayList<AttachModel> documentAttachments = new ArrayList<>();
    /**
     * The list AttachmentAdapter displays, passed to it as the same instance. Every model in it is
     * also in imageAttachments or documentAttachments, so adds and deletes must touch both lists.
     */
    private ArrayList<AttachModel> attachments = new ArrayList<>();
    /**
     * Uploaded images, status 1. The send button turns this list into the post's image names.
     */
    private ArrayList<AttachModel> imageAttachments = new ArrayList<>();
    private AttachmentAdapter attachmentAdapter;
    /**
     * Counts uploads that have started but not yet reported back. uploadFile raises it and the
     * receiver lowers it on completion or error. Example: picking three images raises it to 3, and
     * the third reply brings it to 0 and unregisters the receiver.
     */
    private int pendingUploads;
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {
        // Runs once per finished upload. The count is lowered before any parsing, so the receiver
        // is still unregistered when a later step throws and is caught below.
        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            pendingUploads--;
            if (pendingUploads == 0) uploadReceiver.unregister(context);

            try {
                AppUtils.hideProgress();
                Logger.debug("ComposeNewsFeedActivity", serverResponse.getBodyAsString());

                // Only HTTP 200 is parsed as a success. The 400, 500 and 401 branches below each
                // react differently, and any other code only hides the progress indicator.
                if (serverResponse.getHttpCode() == 200) {
                    JSONObject responseObject = new JSONObject(serverResponse.getBodyAsString());

                    // Declared outside the inner try so the extension check below can use the name
                    // the server returned.
                    String fileName = "";
                    try {
                        JSONObject jsonObject = responseObject.getJSONObject("response");
                        // isDocumentMode is read when the response arrives, so it must still hold
                        // the mode the upload started with. The reply names the field "fileName"
                        // for documents and "imageName" for images. A missing key is shown and no
                        // attachment is added.
                        fileName = jsonObject.getString(isDocumentMode ? "fileName" : "imageName");
                    } catch (JSONException e) {
                        AppUtils.showToast(context, e.getMessage());
                        return;
                    }
                    // A dot-less name is taken whole, so it is listed as a document. For
                    // "Report.PDF" the extension becomes ".pdf" after lowercasing.
                    String attcExt = fileName.substring(Math.max(0, fileName.lastIndexOf(".")));
                    attcExt = attcExt.toLowerCase();

                    AttachModel attachModel;
                    // Only these four extensions count as images; any other, such as ".webp", is
                    // stored as a document. Example: "photo.JPEG" lowercases to ".jpeg" and
                    // becomes an image.
                    if (attcExt.equals(".png") || attcExt.equals(".jpg") || attcExt.equals(".jpeg") || attcExt.equals(".gif")) {
                        attachModel = new AttachModel();
                        // The id is the list's size before the add, so the third image gets id 2.
                        attachModel.setId(imageAttachments.size());
                        // Status 1 marks an image. AttachmentAdapter's delete button uses it to
                        // pick the list to remove from.
                        attachModel.setStatus(1);
                        attachModel.setFileName(fileName);

                        imageAttachments.add(attachModel);
                    } else {
                        attachModel = new AttachModel();
                        // Document ids are counted separately from image ids, so an image and a
                        // document can share an id.
                        attachModel.setId(documentAttachments.size());
                        // Status 2 marks a document. On delete, any status other than 1 is treated
                        // as a document.
                        attachModel.setStatus(2);
                        attachModel.setFileName(fileName);
                        documentAttachments.add(attachModel);
                    }

                    // The same object goes into the shared list, so the displayed row and the
                    // typed list refer to one model.
                    attachments.add(attachModel);
                    attachmentAdapter.notifyDataSetChanged();

                } else if (serverResponse.getHttpCode() == 400) {
                    // A 400 body is read with Gson as ApiResponse so that its message can be
                    // shown.
                    ApiClient.ApiResponse apiResponse = new Gson().fromJson(serverResponse.getBodyAsString(), ApiClient.ApiResponse.class);
                    AppUtils.showToast(context, apiResponse.getMessage());

                } else if (serverResponse.getHttpCode() == 500) {
                    // A 500 reply shows the check-internet-connection message rather than the
                    // body.
                    AppUtils.showToast(context, R.string.check_internet_connection);

                } else if (serverResponse.getHttpCode() == 401) {
                    // A 401 reply opens LoginActivity. NEW_TASK together with CLEAR_TASK starts it
                    // in a fresh task and removes the current back stack, this screen included.
                    Intent intent = new Intent(ECampusAppController.getInstance(), LoginActivity.class);
                    startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            } catch (Exception exc) {
                // A failure here, such as a 200 body that is not JSON, is only logged; the user
                // sees the progress indicator go away and no new attachment.
                Logger.exception(exc);
            }
        }

        // Also lowers the pending count, so a failed upload still lets the receiver unregister
        // once the others finish.
        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
            AppUtils.hideProgress();
            pendingUploads--;
            if (pendingUploads == 0) uploadReceiver.unregister(context);
            try {
                // The error body is expected to be JSON with a "message" field. A null response or
                // a body that is not JSON throws, and that exception is printed, not shown.
                JSONObject object = new JSONObject(serverResponse.getBodyAsString());
                AppUtils.showToast(context, object.getString("message"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Filled by onResponseReceived. ModeratorAdapter holds this same list, and the send button
     * reads selection flags from it.
     */
    private ArrayList<Moderator.Response> moderators = new ArrayList<>();
    private ModeratorAdapter moderatorAdapter;

    /**
     * Opens the system document picker for any MIME type, limited to items that can be opened as
     * streams. A single URI comes back under documentRequestCode.
     */
    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, documentRequestCode);
    }

    /**
     * Opens a chooser over image content with multiple selection allowed. Several picks arrive in
     * ClipData, one pick in getData.
     */
    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), imageRequestCode);
    }

    /**
     * The reply comes back through onResponseReceived, which matches it by the tag
     * "get-feed-moderators" and a Moderator instance. Failures while sending are only logged.
     */
    private void loadModerators() {
        try {
            apiClient.getRequest(Request.Method.GET, "get-feed-moderators", Moderator.class);
        } catch (Exception exception) {
            Logger.error("Exception, ", exception.getMessage());
        }
    }

    /**
     * Every caller passes "file" as parameterName. filePath is a file path or a content URI string,
     * depending on which picker produced it.
     */
    private void uploadFile(String parameterName, String filePath) {
        // Registered before the upload starts so that its completion broadcast has a receiver.
        // This runs for each upload, and the pending count decides when it is unregistered.
        uploadReceiver.register(context);

        try {
            // Documents and images go to different endpoints. The choice is made from
            // isDocumentMode at the time of this call.
            String uploadUrl = isDocumentMode ? ApiClient.getApiRoot() + "upload-feed-attachments"
                    : ApiClient.getApiRoot() + "upload-feed-image";
            // The receiver hides this indicator on each completion or error.
            AppUtils.showProgress(context);

            // The session user's token is sent as a Bearer Authorization header. setMaxRetries(1)
            // allows one retry after a failure, and fixed-length streaming sends the content
            // length up front.
            new MultipartUploadRequest(context, uploadUrl)
                    .addFileToUpload(filePath, parameterName).addHeader("Authorization", "Bearer " + ECampusAppController.getUserSession().getUser().getToken())
                    .setUtf8Charset()
                    .setMaxRetries(1)
                    .setUsesFixedLengthStreamingMode(true)
                    .startUpload();
            // Raised only after startUpload returns, so a request that fails to build leaves the
            // count unchanged.
            pendingUploads++;

        } catch (FileNotFoundException | MalformedURLException exception) {
            // If the file or URL cannot be used, progress is hidden. The receiver is unregistered
            // only when no other upload is still pending, so those uploads keep their listener.
            exception.printStackTrace();
            AppUtils.hideProgress();
            if (pendingUploads == 0) uploadReceiver.unregister(context);
        }
    }


    /**
     * Uploads start only when the result is RESULT_OK, carries data and the device is online. When
     * offline, a toast is shown and the picked items are not kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (apiClient.isOnline()) {
                    ArrayList<String> paaths;

                    // A result under this code carries a "SELECTED_PHOTOS" string list. Only its
                    // first path is uploaded, which fits the setMaxCount(1) used when the photo
                    // picker is opened.
                    if (requestCode == 233) {
                        paaths = new ArrayList<>();
                        paaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                        uploadFile("file", paaths.get(0).toString());
                    }
                    // A result under this code carries "SELECTED_DOCS", and again only its first
                    // path is uploaded.
                    if (requestCode == 234) {
                        paaths = new ArrayList<>();
                        paaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                        uploadFile("file", paaths.get(0).toString());
                    }
                    // Images and documents from the system pickers are handled by an else-if pair,
                    // so at most one of these two branches runs.
                    if (requestCode == imageRequestCode) {
                        Log.e("data", String.valueOf(data));
                        ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
                        // With multiple selection, each URI is uploaded as soon as it is
                        // collected. Example: three images give three uploadFile calls and a
                        // pending count of 3.
                        if (data.getClipData() != null) {
                            int count = data.getClipData().getItemCount();
                            for (int i = 0; i < count; i++) {
                                Uri uri = data.getClipData().getItemAt(i).getUri();
                                mArrayUri.add(uri);
                                uploadFile("file", mArrayUri.get(i).toString());
                            }
                        } else {
                            // A single pick comes back in getData instead of ClipData.
                            Uri uri = data.getData();
                            mArrayUri.add(uri);
                            uploadFile("file", uri.toString());

                        }
                        Log.e("imagesList", String.valueOf(mArrayUri));

                    } else if (requestCode == documentRequestCode) {
                        // The document URI is checked for null before it is uploaded.
                        Uri file = data.getData();
                        if (file != null)
                            uploadFile("file", String.valueOf(file));
                    }
                } else {
                    // Shown when the device is offline once the picker has returned.
                    AppUtils.showToast(context, R.string.internet_connection);
                }
            }
        }
    }

    /**
     * Order matters here. The context and apiClient are set, and both adapters are attached to
     * their lists, before loadModerators runs, so its reply can notify an adapter that is already
     * in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_news_activity);

        // Kept as a field for the receiver, uploads, toasts and adapters.
        context = this;
        apiClient = new ApiClient();
        apiClient.setResponseListener(this);

        Toolbar toolbar = findViewById(R.id.mainToolBar);
        ImageView imageView = findViewById(R.id.userImage);

        setSupportActionBar(toolbar);
        // requireNonNull throws if the toolbar was not installed as the action bar. The up arrow
        // is handled in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Loads the session user's picture, with the campus logo shown while loading and on
        // failure.
        Glide.with(context).load(ECampusAppController.getUserSession().getUser().getImage()).apply(new RequestOptions().placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo)).into(imageView);

        moderatorList = findViewById(R.id.rvModerator);
        attachmentList = findViewById(R.id.lvAttachment);
        sendButton = findViewById(R.id.sentNewsFeed);
        newsEditText = findViewById(R.id.editNewsFeed);
        attachMenu = findViewById(R.id.floatAttachmentMenu);
        documentsButton = findViewById(R.id.fabDocuments);
        imagesButton = findViewById(R.id.fabImages);

        // Each adapter wraps the activity's own list, so adding to moderators or attachments and
        // then notifying the adapter updates the screen.
        moderatorAdapter = new ModeratorAdapter(context, moderators);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        moderatorList.setLayoutManager(linearLayoutManager);
        moderatorList.setAdapter(moderatorAdapter);

        attachmentAdapter = new AttachmentAdapter(context, attachments);

        LinearLayoutManager attachmentLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        attachmentList.setLayoutManager(attachmentLayoutManager);
        attachmentList.setAdapter(attachmentAdapter);


        // Runs after both adapters are attached.
        loadModerators();


        // On Android 13 (TIRAMISU) and above, this asks for READ_MEDIA_IMAGES and CAMERA and opens
        // the system image chooser. Below that, it asks for storage and camera permissions and
        // opens FilePicker for one photo.
        imagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DexterBuilder.MultiPermissionListener permissionListener;
                MultiplePermissionsListener multiplePermissionsListener;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionListener = Dexter.withActivity(ComposeNewsFeedActivity.this)
                            .withPermissions(
                                    Manifest.permission.READ_MEDIA_IMAGES
                                    , Manifest.permission.CAMERA);

                    multiplePermissionsListener = new MultiplePermissionsListener() {

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {

                            // The picker opens only when every requested permission is granted and
                            // the device is online. isDocumentMode is cleared first, so the upload
                            // goes to the image endpoint.
                            if (report.areAllPermissionsGranted()) {
                                Log.e("premsi", String.valueOf(report.areAllPermissionsGranted()));

                                if (apiClient.isOnline()) {
                                    isDocumentMode = false;
                                    attachMenu.close(false);
                                    openImagePicker();
                                } else {
                                    AppUtils.showToast(context, R.string.internet_connection);
                                }

                            }
                            // Checked separately from the grant check. A permanently denied
                            // permission shows the settings dialog, because the system dialog will
                            // not appear again.
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                Log.e("premsi", String.valueOf(report.isAnyPermissionPermanentlyDenied()));
                                AppUtils.showSettingsDialog(ComposeNewsFeedActivity.this);
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Goes straight on to the system permission dialog without showing an
                            // explanation of its own.
                            token.continuePermissionRequest();
                        }
                    };
                } else {
                    permissionListener = Dexter.withActivity(ComposeNewsFeedActivity.this)
                            .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE
                                    , Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
                    multiplePermissionsListener = new MultiplePermissionsListener() {

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            Log.e("premsi1", String.valueOf(report.areAllPermissionsGranted()));

                            if (report.areAllPermissionsGranted()) {
                                if (apiClient.isOnline()) {
                                    isDocumentMode = false;
                                    attachMenu.close(false);
                                    // A count of one limits the pick to a single photo;
                                    // onActivityResult uploads only the first path it receives.
                                    FilePicker.Companion.getInstance()
                                            .setMaxCount(1)
                                            .setActivityTheme(R.style.LibAppTheme)
                                            .pickPhoto(ComposeNewsFeedActivity.this);
                                } else {
                                    AppUtils.showToast(context, R.string.internet_connection);
                                }

                            }
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                Log.e("premsi1", String.valueOf(report.isAnyPermissionPermanentlyDenied()));
                                AppUtils.showSettingsDialog(ComposeNewsFeedActivity.this);
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    };
                }
                // onSameThread has Dexter deliver the listener callbacks on the calling thread,
                // which is the UI thread for a click.
                permissionListener
                        .withListener(multiplePermissionsListener)
                        .onSameThread()
                        .check();

            }
        });

        // Follows the same permission pattern as the images button, with the same permission sets
        // per Android version. On 13 and above it then opens the system document picker; below
        // that it opens FilePicker's file list.
        documentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DexterBuilder.MultiPermissionListener permissionListener;
                MultiplePermissionsListener multiplePermissionsListener;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionListener = Dexter.withActivity(ComposeNewsFeedActivity.this)
                            .withPermissions(
                                    Manifest.permission.READ_MEDIA_IMAGES
                                    , Manifest.permission.CAMERA);
                    multiplePermissionsListener = new MultiplePermissionsListener() {

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                if (apiClient.isOnline()) {
                                    // Setting document mode sends the upload to
                                    // upload-feed-attachments and makes the receiver read the
                                    // reply's document key.
                                    isDocumentMode = true;
                                    attachMenu.close(false);
                                    openDocumentPicker();
                                } else {
                                    AppUtils.showToast(context, R.string.internet_connection);
                                }

                            }
                            if (report.isAnyPermissionPermanentlyDenied()) {

                                AppUtils.showSettingsDialog(ComposeNewsFeedActivity.this);
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    };
                } else {
                    permissionListener = Dexter.withActivity(ComposeNewsFeedActivity.this)
                            .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE
                                    , Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
                    multiplePermissionsListener = new MultiplePermissionsListener() {

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {

                            if (report.areAllPermissionsGranted()) {
                                if (apiClient.isOnline()) {
                                    isDocumentMode = true;
                                    attachMenu.close(false);
                                    // Opens FilePicker for a single file, with documents sorted by
                                    // name.
                                    FilePicker.Companion.getInstance().setMaxCount(1).setActivityTheme(R.style.LibAppTheme).sortDocumentsBy(FileFilterType.name).pickFile(ComposeNewsFeedActivity.this);
                                } else {
                                    AppUtils.showToast(context, R.string.internet_connection);
                                }

                            }
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                AppUtils.showSettingsDialog(ComposeNewsFeedActivity.this);
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    };
                }
                permissionListener
                        .withListener(multiplePermissionsListener)
                        .onSameThread()
                        .check();

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Text that is blank after trimming shows the enter_news_feed toast and sends
                    // nothing.
                    if (!newsEditText.getText().toString().trim().isEmpty()
                            && !newsEditText.getText().toString().trim().startsWith(" ")) {
                        if (apiClient.isOnline()) {
                            ComposeNews composeNews = new ComposeNews();
                            // The text is sent as typed, without trimming.
                            composeNews.setContent(newsEditText.getText().toString());
                            // The moderator id is taken from the selected entry; if several were
                            // marked, the last one wins. ModeratorAdapter marks the first
                            // moderator on load, and its click handling leaves exactly one marked.
                            // An empty list leaves the id unset.
                            for (Moderator.Response response : moderatorAdapter.getModerators()) {
                                if (response.getSelected()) composeNews.setModeratorId(response.getUserid().toString());
                            }
                            // Blocks a second tap while the post is in flight. Any reply in
                            // onResponseReceived enables it again.
                            sendButton.setEnabled(false);

                            // The post carries the names the server returned for each upload, not
                            // the local paths or URIs.
                            ArrayList<String> imageList = new ArrayList<>();
                            ArrayList<String> documentList = new ArrayList<>();
                            for (AttachModel attachModel : imageAttachments) {
                                imageList.add(attachModel.getFileName());
                            }
                            for (AttachModel attachModel : documentAttachments) {
                                documentList.add(attachModel.getFileName());
                            }

                            composeNews.setImage(imageList);
                            composeNews.setAttachment(documentList);

                            AppUtils.showProgress(context);
                            // The body is ComposeNews serialised by Gson. The reply is expected as
                            // a JSONObject and is matched by the "post-news-feed" tag.
                            apiClient.postObject(Request.Method.POST, new Gson().toJson(composeNews), "post-news-feed", JSONObject.class);
                        } else {
                            AppUtils.showToast(context, R.string.internet_connection);
                        }
                    } else {
                        AppUtils.showToast(context, R.string.enter_news_feed);
                    }
                } catch (Exception exception) {
                    // Any exception while building or sending is only logged.
                    Logger.error("Exception, ", exception.getMessage());
                }
            }
        });
    }

    /**
     * Every menu item is reported as handled. Only the up arrow acts, going back as the back
     * button would.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Every reply, including the moderator load, hides the progress indicator and enables the send
     * button before the tag is checked.
     */
    @Override
    public void onResponseReceived(Object response, String tag, VolleyError error) {
        AppUtils.hideProgress();
        sendButton.setEnabled(true);
        // Moderators are appended, and only the first one is marked selected. Example: three
        // moderators come back as true, false, false.
        if (tag.equals("get-feed-moderators") && response instanceof Moderator) {
            for (int iLoop = 0; iLoop < ((Moderator) response).getResponse().size(); iLoop++) {
                Moderator.Response moderator = ((Moderator) response).getResponse().get(iLoop);
                moderator.setSelected((iLoop == 0));
                moderators.add(moderator);
            }
            moderatorAdapter.notifyDataSetChanged();
            return;
        }

        // On success, the "response" string is shown, RESULT_OK is returned to the caller and the
        // screen closes. If that key is missing, the exception is printed and the screen stays
        // open.
        if (tag.equals("post-news-feed") && response instanceof JSONObject) {
            try {
                JSONObject jsonObject;
                jsonObject = (JSONObject) response;
                AppUtils.showToast(context, jsonObject.getString("response"));
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        } else if (response instanceof ApiClient.ApiResponse) {
            // Replies of type ApiResponse show their message, for example an error message for
            // either request.
            AppUtils.showToast(context, ((ApiClient.ApiResponse) response).getMessage());
        }
    }

    /**
     * Shows the moderators as switches over the activity's list and keeps exactly one of them
     * selected through each switch's click handler.
     */
    private class ModeratorAdapter extends RecyclerView.Adapter<ModeratorAdapter.ModeratorViewHolder> {

        private Context context;
        private List<Moderator.Response> moderators;

        ModeratorAdapter(Context context, List<Moderator.Response> moderators) {
            this.context = context;
            this.moderators = moderators;
        }

        /**
         * Returns the same list instance, so the send button reads the flags this adapter sets.
         */
        public List<Moderator.Response> getModerators() {
            return moderators;
        }

        @NonNull
        @Override
        public ModeratorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ModeratorViewHolder(LayoutInflater.from(context).inflate(R.layout.item_moderator_view, parent, false));
        }

        /**
         * Each bind sets the switch from the model's flag and installs new click handlers, so a
         * recycled view reacts for its current position.
         */
        @Override
        public void onBindViewHolder(@NonNull ModeratorViewHolder holder, int position) {
            Moderator.Response moderator = moderators.get(position);
            holder.selectSwitch.setChecked(moderator.getSelected());
            holder.selectSwitch.setTag(position);
            holder.selectSwitch.setText(moderator.getModeratorName());
            // A switch toggles before its click listener runs. Tapping an unselected row turns its
            // switch on, the loop clears every flag, and this row is set. Tapping the selected row
            // turns its switch off, nothing is cleared, and it is set on again, so a selection can
            // only be moved, never removed. notifyDataSetChanged then redraws all switches from
            // the flags.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int iLoop = 0; iLoop < moderators.size(); iLoop++) {
                        if (holder.selectSwitch.isChecked()) {
                            moderators.get(iLoop).setSelected(false);
                        }
                    }
                    holder.selectSwitch.setChecked(true);
                    moderators.get(position).setSelected(true);
                    notifyDataSetChanged();
                }
            };
            holder.selectSwitch.setOnClickListener(onClickListener);
            // A tap on the row goes through the switch's performClick, so it toggles the switch
            // and runs the same handler.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.selectSwitch.performClick();
                }
            });

        }

        @Override
        public int getItemCount() {
            return moderators.size();
        }

        class ModeratorViewHolder extends RecyclerView.ViewHolder {
            private SwitchCompat selectSwitch;

            ModeratorViewHolder(@NonNull View itemView) {
                super(itemView);
                selectSwitch = itemView.findViewById(R.id.switchSelect);
            }
        }
    }

    /**
     * Lists each uploaded attachment's name with a delete button that removes it from the shared
     * list and from its typed list.
     */
    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

        private Context context;
        private List<AttachModel> attachments;

        public AttachmentAdapter(Context context, List<AttachModel> attachments) {
            this.context = context;
            this.attachments = attachments;
        }

        @NonNull
        @Override
        public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AttachmentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_attachment_name_view, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
            AttachModel attachModel = attachments.get(position);
            // Shows the name the server returned for the upload.
            holder.fileNameView.setText(attachModel.getFileName());
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Status 1 removes from imageAttachments and any other status from
                    // documentAttachments. Entries are matched by file name, not by id.
                    if (attachModel.getStatus() == 1) {
                        for (int iLoop = 0; iLoop < imageAttachments.size(); iLoop++) {
                            if (imageAttachments.get(iLoop).getFileName().equals(attachModel.getFileName())) {
                                imageAttachments.remove(iLoop);
                            }
                        }
                    } else {
                        for (int iLoop = 0; iLoop < documentAttachments.size(); iLoop++) {
                            if (documentAttachments.get(iLoop).getFileName().equals(attachModel.getFileName())) {
                                documentAttachments.remove(iLoop);
                            }
                        }
                    }
                    // position is the value from the last bind. notifyDataSetChanged rebinds every
                    // row, so each delete listener gets the current position again.
                    attachments.remove(position);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            TextView fileNameView;
            ImageView deleteButton;

            public AttachmentViewHolder(@NonNull View itemView) {
                super(itemView);
                fileNameView = itemView.findViewById(R.id.textFileName);
                deleteButton = itemView.findViewById(R.id.deleteAtttach);
            }
        }
    }
}
