// Stand-in for the colour-picker dialog library (com.github.danielnilsson9.colorpickerview),
// kept under the renamed copy's names that the app calls: a dialog of colour swatches, with an
// opacity bar when alpha is shown. The chosen colour goes to the activity, which implements a_3.
package com.github.danielnilsson9.colorpickerview.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class a_2 extends DialogFragment {

    /** Told of the outcome; the host activity implements it. */
    public interface a_3 {
        /** A colour was chosen. */
        void a(int dialogId, int color);

        /** The dialog closed. */
        void a(int dialogId);
    }

    private static final String ID = "id", TITLE = "title", OK = "ok", COLOR = "color", ALPHA = "alpha";
    private static final int[] SWATCHES = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY,
            0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047,
            0xFF00ACC1, 0xFF1E88E5, 0xFF3949AB, 0xFF8E24AA,
            0xFFD81B60, 0xFF6D4C41, 0xFF546E7A, Color.WHITE};

    private int color;

    /** Makes the dialog; title and ok text may be null. */
    public static a_2 a(int dialogId, String title, String okText, int initialColor, boolean showAlpha) {
        a_2 dialog = new a_2();
        Bundle args = new Bundle();
        args.putInt(ID, dialogId);
        args.putString(TITLE, title);
        args.putString(OK, okText);
        args.putInt(COLOR, initialColor);
        args.putBoolean(ALPHA, showAlpha);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        color = savedInstanceState != null ? savedInstanceState.getInt(COLOR) : args.getInt(COLOR);

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        final View preview = new View(getActivity());
        preview.setBackgroundColor(color);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        content.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size / 2));

        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(4);
        for (final int swatch : SWATCHES) {
            View cell = new View(getActivity());
            cell.setBackgroundColor(swatch);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = (color & 0xFF000000) | (swatch & 0x00FFFFFF);
                    preview.setBackgroundColor(color);
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(4, 4, 4, 4);
            grid.addView(cell, lp);
        }
        content.addView(grid);

        if (args.getBoolean(ALPHA)) {
            SeekBar alpha = new SeekBar(getActivity());
            alpha.setMax(255);
            alpha.setProgress(Color.alpha(color));
            alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (progress << 24) | (color & 0x00FFFFFF);
                    preview.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            content.addView(alpha);
        }

        String ok = args.getString(OK);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(content)
                .setPositiveButton(ok != null ? ok : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof a_3) {
                            ((a_3) getActivity()).a(args.getInt(ID), color);
                        }
                    }
                });
        if (args.getString(TITLE) != null) {
            builder.setTitle(args.getString(TITLE));
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(COLOR, color);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof a_3) {
            ((a_3) getActivity()).a(getArguments().getInt(ID));
        }
    }
}
