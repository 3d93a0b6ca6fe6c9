/*
 * Shows the splash layout with a pager filled by StudentPagerAdapter. Swiping is disabled, so any
 * page change must go through the public viewPager field, for example by setting its current item.
 */
package com.fenmelix.ecampus.activities;

import android.content.Context;
import android.os.Bundle;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.fenmelix.ecampus.R;

import androidx.appcompat.app.AppCompatActivity;

import adapters.StudentPagerAdapter;

public class SplashStudentActivity extends AppCompatActivity {
    private Context context;
    public AHBottomNavigationViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity_layout);
        context = this;

        viewPager = findViewById(R.id.AHViewPager);

        // Initializing Adapter

        StudentPagerAdapter adapter = new StudentPagerAdapter(getSupportFragmentManager());

        // Initializing ViewPager

        viewPager.setPagingEnabled(false);

        // With an offscreen limit of 4, up to four neighbouring pages on each side stay
        // instantiated while the user moves between them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);
    }
}
