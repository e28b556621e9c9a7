package com.smart.custom.richeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.style.ClickableSpan;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A task's description is edited and shown in RichEditor and saved as the HTML getHtml() gives;
 * in a saved task (mode "1") ticking a check box is saved at once through the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class RichEditorTest {

	private static EditText body(RichEditor editor) {
		return (EditText) editor.getChildAt(1);
	}

	@Test
	public void tickingACheckBoxInASavedTaskChangesTheSavedHtml() {
		RichEditor editor = new RichEditor(RuntimeEnvironment.getApplication());
		editor.setContentEditable(false);
		final int[] clicks = {0};
		editor.setOnCheckBoxOnClickListener(new RichEditor.OnCheckBoxClickListener() {
			@Override
			public void onCheckBoxClick() {
				clicks[0]++;
			}
		});
		editor.setContent("<p>\u2610 buy paper</p>", "1");
		Editable text = body(editor).getText();
		ClickableSpan[] boxes = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, boxes.length);

		boxes[0].onClick(body(editor));
		assertEquals(1, clicks[0]);
		assertTrue(editor.getHtml().contains("\u2611 buy paper")
				|| editor.getHtml().contains("&#9745; buy paper"));
	}

	@Test
	public void boldSelectionIsSavedAndUndoGoesBack() {
		RichEditor editor = new RichEditor(RuntimeEnvironment.getApplication());
		editor.setContent("plain words", "");
		body(editor).setSelection(0, 5);
		editor.setBold();
		assertTrue(editor.getHtml().contains("<b>plain</b>"));
		editor.setBold();
		assertFalse(editor.getHtml().contains("<b>"));

		body(editor).setSelection(body(editor).length());
		body(editor).getText().append(" more");
		assertTrue(editor.getHtml().contains("plain words more"));
		editor.undo();
		assertFalse(editor.getHtml().contains("more"));
	}
}
