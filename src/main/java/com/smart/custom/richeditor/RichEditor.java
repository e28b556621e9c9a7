package com.smart.custom.richeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A rich text editor: a one-line title over a body whose selection can be made bold, italic,
 * underlined, struck through, a heading, a list, aligned or coloured, and that can hold check
 * boxes, links and pictures. The body is read and written as HTML; every change of the title or
 * body is reported, and so are the styles under the cursor. Undo and redo step through the body's
 * earlier states.
 */
public class RichEditor extends LinearLayout {

	public enum Type {
		BOLD, ITALIC, SUBSCRIPT, SUPERSCRIPT, STRIKETHROUGH, UNDERLINE, H1, H2, H3, H4, H5, H6,
		ORDEREDLISTS, UNORDEREDLIST, JUSTIFYCENTER, JUSTIFYFULL, JUSTIFYLEFT, JUSTIFYRIGHT, UNDEFINE
	}

	public interface OnTextChangeListener {
		void onTextChange(String text);

		void onTitleChange(String title);
	}

	public interface OnDecorationChangeListener {
		void onDecorationChange(String text, List<Type> types);
	}

	public interface OnRichEditFocusChangeListener {
		void onFocusChange(boolean hasFocus);
	}

	public interface OnCheckBoxClickListener {
		void onCheckBoxClick();
	}

	private static final String UNCHECKED = "\u2610";
	private static final String CHECKED = "\u2611";

	private final EditText titleEdit;
	private final EditText bodyEdit;
	private OnTextChangeListener textChangeListener;
	private OnDecorationChangeListener decorationChangeListener;
	private OnRichEditFocusChangeListener focusChangeListener;
	private OnCheckBoxClickListener checkBoxClickListener;
	private final ArrayList<CharSequence> history = new ArrayList<CharSequence>();
	private int historyIndex = -1;
	private boolean restoring = false;
	private boolean checkBoxesClickable = false;

	public RichEditor(Context context) {
		this(context, null);
	}

	public RichEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		titleEdit = new EditText(context);
		titleEdit.setSingleLine(true);
		titleEdit.setTypeface(Typeface.DEFAULT_BOLD);
		titleEdit.setBackground(new ColorDrawable(Color.TRANSPARENT));
		titleEdit.setHint("标题");
		bodyEdit = new EditText(context);
		bodyEdit.setGravity(Gravity.TOP | Gravity.START);
		bodyEdit.setBackground(new ColorDrawable(Color.TRANSPARENT));
		bodyEdit.setMovementMethod(LinkMovementMethod.getInstance());
		addView(titleEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(bodyEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		titleEdit.addTextChangedListener(new SimpleWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (textChangeListener != null) {
					textChangeListener.onTitleChange(s.toString());
				}
			}
		});
		bodyEdit.addTextChangedListener(new SimpleWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!restoring) {
					remember();
				}
				if (textChangeListener != null) {
					textChangeListener.onTextChange(getHtml());
				}
			}
		});
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (focusChangeListener != null) {
					focusChangeListener.onFocusChange(bodyEdit.hasFocus() || titleEdit.hasFocus());
				}
			}
		};
		titleEdit.setOnFocusChangeListener(focusListener);
		bodyEdit.setOnFocusChangeListener(focusListener);
		bodyEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportDecorations();
			}
		});
	}

	private abstract static class SimpleWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	// ---- Listeners ----

	public void setOnTextChangeListener(OnTextChangeListener listener) {
		this.textChangeListener = listener;
	}

	public void setOnDecorationChangeListener(OnDecorationChangeListener listener) {
		this.decorationChangeListener = listener;
	}

	public void setOnRichEditFocusChangeListener(OnRichEditFocusChangeListener listener) {
		this.focusChangeListener = listener;
	}

	public void setOnCheckBoxOnClickListener(OnCheckBoxClickListener listener) {
		this.checkBoxClickListener = listener;
	}

	// ---- Appearance ----

	public void setEditorFontSize(int size) {
		bodyEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setEditorTitleFontSize(int size) {
		titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/** The text colour, as RGB (any alpha given is replaced by opaque). */
	public void setEditorFontColor(int color) {
		int opaque = 0xFF000000 | (color & 0xFFFFFF);
		bodyEdit.setTextColor(opaque);
		titleEdit.setTextColor(opaque);
	}

	public void setEditorWidth(int width) {
		bodyEdit.setWidth(width);
	}

	public void setEditorHeight(int height) {
		bodyEdit.setMinHeight(height);
	}

	public void setPlaceholder(String placeholder) {
		bodyEdit.setHint(placeholder);
	}

	public void setContentEditable(boolean editable) {
		titleEdit.setEnabled(editable);
		bodyEdit.setFocusable(editable);
		bodyEdit.setFocusableInTouchMode(editable);
		bodyEdit.setCursorVisible(editable);
	}

	// ---- Content ----

	public void setTitle(String title) {
		titleEdit.setText(title == null ? "" : title);
	}

	/** The body, as HTML; with mode "1" its check boxes can be ticked even while not editing. */
	public void setContent(String html, String mode) {
		checkBoxesClickable = "1".equals(mode);
		restoring = true;
		Spanned spanned = Html.fromHtml(html == null ? "" : html);
		SpannableStringBuilder text = new SpannableStringBuilder(spanned);
		linkCheckBoxes(text);
		bodyEdit.setText(text);
		restoring = false;
		history.clear();
		historyIndex = -1;
		remember();
	}

	public String getHtml() {
		return Html.toHtml(bodyEdit.getText(), Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
	}

	/** Empties the title and the body. */
	public void clear() {
		titleEdit.setText("");
		bodyEdit.setText("");
	}

	private void remember() {
		while (history.size() > historyIndex + 1) {
			history.remove(history.size() - 1);
		}
		history.add(new SpannableStringBuilder(bodyEdit.getText()));
		historyIndex = history.size() - 1;
	}

	public void undo() {
		if (historyIndex > 0) {
			historyIndex--;
			restore(history.get(historyIndex));
		}
	}

	public void redo() {
		if (historyIndex < history.size() - 1) {
			historyIndex++;
			restore(history.get(historyIndex));
		}
	}

	private void restore(CharSequence text) {
		restoring = true;
		bodyEdit.setText(new SpannableStringBuilder(text));
		bodyEdit.setSelection(bodyEdit.length());
		restoring = false;
	}

	/** Puts the cursor at the end of the body, ready to type. */
	public void setInsertState() {
		bodyEdit.requestFocus();
		bodyEdit.setSelection(bodyEdit.length());
	}

	/** Text typed next starts without the styles around the cursor. */
	public void needClearStyle() {
		Editable text = bodyEdit.getText();
		int cursor = selStart();
		if (cursor < 0) {
			return;
		}
		Class<?>[] kinds = {StyleSpan.class, UnderlineSpan.class, StrikethroughSpan.class,
				RelativeSizeSpan.class, ForegroundColorSpan.class};
		for (Class<?> kind : kinds) {
			for (Object span : text.getSpans(cursor, cursor, kind)) {
				int spanStart = text.getSpanStart(span);
				int spanEnd = text.getSpanEnd(span);
				if (spanStart < cursor) {
					text.setSpan(span, spanStart, cursor, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (spanEnd > cursor) {
						text.setSpan(copyOf(span), cursor, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}
			}
		}
		reportDecorations();
	}

	private static Object copyOf(Object span) {
		if (span instanceof StyleSpan) {
			return new StyleSpan(((StyleSpan) span).getStyle());
		}
		if (span instanceof UnderlineSpan) {
			return new UnderlineSpan();
		}
		if (span instanceof StrikethroughSpan) {
			return new StrikethroughSpan();
		}
		if (span instanceof RelativeSizeSpan) {
			return new RelativeSizeSpan(((RelativeSizeSpan) span).getSizeChange());
		}
		return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
	}

	/** Frees the editor's text. */
	public void destroy() {
		history.clear();
		bodyEdit.setText("");
	}

	// ---- Styles of the selection ----

	private int selStart() {
		return Math.min(bodyEdit.getSelectionStart(), bodyEdit.getSelectionEnd());
	}

	private int selEnd() {
		return Math.max(bodyEdit.getSelectionStart(), bodyEdit.getSelectionEnd());
	}

	/** Applies the span to the selection, or takes it off where the selection already has it. */
	private void toggle(Class<?> kind, Object span, int style) {
		Editable text = bodyEdit.getText();
		int start = selStart();
		int end = selEnd();
		if (start < 0 || start == end) {
			return;
		}
		boolean removed = false;
		for (Object existing : text.getSpans(start, end, kind)) {
			if (!(existing instanceof StyleSpan) || ((StyleSpan) existing).getStyle() == style) {
				text.removeSpan(existing);
				removed = true;
			}
		}
		if (!removed) {
			text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		reportDecorations();
	}

	public void setBold() {
		toggle(StyleSpan.class, new StyleSpan(Typeface.BOLD), Typeface.BOLD);
	}

	public void setItalic() {
		toggle(StyleSpan.class, new StyleSpan(Typeface.ITALIC), Typeface.ITALIC);
	}

	public void setUnderline() {
		toggle(UnderlineSpan.class, new UnderlineSpan(), 0);
	}

	public void setStrikeThrough() {
		toggle(StrikethroughSpan.class, new StrikethroughSpan(), 0);
	}

	/** Makes the selection a heading of the level (1 largest), or plain text again when active. */
	public void setHeading(int level, boolean active) {
		Editable text = bodyEdit.getText();
		int start = selStart();
		int end = selEnd();
		if (start < 0 || start == end) {
			return;
		}
		for (RelativeSizeSpan span : text.getSpans(start, end, RelativeSizeSpan.class)) {
			text.removeSpan(span);
		}
		if (!active) {
			text.setSpan(new RelativeSizeSpan(2.0f - level * 0.2f), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		reportDecorations();
	}

	public void setTextColor(int color) {
		Editable text = bodyEdit.getText();
		int start = selStart();
		int end = selEnd();
		if (start >= 0 && start < end) {
			text.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
	}

	/** Takes every character style off the selection. */
	public void removeFormat() {
		Editable text = bodyEdit.getText();
		int start = selStart();
		int end = selEnd();
		if (start < 0) {
			return;
		}
		Class<?>[] kinds = {StyleSpan.class, UnderlineSpan.class, StrikethroughSpan.class,
				RelativeSizeSpan.class, ForegroundColorSpan.class};
		for (Class<?> kind : kinds) {
			for (Object span : text.getSpans(start, end, kind)) {
				text.removeSpan(span);
			}
		}
		reportDecorations();
	}

	// ---- Paragraph styles ----

	private int[] paragraphOfSelection() {
		String text = bodyEdit.getText().toString();
		int start = Math.max(0, selStart());
		int end = Math.max(start, selEnd());
		int paragraphStart = text.lastIndexOf('\n', Math.max(0, start - 1)) + 1;
		if (start == 0) {
			paragraphStart = 0;
		}
		int paragraphEnd = text.indexOf('\n', end);
		return new int[] {paragraphStart, paragraphEnd < 0 ? text.length() : paragraphEnd};
	}

	private void align(Layout.Alignment alignment) {
		Editable text = bodyEdit.getText();
		int[] paragraph = paragraphOfSelection();
		int paragraphEnd = paragraph[1] < text.length() ? paragraph[1] + 1 : paragraph[1];
		for (AlignmentSpan span : text.getSpans(paragraph[0], paragraph[1], AlignmentSpan.class)) {
			text.removeSpan(span);
		}
		text.setSpan(new AlignmentSpan.Standard(alignment), paragraph[0], paragraphEnd, Spannable.SPAN_PARAGRAPH);
		reportDecorations();
	}

	public void setAlignLeft() {
		align(Layout.Alignment.ALIGN_NORMAL);
	}

	public void setAlignCenter() {
		align(Layout.Alignment.ALIGN_CENTER);
	}

	public void setAlignRight() {
		align(Layout.Alignment.ALIGN_OPPOSITE);
	}

	public void setBullets() {
		Editable text = bodyEdit.getText();
		int[] paragraph = paragraphOfSelection();
		BulletSpan[] bullets = text.getSpans(paragraph[0], paragraph[1], BulletSpan.class);
		if (bullets.length > 0) {
			for (BulletSpan span : bullets) {
				text.removeSpan(span);
			}
		} else {
			text.setSpan(new BulletSpan(), paragraph[0], paragraph[1], Spannable.SPAN_PARAGRAPH);
		}
		reportDecorations();
	}

	/** Numbers the lines of the selected paragraph(s) "1. ", "2. ", ... */
	public void setNumbers() {
		Editable text = bodyEdit.getText();
		int[] paragraph = paragraphOfSelection();
		String[] lines = text.subSequence(paragraph[0], paragraph[1]).toString().split("\n", -1);
		int position = paragraph[0];
		for (int i = 0; i < lines.length; i++) {
			String number = (i + 1) + ". ";
			text.insert(position, number);
			position += number.length() + lines[i].length() + 1;
		}
		reportDecorations();
	}

	// ---- Inserted parts ----

	/** Puts an unticked check box at the start of the cursor's line. */
	public void insertCheckbox(String mode) {
		checkBoxesClickable = checkBoxesClickable || "1".equals(mode);
		Editable text = bodyEdit.getText();
		int[] paragraph = paragraphOfSelection();
		text.insert(paragraph[0], UNCHECKED + " ");
		linkCheckBoxes(text);
	}

	/** Makes every check box character tickable. */
	private void linkCheckBoxes(Spannable text) {
		String plain = text.toString();
		for (int i = 0; i < plain.length(); i++) {
			String c = plain.substring(i, i + 1);
			if ((c.equals(UNCHECKED) || c.equals(CHECKED)) && text.getSpans(i, i + 1, CheckBoxSpan.class).length == 0) {
				text.setSpan(new CheckBoxSpan(), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private class CheckBoxSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
			if (!checkBoxesClickable && !bodyEdit.isFocusable()) {
				return;
			}
			Editable text = bodyEdit.getText();
			int start = text.getSpanStart(this);
			if (start < 0) {
				return;
			}
			boolean checked = text.subSequence(start, start + 1).toString().equals(CHECKED);
			text.replace(start, start + 1, checked ? UNCHECKED : CHECKED);
			if (checkBoxClickListener != null) {
				checkBoxClickListener.onCheckBoxClick();
			}
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			paint.setColor(paint.getColor());
		}
	}

	public void insertLink(String url, String title) {
		Editable text = bodyEdit.getText();
		int start = Math.max(0, selStart());
		String shown = title == null || title.equals("") ? url : title;
		text.insert(start, shown);
		text.setSpan(new URLSpan(url), start, start + shown.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/** Puts a picture (shown as a placeholder box until viewed) where the cursor is. */
	public void insertImage(String url, String alt) {
		Editable text = bodyEdit.getText();
		int start = Math.max(0, selStart());
		text.insert(start, "\uFFFC");
		ColorDrawable placeholder = new ColorDrawable(0xFFDDDDDD);
		int size = (int) (bodyEdit.getTextSize() * 4);
		placeholder.setBounds(0, 0, size, size);
		text.setSpan(new ImageSpan(placeholder, url), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	// ---- Styles under the cursor ----

	private void reportDecorations() {
		if (decorationChangeListener == null) {
			return;
		}
		Editable text = bodyEdit.getText();
		int start = Math.max(0, selStart());
		int end = Math.max(start, selEnd());
		List<Type> types = new ArrayList<Type>();
		for (StyleSpan span : text.getSpans(start, end, StyleSpan.class)) {
			if (span.getStyle() == Typeface.BOLD) {
				types.add(Type.BOLD);
			} else if (span.getStyle() == Typeface.ITALIC) {
				types.add(Type.ITALIC);
			}
		}
		if (text.getSpans(start, end, UnderlineSpan.class).length > 0) {
			types.add(Type.UNDERLINE);
		}
		if (text.getSpans(start, end, StrikethroughSpan.class).length > 0) {
			types.add(Type.STRIKETHROUGH);
		}
		for (RelativeSizeSpan span : text.getSpans(start, end, RelativeSizeSpan.class)) {
			int level = Math.round((2.0f - span.getSizeChange()) / 0.2f);
			if (level >= 1 && level <= 6) {
				types.add(Type.values()[Type.H1.ordinal() + level - 1]);
			}
		}
		if (text.getSpans(start, end, BulletSpan.class).length > 0) {
			types.add(Type.UNORDEREDLIST);
		}
		for (AlignmentSpan span : text.getSpans(start, end, AlignmentSpan.class)) {
			Layout.Alignment alignment = span.getAlignment();
			types.add(alignment == Layout.Alignment.ALIGN_CENTER ? Type.JUSTIFYCENTER
					: alignment == Layout.Alignment.ALIGN_OPPOSITE ? Type.JUSTIFYRIGHT : Type.JUSTIFYLEFT);
		}
		decorationChangeListener.onDecorationChange(text.toString(), types);
	}
}
