/*
 * Shows a read-only summary of up, down and middle votes passed in through the launching intent,
 * one styled line per category, and closes on the close button with a slide-down exit animation.
 * onCreate reads the serialized wrapper and hands it to bindVoteData. That method builds each
 * line's text and count suffix, then passes both to buildVoteSpan for colouring.
 */
package com.smart.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.content.ChatOperateContent.ChatOperateDataWrapper;

public class VoteActivity extends GroupsBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote);

		ChatOperateDataWrapper data = (ChatOperateDataWrapper) getIntent().getSerializableExtra(AppConstants.VOTE_DATA_KEY);
		bindVoteData(data);
	}
	
	private void bindVoteData(ChatOperateDataWrapper data) {
		// With no wrapper in the intent nothing is bound, and the close button gets no listener
		// either.
		if (data == null) return;
		TextView like = (TextView)findViewById(R.id.vote_like_text);
		
		// A missing or unparsable count falls back to 0, which gives the '暂无' placeholder and an
		// empty suffix. A count of 1 gives '  1人。' and a count of 5 gives '  共5人。'. The suffix
		// uses the raw count string, not the parsed int.
		int existed_voters_cnt = CommonUtils.parseIntOrDefault(data.getVoters_cnt(), 0);
		String name3 = "";
		if (existed_voters_cnt == 0) {
			name3 = "";
		} else if (existed_voters_cnt == 1) {
			name3 = "  " + data.getVoters_cnt() + "人。";
		} else {
			name3 = "  共" + data.getVoters_cnt() + "人。";			
		}
		// The suffix is always the tail of msg, so buildVoteSpan can find it by length alone. In
		// the 0 case the suffix is empty and the whole placeholder turns grey.
		String msg = (existed_voters_cnt == 0) ? "暂无" : (data.getVoters_up_msg() + name3);
		like.setText(buildVoteSpan(msg, name3));

		TextView dislike = (TextView)findViewById(R.id.vote_dislike_text);
		
		int existed_downers_cnt = CommonUtils.parseIntOrDefault(data.getDowners_cnt(), 0);
		name3 = "";
		if (existed_downers_cnt == 0) {
			name3 = "";
		} else if (existed_downers_cnt == 1) {
			name3 = "  " + data.getDowners_cnt() + "人。";
		} else {
			name3 = "  共" + data.getDowners_cnt() + "人。";			
		}
		msg = (existed_downers_cnt == 0) ? "暂无" : (data.getDowners_msg() + name3);
		dislike.setText(buildVoteSpan(msg, name3));
		
		TextView middle = (TextView)findViewById(R.id.vote_middle_text);
		
		int existed_middlers_cnt = CommonUtils.parseIntOrDefault(data.getMiddlers_cnt(), 0);
		name3 = "";
		
		if (existed_middlers_cnt == 0) {
			name3 = "";
		} else if (existed_middlers_cnt == 1) {
			name3 = "  " + data.getMiddlers_cnt() + "人。";
		} else {
			name3 = "  共" + data.getMiddlers_cnt() + "人。";			
		}
		msg = (existed_middlers_cnt == 0) ? "暂无" : (data.getMiddlers_msg() + name3);
		middle.setText(buildVoteSpan(msg, name3));
		
		//关闭按钮
		RelativeLayout close = (RelativeLayout)findViewById(R.id.vote_close_btn);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Colours msg from its start up to where the suffix begins in 0xFF999999, and the suffix in
	 * 0xFF333333. name3 must be a tail of msg. For example, 'A,B  共2人。' has 9 chars with a 6-char
	 * suffix, giving grey 0..3 and dark 3..9.
	 */
	private SpannableString buildVoteSpan(String msg, String name3) {
		SpannableString msp = new SpannableString(msg);
		msp.setSpan(new ForegroundColorSpan(0xFF999999), 0, msg.length() - name3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Skipped for an empty suffix, whose span would be zero-length at the end of the text.
		if (!name3.equals("")) {
			msp.setSpan(new ForegroundColorSpan(0xFF333333), msg.length() - name3.length(), msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return msp;
	}

	@Override
	public void finish() {
		super.finish();
		// Set right after super.finish(), so this screen leaves with the translate_down_300
		// animation and the screen beneath gets none (0).
		VoteActivity.this.overridePendingTransition(0, R.anim.translate_down_300);
	}	

	@Override
	public void onUserChanged(boolean isFirstTimeLogin) {
	}	
}
