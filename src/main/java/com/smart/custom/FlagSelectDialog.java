/*
 * A centered dialog for picking one of three importance levels, or cancelling. Tapping a level row
 * checks its radio image and passes the level (0, 1 or 2) to the caller's listener with a null
 * dialog argument. It then records a usage event and closes 100 ms later. Tapping the cancel row
 * passes 3 and closes at once. The constructor already sets the layout and binds the views, so
 * showWithLevel can preselect a level straight after construction.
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
 * 重要级别的选择Dialog.<br/>
 */
public class FlagSelectDialog extends Dialog {

	/**
	 * Clickable rows; the cancel row has no check image of its own.
	 */
	RelativeLayout flagVeryImportant, flagImportant, flagNormal,flagCancel;
	ImageView veryImportantImg, importantImg, normalImg;

	// 窗口对象
	Window window = null;
	/**
	 * Used to size the window and as the context for event recording.
	 */
	Activity activity = null;

	// 关闭对话框
	public Runnable dismissTask = new Runnable() {
		// Posted 100 ms after a level tap, so the new check mark is drawn before the dialog
		// closes; cancel calls dismiss directly instead.
		@Override
		public void run() {
			// 结束自己
			dismiss();
		}
	};

	// 监听栏目项的点击
	private DialogInterface.OnClickListener clickListener;

	/**
	 * 构造方法.<br/>
	 * @param mActivity 自己所在的Activity
	 * @param listener 监听事件
	 */
	public FlagSelectDialog(Activity mActivity, DialogInterface.OnClickListener listener) {
		super(mActivity, R.style.dialog);
		clickListener = listener;
		activity = mActivity;
		// initWindow must run after the constructor stores activity, because the width calculation
		// reads it.
		initWindow();
	}

	public void initWindow() {
		// 配置Dialog窗口
		setContentView(R.layout.dialog_flag_select);

		// 取得窗口对象并设置窗口属性
		window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Example: a 1080 px wide screen gives 972 px.
		lp.width = (int) (CommonUtils.getScreenWidthMinusDp(activity,0) * 0.9F); // 宽度
		// Four rows of 51 dp each: the three levels plus the cancel row.
		lp.height = (CommonUtils.dpToPx(51.0F)) * 4; // 四行的高度
		window.setAttributes(lp);

		// 绑定控件ID
		bindViews();

		// Back key and outside taps close the dialog without calling the listener.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * 绑定控件到对象.<br/>
	 */
	private void bindViews() {
		// 绑定控件
		flagVeryImportant = (RelativeLayout) findViewById(R.id.flag_very_important);
		flagImportant = (RelativeLayout) findViewById(R.id.flag_important);
		flagNormal = (RelativeLayout) findViewById(R.id.flag_normal);
		flagCancel = (RelativeLayout) findViewById(R.id.flag_cancel);

		// 绑定勾选图标
		veryImportantImg = (ImageView) findViewById(R.id.flag_very_important_img);
		importantImg = (ImageView) findViewById(R.id.flag_important_img);
		normalImg = (ImageView) findViewById(R.id.flag_normal_img);

		// 绑定点击事件
		flagVeryImportant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The check mark changes before the listener runs and before the delayed dismiss.
				highlightLevel(0);
				if (clickListener != null) {
					// The dialog argument is always null, so listeners must only use the index.
					// The event is recorded only when a listener is set.
					clickListener.onClick(null, 0);
					//统计设置日程重要性事件
					UmengEvents.recordEvent(activity, "SET_TASK_LEVEL");
				}
				// 延迟关闭
				view.postDelayed(dismissTask, 100);
			}
		});

		flagImportant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				highlightLevel(1);
				if (clickListener != null) {
					clickListener.onClick(null, 1);
					//统计设置日程重要性事件
					UmengEvents.recordEvent(activity, "SET_TASK_LEVEL");
				}
				// 延迟关闭
				view.postDelayed(dismissTask, 100);
			}
		});

		flagNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				highlightLevel(2);
				if (clickListener != null) {
					clickListener.onClick(null, 2);
					//统计设置日程重要性事件
					UmengEvents.recordEvent(activity, "SET_TASK_LEVEL");
				}
				// 延迟关闭
				view.postDelayed(dismissTask, 100);
			}
		});

		flagCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					// 3 is outside the range highlightLevel marks, so a listener can tell cancel
					// apart from a level.
					clickListener.onClick(null, 3);
				}
				// 结束自己
				dismiss();
			}
		});
	}

	/**
	 * 用指定的级别显示Dialog.<br/>
	 * @param level
	 */
	public void showWithLevel(int level) {
		// 根据参数设置高亮
		highlightLevel(level);

		// 显示
		show();
	}

	/**
	 * 高亮重要级别.<br/>
	 * @param level 重要级别【0:最重要，1:重要，2:普通】
	 */
	private void highlightLevel(int level) {
		// 先把所有都改为未选中状态
		veryImportantImg.setImageResource(R.drawable.groups_radio_disactive);
		importantImg.setImageResource(R.drawable.groups_radio_disactive);
		normalImg.setImageResource(R.drawable.groups_radio_disactive);

		// 再标记指定的级别
		if (level == 0) {
			// Any value other than 0, 1 or 2 leaves all three marks cleared; for example,
			// showWithLevel(-1) opens with nothing checked.
			veryImportantImg.setImageResource(R.drawable.groups_radio_actived);
		} else if (level == 1) {
			importantImg.setImageResource(R.drawable.groups_radio_actived);
		} else if (level == 2) {
			normalImg.setImageResource(R.drawable.groups_radio_actived);
		}
	}
}
