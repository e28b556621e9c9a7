/*
 * Edits a list of mail recipients shown as chips followed by an autocomplete text field, all
 * placed by hand inside a RelativeLayout. The tokens list is the model; each token owns its
 * inflated chip view, and layoutToken positions chips with a running cursor (currentLeft,
 * currentTop) that updateEditPosition then uses to put the field after the last chip. Backspace,
 * focus loss and suggestion picks do not change the list themselves; they only call the
 * TokenListener, which decides whether to call addToken or removeToken. Positions wait for the
 * first nonzero width from a one-shot global layout listener, after which relayoutTokens places
 * every token again.
 */
package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.CommonUtils;
import com.smart.base.adapter.MailAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class MailEditTokenView extends RelativeLayout {

	/**
	 * List order is display order; layout walks it front to back.
	 */
	private ArrayList<RecipientToken> tokens = new ArrayList<RecipientToken>();

	private AutoCompleteTextView editText;
	private RelativeLayout editContainer;

	private RelativeLayout tokenContainer;
	private RelativeLayout homeRoot;

	private Context context = null;
	private LayoutInflater inflater = null;

	private int viewWidth;
	private int viewHeight;

	private TokenListener tokenListener;
	private CharSequence pendingText = "";
	private String hint = "";

	/**
	 * Static, so every instance shares these pixel values, recomputed by each init.
	 */
	private static int horizontalSpacing;
	private static int rowHeight;
	/**
	 * Cursor marking where the next chip goes; after a layout pass it points just past the last
	 * chip, which is where updateEditPosition puts the field.
	 */
	private int currentLeft;
	private int currentTop;

	// token will be layouted when reach the area.
	private static final int MIN_FREE_WIDTH = 80;

	private StringBuffer textBuffer;

	private MailAutoCompleteAdapter adapter = null;

	public MailEditTokenView(Context context) {
		super(context);
		init(context);
	}

	public MailEditTokenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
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
		// ClassCastException.
		inflater = ((Activity) this.context).getLayoutInflater();
		View view = inflater.inflate(R.layout.mail_edit_token_edittext, null);

		editText = (AutoCompleteTextView) view.findViewById(R.id.edit);

		editContainer = (RelativeLayout) view.findViewById(R.id.edit_root);

		tokenContainer = (RelativeLayout) view.findViewById(R.id.root);
		homeRoot = (RelativeLayout) view.findViewById(R.id.home_root);

		addView(view);

		// With no tokens the field spans the full width, inset by spacing at top and right;
		// clearTokens restores exactly these params.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editContainer
				.getLayoutParams();
		layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		layoutParams.topMargin = horizontalSpacing;
		layoutParams.rightMargin = horizontalSpacing;
		editContainer.setLayoutParams(layoutParams);

		// Backspace on an empty, visible field asks the listener to remove the last token;
		// returning false still lets the field handle the key.
		editText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_DEL) {
					if (editText.getText().toString().equals("")
							&& !tokens.isEmpty()) {
						if (editText.getVisibility() == View.VISIBLE) {
							if (tokenListener != null) {
								tokenListener.onTokenRemoved(tokens
										.get(tokens.size() - 1));
							}
						}
					}
				}

				return false;
			}
		});

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus loss, text that validates as an email is swapped for the first
				// suggestion, passed to the listener, and left for addToken to clear; any other
				// text, or no suggestion, is discarded. This path reads the adapter created in
				// setupAutoComplete.
				if (!hasFocus) {
					if (StringValidator.isEmail(editText.getText().toString()
							.trim())) {
						if (adapter.getCount() > 0) {
							RecipientToken item = (RecipientToken) adapter.getItem(0);
							if (item != null && tokenListener != null) {
								tokenListener.onTokenAdded(item);
								return;
							}
						}
					}

					editText.setText("");
				}
			}
		});

		observeLayout();
	}

	private void observeLayout() {
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				viewWidth = getWidth();
				viewHeight = getHeight();

				// One-shot: once a nonzero width is seen, the listener removes itself and places
				// all tokens.
				if (viewWidth != 0) {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
					relayoutTokens();
				}
			}
		});
	}

	/**
	 * id is the view the dropdown anchors to; threshold 1 makes suggestions appear after one typed
	 * character.
	 */
	public void setupAutoComplete(GroupsBaseActivity activity, int id) {

		adapter = new MailAutoCompleteAdapter(activity);

		editText.setAdapter(adapter);

		editText.setDropDownHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);

		editText.setDropDownWidth(CommonUtils.getScreenWidthMinusDp(activity,
				0));
		editText.setDropDownAnchor(id);
		editText.setDropDownBackgroundResource(R.drawable.select_time_bg);

		editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A picked suggestion goes to the listener rather than straight into the list.
				RecipientToken token = (RecipientToken) adapter.getItem(position);
				if (tokenListener != null) {
					tokenListener.onTokenAdded(token);
				}
			}
		});

		editText.setThreshold(1);
	}

	// Does nothing at present.
	public void enableEditing() {
	}

	/**
	 * Existing chips keep their delete icon, since addToken decides it only when inflating; chip
	 * widths and field placement change at the next layout because both read isEnabled then.
	 */
	public void disableEditing() {
		if (isInEditMode()) {
			return;
		}

		editText.setEnabled(false);
		editText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Unlike disableEditing, the field stays enabled, so widths stay unchanged, but backspace
	 * removal stops because it needs the field visible.
	 */
	public void hideEditText() {
		if (isInEditMode()) {
			return;
		}

		editText.setVisibility(View.INVISIBLE);
	}

	public void setRootClickListener(OnClickListener listener) {
		homeRoot.setOnClickListener(listener);
		tokenContainer.setOnClickListener(listener);
	}

	/**
	 * Returns the live list itself; changes made through it do not add or remove chip views.
	 */
	public ArrayList<RecipientToken> getTokenData() {
		return tokens;
	}

	public int getTokenDataSize() {
		return tokens.size();
	}

	/**
	 * Same rule as RecipientToken.equals, judged by each stored token's type: attachment tokens
	 * match by key, others by case-insensitive address.
	 */
	public boolean containsToken(RecipientToken token) {

		boolean exsit = false;

		for (RecipientToken localToken : tokens) {
			if (localToken.isAttachment()) {
				if (localToken.getKey().equals(token.getKey())) {
					exsit = true;
					break;
				}
			} else {
				if (localToken.getAddress().toLowerCase()
						.equals(token.getAddress().toLowerCase())) {
					exsit = true;
					break;
				}
			}
		}

		return exsit;
	}

	public void addToken(final RecipientToken token) {

		// A duplicate is not added; only the typed text is cleared.
		if (!containsToken(token)) {

			// Inflating, adding to the container and adding to tokens all sit inside this check,
			// so a token that already has an itemView is only positioned.
			if (token.getItemView() == null) {

				View itemView = inflater.inflate(R.layout.mail_add_recipient_item, null);
				TextView nameTextView = (TextView) itemView.findViewById(R.id.recipient_name);
				LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.recipient_root);
				ImageView distinguishImg = (ImageView) itemView
						.findViewById(R.id.recipient_img);
				ImageView deleteImg = (ImageView) itemView.findViewById(R.id.recipient_delete_img);

				// Type picks the chip background; only workmate and customer chips keep the type
				// icon.
				if (token.getType().equals(RecipientToken.WORKMATE)) {
					linearLayout.setBackgroundResource(R.drawable.bg_colleague);
					distinguishImg
							.setImageResource(R.drawable.ic_contact_colleague);
				} else if (token.getType().equals(RecipientToken.CUSTOMER)) {
					linearLayout.setBackgroundResource(R.drawable.bg_costomer);
					distinguishImg
							.setImageResource(R.drawable.ic_contact_customer);
				} else if (token.getType().equals(RecipientToken.MYSELF)) {
					linearLayout.setBackgroundResource(R.drawable.bg_myself);
					distinguishImg.setVisibility(View.GONE);
				} else {
					linearLayout.setBackgroundResource(R.drawable.bg_unrecognized);
					distinguishImg.setVisibility(View.GONE);
				}

				if (!editText.isEnabled()) {
					deleteImg.setVisibility(View.GONE);
				}

				nameTextView.setText(token.getDisplayName());
				token.setItemView(itemView);

				tokenContainer.addView(token.getItemView());
				tokens.add(token);

				itemView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (tokenListener != null) {
							tokenListener.onTokenClicked(token);
						}
					}
				});
			}

			// layoutToken advances the cursor past the new chip, so updateEditPosition must follow
			// it to place the field after the chip.
			layoutToken(token);
			updateEditPosition();

			if (!editText.getText().toString().equals("")) {
				editText.setText("");
			}

			pendingText = "";
			updateHint();
		} else {
			if (!editText.getText().toString().equals("")) {
				editText.setText("");
			}

			pendingText = "";
		}
	}

	/**
	 * Matches by equals, so removal is by key or address, not identity. The cursor jumps to the
	 * removed chip's margins and each later token is placed again from there in the same pass;
	 * iterator.remove keeps the loop valid. With no match nothing moves.
	 */
	public void removeToken(RecipientToken token) {
		boolean startMove = false;

		for (Iterator<RecipientToken> iterator = tokens.iterator(); iterator
				.hasNext();) {
			RecipientToken theToken = iterator.next();
			if (theToken.equals(token)) {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) theToken
						.getItemView().getLayoutParams();

				currentLeft = layoutParams.leftMargin;
				currentTop = layoutParams.topMargin;

				tokenContainer.removeView(theToken.getItemView());

				iterator.remove();

				startMove = true;
			} else {
				if (startMove) {
					layoutToken(theToken);
				}
			}
		}

		if (startMove) {
			updateEditPosition();
		}

		updateHint();
	}

	/**
	 * Resets list, cursor and field to the state init leaves before any token.
	 */
	public void clearTokens() {

		for (RecipientToken token : tokens) {
			tokenContainer.removeView(token.getItemView());
		}

		tokens.clear();
		currentLeft = 0;
		currentTop = horizontalSpacing;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editContainer
				.getLayoutParams();
		layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		layoutParams.topMargin = horizontalSpacing;
		layoutParams.rightMargin = horizontalSpacing;
		editContainer.setLayoutParams(layoutParams);

		editText.setText("");
		pendingText = "";
		updateHint();
	}

	public void removeLastToken() {
		// An empty list throws IndexOutOfBoundsException here. Being last, no other chip moves;
		// the field takes its slot.
		RecipientToken token = tokens.get(tokens.size() - 1);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) token
				.getItemView().getLayoutParams();

		currentLeft = layoutParams.leftMargin;
		currentTop = layoutParams.topMargin;

		tokenContainer.removeView(token.getItemView());
		tokens.remove(token);

		updateEditPosition();
		updateHint();
	}

	/**
	 * With no tokens it returns before touching the cursor or the field.
	 */
	protected void relayoutTokens() {
		if (tokens.size() == 0) {
			return;
		}

		currentLeft = 0;
		currentTop = horizontalSpacing;
		for (int i = 0; i < tokens.size(); i++) {
			layoutToken(tokens.get(i));
		}
		updateEditPosition();

		invalidate();
	}

	private void layoutToken(final RecipientToken token) {

		int textWidth;

		// Until a width is known the chip is hidden and the cursor untouched.
		if (viewWidth == 0) {
			token.getItemView().setVisibility(View.INVISIBLE);
			return;
		}

		int restWidth = viewWidth - currentLeft;

		// Padding added to the measured name is 15dp wider while the field is enabled, and
		// default, attachment and myself chips reserve 23dp less than other types.
		if (editText.isEnabled()) {
			if (token.isDefault() || token.isAttachment() || token.isMyself()) {
				textWidth = CommonUtils.measureTextWidth(
						token.getDisplayName(), 12)
						+ CommonUtils.dpToPx(29.0F);
			} else {
				textWidth = CommonUtils.measureTextWidth(
						token.getDisplayName(), 12)
						+ CommonUtils.dpToPx(52.0F);
			}
		} else {
			if (token.isDefault() || token.isAttachment() || token.isMyself()) {
				textWidth = CommonUtils.measureTextWidth(
						token.getDisplayName(), 12)
						+ CommonUtils.dpToPx(14.0F);
			} else {
				textWidth = CommonUtils.measureTextWidth(
						token.getDisplayName(), 12)
						+ CommonUtils.dpToPx(37.0F);
			}
		}

		// Caps width at the current width minus spacing, so one chip never exceeds a row.
		textWidth = Math.min(getWidth() - horizontalSpacing, textWidth);

		// Example: getWidth 720, currentLeft 640, chip 100 gives restWidth 80, which fails both
		// tests, so the chip wraps to left 0 one row lower and the cursor ends at 100 + spacing.
		if (restWidth >= textWidth && restWidth > MIN_FREE_WIDTH) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) token
					.getItemView().getLayoutParams();

			layoutParams.leftMargin = currentLeft;
			layoutParams.topMargin = currentTop;

			currentLeft += (textWidth + horizontalSpacing);
			token.getItemView().setLayoutParams(layoutParams);
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) token
					.getItemView().getLayoutParams();

			currentTop += (rowHeight + horizontalSpacing);

			currentLeft = 0;
			layoutParams.leftMargin = currentLeft;
			layoutParams.topMargin = currentTop;
			currentLeft += (textWidth + horizontalSpacing);
			token.getItemView().setLayoutParams(layoutParams);
		}

		// Visibility is set in a task posted 30 ms later, so until then the chip keeps whatever
		// visibility it had.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				token.getItemView().setVisibility(View.VISIBLE);
			}
		}, 30);
	}

	/**
	 * The cursor is read but not advanced, so the next layoutToken still starts at the last chip's
	 * end. Enabled example: viewWidth 720, left 650 leaves 70, not above 80, so the field moves to
	 * left 0, top + rowHeight + spacing.
	 */
	private void updateEditPosition() {

		int left = currentLeft;
		int top = currentTop;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editContainer
				.getLayoutParams();

		if (editText.isEnabled()) {
			if (viewWidth - left > MIN_FREE_WIDTH) {
				layoutParams.leftMargin = left;
				layoutParams.topMargin = top;

			} else {
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = top + rowHeight + horizontalSpacing;
			}

			layoutParams.rightMargin = horizontalSpacing;
			editContainer.setLayoutParams(layoutParams);
		} else {
			layoutParams.leftMargin = left;
			layoutParams.topMargin = top;
			editContainer.setLayoutParams(layoutParams);
		}
	}

	public void setTokenListener(TokenListener l) {
		tokenListener = l;
	}

	public TokenListener getTokenListener() {
		return tokenListener;
	}

	/**
	 * The hint shows only while the list is empty.
	 */
	public void setHint(String hint) {
		this.hint = hint;
		editText.setHintTextColor(0xffb4b4b4);
		updateHint();
	}

	private void updateHint() {
		if (tokens.isEmpty()) {
			editText.setHint(hint);
		} else {
			editText.setHint("");
		}
	}

	public ArrayList<String> getRecipientAddress() {
		ArrayList<String> to = new ArrayList<String>();

		// Tokens with an empty address are skipped.
		for (RecipientToken token : tokens) {
			if (!token.getAddress().equals("")) {
				to.add(token.getAddress());
			}
		}

		return to;
	}

	/**
	 * Joins non-empty addresses with ';' and drops the trailing one: two tokens give
	 * "first;second", none gives "".
	 */
	public String getRecipientAddString() {
		StringBuilder addStringBuilder = new StringBuilder();

		for (RecipientToken token : tokens) {
			if (!token.getAddress().equals("")) {
				addStringBuilder.append(token.getAddress());
				addStringBuilder.append(";");
			}
		}

		if (addStringBuilder.length() > 0) {
			addStringBuilder.deleteCharAt(addStringBuilder.length() - 1);
		}

		return addStringBuilder.toString();
	}

	public String getAttachmentPicNum() {
		// Starts at 1, so the result is one more than the picture tokens, as a string; with none
		// it is "1".
		int result = 1;

		for (RecipientToken token : tokens) {
			if (token.isPicture()) {
				result++;
			}
		}

		return result + "";
	}

	/**
	 * Compares the argument with each token's id, not its address; null when none match.
	 */
	public View findViewByAddress(String address) {
		View view = null;

		for (final RecipientToken token : tokens) {
			if (token.getId().equals(address)) {
				view = token.getItemView();
				break;
			}
		}

		return view;
	}

	public RecipientToken findTokenByAddress(String address) {
		RecipientToken recipientToken = null;

		for (final RecipientToken token : tokens) {
			if (token.getId().equals(address)) {
				recipientToken = token;
				break;
			}
		}

		return recipientToken;
	}

	/**
	 * Fields default to "", so comparisons and display work on tokens whose setters were never
	 * called.
	 */
	public static class RecipientToken {

		public static final String WORKMATE = "TYPE_WORKMATE";// 同事
		public static final String CUSTOMER = "TYPE_CUSTOMER";// 客户
		public static final String MYSELF = "TYPE_MYSELF";
		public static final String DEFAULT = "TYPE_DEFAULT";// 默认
		public static final String ATTACHMENT = "TYPE_ATTACHMENT";// 附件

		private String name = "";
		private String id = "";
		private String type = "";

		private String displayName = "";

		private String address = "";

		private String key = "";
		private boolean picture = false;

		private View itemView = null;

		private boolean selected = false;

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public View getItemView() {
			return itemView;
		}

		public void setItemView(View itemView) {
			this.itemView = itemView;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public boolean isPicture() {
			return picture;
		}

		public void setPicture(boolean picture) {
			this.picture = picture;
		}

		/**
		 * The type of this token picks the rule: attachments compare by key, others by
		 * case-insensitive address. indexOf, removeLastToken and removeToken rely on it.
		 */
		@Override
		public boolean equals(Object o) {

			if (o instanceof RecipientToken) {
				RecipientToken token = (RecipientToken) o;

				if (isAttachment()) {
					if (token.getKey().equals(getKey())) {
						return true;
					}
				} else {
					if (token.getAddress().toLowerCase()
							.equals(getAddress().toLowerCase())) {
						return true;
					}
				}
			}

			return false;
		}

		public boolean isAttachment() {
			return getType().equals(ATTACHMENT);
		}

		public boolean isDefault() {
			return getType().equals(DEFAULT);
		}

		public boolean isMyself() {
			return getType().equals(MYSELF);
		}
	}

	public interface TokenListener {
		public abstract void onTokenAdded(RecipientToken token);

		public abstract void onTokenClicked(RecipientToken token);

		public abstract void onTokenRemoved(RecipientToken token);

		public abstract void onAreaClicked();

		public abstract void onTextEntered(String text);
	}

	/**
	 * Reorders the list only; the chip moves at the next relayoutTokens. Unknown tokens are
	 * ignored.
	 */
	public void moveToEnd(RecipientToken token) {
		int pos = tokens.indexOf(token);
		if (pos >= 0) {
			tokens.add(tokens.remove(pos));
		}
	}
}
