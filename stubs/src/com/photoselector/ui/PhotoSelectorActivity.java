// Stand-in for the photo-selector library's picker screen (com.photoselector): a grid of the
// device's pictures (from MediaStore), each with its file's name; tapping one marks or unmarks it, up to the "key_max"
// extra. "Done" returns RESULT_OK with the marked file paths, an ArrayList<String> under
// "key_photos"; back returns RESULT_CANCELED.
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PhotoSelectorActivity extends Activity {

    public static final String KEY_MAX = "key_max";
    public static final String KEY_PHOTOS = "key_photos";

    private final ArrayList<String> photos = new ArrayList<String>();
    private final ArrayList<String> selected = new ArrayList<String>();
    private int max;
    private Button doneButton;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        max = getIntent().getIntExtra(KEY_MAX, 10);
        loadPhotos();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        doneButton = new Button(this);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                Bundle extras = new Bundle();
                extras.putSerializable(KEY_PHOTOS, new ArrayList<String>(selected));
                data.putExtras(extras);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(doneButton);

        final int cell = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Object getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // a picture with its file's name under it
                LinearLayout view = convertView != null ? (LinearLayout) convertView : new LinearLayout(PhotoSelectorActivity.this);
                if (convertView == null) {
                    view.setOrientation(LinearLayout.VERTICAL);
                    ImageView picture = new ImageView(PhotoSelectorActivity.this);
                    picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.addView(picture, new LinearLayout.LayoutParams(cell, cell));
                    view.addView(new TextView(PhotoSelectorActivity.this));
                }
                String path = photos.get(position);
                ((ImageView) view.getChildAt(0)).setImageBitmap(thumbnail(path, cell));
                ((TextView) view.getChildAt(1)).setText(new File(path).getName());
                boolean marked = selected.contains(path);
                view.setPadding(marked ? 8 : 0, marked ? 8 : 0, marked ? 8 : 0, marked ? 8 : 0);
                view.setBackgroundColor(marked ? Color.rgb(0x2E, 0x8B, 0xE6) : Color.TRANSPARENT);
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = photos.get(position);
                if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() < max) {
                    selected.add(path);
                } else {
                    Toast.makeText(PhotoSelectorActivity.this, "最多选择" + max + "张", Toast.LENGTH_SHORT).show();
                }
                updateDone();
                adapter.notifyDataSetChanged();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateDone();
    }

    private void updateDone() {
        doneButton.setText("完成(" + selected.size() + "/" + max + ")");
    }

    /** Newest pictures first. */
    private void loadPhotos() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) {
                    photos.add(path);
                }
            }
        } finally {
            cursor.close();
        }
    }

    static Bitmap thumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / Math.max(1, size));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
