// Stand-in for the photo-selector library's preview screen (com.photoselector): shows the
// pictures of the "photos" extra (a list of file paths or http(s) addresses), one page each,
// starting at the "position" extra, with "n/total" above them.
package com.photoselector.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PhotoPreviewActivity extends Activity {

    private List<String> photos = new ArrayList<String>();
    private TextView counter;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getSerializable("photos") instanceof List) {
            photos = (List<String>) extras.getSerializable("photos");
        }
        int position = extras == null ? 0 : extras.getInt("position", 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        counter = new TextView(this);
        counter.setTextColor(Color.WHITE);
        counter.setGravity(Gravity.CENTER);
        root.addView(counter);

        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int index) {
                ImageView image = new ImageView(PhotoPreviewActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(image);
                load(photos.get(index), image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int index, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                showCounter(index);
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        if (position >= 0 && position < photos.size()) {
            pager.setCurrentItem(position);
        }
        showCounter(pager.getCurrentItem());
    }

    private void showCounter(int index) {
        counter.setText(photos.isEmpty() ? "0/0" : (index + 1) + "/" + photos.size());
    }

    /** Decodes a file at once; fetches an address on a worker thread. */
    private void load(final String photo, final ImageView image) {
        if (photo == null) {
            return;
        }
        if (!photo.startsWith("http://") && !photo.startsWith("https://")) {
            image.setImageBitmap(PhotoSelectorActivity.thumbnail(photo, getResources().getDisplayMetrics().widthPixels));
            return;
        }
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(photo).openStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    // leaves the page empty
                }
                final Bitmap result = bitmap;
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        image.setImageBitmap(result);
                    }
                });
            }
        }.start();
    }
}
