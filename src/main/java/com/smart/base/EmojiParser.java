/*
 * Turns bracketed codes such as "[smile]" in chat text into inline bitmap images, using a
 * code-to-drawable-name map built from the emoji config lines that EmojiLoader returns. loadEmojis
 * must run first: it fills that map and also returns the list of ChatEmojiContent entries. Until
 * then no code matches, and parseExpressions returns the text without spans. All bitmaps are
 * fetched through the activity's resourceHolder.
 */
package com.smart.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.tornero.ai.GroupsBaseActivity;
import com.smart.content.ChatEmojiContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiParser {
	private static EmojiParser instance;
	private HashMap<String, String> emojiCodeToResName = new HashMap<String, String>();
	private List<ChatEmojiContent> emojiList = new ArrayList<ChatEmojiContent>();

	/**
	 * Matches '[' followed by one or more characters other than ']' and then ']', e.g. "[ok]" at
	 * offsets 2 to 6 in "hi[ok]!".
	 */
	private static Pattern EMOJI_PATTERN = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
	
	private EmojiParser() {
		
	}
	
	public static EmojiParser getInstance() {
		if(instance == null) {
			instance = new EmojiParser();
		}
		return instance;
	}
	
	/**
	 * Errors are only logged; the spannable is returned with whatever spans were set before the
	 * failure.
	 */
	public SpannableString parseExpressions(GroupsBaseActivity activity, String text) {
		SpannableString spannable = new SpannableString(text);
		try {
			//parse emojis
			replaceEmojis(activity, spannable, EMOJI_PATTERN, 0);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}
        
		return spannable;
	}
	
	/**
	 * Returns null for null or empty text; otherwise a single image span covers the whole text.
	 */
	public SpannableString buildImageSpan(GroupsBaseActivity activity, int resId, String text) {
		SpannableString result = null;
		if(TextUtils.isEmpty(text)) {
			return result;
		}
		Bitmap bitmap = activity.resourceHolder.getResourceBitmap(activity, resId);
		ImageSpan span = new ImageSpan(activity, bitmap);
		result = new SpannableString(text);
		result.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return result;
	}
	
	/**
	 * Each call rescans from the start, skipping matches before emojiStart, unknown codes and
	 * missing drawables. After setting one span, it recurses from that span's end and breaks. For
	 * "[a]x[b]", the first call spans 0 to 3, and the recursive call skips "[a]" and spans "[b]"
	 * at 4 to 7, so the recursion depth equals the number of emojis.
	 */
	private void replaceEmojis(GroupsBaseActivity activity, SpannableString spannable, Pattern pattern, int emojiStart) throws Exception {
        Matcher matcher = pattern.matcher(spannable);
        
        while (matcher.find()) {
        	String key = matcher.group();
        	if(matcher.start() < emojiStart) {
        		continue;
        	}
        	String resName = emojiCodeToResName.get(key);
        	if(TextUtils.isEmpty(resName)) {
        		continue;
        	}
			int id = activity.getResources().getIdentifier(resName, "drawable", activity.getPackageName());
			if(id == 0) {
				continue;
			}
			Bitmap bitmap = activity.resourceHolder.getResourceBitmap(activity, id);
			ImageSpan span = new ImageSpan(activity, bitmap);
			int emojiEnd = matcher.start() + key.length();
			spannable.setSpan(span, matcher.start(), emojiEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// No recursion when the emoji ends the text.
			if(emojiEnd < spannable.length()) {
				//recursive
				replaceEmojis(activity, spannable, pattern, emojiEnd);
			}
			
			break;
        }
    }
	
	public List<ChatEmojiContent> loadEmojis(Context context) {
		return parseEmojiList(EmojiLoader.loadEmojis(context), context);
	}
	
	/**
	 * 解析表情配置文件的内容
	 */
	private List<ChatEmojiContent> parseEmojiList(List<String> lines, Context ctx) {
		if (null == lines) {
			return new ArrayList<ChatEmojiContent>();
		}

		emojiList.clear();
		try {
			for (String line : lines) {
				String[] datas = line.split(",");
				String imgName = datas[0].substring(0,datas[0].lastIndexOf("."));
				emojiCodeToResName.put(datas[1], imgName);
				
				int resId = ctx.getResources().getIdentifier(imgName, "drawable", ctx.getPackageName());
				if(resId == 0) {
					continue;
				}
				
				ChatEmojiContent entity = new ChatEmojiContent();
				entity.setId(resId);
				entity.setCharacter(datas[1]);
				entity.setFaceName(imgName);
				emojiList.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return emojiList;
	}
}
