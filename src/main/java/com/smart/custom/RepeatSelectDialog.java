/*
 * A centered dialog for picking one of six repeat options. An option's index is its position in
 * the parallel id arrays. Each row carries its index as a tag, so one listener body can check the
 * row, report the index to the caller's listener, record a usage event and close 100 ms later. The
 * cancel row only dismisses and never notifies the listener.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tornero.ai.R;
import com.solmevia.utility.UmengEvents;
import com.smart.base.CommonUtils;

/**
 * 重复的选择Dialog.<br/>
 */
public class RepeatSelectDialog extends Dialog {

	/**
	 * Must equal the length of both id arrays; reported indexes run from 0 to 5.
	 */
	private final static int OPTION_COUNT = 6;
	RelativeLayout cancelButton;

	// 窗口对象
	Window window = null;
	Activity activity = null;

	// 重复选项
	RelativeLayout[] repeatLayouts = new RelativeLayout[OPTION_COUNT];
	ImageView[] repeatImages = new ImageView[OPTION_COUNT];
	/**
	 * This order decides the index each row reports, and it must line up with repeatImageIds entry
	 * for entry.
	 */
	int[] repeatLayoutIds = { R.id.repeat_everyday, R.id.repeat_workday, R.id.repeat_week, R.id.repeat_month,
			R.id.repeat_year, R.id.repeat_none };
	int[] repeatImageIds = { R.id.repeat_everyday_img, R.id.repeat_workday_img, R.id.repeat_week_img, R.id.repeat_month_img,
			R.id.repeat_year_img, R.id.repeat_none_img };

	// 关闭对话框
	public Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			// 结束自己
			dismiss();
		}
	};

	// 监听栏目项的点击
	private DialogInterface.OnClickListener clickListener;

	public RepeatSelectDialog(Activity mActivity,
			DialogInterface.OnClickListener listener) {
		super(mActivity, R.style.dialog);
		clickListener = listener;
		activity = mActivity;
		initWindow();
	}

	public void initWindow() {
		// 配置Dialog窗口
		setContentView(R.layout.dialog_repeat_select);

		// 取得窗口对象并设置窗口属性
		window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		lp.width = (int) (CommonUtils.getScreenWidthMinusDp(activity,0) * 0.9F); // 宽度
		// Seven rows of 51 dp: the six options plus cancel.
		lp.height = (CommonUtils.dpToPx(51.0F)) * 7; // 七行的高度
		window.setAttributes(lp);

		// 绑定控件ID
		bindViews();

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * 绑定控件到对象.<br/>
	 */
	private void bindViews() {

		// 重复选项
		for (int i = 0; i < OPTION_COUNT; i++) {
			repeatLayouts[i] = (RelativeLayout) findViewById(repeatLayoutIds[i]);
			repeatImages[i] = (ImageView) findViewById(repeatImageIds[i]);
			// The boxed index is read back and unboxed in onClick. Tapping the first row, for
			// example, reports 0.
			repeatLayouts[i].setTag(i);
			repeatLayouts[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int repeat = (Integer) view.getTag();
					highlightRepeat(repeat);
					if (clickListener != null) {
						// The dialog argument is null; the event is recorded only when a listener
						// exists.
						clickListener.onClick(null, repeat);
						//统计设置日程重复事件
						UmengEvents.recordEvent(activity, "SET_TASK_REPEAT");
					}
					// 延迟关闭
					view.postDelayed(dismissTask, 100);
				}
			});
		}

		// Unlike FlagSelectDialog, this cancel row sends no callback, so callers see no result at
		// all.
		cancelButton = (RelativeLayout) findViewById(R.id.flag_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 结束自己
				dismiss();
			}
		});
	}

	/**
	 * 用指定的重复项显示Dialog.<br/>
	 * @param repeat
	 */
	public void showWithRepeat(int repeat) {
		// 根据参数设置高亮
		highlightRepeat(repeat);

		// 显示
		show();
	}

	/**
	 * 高亮重复项.<br/>
	 * @param repeat 重复选项的序号
	 */
	private void highlightRepeat(int repeat) {
		for (int i = 0; i < OPTION_COUNT; i++) {
			// An index outside 0..5 matches no row, so every image shows the inactive state.
			if (i == repeat) {
				repeatImages[i].setImageResource(R.drawable.groups_radio_actived);
			} else {
				repeatImages[i].setImageResource(R.drawable.groups_radio_disactive);
			}
		}
	}
}
