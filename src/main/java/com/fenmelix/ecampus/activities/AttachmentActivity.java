/*
 * Shows the attachments handed over in the launching intent as a two-column grid and lets the user
 * download any of them by tapping. onCreate merges the "image", "file" and "attachment" extras
 * into one shared list that the inner adapter reads from, and picks the base URL that the adapter
 * prefixes to every path. Images get a remote thumbnail and other files get a type icon. A tap
 * first asks for the media permission on Android 13 and later, or the storage-write permission
 * below that, through Dexter. Only a granted permission hands the file's URL to the system
 * DownloadManager.
 */
package com.fenmelix.ecampus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.NewsFeeds;
import com.fenmelix.ecampus.models.SingleMessageView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.single.PermissionListener;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;

import app.network.ApiClient;
import utils.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class AttachmentActivity extends AppCompatActivity {

    private Context context;
    private RecyclerView recyclerView;
    private List<NewsFeeds.File> images;
    private List<NewsFeeds.File> files;
    /**
     * Prefix for every thumbnail and download URL. It is replaced in onCreate when the intent
     * carries "by", and the adapter reads it when binding and on click, so that change applies to
     * all rows.
     */
    String baseUrl = ApiClient.getPublicRoot();
    /**
     * The single list behind the grid. The adapter is given this same instance, so entries added
     * in onCreate show up once the adapter is notified.
     */
    private ArrayList<NewsFeeds.File> attachments = new ArrayList<>();
    /**
     * Fetched again from the system on each download request, and used only there.
     */
    private DownloadManager downloadManager;

    /**
     * Runs only on a fresh start, not when the activity is rebuilt from saved state. From API 33
     * (TIRAMISU) it asks for READ_MEDIA_IMAGES, and below that for WRITE_EXTERNAL_STORAGE. A grant
     * creates the app folder, a permanent denial opens the settings dialog, and a Dexter error is
     * shown as a toast.
     */
    @SuppressLint("CheckResult")
    private void requestStoragePermission(Bundle savedInstanceState){

        if(savedInstanceState == null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                Dexter.withActivity(AttachmentActivity.this)
                        .withPermission(Manifest.permission.READ_MEDIA_IMAGES)
                        .withListener(new PermissionListener() {
                            @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                ECampusAppController.createAppFolder();
                            }

                            @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                if(response.isPermanentlyDenied()){
                                    AppUtils.showSettingsDialog(AttachmentActivity.this);
                                }
                            }

                            @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Continues straight to the system dialog without first showing a
                                // custom rationale.
                                token.continuePermissionRequest();
                            }
                        }).withErrorListener(new PermissionRequestErrorListener() {
                            @Override
                            public void onError(DexterError error) {
                                // context is assigned in onCreate before this request is made, so
                                // the toast has a valid context.
                                AppUtils.showToast(context, error.toString());
                            }
                        })
                        .check();
            }else {
                Dexter.withActivity(AttachmentActivity.this)
                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                ECampusAppController.createAppFolder();
                            }

                            @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                if(response.isPermanentlyDenied()){
                                    AppUtils.showSettingsDialog(AttachmentActivity.this);
                                }
                            }

                            @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Same handling as the API 33+ branch; only the permission
                                // requested differs.
                                token.continuePermissionRequest();
                            }
                        }).withErrorListener(new PermissionRequestErrorListener() {
                            @Override
                            public void onError(DexterError error) {
                                AppUtils.showToast(context, error.toString());
                            }
                        })
                        .check();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_layout);
        // Must be set before requestStoragePermission, because its error listeners and the adapter
        // both use this field.
        context = this;
        recyclerView = findViewById(R.id.rvAttachment);


        requestStoragePermission(savedInstanceState);

        Toolbar mainToolBar = findViewById(R.id.mainToolBar);
        ImageView profileImage = findViewById(R.id.userImage);

        setSupportActionBar(mainToolBar);

        // requireNonNull throws if no action bar exists; setSupportActionBar just above installs
        // the toolbar as that bar, so the up arrow can be enabled.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Shows the signed-in user's picture in the toolbar, with the campus logo used both while
        // loading and when the load fails.
        Glide.with(context)
                .load(ECampusAppController.getUserSession().getUser().getImage())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.campus_logo)
                        .error(R.drawable.campus_logo)
                )
                .into(profileImage);

        // Created while attachments is still empty; the extras below fill the same list and a
        // single notifyDataSetChanged then refreshes the grid.
        RecyclerView.Adapter adapter = new AttachmentAdapter(context, attachments);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 2, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        if (getIntent() != null){
            if (getIntent().hasExtra("image")){
                // Expects the extra to be a serialized list of NewsFeeds.File; the cast is
                // unchecked, so any other type fails later, when an element is used.
                images = (List<NewsFeeds.File>) getIntent().getSerializableExtra("image");
                attachments.addAll(images);
            }
            if (getIntent().hasExtra("file")){
                files = (List<NewsFeeds.File>) getIntent().getSerializableExtra("file");
                attachments.addAll(files);
            }
            if (getIntent().hasExtra("attachment")){
                ArrayList<SingleMessageView.Attachment> messageAttachments = new ArrayList<>();
                // Converts message attachments into the feed file shape. The attachment name is
                // reused as file name, path and original name, so "notes.pdf" is fetched from
                // baseUrl + "notes.pdf" and saved as "notes.pdf".
                messageAttachments.addAll((Collection<? extends SingleMessageView.Attachment>) getIntent().getSerializableExtra("attachment"));
                for (SingleMessageView.Attachment attachment : messageAttachments){
                    NewsFeeds.File fileData = new NewsFeeds.File();
                    fileData.setFeedId(attachment.getAttachId());
                    fileData.setFilename(attachment.getAttachment());
                    fileData.setPath(attachment.getAttachment());
                    fileData.setOriginalName(attachment.getAttachment());
                    attachments.add(fileData);
                }
            }
            if (getIntent().hasExtra("by")){
                // Only the presence of "by" matters, not its value. With it, a path "x.png"
                // resolves to public root + "storage/attachment/x.png" instead of public root +
                // "x.png".
                baseUrl = ApiClient.getPublicRoot() + "storage/attachment/";
            }
            // One refresh after all three extras have been merged, however many of them were
            // present.
            adapter.notifyDataSetChanged();
        }
        // Sets both the read and connect timeouts of the PRDownloader library to 30 000 ms (30
        // seconds) before initialising it for this context.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30000)
                .setConnectTimeout(30000)
                .build();
        PRDownloader.initialize(context, config);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow acts as back; every item is reported as handled by returning
        // true.
        if(id==android.R.id.home){
            super.onBackPressed();
        }

        return true;
    }

    class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>{

        /**
         * The same list object as the activity's attachments, because onCreate passes that list
         * in. getItemCount sizes from it while onBindViewHolder indexes attachments directly.
         */
        private List<NewsFeeds.File> files;
        private List<NewsFeeds.File> images = new ArrayList<>();
        Context context;

        AttachmentAdapter(Context context, List<NewsFeeds.File> files){
            this.context = context;
            this.files = files;
        }
        /**
         * Hands the transfer to the system DownloadManager, which saves it in the public Documents
         * folder under the given name. The media scanner is allowed to index it, and a
         * notification shows while it runs and after it completes. enqueue returns at once and the
         * download continues in the background.
         */
        private void downloadFile(Uri uri, String filename) {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, filename);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        }

        // Picks the type icon shown for a non-image attachment
        private int getFileIcon(String fileExtension) {
            // Comparisons are exact, so the extension must already be lower-case with its leading
            // dot, as onBindViewHolder builds it; for example ".zip" matches nothing and gets the
            // unknown-type icon.
            if (fileExtension.equals(".docx") || fileExtension.equals(".docm") || fileExtension.equals(".dotx") || fileExtension.equals(".docb") || fileExtension.equals(".wbk")) {
                return R.drawable.ic_word;
            } else if (fileExtension.equals(".pdf")) {
                return R.drawable.ic_pdf;
            } else if (fileExtension.equals(".xls") || fileExtension.equals(".xlt") || fileExtension.equals(".xlm") || fileExtension.equals(".xlsx") || fileExtension.equals(".ods")) {
                return R.drawable.ic_excel;
            } else {
                return R.drawable.ic_unknown_support;
            }
        }
        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates against the parent for layout params but with attachToRoot false, since
            // RecyclerView attaches the row itself.
            return new AttachmentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_attachment_view, parent, false));
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder holder, int position) {
            // Rows index the activity's shared list; the position is valid because the count comes
            // from that same list.
            NewsFeeds.File attachment = attachments.get(position);

            holder.fileNameView.setText(attachment.getFilename());

            // Takes everything from the last dot and lower-cases it, for example "scan.final.JPG"
            // gives ".jpg". The original name must be non-null; one without a dot is taken whole,
            // so it gets the unknown-type icon.
            String fileExtension = attachment.getOriginalName().substring(Math.max(0, attachment.getOriginalName().lastIndexOf("."))).toLowerCase();

            // Only .png, .jpg and .jpeg are loaded as pictures, from baseUrl + path with the logo
            // as placeholder and fallback. Every other extension gets the static icon from
            // getFileIcon.
            if (fileExtension.equals(".png") || fileExtension.equals(".jpg") || fileExtension.equals(".jpeg")) {
                Glide.with(context)
                        .load(baseUrl + attachment.getPath())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.campus_logo)
                                .error(R.drawable.campus_logo)
                        )
                        .into(holder.thumbnailView);
            } else {
                 holder.thumbnailView.setImageResource(getFileIcon(fileExtension));
            }

            if (fileExtension.equals(".png") || fileExtension.equals(".jpg") || fileExtension.equals(".jpeg")) {
                images.add(attachment);
            }

            // A new listener is set on every bind, so a recycled row always downloads the
            // attachment it currently shows. The permission is checked again on each tap, and the
            // download only starts once it is granted.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        Dexter.withActivity(AttachmentActivity.this)
                                .withPermission(Manifest.permission.READ_MEDIA_IMAGES)
                                .withListener(new PermissionListener() {
                                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                        ECampusAppController.createAppFolder();
                                        // Same URL the thumbnail used, so the download follows the
                                        // "by" choice made in onCreate.
                                        Uri uri = Uri.parse(baseUrl + attachment.getPath());
                                        // The saved name is the attachment's original name,
                                        // unchanged, so a name with no extension is saved without
                                        // one.
                                        downloadFile(uri, attachment.getOriginalName());
                                    }

                                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                        if(response.isPermanentlyDenied()){
                                            AppUtils.showSettingsDialog(AttachmentActivity.this);
                                        }
                                    }

                                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                        token.continuePermissionRequest();
                                    }
                                }).withErrorListener(new PermissionRequestErrorListener() {
                                    @Override
                                    public void onError(DexterError error) {
                                        AppUtils.showToast(context, error.toString());
                                    }
                                })
                                .check();
                    }else {
                        Dexter.withActivity(AttachmentActivity.this)
                                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .withListener(new PermissionListener() {
                                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                        // Pre-API-33 twin of the branch above: same folder
                                        // creation, URL and file name, requested under the
                                        // storage-write permission instead.
                                        ECampusAppController.createAppFolder();
                                        Uri uri = Uri.parse(baseUrl + attachment.getPath());
                                        downloadFile(uri, attachment.getOriginalName());
                                    }

                                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                        if(response.isPermanentlyDenied()){
                                            AppUtils.showSettingsDialog(AttachmentActivity.this);
                                        }
                                    }

                                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                        token.continuePermissionRequest();
                                    }
                                }).withErrorListener(new PermissionRequestErrorListener() {
                                    @Override
                                    public void onError(DexterError error) {
                                        AppUtils.showToast(context, error.toString());
                                    }
                                })
                                .check();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Size of the list shared with the activity, so it matches the items that
            // onBindViewHolder reads.
            return files.size();
        }

        /**
         * Holds the row's views, looked up once when the row is inflated so binding does not
         * search the layout again.
         */
        class AttachmentViewHolder extends  RecyclerView.ViewHolder{
            ImageView thumbnailView;
            TextView fileNameView;
            TextView fileSizeView;

            AttachmentViewHolder(View itemView){
                super(itemView);

                fileNameView = itemView.findViewById(R.id.fileName);
                fileSizeView = itemView.findViewById(R.id.fileSize);
                thumbnailView = itemView.findViewById(R.id.fileView);
            }
        }
    }
}
