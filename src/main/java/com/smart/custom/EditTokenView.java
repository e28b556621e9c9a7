/*
 * Lays out a flowing set of tokens inside an inflated layout, followed by a text input placed just
 * after the last token. Tokens are positioned by hand: a shared cursor (cursorX, cursorY) advances
 * left to right and wraps to a new row when too little width remains, and the input is then moved
 * to the cursor. Adding, removing and clearing each update the token list, the container's views,
 * the cursor and the hint together. A token with DEFAULT_ID is drawn as an icon and kept last, and
 * user actions are reported through TokenListener rather than changing tokens directly.
 */
package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class EditTokenView extends RelativeLayout {
	
	/**
	 * Tokens in display order; order matters because a removal lays out every token after the
	 * removed one again.
	 */
	private ArrayList<Token> tokens = new ArrayList();

	
	private RelativeLayout tokenContainer;
	private RelativeLayout editRoot;
	private RelativeLayout homeRoot;
	private ScrollView scrollView;
	private EditText inputEdit;
	
	private TokenListener tokenListener;
	
	/**
	 * Pixel position for the next token inside the container; it starts at (spacing, spacing) and
	 * clearTokens resets it there.
	 */
	private int cursorX;
	private int cursorY;
	
	private Context context = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Captured in beforeTextChanged and reset to empty after each add or clear; the delete-key
	 * handler treats an empty value as an empty input.
	 */
	private CharSequence lastText = "";
	
	private StringBuffer buffer;
	
	/**
	 * Static, so all instances share them, and each init recomputes them from dp.
	 */
	private static int spacing;
	private static int rowHeight;
	private String hint = "";
	/**
	 * The token with DEFAULT_ID while one is shown; clearTokens sets it back to null.
	 */
	private Token defaultToken = null;
	
	public static final String DEFAULT_ID="DEFAULT_ID";
	
	/**
	 * Free row width, in pixels, at or below which the next token or the input moves to a new row.
	 */
	private static final int MIN_WIDTH = 80;

	public EditTokenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public EditTokenView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Skips all setup in the layout editor. Otherwise the context must be an Activity, because its
	 * inflater is taken by cast; the input row starts full width at the top-left spacing.
	 */
	private void init(Context context) {
		if(isInEditMode())
			return;

		spacing = CommonUtils.dpToPx(10.0f);
		rowHeight = CommonUtils.dpToPx(26.0f);
		
		cursorX = spacing;
		cursorY = spacing;
		
		this.context = context;
		
		inflater = ((Activity)this.context).getLayoutInflater();
		
		View v = inflater.inflate(R.layout.edit_token_edittext, null);
		inputEdit = (EditText)v.findViewById(R.id.edit);
		editRoot = (RelativeLayout)v.findViewById(R.id.edit_root);
		tokenContainer = (RelativeLayout)v.findViewById(R.id.root);
		homeRoot = (RelativeLayout)v.findViewById(R.id.home_root);
		scrollView = (ScrollView)v.findViewById(R.id.scroll);
		addView(v);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)editRoot.getLayoutParams();
		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		lp.topMargin = spacing;
		lp.leftMargin = spacing;
		lp.rightMargin = spacing;
		editRoot.setLayoutParams(lp);
		
		// Changes are reported only while the input is visible, so hideInput also silences
		// onTextChanged2.
		inputEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				lastText = arg0;
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				if(inputEdit.getVisibility() == View.VISIBLE && tokenListener != null) {
					tokenListener.onTextChanged2(arg0.toString());
				}
			}
		});
		
		// Delete on an empty input asks the listener to remove the last token
		inputEdit.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN && arg1 == KeyEvent.KEYCODE_DEL && lastText.toString().equals(""))
				{
					if(!tokens.isEmpty() && inputEdit.getVisibility() == View.VISIBLE) {
						if(tokenListener != null) {
							tokenListener.onTokenRemoved(tokens.get(tokens.size() - 1).getTag());
						}
					}
				}
				// Returning false leaves the key to the EditText's own handling.
				return false;
			}
		});
	}
	
	public void wrapScrollHeight()
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		scrollView.setLayoutParams(lp);
	}
	
	/**
	 * INVISIBLE rather than GONE, so the input keeps its space; the text and delete callbacks stop
	 * reporting.
	 */
	public void hideInput()
	{
		inputEdit.setEnabled(false);
		inputEdit.setVisibility(View.INVISIBLE);
	}
	
	public void setRootClickListener(OnClickListener listener)
	{
		homeRoot.setOnClickListener(listener);
		tokenContainer.setOnClickListener(listener);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it skip the layout bookkeeping.
	 */
	public ArrayList<Token> getTokenData()
	{
		return tokens;
	}
	
	public int getTokenDataSize()
	{
		return tokens.size();
	}
	
	public boolean hasToken(String tokenId)
	{
		boolean ret = false;
		for(Token token : tokens)
		{
			if(token.getId().equals(tokenId))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * If a default token exists and this is another token, the default is removed first and put
	 * back afterwards, so it stays last. A token whose view is already set skips inflation and is
	 * only laid out again; it is not appended to the list here, which is why the re-add below adds
	 * the default's view and list entry itself.
	 */
	public void addToken(final Token token)
	{
		if(defaultToken != null && token != defaultToken) {
			removeTokenById(DEFAULT_ID);
		}
		
		if(token.getView() == null)
		{
			View v = inflater.inflate(R.layout.add_group_member_item, null);
			TextView name = (TextView)v.findViewById(R.id.member_name);
			LinearLayout root = (LinearLayout)v.findViewById(R.id.member_root);
			ImageView default_icon = (ImageView)v.findViewById(R.id.default_icon);
			name.setText(token.getName());
			token.setView(v);
			tokenContainer.addView(token.getView());
			tokens.add(token);
			
			// The default token shows only its icon, and a click on it calls onEmptyClick instead
			// of onTokenClick.
			if(token.getId().equals(DEFAULT_ID)) {
				default_icon.setVisibility(View.VISIBLE);
				root.setVisibility(View.GONE);
				defaultToken = token;
			}
			else {
				default_icon.setVisibility(View.GONE);
				root.setVisibility(View.VISIBLE);
			}

			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(tokenListener != null)
					{
						if(token.getId().equals(DEFAULT_ID)) {
							tokenListener.onEmptyClick();
						}
						else {
							tokenListener.onTokenClick(token.getTag());
						}
					}
				}
			});
		}
		
		// Places the token at the cursor, then moves the input just after it.
		layoutToken(token);
		updateEditPosition();
		
		if(!inputEdit.getText().toString().equals(""))
			inputEdit.setText("");
		
		lastText = "";
		
		updateHint();
		
		// Keep the default token at the end
		if(defaultToken != null && token != defaultToken) {
			tokenContainer.addView(defaultToken.getView());
			tokens.add(defaultToken);
			addToken(defaultToken);
		}
	}
	
	/**
	 * Removes every token with this id. The cursor is rewound to each removed token's position,
	 * and every later token is laid out again from there, closing the gap. With no match nothing
	 * moves, but the hint is still refreshed.
	 */
	public void removeTokenById(String id)
	{
		boolean changed = false;
		Iterator<Token> iter = tokens.iterator();
		while(iter.hasNext())
		{
			Token token = iter.next();
			if(token.getId().equals(id))
			{
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)token.getView().getLayoutParams();
				cursorX = lp.leftMargin;
				cursorY = lp.topMargin;
				tokenContainer.removeView(token.getView());
				iter.remove();
				changed = true;
			}
			else if(changed)
				layoutToken(token);
		}
		
		if(changed) {
			updateEditPosition();
		}
		
		updateHint();
	}
	
	/**
	 * Returns the cursor, the input row, the text and defaultToken to the state init leaves.
	 */
	public void clearTokens()
	{
		for(Token token : tokens)
		{
			tokenContainer.removeView(token.getView());
		}
		
		tokens.clear();
		
		cursorX = spacing;
		cursorY = spacing;
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)editRoot.getLayoutParams();
		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		lp.topMargin = spacing;
		lp.leftMargin = spacing;
		lp.rightMargin = spacing;
		editRoot.setLayoutParams(lp);
		
		inputEdit.setText("");
		lastText = "";
		
		defaultToken = null;
		
		updateHint();
	}
	
	/**
	 * Throws on an empty list because it indexes size()-1; rewinding the cursor lets the input
	 * take the removed token's place.
	 */
	public void removeLastToken()
	{
		Token token = tokens.get(tokens.size() - 1);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)token.getView().getLayoutParams();
		cursorX = lp.leftMargin;
		cursorY = lp.topMargin;

		tokenContainer.removeView(token.getView());
		tokens.remove(token);
		updateEditPosition();
		
		updateHint();
	}
	
	/**
	 * Places one token at the cursor and advances the cursor by an estimated width plus spacing:
	 * 56dp for the default token, otherwise the name's text width at size 14 plus 21dp. Unless the
	 * remaining row width exceeds both that width and MIN_WIDTH, the token starts a new row
	 * rowHeight+spacing lower. Example with spacing 10 and view width 300: at cursorX 250 only 50
	 * remains, under 80, so the token goes to x 10 on the next row. Before this view is laid out
	 * getWidth() is 0, so each token wraps.
	 */
	private void layoutToken(Token token)
	{
		RelativeLayout.LayoutParams lp = null;
		
		int width = getWidth() - cursorX;
		
		int dis = 0;
		
		if(token.getId().equals(DEFAULT_ID)) {
			dis = CommonUtils.dpToPx(56.0f);
		}
		else {
			dis = CommonUtils.measureTextWidth(token.getName(), 14) + CommonUtils.dpToPx(21.0f); 
			
		}
		
		if(width > dis && width > MIN_WIDTH)
		{
			lp = (RelativeLayout.LayoutParams)token.getView().getLayoutParams();
			
			lp.leftMargin = cursorX;
			lp.topMargin = cursorY;
			
			cursorX = cursorX + dis + spacing;
			token.getView().setLayoutParams(lp);
		}
		else
		{
			lp = (RelativeLayout.LayoutParams)token.getView().getLayoutParams();
			
			cursorY = cursorY + rowHeight + spacing;
			cursorX = spacing;
			
			lp.leftMargin = cursorX;
			lp.topMargin = cursorY;
			
			cursorX = cursorX + dis + spacing;
			token.getView().setLayoutParams(lp);
		}
	}
	
	/**
	 * Unlike layoutToken this does not advance the cursor, so the next token still starts at the
	 * cursor position, not after the input.
	 */
	private void updateEditPosition()
	{
		int x = cursorX;
		int y = cursorY;
		
		int width = getWidth() - x;
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)editRoot.getLayoutParams();
		
		if(width > MIN_WIDTH)
		{
			lp.leftMargin = x;
			lp.topMargin = y;
		}
		else
		{
			x = spacing;
			y = y + rowHeight + spacing;
			
			lp.leftMargin = x;
			lp.topMargin = y;
		}
		
		lp.rightMargin = spacing;
		
		editRoot.setLayoutParams(lp);
	}
	
	public void setTokenListener(TokenListener tokenListener)
	{
		this.tokenListener = tokenListener;
	}
	
	public TokenListener getTokenListener()
	{
		return tokenListener;
	}

	/**
	 * Calling onTokenRemoved does not remove anything; the token goes only if the listener then
	 * calls a remove method.
	 */
	public interface TokenListener {
		public void onTokenClick(Object tag);
		public void onTokenRemoved(Object tag);
		public void onTextChanged2(String text);
		public void onEmptyClick();
	}

	/**
	 * The id drives lookup and default-token handling, the tag is handed back to the listener, and
	 * addToken sets the view the first time it is added.
	 */
	public static class Token {
		private String name = "";
		private String id = "";
		private Object tag = null;
		private View view = null;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Object getTag() {
			return tag;
		}

		public void setTag(Object tag) {
			this.tag = tag;
		}

		public View getView() {
			return view;
		}

		public void setView(View view) {
			this.view = view;
		}
		
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
	
	/**
	 * Also fixes a grey hint colour; the hint text shows only while there are no tokens.
	 */
	public void setHint(String hint)
	{
		this.hint = hint;
		inputEdit.setHintTextColor(0xffb4b4b4);
		updateHint();
	}
	
	private void updateHint()
	{
		
		if(tokens.isEmpty()) {
			inputEdit.setHint(hint);
		}
		else {
			inputEdit.setHint("");
		}
	}
}
