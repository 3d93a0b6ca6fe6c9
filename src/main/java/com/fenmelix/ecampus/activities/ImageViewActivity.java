/*
 * Shows the files passed in by the launching intent as a swipeable pager, with a title bar naming
 * the file on screen. onCreate reads the file list and an attachment string from the intent, hands
 * both to ImagePagerAdapter, and sets the title from the first file. A page-change listener then
 * keeps the title in step with the selected page, and the back icon runs the normal back handling.
 */
package com.fenmelix.ecampus.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.models.NewsFeeds;

import adapters.ImagePagerAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class ImageViewActivity extends AppCompatActivity {

    /**
     * Read from the "image" extra; the title lookups index into it by pager position, so it needs
     * at least one entry or get(0) in onCreate throws IndexOutOfBoundsException.
     */
    private List<NewsFeeds.File> files;
    private Context context;
    public RelativeLayout toolbar;
    private String attachment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_slide_activity);
        context = this;

        final ViewPager imagePager = findViewById(R.id.imageViewPager);
        final ImageView backIcon = findViewById(R.id.backIcon);

        toolbar = findViewById(R.id.imageToolbar);
        final TextView fileName = findViewById(R.id.imageTitle);

        if (getIntent() != null) {
            files = (List<NewsFeeds.File>) getIntent().getSerializableExtra("image");
            attachment = getIntent().getStringExtra("attachment");
        }

        // The adapter pages through this same list, so a pager position is also an index into
        // files.
        imagePager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), files, attachment));
        // Set by hand because ViewPager does not call onPageSelected for the page shown when the
        // adapter is first attached.
        fileName.setText(files.get(0).getFilename());

        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

                fileName.setText(files.get(position).getFilename());

            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Routes the toolbar icon through onBackPressed so it acts exactly like the system
                // back key.
                ImageViewActivity.this.onBackPressed();

            }
        });

    }
}
