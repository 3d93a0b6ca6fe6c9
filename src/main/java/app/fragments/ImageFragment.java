/*
 * Shows one news feed image inside ImageViewActivity and toggles an immersive view on each tap.
 * newInstance packs the image root path and the file's fields into arguments, and onCreate reads
 * them back into fields. onViewCreated loads the root joined to the file path with Glide and wires
 * the tap handler. Each tap flips controlsVisible: it either slides the activity's toolbar out of
 * view and hides the system bars, or slides the toolbar back and shows them.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.ImageViewActivity;
import com.fenmelix.ecampus.models.NewsFeeds;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;

public class ImageFragment extends Fragment {

    private String imagePath;
    private String filePath;
    private String fileName;
    private String originalFileName;
    private ImageView imageView;
    private Context context;
    /**
     * Starts true, so the first tap hides the toolbar and system bars.
     */
    private boolean controlsVisible = true;
    private int feedId;

    /**
     * The image URL is later built as path + file.getPath(), so path must be the prefix that the
     * file path is appended to.
     */
    public static ImageFragment newInstance(NewsFeeds.File file, String path) {

        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("image", path);
        args.putInt("feed_id",file.getFeedId());
        args.putString("file_path", file.getPath());
        args.putString("file_name", file.getFilename());
        args.putString("file_original_name", file.getOriginalName());
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The immersive flags hide the status and navigation bars. The LAYOUT_* flags lay content out
     * as if the bars were absent, so the image does not shift when they toggle.
     */
    private void hideSystemUi() {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Clears only the hiding flags and keeps the LAYOUT_* ones, so the bars reappear over the
     * content without a relayout.
     */
    private void showSystemUi() {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        imagePath = getArguments().getString("image");
        // A missing feed_id argument reads as 0.
        feedId = getArguments().getInt("feed_id",0);
        filePath = getArguments().getString("file_path");
        fileName = getArguments().getString("file_name");
        originalFileName = getArguments().getString("file_original_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.image_view_fragment, container, false);
        imageView = layout.findViewById(R.id.imageView);

        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The source is the concatenation imagePath + filePath. campus_logo is used as placeholder
        // and error image.
        Glide.with(context).load(imagePath + filePath)
                .apply(new RequestOptions().placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo)).into(imageView);

        @SuppressLint("UseRequireInsteadOfGet")
        final RelativeLayout toolbar = ((ImageViewActivity) getActivity()).toolbar;

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsVisible) {

                    // Translating by minus the toolbar's bottom edge moves it fully above its
                    // parent's top. For example, a bottom of 120 px gives a translationY of -120.
                    toolbar.animate().translationY(-toolbar.getBottom())
                            .setInterpolator(new AccelerateInterpolator()).start();
                    hideSystemUi();
                    controlsVisible = false;

                } else {

                    // The toolbar returns to translationY 45 rather than 0, so when shown it sits
                    // 45 pixels below its laid-out position.
                    toolbar.animate().translationY(45).
                            setInterpolator(new DecelerateInterpolator()).start();
                    showSystemUi();
                    controlsVisible = true;
                }
            }
        });
    }
}
