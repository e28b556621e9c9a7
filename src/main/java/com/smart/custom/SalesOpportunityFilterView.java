/*
 * Builds a header bar for filtering a list of sales opportunities. It has a phase dropdown, a sort
 * dropdown and a condition button that opens a popup form. Two SortOptionContent objects hold the
 * state: sortOption is the filter the host list uses, and mSortContent is the draft the popup
 * edits. Pressing confirm copies the draft and the form's money and date inputs into sortOption,
 * then passes sortOption to the FilterChangeListener. The host must call setup, then initView, and
 * must forward onActivityResult so that picks from the owner, source, company and area screens
 * reach the draft.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.crm.CrmSelectCityActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.GroupInfoContent;
import com.smart.content.SaleStepContent;
import com.smart.content.SortOptionContent;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.request.ConfigLoadTask;
import com.smart.service.ChatDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Header filter bar. Its layout and every listener are created in initView, not in the
 * constructor, so the view is empty until initView runs.
 */
public class SalesOpportunityFilterView extends LinearLayout {

	private RelativeLayout phaseButton;
	private RelativeLayout sortButton;
	private RelativeLayout conditionButton;
	private TextView phaseText;
	private TextView sortText;
	private ImageView phaseImage;
	private ImageView conditionImage;
	private TextView conditionText;

	private Context context;
	private LayoutInflater layoutInflater = null;
	private GroupsBaseActivity activity;
	private FilterChangeListener listener = null;

	/**
	 * Shared dropdown for both the phase and sort lists; its callback tells them apart by the type
	 * string passed to show.
	 */
	private FilterMenu optionPicker;
	/**
	 * Sales phases loaded from the config cache, minus any phase whose value is "100"; the indexes
	 * match listString shifted by one.
	 */
	private ArrayList<SaleStepContent.SaleStep> list = new ArrayList<SaleStepContent.SaleStep>();
	/**
	 * Labels shown in the phase dropdown: a fixed "all phases" entry at index 0, then one "key
	 * value%" label per entry of list.
	 */
	private ArrayList<String> listString = new ArrayList<String>();

	/**
	 * Condition popup. It is set back to null when dismissed, so each opening inflates and wires a
	 * fresh copy of the form.
	 */
	private PopupWindow popupWindow;
	private AlertDialog popDialog = null;
	// Filter currently applied to the list
	private SortOptionContent sortOption;
	// Filter being edited in the popup, copied into sortOption on confirm
	private SortOptionContent mSortContent;
	private LinearLayout filterRoot;
	private RelativeLayout ownerRoot;
	private RelativeLayout areaRoot;
	private RelativeLayout sourceRoot;
	private RelativeLayout companyRoot;
	private TextView ownerText;
	private EditText moneyStartText;
	private EditText moneyEndText;
	private Button revertBtn;
	private TextView areaText;
	private TextView sourceText;
	private TextView companyText;
	private TextView turnoverTimeText;
	private TextView turnoverMoneyText;
	private TextView timeStartText;
	private TextView timeEndText;
	private TextView createStartText;
	private TextView createEndText;
	/**
	 * Dates chosen in the picker, or null when none is set. They outlive the popup, and saveDates
	 * clears each one whose text field is empty.
	 */
	private GregorianCalendar timeStartDate = null;
	private GregorianCalendar timeEndDate = null;
	private GregorianCalendar createStartDate = null;
	private GregorianCalendar createEndDate = null;
	/**
	 * Format for every date written to the filter and shown in the form, e.g. "2020-03-05".
	 */
	private SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
	private Button confirmBtn;
	/**
	 * Keys that tell showDatePicker which of the four date fields and calendars it is editing.
	 */
	private static final String KEY_TIME_START = "TIME_TURNOVER_START";
	private static final String KEY_TIME_END = "TIME_TURNOVER_END";
	private static final String KEY_CREATE_START = "TIME_CREATE_START";
	private static final String KEY_CREATE_END = "TIME_CREATE_END";

	/**
	 * Layout mode from initView: 1 shows the phase button, 2 uses the actual-turnover labels and
	 * stores money and turnover dates in different filter fields, and any other value takes the
	 * default branches.
	 */
	private int mode = 0;

	public SalesOpportunityFilterView(Context c, AttributeSet attrs) {
		super(c, attrs);

		this.context = c;
	}

	/**
	 * Must run before initView: FilterMenu and the popup are built from this activity, and
	 * listener receives every filter change.
	 */
	public void setup(GroupsBaseActivity activity, FilterChangeListener listener) {
		this.activity = activity;
		this.layoutInflater = activity.getLayoutInflater();
		this.listener = listener;
	}

	/**
	 * Sets up the header for the given mode. initFilters must run first, because the default sort
	 * is applied to sortOption on the same pass.
	 */
	public void initView(int mode) {
		initFilters();

		this.mode = mode;
		inflate(context, com.tornero.ai.R.layout.head_sales_opportunity_filter,
				this);

		phaseButton = (RelativeLayout) findViewById(R.id.filter_phase_btn);
		sortButton = (RelativeLayout) findViewById(R.id.filter_sort_btn);

		sortButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSortOptions();
			}
		});

		conditionButton = (RelativeLayout) findViewById(R.id.filter_condition_btn);
		phaseText = (TextView) findViewById(R.id.filter_phase_text);
		sortText = (TextView) findViewById(R.id.filter_sort_text);

		phaseImage = (ImageView) findViewById(R.id.filter_phase_img);
		conditionText = (TextView) findViewById(R.id.filter_condition_text);
		conditionImage = (ImageView) findViewById(R.id.filter_condition_img);

		// Only mode 1 offers phase filtering; the other modes hide the button and choose a
		// different default sort label.
		if (this.mode == 1) {
			phaseButton.setVisibility(VISIBLE);
			phaseButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rotates the arrow 180 degrees over 300 ms, then resets the rotation and
					// swaps in the pressed icon, so the image itself shows the open state.
					com.nineoldandroids.view.ViewPropertyAnimator.animate(phaseImage).rotation(180.0F).setDuration(300L)
							.setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
								}

								@Override
								public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
								}

								@Override
								public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
									com.nineoldandroids.view.ViewHelper.setRotation(phaseImage, 0.0F);
									phaseImage
											.setImageResource(R.drawable.ic_more_press);
								}

								@Override
								public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
								}
							});

					// Phases are reloaded from the cache on every tap, and the menu opens only
					// when the load succeeds; on failure nothing is shown.
					ConfigLoadTask.loadCached(ConfigLoadTask.TYPE_PHASE,
							new ConfigLoadTask.ResultCallback() {

								@Override
								public void onResult(boolean ok, Object res) {
									if (ok) {
										// The phase list is rebuilt from scratch each time, so
										// clearing it first stops entries from piling up across
										// taps.
										ArrayList<SaleStepContent.SaleStep> temp = (ArrayList<SaleStepContent.SaleStep>) res;
										list.clear();
										for (SaleStepContent.SaleStep item : temp) {
											if (!item.getValue().equals("100")) {
												list.add(item);
											}
										}
										buildPhaseOptions();
									}
								}
							});
				}
			});

			// The label text and the sort applied to the filter use the same string, so the sort
			// the list starts with matches what the header shows.
			sortText.setText("\u9884\u8ba1\u6210\u4ea4\u65f6\u95f4\u4ece\u540e\u5230\u524d");
			sortOption.applySort("\u9884\u8ba1\u6210\u4ea4\u65f6\u95f4\u4ece\u540e\u5230\u524d");

		} else {
			phaseButton.setVisibility(GONE);
			if (this.mode == 2) {
				sortText.setText("\u6210\u4ea4\u65f6\u95f4\u4ece\u540e\u5230\u524d");
				sortOption.applySort("\u6210\u4ea4\u65f6\u95f4\u4ece\u540e\u5230\u524d");
			} else {
				sortText.setText("\u6700\u65b0\u521b\u5efa\u7684\u9500\u552e\u673a\u4f1a");
				sortOption.applySort("\u6700\u65b0\u521b\u5efa\u7684\u9500\u552e\u673a\u4f1a");
			}
		}

		conditionButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showFilterPopup();
			}
		});

		// Callback for both dropdowns. A pick updates the label and sortOption right away and
		// notifies the listener, without going through the popup's draft.
		optionPicker = new FilterMenu(activity, new FilterMenu.FilterListener() {

			@Override
			public void onItemSelected(String type, String text) {
				if (type.equals("TYPE_PHASE")) {
					phaseText.setText(text);
					// The "all phases" entry clears the phase weight. Any other label is mapped
					// back to list through its position in listString.
					if (text.equals("\u5168\u90e8\u9636\u6bb5")) {
						sortOption.setSortWeight("");
					} else {
						// listString has one extra leading entry, so its position minus 1 gives
						// the phase: the label at index 2 maps to list.get(1).
						int index = listString.indexOf(text) - 1;
						if (index < list.size()) {
							sortOption.setSortWeight(list.get(index).getValue());
						}
					}
				} else if (type.equals("TYPE_SORT")) {
					sortText.setText(text);
					sortOption.applySort(text);
				}
				if (listener != null) {
					listener.onFilterChanged(sortOption);
				}

			}

			// When the phase menu closes, the arrow turns again and ends on the normal icon,
			// undoing the pressed state set on open.
			@Override
			public void onDismissed(String type) {
				if (type.equals("TYPE_PHASE")) {
					com.nineoldandroids.view.ViewPropertyAnimator.animate(phaseImage).rotation(180.0F).setDuration(300L)
							.setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
								}

								@Override
								public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
								}

								@Override
								public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
									com.nineoldandroids.view.ViewHelper.setRotation(phaseImage, 0.0F);
									phaseImage
											.setImageResource(R.drawable.ic_more_nol);
								}

								@Override
								public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
								}
							});
				}
			}
		});

	}

	/**
	 * Called with the applied filter, sortOption, each time a dropdown pick is made or the popup
	 * is confirmed.
	 */
	public interface FilterChangeListener {
		public void onFilterChanged(SortOptionContent filter);
	}

	/**
	 * Replaces both the applied filter and the draft with empty ones; initView calls it before it
	 * applies the default sort.
	 */
	public void initFilters() {
		sortOption = new SortOptionContent();
		mSortContent = new SortOptionContent();
	}

	/**
	 * Opens the condition popup below the condition button. It builds the popup first when there
	 * is none, which after a dismiss is every time.
	 */
	private void showFilterPopup() {

		if (popupWindow == null) {
			View view = LayoutInflater.from(activity).inflate(
					R.layout.dialog_sales_opportunity_filter_popup, null, false);
			popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			// A background drawable is set, together with focus and outside touch, so that touches
			// outside the popup dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());

			filterRoot = (LinearLayout) view.findViewById(R.id.filter_root);
			// Taps on the popup's root layout close it without applying anything; the draft is
			// left as it is until the popup is next rebuilt.
			filterRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
				}
			});
			ownerRoot = (RelativeLayout) view
					.findViewById(R.id.filter_owner_root);
			ownerRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the owner picker with the draft's current owner IDs. The chosen list
					// comes back through onActivityResult.
					ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(activity, 0, "",
							mSortContent.getSortValues());
				}
			});

			areaRoot = (RelativeLayout) view.findViewById(R.id.filter_area_root);
			areaRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts area picking at the province level. The chosen country, province and
					// city come back through onActivityResult.
					ActivityNavigator.startCrmSelectCity((Activity) activity,
							CrmSelectCityActivity.TYPE_PROVINCE,
							(ArrayList) null);
				}
			});

			sourceRoot = (RelativeLayout) view
					.findViewById(R.id.filter_source_root);
			sourceRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.startCrmChooseSource(activity);
				}
			});

			companyRoot = (RelativeLayout) view
					.findViewById(R.id.filter_company_root);
			companyRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.startCrmSearchCompany(activity, true);
				}
			});

			ownerText = (TextView) view.findViewById(R.id.filter_owner_text);
			moneyStartText = (EditText) view
					.findViewById(R.id.filter_money_range_start);
			moneyEndText = (EditText) view
					.findViewById(R.id.filter_money_range_end);
			revertBtn = (Button) view.findViewById(R.id.filter_reset_btn);

			areaText = (TextView) view.findViewById(R.id.filter_area_text);
			sourceText = (TextView) view.findViewById(R.id.filter_source_text);
			companyText = (TextView) view
					.findViewById(R.id.filter_company_text);
			turnoverTimeText = (TextView) view
					.findViewById(R.id.filter_turnover_time_hint);
			turnoverMoneyText = (TextView) view
					.findViewById(R.id.filter_turnover_money_hint);
			timeStartText = (TextView) view
					.findViewById(R.id.filter_time_range_start);
			timeStartText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDatePicker(timeStartText, KEY_TIME_START);
				}
			});

			timeEndText = (TextView) view
					.findViewById(R.id.filter_time_range_end);
			timeEndText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDatePicker(timeEndText, KEY_TIME_END);
				}
			});

			createStartText = (TextView) view
					.findViewById(R.id.filter_create_range_start);
			createStartText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDatePicker(createStartText, KEY_CREATE_START);
				}
			});

			createEndText = (TextView) view
					.findViewById(R.id.filter_create_range_end);
			createEndText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDatePicker(createEndText, KEY_CREATE_END);
				}
			});

			// Mode 2 shows the actual-turnover captions; the other modes show the
			// expected-turnover ones.
			if (this.mode == 2) {
				turnoverTimeText.setText("\u5b9e\u9645\u6210\u4ea4\u65f6\u95f4");
				turnoverMoneyText.setText("\u5b9e\u9645\u6210\u4ea4\u91d1\u989d");
			} else {
				turnoverTimeText.setText("\u9884\u8ba1\u6210\u4ea4\u65f6\u95f4");
				turnoverMoneyText.setText("\u9884\u8ba1\u6210\u4ea4\u91d1\u989d");
			}
			// Clears every field and replaces the draft with an empty one. The date calendars stay
			// set, but saveDates drops them on confirm because their text fields are now empty.
			revertBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ownerText.setText("\u5168\u90e8");
					moneyStartText.setText("");
					moneyEndText.setText("");
					areaText.setText("\u5168\u90e8");
					sourceText.setText("\u5168\u90e8");
					companyText.setText("\u5168\u90e8");
					timeStartText.setText("");
					timeEndText.setText("");
					createStartText.setText("");
					createEndText.setText("");
					// The draft is replaced, not cleared in place, so the owner list copied into
					// it earlier is dropped too.
					mSortContent = new SortOptionContent();
				}
			});

			// Fills the new form from the applied filter, so edits made before an unconfirmed
			// dismiss are thrown away.
			if (sortOption != null) {
				refreshPopupViews();
			}

			confirmBtn = (Button) view.findViewById(R.id.filter_confirm_btn);
			// The order matters. Dates and money go straight into sortOption, then the draft is
			// committed, and only then is the icon updated and the listener called, so both see
			// the final filter.
			confirmBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveDates();
					commitPendingFilter();
					updateFilterIcon();
					if (listener != null) {
						listener.onFilterChanged(sortOption);
					}
					popupWindow.dismiss();
				}
			});

			// Dropping the reference makes the next showFilterPopup build and fill a fresh form.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					popupWindow = null;
				}
			});
		}

		popupWindow.showAsDropDown(conditionButton);
	}

	/**
	 * Copies the popup's inputs into the applied filter: the money range from the edit fields,
	 * then owners, source, company and area from the draft. An empty draft value clears the
	 * matching applied value.
	 */
	protected void commitPendingFilter() {
		setMoneyRange(moneyStartText.getText().toString(), moneyEndText
				.getText().toString());
		// Both branches clear the applied owner list first, so it ends up equal to the draft's
		// list, including when that is empty.
		if (mSortContent.getSortValues().isEmpty()) {
			sortOption.getSortValues().clear();
		} else {
			sortOption.getSortValues().clear();
			sortOption.getSortValues().addAll(mSortContent.getSortValues());
		}
		if (!mSortContent.getSortMode().equals("")) {
			sortOption.setSortMode(mSortContent.getSortMode());
		} else {
			sortOption.setSortMode("");
		}

		// The company ID and name are written or cleared together, keyed on the ID alone.
		if (!mSortContent.getSortStatus().equals("")) {
			sortOption.setSortStatus(mSortContent.getSortStatus());
			sortOption.setSortBias(mSortContent.getSortBias());
		} else {
			sortOption.setSortStatus("");
			sortOption.setSortBias("");
		}

		// Country, province and city are written or cleared together, keyed on the country.
		if (!mSortContent.getSortSource().equals("")) {
			sortOption.setSortSource(mSortContent.getSortSource());
			sortOption.setSortTarget(mSortContent.getSortTarget());
			sortOption.setSortExtra(mSortContent.getSortExtra());
		} else {
			sortOption.setSortSource("");
			sortOption.setSortTarget("");
			sortOption.setSortExtra("");
		}
	}

	/**
	 * Loads the applied filter into the draft, then shows it in the form. A field whose stored
	 * value is empty keeps the placeholder or text it already has.
	 */
	private void refreshPopupViews() {
		copyFilterToPending();
		refreshOwnerText();
		if (mSortContent.getSortMode().equals("")) {
			sourceText.setText("\u5168\u90e8");
		} else {
			sourceText.setText(mSortContent.getSortMode());
		}

		if (mSortContent.getSortBias().equals("")) {
			companyText.setText("\u5168\u90e8");
		} else {
			companyText.setText(mSortContent.getSortBias());
		}
		// The creation date range is stored in sortScope and sortRank, whatever the mode.
		if (!mSortContent.getSortScope().equals("")) {
			createStartText.setText(mSortContent.getSortScope());
		}
		if (!mSortContent.getSortRank().equals("")) {
			createEndText.setText(mSortContent.getSortRank());
		}
		if (!mSortContent.getSortSource().equals("")) {
			// The area is shown as country, province and city joined by single spaces; a missing
			// level leaves a blank gap.
			areaText.setText(mSortContent.getSortSource() + " "
					+ mSortContent.getSortTarget() + " "
					+ mSortContent.getSortExtra());
		}
		// The same money and turnover date widgets read different filter fields depending on the
		// mode, matching where setMoneyRange and saveDates write them.
		if (this.mode == 2) {
			moneyStartText.setText(mSortContent.getSortNote());
			moneyEndText.setText(mSortContent.getSortTag());
			if (!mSortContent.getSortColumn().equals("")) {
				timeStartText.setText(mSortContent.getSortColumn());
			}
			if (!mSortContent.getSortIndex().equals("")) {
				timeEndText.setText(mSortContent.getSortIndex());
			}
		} else {
			moneyStartText.setText(mSortContent.getSortGroup());
			moneyEndText.setText(mSortContent.getSortDirection());
			if (!mSortContent.getSortLabel().equals("")) {
				timeStartText.setText(mSortContent.getSortLabel());
			}
			if (!mSortContent.getSortHint().equals("")) {
				timeEndText.setText(mSortContent.getSortHint());
			}
		}
	}

	/**
	 * Copies every field from sortOption into the existing draft object. The owner list is
	 * refilled in place rather than shared, so later draft edits don't reach the applied list.
	 */
	private void copyFilterToPending() {
		mSortContent.getSortValues().clear();
		mSortContent.getSortValues().addAll(sortOption.getSortValues());
		mSortContent.setSortGroup(sortOption.getSortGroup());
		mSortContent.setSortDirection(sortOption.getSortDirection());
		mSortContent.setSortLabel(sortOption.getSortLabel());
		mSortContent.setSortHint(sortOption.getSortHint());
		mSortContent.setSortNote(sortOption.getSortNote());
		mSortContent.setSortTag(sortOption.getSortTag());
		mSortContent.setSortColumn(sortOption.getSortColumn());
		mSortContent.setSortIndex(sortOption.getSortIndex());
		mSortContent.setSortScope(sortOption.getSortScope());
		mSortContent.setSortRank(sortOption.getSortRank());
		mSortContent.setSortStatus(sortOption.getSortStatus());
		mSortContent.setSortBias(sortOption.getSortBias());
		mSortContent.setSortSource(sortOption.getSortSource());
		mSortContent.setSortTarget(sortOption.getSortTarget());
		mSortContent.setSortExtra(sortOption.getSortExtra());
		mSortContent.setSortMode(sortOption.getSortMode());
		// The selected sort is copied as well, so the draft keeps the sort shown in the header.
		mSortContent.applySort(sortOption.getSelectedSort());
	}

	/**
	 * Writes the money range into sortOption: sortNote and sortTag in mode 2, sortGroup and
	 * sortDirection otherwise. Each value is parsed with CommonUtils.parseIntOrDefault with a
	 * fallback of 0 and stored as a string.
	 */
	private void setMoneyRange(String minValue, String maxValue) {
		// When either bound is blank, each bound is stored on its own and never swapped: "300" and
		// "" store min "300" and an empty max.
		if (minValue.equals("") || maxValue.equals("")) {
			if (this.mode == 2) {
				if (!minValue.equals("")) {
					sortOption.setSortNote(""
							+ CommonUtils.parseIntOrDefault(minValue, 0));
				} else {
					sortOption.setSortNote("");
				}
				if (!maxValue.equals("")) {
					sortOption.setSortTag(""
							+ CommonUtils.parseIntOrDefault(maxValue, 0));
				} else {
					sortOption.setSortTag("");
				}
			} else {
				if (!minValue.equals("")) {
					sortOption.setSortGroup(""
							+ CommonUtils.parseIntOrDefault(minValue, 0));
				} else {
					sortOption.setSortGroup("");
				}
				if (!maxValue.equals("")) {
					sortOption.setSortDirection(""
							+ CommonUtils.parseIntOrDefault(maxValue, 0));
				} else {
					sortOption.setSortDirection("");
				}
			}
			return;
		}
		int minIntValue = CommonUtils.parseIntOrDefault(minValue, 0);
		int maxIntValue = CommonUtils.parseIntOrDefault(maxValue, 0);
		// When both bounds are given, they are put in order, so inputs of "500" and "200" store
		// min 200 and max 500.
		if (minIntValue > maxIntValue) {
			int temp = minIntValue;
			minIntValue = maxIntValue;
			maxIntValue = temp;
		}
		if (this.mode == 2) {
			sortOption.setSortNote("" + minIntValue);
			sortOption.setSortTag("" + maxIntValue);
		} else {
			sortOption.setSortGroup("" + minIntValue);
			sortOption.setSortDirection("" + maxIntValue);
		}
	}

	/**
	 * Writes the chosen dates into sortOption as yyyy-MM-dd strings. Turnover dates go to
	 * sortColumn and sortIndex in mode 2, and to sortLabel and sortHint otherwise; creation dates
	 * always go to sortScope and sortRank.
	 */
	private void saveDates() {
		// A field emptied by the reset button drops its calendar, so an old pick is not written
		// back.
		if (timeStartText.getText().toString().equals("")) {
			timeStartDate = null;
		}
		if (timeEndText.getText().toString().equals("")) {
			timeEndDate = null;
		}
		if (createStartText.getText().toString().equals("")) {
			createStartDate = null;
		}
		if (createEndText.getText().toString().equals("")) {
			createEndDate = null;
		}
		if (this.mode == 2) {
			if (timeStartDate != null && timeEndDate != null) {
				// When both ends are set and the start is after the end, the two are swapped, so a
				// range from 2020-05-01 to 2020-03-01 is stored as 2020-03-01 to 2020-05-01. The
				// swap also changes the fields, so the next picker opens on the ordered dates.
				if (timeStartDate.after(timeEndDate)) {
					GregorianCalendar temp = timeStartDate;
					timeStartDate = timeEndDate;
					timeEndDate = temp;
				}
				sortOption.setSortColumn(simpleDate.format(timeStartDate
						.getTime()));
				sortOption
						.setSortIndex(simpleDate.format(timeEndDate.getTime()));
			} else {
				if (timeStartDate != null) {
					sortOption.setSortColumn(simpleDate.format(timeStartDate
							.getTime()));
				} else {
					sortOption.setSortColumn("");
				}
				if (timeEndDate != null) {
					sortOption.setSortIndex(simpleDate.format(timeEndDate
							.getTime()));
				} else {
					sortOption.setSortIndex("");
				}
			}
		} else {
			if (timeStartDate != null && timeEndDate != null) {
				if (timeStartDate.after(timeEndDate)) {
					GregorianCalendar temp = timeStartDate;
					timeStartDate = timeEndDate;
					timeEndDate = temp;
				}
				sortOption
						.setSortLabel(simpleDate.format(timeStartDate.getTime()));
				sortOption
						.setSortHint(simpleDate.format(timeEndDate.getTime()));
			} else {
				if (timeStartDate != null) {
					sortOption.setSortLabel(simpleDate.format(timeStartDate
							.getTime()));
				} else {
					sortOption.setSortLabel("");
				}
				if (timeEndDate != null) {
					sortOption.setSortHint(simpleDate.format(timeEndDate
							.getTime()));
				} else {
					sortOption.setSortHint("");
				}
			}
		}

		// Creation dates follow the same swap and one-sided rules as the turnover range.
		if (createStartDate != null && createEndDate != null) {
			if (createStartDate.after(createEndDate)) {
				GregorianCalendar temp = createStartDate;
				createStartDate = createEndDate;
				createEndDate = temp;
			}
			sortOption
					.setSortScope(simpleDate.format(createStartDate.getTime()));
			sortOption.setSortRank(simpleDate.format(createEndDate.getTime()));
		} else {
			if (createStartDate != null) {
				sortOption.setSortScope(simpleDate.format(createStartDate
						.getTime()));
			} else {
				sortOption.setSortScope("");
			}
			if (createEndDate != null) {
				sortOption.setSortRank(simpleDate.format(createEndDate
						.getTime()));
			} else {
				sortOption.setSortRank("");
			}
		}
	}

	/**
	 * Builds the phase labels from list and opens the dropdown under the phase button. It must run
	 * after list is filled.
	 */
	private void buildPhaseOptions() {
		listString.clear();
		listString.add("\u5168\u90e8\u9636\u6bb5");

		for (int i = 0; i < list.size(); i++) {
			listString.add(list.get(i).getKey() + " "
					+ list.get(i).getValue() + "%");
		}
		// The "TYPE_PHASE" tag makes onItemSelected and onDismissed treat this menu as the phase
		// list.
		optionPicker.show(phaseButton, listString, "TYPE_PHASE");
	}

	/**
	 * Sort choices depend on mode: eight for mode 1, six for mode 2, two for mode 3, and an empty
	 * list for any other value.
	 */
	private void showSortOptions() {
		ArrayList<String> sortOptions = new ArrayList<String>();

		if (this.mode == 1) {
			sortOptions.add("\u9884\u8ba1\u6210\u4ea4\u65f6\u95f4\u4ece\u540e\u5230\u524d");
			sortOptions.add("\u9884\u8ba1\u6210\u4ea4\u65f6\u95f4\u4ece\u524d\u5230\u540e");
			sortOptions.add("\u9884\u8ba1\u6210\u4ea4\u91d1\u989d\u4ece\u5927\u5230\u5c0f");
			sortOptions.add("\u9884\u8ba1\u6210\u4ea4\u91d1\u989d\u4ece\u5c0f\u5230\u5927");
			sortOptions.add("\u6210\u4ea4\u53ef\u80fd\u6027\u4ece\u5927\u5230\u5c0f");
			sortOptions.add("\u6210\u4ea4\u53ef\u80fd\u6027\u4ece\u5c0f\u5230\u5927");
			sortOptions.add("\u6700\u65b0\u521b\u5efa\u7684\u9500\u552e\u673a\u4f1a");
			sortOptions.add("\u6700\u65e9\u521b\u5efa\u7684\u9500\u552e\u673a\u4f1a");
		} else if (this.mode == 2) {
			sortOptions.add("\u6210\u4ea4\u65f6\u95f4\u4ece\u540e\u5230\u524d");
			sortOptions.add("\u6210\u4ea4\u65f6\u95f4\u4ece\u524d\u5230\u540e");
			sortOptions.add("\u6210\u4ea4\u91d1\u989d\u4ece\u5927\u5230\u5c0f");
			sortOptions.add("\u6210\u4ea4\u91d1\u989d\u4ece\u5c0f\u5230\u5927");
			sortOptions.add("\u6700\u65b0\u521b\u5efa\u7684\u9500\u552e\u673a\u4f1a");
			sortOptions.add("\u6700\u65e9\u521b\u5efa\u7684\u9500\u552e\u673a\u4f1a");
		} else if (this.mode == 3) {
			sortOptions.add("\u6700\u65b0\u521b\u5efa\u7684\u9500\u552e\u673a\u4f1a");
			sortOptions.add("\u6700\u65e9\u521b\u5efa\u7684\u9500\u552e\u673a\u4f1a");
		}
		// The chosen label is passed as is to sortOption.applySort, so these strings must be ones
		// that method recognizes.
		optionPicker.show(sortButton, sortOptions, "TYPE_SORT");
	}

	/**
	 * Shows a date dialog for one of the four date fields. It starts on that field's saved
	 * calendar, or on today when none is set. On confirm it stores a midnight calendar and shows
	 * it as yyyy-MM-dd.
	 */
	private void showDatePicker(final TextView view, final String key) {
		final DateTimePicker picker = new DateTimePicker(activity);
		GregorianCalendar todayCal = null;
		// Picks the calendar that matches the key; an unknown key leaves it null, so the picker
		// opens on today.
		if (key.equals(KEY_TIME_START)) {
			todayCal = timeStartDate;
		} else if (key.equals(KEY_TIME_END)) {
			todayCal = timeEndDate;
		} else if (key.equals(KEY_CREATE_START)) {
			todayCal = createStartDate;
		} else if (key.equals(KEY_CREATE_END)) {
			todayCal = createEndDate;
		}

		int year;
		int month;
		int day;
		if (todayCal == null) {
			todayCal = new GregorianCalendar();
			year = todayCal.get(GregorianCalendar.YEAR);
			month = todayCal.get(GregorianCalendar.MONTH) + 1;
			day = todayCal.get(GregorianCalendar.DAY_OF_MONTH);
		} else {
			year = todayCal.get(GregorianCalendar.YEAR);
			month = todayCal.get(GregorianCalendar.MONTH) + 1;
			day = todayCal.get(GregorianCalendar.DAY_OF_MONTH);
		}
		// The month is made one-based and then decreased again, so initDate gets Calendar's
		// zero-based month: March gives MONTH 2, month 3, and initDate receives 2.
		picker.initDate(year, month - 1, day);

		DialogUtils2
				.createTitledDialog(activity, "\u9009\u62e9\u65f6\u95f4")
				.setView(picker.getView())
				.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int selectYear = picker.getYear();
						int selectMonth = picker.getMonth();
						int selectDay = picker.getDay();
						GregorianCalendar todayCal = new GregorianCalendar(
								selectYear, selectMonth - 1, selectDay);
						// 1 is subtracted from the picker's month before building the calendar,
						// which is zero-based. The key decides which calendar and text field are
						// updated.
						if (key.equals(KEY_TIME_START)) {
							timeStartDate = new GregorianCalendar(selectYear,
									selectMonth - 1, selectDay, 0, 0);
							view.setText(simpleDate.format(timeStartDate
									.getTime()));
						} else if (key.equals(KEY_TIME_END)) {
							timeEndDate = new GregorianCalendar(selectYear,
									selectMonth - 1, selectDay, 0, 0);
							view.setText(simpleDate
									.format(timeEndDate.getTime()));
						} else if (key.equals(KEY_CREATE_START)) {
							createStartDate = new GregorianCalendar(
									selectYear, selectMonth - 1, selectDay, 0, 0);
							view.setText(simpleDate
									.format(createStartDate.getTime()));
						} else if (key.equals(KEY_CREATE_END)) {
							createEndDate = new GregorianCalendar(selectYear,
									selectMonth - 1, selectDay, 0, 0);
							view.setText(simpleDate.format(createEndDate
									.getTime()));
						}
					}
				})
				.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * True when any applied field other than the selected sort is set. sortBias, sortTarget and
	 * sortExtra are not checked here; commitPendingFilter sets them together with sortStatus and
	 * sortSource, which are checked.
	 */
	private boolean hasActiveFilter() {
		return !sortOption.getSortValues().isEmpty()
				|| !sortOption.getSortLabel().equals("")
				|| !sortOption.getSortHint().equals("")
				|| !sortOption.getSortGroup().equals("")
				|| !sortOption.getSortDirection().equals("")
				|| !sortOption.getSortIndex().equals("")
				|| !sortOption.getSortColumn().equals("")
				|| !sortOption.getSortTag().equals("")
				|| !sortOption.getSortNote().equals("")
				|| !sortOption.getSortStatus().equals("")
				|| !sortOption.getSortSource().equals("")
				|| !sortOption.getSortScope().equals("")
				|| !sortOption.getSortRank().equals("")
				|| !sortOption.getSortMode().equals("");
	}

	/**
	 * Colours the condition label and chooses the funnel icon from hasActiveFilter, so it must run
	 * after the popup's values are written to sortOption.
	 */
	private void updateFilterIcon() {
		if (hasActiveFilter()) {
			conditionText.setTextColor(0xFF3FA9F5);
			conditionImage.setImageResource(R.drawable.ic_funnel_press);
		} else {
			conditionText.setTextColor(0xFF97989A);
			conditionImage.setImageResource(R.drawable.ic_funnel_nol);
		}
	}

	/**
	 * Routes results from the picker screens into the draft, mSortContent: source under request
	 * 68, owners under request 36 with result code 54, company under 67, and area under 65. The
	 * form is updated only while the popup exists, and nothing reaches sortOption until confirm.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A null or empty source name is ignored, so the previous draft source is kept.
		if (requestCode == 68 && resultCode == Activity.RESULT_OK) {
			String source = data
					.getStringExtra("INTENT_SOURCE_NAME_KEY");
			if (source == null || source.equals("")) {
				return;
			}
			mSortContent.setSortMode(source);
			if (popupWindow != null) {
				sourceText.setText(source);
			}
		}
		else if (requestCode == 36 && resultCode == 54) {
			// A returned owner list replaces the draft's list; when the extra is missing, the
			// draft is left unchanged.
			ArrayList<String> list = data
					.getStringArrayListExtra("INTENT_CUSTOMER_OWNERS_KEY");
			if (list != null) {
				mSortContent.getSortValues().clear();
				mSortContent.getSortValues().addAll(list);
				if (popupWindow != null) {
					refreshOwnerText();
				}
			}
		} else if (requestCode == 67 && resultCode == Activity.RESULT_OK) {
			String id = data.getStringExtra("INTENT_CRM_COMPANY_ID_KEY");
			String name = data.getStringExtra("INTENT_CRM_COMPANY_NAME_KEY");
			// The company is taken only when both the ID and the name are non-empty.
			if (id == null || id.equals("") || name == null || name.equals("")) {
				return;
			}
			mSortContent.setSortStatus(id);
			mSortContent.setSortBias(name);
			if (popupWindow != null) {
				companyText.setText(name);
			}
		} else if (requestCode == 65 && resultCode == Activity.RESULT_OK) {
			String country = data
					.getStringExtra("INTENT_SELECT_COUNTRY_NAME_KEY");
			String city = data.getStringExtra("INTENT_SELECT_CITY_NAME_KEY");
			String province = data.getStringExtra("INTENT_SELECT_PROVINCE_NAME_KEY");
			// An empty country with a province set is replaced by a fixed country label, and a
			// null country becomes empty.
			if (country != null && country.equals("")) {
				if (province != null && !province.equals("")) {
					country = "\u4e2d\u56fd";
				}
			} else if (country == null) {
				country = "";
			}
			// Each level is cleared when it is null or when the level above it is empty: a null
			// country with province "A" and city "B" stores three empty strings.
			if (province == null || country.equals("")) {
				province = "";
			}
			if (city == null || province.equals("")) {
				city = "";
			}
			mSortContent.setSortSource(country);
			mSortContent.setSortTarget(province);
			mSortContent.setSortExtra(city);
			if (popupWindow != null) {
				// An empty country leaves the area text as it was instead of showing blank gaps.
				if (!country.equals("")) {
					areaText.setText(country + " " + province + " " + city);
				}
			}
		}

	}

	/**
	 * Shows the draft's owners as nicknames joined by commas. An ID with no known group user gets
	 * a fixed placeholder, and an empty list shows the "all" label; owner IDs "a" and "b" with
	 * only "a" known give "nickname-of-a,placeholder".
	 */
	public void refreshOwnerText() {
		StringBuilder ownerBuilder = new StringBuilder();
		if (!mSortContent.getSortValues().isEmpty()) {
			for (String ownerId : mSortContent.getSortValues()) {
				GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance()
						.getGroupUser(ownerId);
				if (groupUser != null) {
					ownerBuilder.append(groupUser.getNickname());
				} else {
					ownerBuilder.append("\u5df2\u5220\u9664\u7528\u6237");
				}
				ownerBuilder.append(",");
			}
			// Removes the comma added after the last name. It runs only when the list had at least
			// one entry, so there is always a comma to remove.
			ownerBuilder.deleteCharAt(ownerBuilder.length() - 1);
		}
		if (ownerBuilder.length() == 0) {
			ownerBuilder.append("\u5168\u90e8");
		}
		ownerText.setText(ownerBuilder.toString());
	}
}
