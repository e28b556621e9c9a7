/*
 * Renders a list of FileItem entries into rows of a fixed layout, with one of three looks per
 * entry: folder, plain file or the ".." back entry. FileChooser builds a fresh adapter per
 * directory listing and reads entries back through getItemAt when a row is tapped. The list passed
 * in is shared with the ArrayAdapter superclass, so both see the same items.
 */
package com.smart.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.AppConstants;

import java.util.List;

public class FileAdapter extends ArrayAdapter {

    private List<FileItem> items;
    private int layoutResId;
    private Context context;

    /**
     * Returns the typed FileItem through getItemAt, so callers of the raw ArrayAdapter API receive
     * the same object the click handler uses.
     */
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public FileAdapter(Context context, int layoutResourceId,
            List<FileItem> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = items;
    }

    public FileItem getItemAt(int index) {
        return items.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Reuses a recycled row when the ListView supplies one and inflates a new row only when
        // none is available; every branch below resets the visibility it depends on because a
        // reused row keeps its previous state.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(layoutResId, null);
        }

        FileItem item = items.get(position);

        if (item != null) {

            ImageView folderIcon = (ImageView) v
                    .findViewById(R.id.img_folder_icon);
            ImageView fileIcon = (ImageView) v.findViewById(R.id.img_file_icon);
            TextView nameTextView = (TextView) v
                    .findViewById(R.id.TextView01);
            TextView descriptionTextView = (TextView) v
                    .findViewById(R.id.TextView02);
            LinearLayout fileRoot = (LinearLayout) v
                    .findViewById(R.id.file_root);
            LinearLayout backRoot = (LinearLayout) v
                    .findViewById(R.id.back_root);

            // Folders show the folder icon. The back entry hides the file row and shows the back
            // row instead, leaving the icons untouched because that row is hidden. Ordinary files
            // show an icon chosen from their name.
            if (item.isFolder()) {
                folderIcon.setVisibility(View.VISIBLE);
                fileIcon.setVisibility(View.GONE);
                fileRoot.setVisibility(View.VISIBLE);
                backRoot.setVisibility(View.GONE);

            } else if (item.isBackEntry()) {
                fileRoot.setVisibility(View.GONE);
                backRoot.setVisibility(View.VISIBLE);

            } else {
                // The whole lowercased file name, not a cut-out suffix, is what gets passed to
                // getFileIcon; for example, "Notes.TXT" is passed as "notes.txt".
                String extention = item.getName().toLowerCase();

                folderIcon.setVisibility(View.GONE);
                fileIcon.setVisibility(View.VISIBLE);
                fileIcon.setImageResource(AppConstants.getFileIcon(extention));
                fileRoot.setVisibility(View.VISIBLE);
                backRoot.setVisibility(View.GONE);
            }

            // The text views are checked for null because the inflated layout is not guaranteed to
            // contain them, while the icons and roots above are used without a check.
            if (nameTextView != null) {
                nameTextView.setText(item.getName());
            }

            if (descriptionTextView != null) {
                descriptionTextView.setText(item.getDescription());
            }

        }

        return v;
    }

}
