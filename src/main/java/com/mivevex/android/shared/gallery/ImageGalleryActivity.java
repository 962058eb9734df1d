/*
 * Shows the given images in a swipeable pager with a dot indicator, a title and optional delete
 * and replace buttons. onCreate binds the views, wires the buttons and two page listeners, fills
 * the adapter from the intent extras and jumps to the starting page. currentIndex, kept up to date
 * by a page listener, is the index returned by both finishing paths. Delete goes through a
 * confirmation dialog; replace finishes at once.
 */
package com.mivevex.android.shared.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.gallery.PhotoPagerAdapter;
import com.mivevex.android.widget.CircleViewPagerIndicator;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import app.resources2.ViewIdRes;

import com.mivevex.shared.image.ImageId;

import java.util.ArrayList;
import java.util.List;

import activity.BaseActivity;

/**
 * Pages through images whose ids arrive as strings under "com.mivevex.imageIds". It finishes with
 * result 1 for delete or 2 for replace, carrying "com.mivevex.selectedIndex".
 */
public class ImageGalleryActivity extends BaseActivity {

    public ViewPager viewPager;
    public CircleViewPagerIndicator pageIndicator;
    public TextView titleView;
    public Button deleteButton;
    public Button replaceButton;

    public int currentIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.imageGallery);

        findViews();
        setupClickListeners();

        // The indicator listens for page changes directly, so its selected dot follows the pager.
        viewPager.addOnPageChangeListener(pageIndicator);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentIndex keeps its default 0 until a page is selected, which matches the
                // pager's first page.
                currentIndex = position;
            }
        });
        // Sets the gap between neighbouring pages while swiping.
        viewPager.setPageMargin(getPageMarginPx());

        PhotoPagerAdapter adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);
        // The indicator gets the same adapter instance, so its data observer sees the setImages
        // call below.
        pageIndicator.setPagerAdapter(adapter);

        Intent intent = getIntent();
        // The id list extra must be present: without it ids is null and ids.size() throws. Each
        // string is parsed in order, so adapter positions match the caller's list.
        List<String> ids = getIntent().getStringArrayListExtra("com.mivevex.imageIds");
        List<ImageId> imageIds = new ArrayList<>(ids.size());
        for (String id : ids) {
            imageIds.add(ImageId.parse(id));
        }
        adapter.setImages(imageIds);

        // Opens on the first page when no start index is given.
        int startIndex = intent.getIntExtra("com.mivevex.startIndex", 0);
        viewPager.setCurrentItem(startIndex);

        titleView.setText(intent.getStringExtra("com.mivevex.title"));
        // Both buttons stay GONE, taking no space, unless the caller passes true.
        deleteButton.setVisibility(intent.getBooleanExtra("com.mivevex.showDeleteButton", false) ? View.VISIBLE : View.GONE);
        replaceButton.setVisibility(intent.getBooleanExtra("com.mivevex.showReplaceButton", false) ? View.VISIBLE : View.GONE);
    }


    public final void findViews() {
        viewPager = (ViewPager) findViewById(ViewIdRes.viewPager);
        pageIndicator = (CircleViewPagerIndicator) findViewById(ViewIdRes.pageIndicator);
        titleView = (TextView) findViewById(ViewIdRes.titleView);
        deleteButton = (Button) findViewById(ViewIdRes.deleteButton);
        replaceButton = (Button) findViewById(ViewIdRes.replaceButton);
    }


    public final void setupClickListeners() {
        // Looks up the same buttons that findViews already stored in fields.
        findViewById(ViewIdRes.deleteButton).setOnClickListener((view) -> showDeleteDialog());
        findViewById(ViewIdRes.replaceButton).setOnClickListener((view) -> finishWithReplace());
    }


    public final int getPageMarginPx() {
        // Converts 10 dp to pixels, rounding to nearest: at density 2.625, 10 * 2.625 + 0.5 =
        // 26.75, truncated to 26.
        int pixels = 10;
        float scale = getResources().getDisplayMetrics().density;
        return (int) (pixels * scale + 0.5f);
    }


    public void showDeleteDialog() {
        // Only the confirm button finishes the activity; the cancel button has no listener and
        // just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage(ResourceIds.deleteMessage)
                .setPositiveButton(ResourceIds.deleteConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        i.putExtra("com.mivevex.selectedIndex", currentIndex);
                        setResult(1, i);
                        finish();
                    }
                }).setNegativeButton(ResourceIds.cancel, null).create().show();
    }


    public void finishWithReplace() {
        Intent i = new Intent();
        i.putExtra("com.mivevex.selectedIndex", currentIndex);
        setResult(2, i);
        finish();
    }
}
