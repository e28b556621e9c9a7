/*
 * Hosts a RichEditor with a fixed height, full screen width, red size-22 text, padding and a
 * placeholder. As the body text changes, it mirrors that text into a TextView preview below the
 * editor.
 */
package com.smart.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.custom.richeditor.RichEditor;

import java.util.List;

public class RichEditorActivity extends Activity{

    private RichEditor editor;
    private TextView previewText;
    private ImageButton imageButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rich_editor);
        editor = (RichEditor) findViewById(R.id.editor);
        editor.setEditorHeight(200);
        // Subtracting zero dp gives the full screen width, so the editor spans the whole screen.
        int viewWidth = CommonUtils.getScreenWidthMinusDp(getApplication(), 0);
        editor.setEditorWidth(viewWidth);
        
        editor.setEditorFontSize(22);
        editor.setEditorFontColor(Color.RED);
        editor.setPadding(10, 10, 10, 10);
        editor.setPlaceholder("Insert text here...");

        previewText=(TextView) findViewById(R.id.preview);

        // Each body change replaces the whole preview text with the string the editor reports.
        editor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
			@Override
			public void onTextChange(String text) {
				previewText.setText(text);

			}
			// Title changes are ignored; the preview shows the body.
			@Override
			public void onTitleChange(String text) {
			}
		});
        
        editor.setOnDecorationChangeListener(new RichEditor.OnDecorationChangeListener() {
			@Override
			public void onDecorationChange(String text, List<RichEditor.Type> types) {
				if (types != null) {
					for (RichEditor.Type type : types) {
					}
				}
			}
		});
     
    }
}
