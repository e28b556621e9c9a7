/*
 * Shows mail attachments as chips that flow left to right and wrap into rows inside an inner
 * container, with each chip's Attachment stored as its view tag. Chips are placed by hand:
 * layoutAttachment sets left and top margins from a running cursor (currentLeft, currentTop) and
 * then advances it, so every add, remove and relayout depends on where the cursor stands. Until
 * the first global layout reports a nonzero width, added chips stay invisible; onLayoutReady then
 * rewinds the cursor and places every child in order. Removal rewinds the cursor to the removed
 * chip's slot and places only the chips after it again.
 */
package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.melletix.k9.message.Attachment;
import com.smart.base.CommonUtils;

import java.util.ArrayList;

public class MailEditAttachmentView extends RelativeLayout {

	/**
	 * Read each time a chip is added or laid out, so chips already shown keep the delete icon
	 * visibility they were created with.
	 */
	private boolean editable = false;
	private LayoutInflater inflater = null;
	private RelativeLayout attachmentContainer;

	/**
	 * Zero until the global layout listener sees a nonzero width; while zero, layoutAttachment
	 * hides chips instead of placing them.
	 */
	private int viewWidth;
	private int viewHeight;

	/**
	 * Static, so all instances share these pixel values; each init recomputes them from the same
	 * dp figures.
	 */
	private static int horizontalSpacing;
	private static int rowHeight;
	/**
	 * Cursor for the next chip: its left margin and the top margin of the current row, in pixels,
	 * rewound to (0, horizontalSpacing) before a full relayout.
	 */
	private int currentLeft;
	private int currentTop;

	// token will be layouted when reach the area.
	private static final int MIN_FREE_WIDTH = 80;

	private Context context = null;

	private AttachmentListener listener;

	public MailEditAttachmentView(Context context) {
		super(context);
		init(context);
	}

	public MailEditAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setListener(AttachmentListener listener) {
		this.listener = listener;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	private void init(Context context) {

		if (isInEditMode()) {
			return;
		}

		horizontalSpacing = CommonUtils.dpToPx(10.0F);
		rowHeight = CommonUtils.dpToPx(26.0F);
		currentLeft = 0;
		currentTop = horizontalSpacing;

		this.context = context;

		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		inflater = ((Activity) this.context).getLayoutInflater();
		View view = inflater.inflate(R.layout.mail_edit_attachment, null);

		attachmentContainer = (RelativeLayout) view
				.findViewById(R.id.attachment_root);

		addView(view);

		observeLayout();
	}

	/**
	 * Rebuilds the list from child tags in child order, which matches placement order because
	 * chips are laid out in sequence.
	 */
	public ArrayList<Attachment> getAttachments() {
		ArrayList<Attachment> attachments = new ArrayList<Attachment>();
		final int count = attachmentContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			attachments.add((Attachment) attachmentContainer.getChildAt(i)
					.getTag());
		}
		return attachments;
	}

	private void observeLayout() {
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				viewWidth = getWidth();
				viewHeight = getHeight();

				// Layout can run before the view has a size, so the listener stays registered
				// until a nonzero width arrives, then removes itself so later layout passes do not
				// place chips again.
				if (viewWidth != 0) {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
					onLayoutReady();
				}
			}
		});
	}

	/**
	 * Full relayout: rewinding the cursor first is required, otherwise chips would continue from
	 * wherever the last add or remove left it; chips added while hidden become visible here.
	 */
	protected void onLayoutReady() {
		currentLeft = 0;
		currentTop = horizontalSpacing;
		final int count = attachmentContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = attachmentContainer.getChildAt(i);
			layoutAttachment((Attachment) v.getTag(), v);
		}
	}

	/**
	 * Ignored when a child with the same uri path is already shown.
	 */
	public void addAttachment(final Attachment attachment) {

		if (containsAttachment(attachment)) {
			return;
		}

		// Only the URI_ONLY state shows the loading text; every other state shows the attachment
		// name.
		boolean showText = false;
		if (attachment.state != Attachment.LoadingState.URI_ONLY) {
			showText = true;
		}

		if (attachment.state == Attachment.LoadingState.COMPLETE) {

		}

		final View attachmentView = inflater.inflate(
				R.layout.message_compose_attachment, this, false);
		TextView textview = (TextView) attachmentView
				.findViewById(R.id.attachment_name);

		if (showText) {
			textview.setText(attachment.name);
		} else {
			textview.setText(R.string.loading_attachment);
		}

		// Runs before addView; inflating against this parent with attach false still gives the
		// chip RelativeLayout params, which layoutAttachment casts and edits.
		layoutAttachment(attachment, attachmentView);

		ImageView deleteImageView = (ImageView) attachmentView
				.findViewById(R.id.attachment_delete);
		deleteImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		if (editable) {
			deleteImageView.setVisibility(View.VISIBLE);
		} else {
			deleteImageView.setVisibility(View.GONE);
		}

		// The delete icon carries its chip as tag, so a handler on it can pass that chip to
		// removeAttachment.
		deleteImageView.setTag(attachmentView);

		attachmentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAttachmentClicked(v);
				}
			}
		});

		// This tag is what getAttachments, containsAttachment, removeAttachment and
		// findAttachmentView read back.
		attachmentView.setTag(attachment);

		attachmentContainer.addView(attachmentView);
	}

	private boolean containsAttachment(Attachment attachment) {
		boolean exists = false;

		final int count = attachmentContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = attachmentContainer.getChildAt(i);
			Attachment att = (Attachment) v.getTag();

			// Matches on uri path alone, so two attachments with the same path but different names
			// count as one.
			if (att.uri.getPath().equals(attachment.uri.getPath())) {
				exists = true;
				break;
			}
		}

		return exists;
	}

	/**
	 * Removes every child whose uri path matches the given view's tag, then lays out each following
	 * chip again, starting from the removed chip's position.
	 */
	public void removeAttachment(View attachmentView) {

		Attachment attachment = (Attachment) attachmentView.getTag();
		boolean found = false;
		int count = attachmentContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = attachmentContainer.getChildAt(i);
			Attachment att = (Attachment) v.getTag();

			if (att.uri.getPath().equals(attachment.uri.getPath())) {
				found = true;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v
						.getLayoutParams();
				// The removed chip's margins become the cursor, so the next chip takes its slot;
				// removing a chip at left 120 on row one makes the following chip start at 120 on
				// that row.
				currentLeft = layoutParams.leftMargin;
				currentTop = layoutParams.topMargin;
				attachmentContainer.removeView(v);
				// Removal shifts the next child into index i, so the count is refreshed and i
				// stepped back; without this the following child would be skipped.
				count = attachmentContainer.getChildCount();

				i--;
			} else if (found) {
				layoutAttachment(att, v);
			}
		}

		postInvalidate();
	}

	private void layoutAttachment(Attachment attachment,
			final View attachmentView) {
		int textWidth;
		if (viewWidth == 0) {
			attachmentView.setVisibility(View.INVISIBLE);
			return;
		}

		int restWidth = viewWidth - currentLeft;

		if (editable) {
			textWidth = CommonUtils.measureTextWidth(attachment.name, 12)
					+ CommonUtils.dpToPx(41.0F);
		} else {
			textWidth = CommonUtils.measureTextWidth(attachment.name, 12)
					+ CommonUtils.dpToPx(26.0F);
		}

		// Caps a chip at one row width minus spacing, so a very long name still fits on a fresh
		// row.
		textWidth = Math.min(viewWidth - horizontalSpacing, textWidth);

		// Example: viewWidth 720, currentLeft 600, textWidth 150 gives restWidth 120 < 150, so the
		// chip wraps to left 0 one row lower (rowHeight + spacing) and the cursor moves to 150 +
		// spacing. MIN_FREE_WIDTH is compared in raw pixels.
		if (restWidth >= textWidth && restWidth > MIN_FREE_WIDTH) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) attachmentView
					.getLayoutParams();

			layoutParams.leftMargin = currentLeft;
			layoutParams.topMargin = currentTop;

			currentLeft += (textWidth + horizontalSpacing);
			attachmentView.setLayoutParams(layoutParams);
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) attachmentView
					.getLayoutParams();

			currentTop += (rowHeight + horizontalSpacing);

			currentLeft = 0;
			layoutParams.leftMargin = currentLeft;
			layoutParams.topMargin = currentTop;
			currentLeft += (textWidth + horizontalSpacing);
			attachmentView.setLayoutParams(layoutParams);
		}

		attachmentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns null when no child's id equals id. view is reset on each miss so the last child
	 * checked is not returned.
	 */
	public View findAttachmentView(int id) {
		View view = null;

		int count = attachmentContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			view = attachmentContainer.getChildAt(i);
			Attachment attachment = (Attachment) view.getTag();

			if (attachment != null && attachment.id == id) {
				break;
			} else {
				view = null;
			}
		}

		return view;
	}

	public void clearAttachments() {
		attachmentContainer.removeAllViews();
		currentLeft = 0;
		currentTop = horizontalSpacing;
		postInvalidate();
	}

	public interface AttachmentListener {
		void onAttachmentClicked(View view);

		void onRecipientChanged(MailEditTokenView.RecipientToken recipient);

		void onContainerClicked();
	}
}
