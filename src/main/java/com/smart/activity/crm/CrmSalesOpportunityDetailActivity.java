/*
 * Shows one CRM sales opportunity loaded by id, lets the customer's managers change its sales
 * phase and attachments, and hosts a comment panel over the page. onCreate reads the id from the
 * intent and starts LoadDetailTask; on success the result becomes the shared opportunity field and
 * bindData fills the views, and on failure the activity finishes. Phase changes and attachment
 * edits all end in updateOpportunity, which saves on the server and, only on success, replaces
 * opportunity, rebinds and sets an activity result carrying the saved content. New attachments
 * come back through onActivityResult, upload via FileUploader and are then saved the same way.
 * Chat events about this opportunity either go to the open TaskChatDialog or are appended to the
 * opportunity's comments.
 */
package com.smart.activity.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.ImageCache;
import com.smart.base.Router;
import com.smart.base.TaskChatDialog;
import com.smart.content.BaseContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.CustomerListContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.SaleStepContent;
import com.smart.content.SalesOpportunityDetailContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.ConfigLoadTask;
import com.smart.request.FileUploader;
import com.smart.request.RequestCallback;
import com.smart.request.SalesOpportunitySaveRequest;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CrmSalesOpportunityDetailActivity extends GroupsBaseActivity
{

	public static final String saleOpportunityNotifyAction = "action.notify.ai.saleOpportunity";
	private LinearLayout titleLeftButton, titleRightButton;
	private TextView titleLeftText, titleRightText;
	private RelativeLayout root, contentView;
	private RelativeLayout bottomBar;
	private TextView bottomFeedCount;
	private RelativeLayout customerRoot;
	private LinearLayout customerArrow;
	private TextView nameText, customerText; // 商机名称，客户
	private LinearLayout fileRoot;
	private LinearLayout phaseArrow;
	private TextView phaseText, turnoverTime, turnoverMoney; // 阶段，预计成交日期，成交金额
	private RelativeLayout phaseRoot;
	private RelativeLayout turnoverTimeRoot;
	private LinearLayout realInfoRoot;
	private ImageView stateImage;
	private TextView realTurnoverTime, realTurnoverMoney; // 实际成交日期， 实际成交金额
	private TextView describeText, sourceText; // 机会描述 ， 来源描述
	private RelativeLayout describeRoot, scrollRoot;
	private LoadingView loadingView;
	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot, addFileRoot, addFileButton;
	/**
	 * Rebuilt on every bindData, so its edit permission follows isCustomerManager as it was at the
	 * last bind.
	 */
	private AttachmentListController fileHelper;

	/**
	 * Taken from the launching intent; used to load the detail, to match incoming chat events and
	 * to clear the read mark.
	 */
	private String opportunityId;
	/**
	 * Null until LoadDetailTask succeeds. Most methods dereference it directly, so they assume the
	 * load has finished; updateCommentCount and onCustomEvent are the ones that check for null.
	 */
	private SalesOpportunityDetailContent.SalesOpportunityContent opportunity;
	/**
	 * Non-null only while the comment panel exists; while set, the back key and every activity
	 * result are routed to it.
	 */
	private TaskChatDialog popup = null;
	/**
	 * Refilled from the cached phase config on each tap of the phase row; its indices match the
	 * first entries of the phase dialog's item list.
	 */
	private ArrayList<SaleStepContent.SaleStep> saleSteps = new ArrayList<SaleStepContent.SaleStep>();
	private boolean fromWorkRecord = false;
	/**
	 * Keeps a second phase dialog from opening; the dismiss listener resets it to null.
	 */
	private AlertDialog phaseDialog = null;

	/**
	 * Set by takePhoto just before the camera starts and read again when the camera result comes
	 * back, so it must survive until then.
	 */
	private String photoPath = "";

	@Override
	public void onUserChanged(boolean force)
	{
		// Only recounts comments from the already loaded opportunity; nothing is reloaded.
		updateCommentCount();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_sales_opportunity_detail);
		Intent intent = getIntent();
		opportunityId = intent.getStringExtra("INTENT_SALES_OPPORTUNITY_ID_KEY");
		fromWorkRecord = intent.getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		// Views must be bound before the task starts, because its onPreExecute changes
		// loadingView, titleRightButton and scrollRoot.
		initViews();
		// Runs on the shared BaseRequest.executor rather than AsyncTask's default serial executor.
		new LoadDetailTask().executeOnExecutor(BaseRequest.executor);
	}

	private void initViews()
	{
		root = (RelativeLayout) findViewById(R.id.sales_opportunity_detail_root);
		contentView = (RelativeLayout) findViewById(R.id.sales_opportunity_detail_content);
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("");
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("");
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The right button stays invisible during loading and is shown by bindData only to
				// customer managers, so opportunity is normally loaded when this runs.
				if (CommonUtils.checkCrmAccess(CrmSalesOpportunityDetailActivity.this, ""))
				{
					ActivityNavigator.startCrmCreateSalesOpportunity(CrmSalesOpportunityDetailActivity.this,
							opportunity);
				}
			}
		});
		turnoverTimeRoot = (RelativeLayout) findViewById(R.id.sales_opportunity_turnover_time_root);
		describeRoot = (RelativeLayout) findViewById(R.id.sales_opportunity_describe_root);
		nameText = (TextView) findViewById(R.id.sales_opportunity_name);
		customerText = (TextView) findViewById(R.id.sales_opportunity_customer_text);
		phaseText = (TextView) findViewById(R.id.sales_opportunity_phase_text);
		turnoverTime = (TextView) findViewById(R.id.sales_opportunity_turnover_time);
		turnoverMoney = (TextView) findViewById(R.id.sales_opportunity_turnover_money);
		bottomFeedCount = (TextView) findViewById(R.id.sales_opportunity_detail_bottom_feed_num);
		bottomBar = (RelativeLayout) findViewById(R.id.sales_opportunity_detail_bottom);
		bottomBar.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openPopup();
			}
		});
		customerRoot = (RelativeLayout) findViewById(R.id.sales_opportunity_customer_root);
		customerArrow = (LinearLayout) findViewById(R.id.sales_opportunity_customer_right_arrow);
		phaseArrow = (LinearLayout) findViewById(R.id.sales_opportunity_phase_arrow);
		phaseRoot = (RelativeLayout) findViewById(R.id.sales_opportunity_phase_root);
		// bindData installs an identical listener on every bind, replacing this one.
		phaseRoot.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (isCustomerManager())
				{
					ConfigLoadTask.loadCached(ConfigLoadTask.TYPE_PHASE, new ConfigLoadTask.ResultCallback()
					{

						@Override
						public void onResult(boolean isCached, Object objList)
						{
							// The dialog opens only when the phase list came from the cache;
							// otherwise this callback does nothing.
							if (isCached)
							{
								ArrayList<SaleStepContent.SaleStep> saleSteps = (ArrayList<SaleStepContent.SaleStep>) objList;
								// Copies the entries into the field rather than keeping the passed
								// list, so showPhaseDialog reads its own stable list.
								CrmSalesOpportunityDetailActivity.this.saleSteps.clear();
								CrmSalesOpportunityDetailActivity.this.saleSteps.addAll(saleSteps);
								showPhaseDialog();
							}
						}
					});
				}
			}
		});
		realInfoRoot = (LinearLayout) findViewById(R.id.sales_opportunity_real_info_root);
		realTurnoverTime = (TextView) findViewById(R.id.sales_opportunity_turnover_time_real);
		realTurnoverMoney = (TextView) findViewById(R.id.sales_opportunity_turnover_money_real);
		describeText = (TextView) findViewById(R.id.sales_opportunity_describe);
		sourceText = (TextView) findViewById(R.id.sales_opportunity_source_text);
		scrollRoot = (RelativeLayout) findViewById(R.id.scroll_root);
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		picScrollView = (HorizontalScrollView) findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout) findViewById(R.id.pic_root);
		fileRoot = (LinearLayout) findViewById(R.id.file_root);
		addFileButton = (LinearLayout) findViewById(R.id.sales_opportunity_add_file_btn);
		addFileButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				restoreConnection();
			}
		});
		addFileRoot = (LinearLayout) findViewById(R.id.sales_opportunity_add_file_root);
		stateImage = (ImageView) findViewById(R.id.sales_opportunity_state_img);
		// Shows 0 here, since opportunity is still null before the load finishes.
		updateCommentCount();
	}

	private void updateCommentCount()
	{
		// Capped at 99 so the badge stays short: 150 comments show "99", and a missing opportunity
		// or comment list shows 0.
		int bottomCount = opportunity != null && opportunity.getComments() != null ? Math.min(opportunity
				.getComments().size(), 99) : 0;
		bottomFeedCount.setText(bottomCount + "");
	}

	private void openPopup()
	{
		// At most one panel exists; tapping the bar while it is open does nothing.
		if (popup == null)
		{
			popup = new TaskChatDialog(this, root, opportunity, new TaskChatDialog.PanelListener()
			{

				@Override
				public void onPanelShown(boolean show2)
				{
					if (show2)
					{
						// Shrinks the page behind the panel to 95% over 300 ms; onPanelHidden
						// scales it back to full size.
						ViewPropertyAnimator.animate(contentView).setDuration(300L).scaleX(0.95f).scaleY(0.95f);
					}
				}

				@Override
				public void onPanelHidden(boolean hide2)
				{
					// A false flag means the panel is gone: the field is cleared so the next tap
					// builds a new panel, and the badge is recounted from the opportunity's
					// comments.
					if (!hide2)
					{
						popup = null;
						updateCommentCount();
					}
					else
					{
						ViewPropertyAnimator.animate(contentView).setDuration(300L).scaleX(1.0f).scaleY(1.0f);
					}
				}
			});
			popup.show2(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// While the panel is open it receives every result, including camera and chooser results
		// started from this page.
		if (popup != null)
		{
			popup.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			// Takes the edited opportunity from the returned extra, rebinds, and passes it on as
			// this activity's own result so the caller sees the change without reloading.
			if (requestCode == 72 && resultCode == Activity.RESULT_OK)
			{
				opportunity = (SalesOpportunityDetailContent.SalesOpportunityContent) data
						.getSerializableExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
				bindData();
				Intent resultIntent = new Intent();
				resultIntent.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", opportunity);
				setResult(Activity.RESULT_OK, resultIntent);
			}
			else if (requestCode == 8 && resultCode == Activity.RESULT_OK)
			{
				// Matches the camera request started in takePhoto; a null or empty prepared path
				// skips the upload.
				String imgPath = CommonUtils.createTempUploadImage(photoPath);
				if (imgPath != null && !imgPath.equals(""))
				{
					ArrayList<String> paths = new ArrayList<String>();
					paths.add(imgPath);
					addPhotoFiles(paths);
				}
			}
			else if (requestCode == 11 && resultCode == Activity.RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				// The photo list arrives as a serializable under "key_photos" and is cast without
				// a check.
				addPhotoFiles((List<String>) bundle.getSerializable("key_photos"));
			}
			else if (requestCode == 31 && resultCode == Activity.RESULT_OK)
			{
				String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
				String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
				if (filePath != null && !filePath.equals(""))
				{
					// Images join the photo path with type "1"; any other file goes through
					// addChosenFile with type "3" and its chosen name.
					if (CommonUtils.isImageFile(filePath))
					{
						ArrayList<String> paths = new ArrayList<String>();
						paths.add(filePath);
						addPhotoFiles(paths);
					}
					else
					{
						addChosenFile(filePath, fileName);
					}
				}
			}
			else if (requestCode == 59 && resultCode == Activity.RESULT_OK)
			{
				String imgPath = CommonUtils.createTempUploadImage(photoPath);
				Bitmap bitmap = CommonUtils.decodeScaledBitmap1024(imgPath);
				// The captured image is rewritten only when the EXIF rotation is nonzero, for
				// example 90 degrees; at 0 it is left as is before scanning and cropping with
				// request 12.
				int degree = CommonUtils.getExifRotation(imgPath);
				if (degree != 0)
				{
					CommonUtils.saveBitmapAsJpeg(imgPath, CommonUtils.rotateBitmap(degree, bitmap));
				}
				CommonUtils.scanMediaFile(this, imgPath);
				ActivityNavigator.startCropAvatar(this, Uri.fromFile(new File(imgPath)), 12);
			}
			else if (requestCode == 60 && resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					// The returned content Uri goes straight to cropping with the same request
					// code 12 used for the camera path.
					ActivityNavigator.startCropAvatar(this, data.getData(), 12);
				}
			}
			else if (requestCode == 12 && resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					// After cropping, the fixed cache path "tmpUpload.jpg" is loaded through
					// ImageCache.
					ImageCache.loadBitmap(CommonUtils.buildCacheDataPath("tmpUpload.jpg"));
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the comment panel instead of leaving the activity; without a panel the
		// default handling applies.
		if (popup != null && keyCode == KeyEvent.KEYCODE_BACK)
		{
			popup.hide(true);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void showPhaseDialog()
	{
		// Ignored while a phase dialog is already open, so repeated taps do not stack dialogs.
		if (phaseDialog == null)
		{
			ArrayList<String> phases = new ArrayList<String>();
			for (int i = 0; i < saleSteps.size(); ++i)
			{
				// Each label joins key and percent, so a step with key "A" and value "60" reads "A
				// 60%".
				phases.add(saleSteps.get(i).getKey() + " " + saleSteps.get(i).getValue() + "%");
			}
			// Two extra items follow the steps, so any index at or past saleSteps.size() refers to
			// them rather than to a step.
			phases.add("");
			phases.add("");
			final CharSequence[] items = phases.toArray(new CharSequence[phases.size()]);
			phaseDialog = DialogUtils2.createTitledDialog(CrmSalesOpportunityDetailActivity.this, "")
					.setItems(items, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							if (!items[which].equals(""))
							{
								if (items[which].equals(""))
								{
									SalesOpportunityDetailContent.SalesOpportunityContent nullInfoTmp = (SalesOpportunityDetailContent.SalesOpportunityContent) opportunity
											.clone();
									nullInfoTmp.setIs_miss("1");
									updateOpportunity(nullInfoTmp, "TYPE_UPDATE_PHASE");
								}
								else
								{
									// Guards the lookup into saleSteps, since the appended items
									// have no matching step.
									if (which < saleSteps.size())
									{
										String value = saleSteps.get(which).getValue();
										SalesOpportunityDetailContent.SalesOpportunityContent tmpOpportunity = (SalesOpportunityDetailContent.SalesOpportunityContent) opportunity
												.clone();
										tmpOpportunity.setSale_phase_key(saleSteps.get(which).getKey());
										tmpOpportunity.setSale_phase_value(saleSteps.get(which).getValue());
										// A phase worth "100" first asks for the actual amount;
										// any other phase clears the actual date and sum and marks
										// the opportunity as not missed before saving.
										if (value.equals("100"))
										{
											showRealAmountDialog(tmpOpportunity);
										}
										else
										{
											tmpOpportunity.setReal_deal_date("");
											tmpOpportunity.setReal_deal_sum("");
											tmpOpportunity.setIs_miss("0");
											updateOpportunity(tmpOpportunity, "TYPE_UPDATE_PHASE");
										}
									}
								}
							}
						}
					}).create();
			phaseDialog.show();
			// Set after show; the dismiss resets the field so the next tap builds a fresh dialog
			// from the current saleSteps.
			phaseDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{

				@Override
				public void onDismiss(DialogInterface dialog)
				{
					phaseDialog = null;
				}
			});
		}
	}

	private void showRealAmountDialog(final SalesOpportunityDetailContent.SalesOpportunityContent infoTmp)
	{
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "\u5b9e\u9645\u6210\u4ea4\u91d1\u989d");
		View view = DialogUtils2.createTextEntryView(this);
		builder.setView(view);
		final EditText amountEdit = (EditText) view.findViewById(R.id.dialog_edit);
		// Prefills the estimated sum without thousands separators, so "12,500.5" becomes "12500.5"
		// and the cursor sits at its end.
		String oldContent = infoTmp.getEstimated_deal_sum().replace(",", "");
		amountEdit.setText(oldContent);
		amountEdit.setSelection(oldContent.length());
		// Numeric keyboard with a decimal point allowed.
		amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		amountEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// keep at most two decimal places
				String temp = s.toString();
				int posDot = temp.indexOf(".");
				// A dot at index 0 is not trimmed. For "3.14159" the dot is at 1 and five digits
				// follow, so text from index 4 is deleted, leaving "3.14".
				if (posDot > 0)
				{
					if (temp.length() - posDot - 1 > 2)
					{
						s.delete(posDot + 3, temp.length());

					}
				}
			}
		});
		builder.setPositiveButton("", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String content = amountEdit.getText().toString();
				CommonUtils.hideKeyboard(CrmSalesOpportunityDetailActivity.this, amountEdit);
				// The actual deal date is always today in yyyy-MM-dd, not a date the user picks.
				Date curDate = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String date = df.format(curDate);
				String money = content;
				// Non-empty input is parsed with a 0.0 default and formatted to two decimals, so
				// "12.5" becomes "12.50"; empty input is saved as it is.
				if (!content.equals(""))
				{
					double value = CommonUtils.parseDoubleOrDefault(content, 0.0);
					DecimalFormat df2 = new DecimalFormat("0.00");
					money = df2.format(value);
				}
				infoTmp.setReal_deal_sum(money);
				infoTmp.setReal_deal_date(date);
				infoTmp.setIs_miss("0");
				// Saves the clone that already carries the chosen phase key and value.
				updateOpportunity(infoTmp, "TYPE_UPDATE_PHASE");
			}
		});
		builder.setNegativeButton("", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel only hides the keyboard; opportunity is untouched because infoTmp is a
				// copy.
				CommonUtils.hideKeyboard(CrmSalesOpportunityDetailActivity.this, amountEdit);
			}
		});
		builder.show();
		// The keyboard is requested after a delay so the dialog's field can take focus first.
		CommonUtils.showKeyboardDelayed(this, amountEdit);
	}

	private boolean isCustomerManager()
	{
		// Looks the customer up in the ChatDataManager cache; an unknown customer counts as not
		// managed. The answer decides editing controls, phase changes and the attachment
		// controller's edit mode.
		CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(
				opportunity.getCustomer_id());
		if (customerItem != null && customerItem.isCustomerManager(currentUser.getId()))
		{
			return true;
		}
		return false;
	}

	private void bindData()
	{
		nameText.setText(opportunity.getName());
		CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(
				opportunity.getCustomer_id());
		String customerName = "";
		if (customerItem != null)
		{

			// Shows the name alone, or "name-company" when a company name exists.
			customerName = customerItem.getShowCompanyname().equals("") ? customerItem.getName() : customerItem.getName()
					+ "-" + customerItem.getShowCompanyname();
			customerRoot.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Router.getInstance().open("customer/detail/"+opportunity.getCustomer_id());

				}
			});
			customerArrow.setVisibility(View.VISIBLE);
		}
		else
		{
			customerName = "";
			// A customer missing from the cache leaves the row without a click action and hides
			// its arrow.
			customerRoot.setOnClickListener(null);
			customerArrow.setVisibility(View.GONE);
		}
		// Managers see the add-file row, the edit button and the phase arrow; everyone else has
		// them hidden.
		if (isCustomerManager())
		{
			addFileRoot.setVisibility(View.VISIBLE);
			titleRightButton.setVisibility(View.VISIBLE);
			phaseArrow.setVisibility(View.VISIBLE);
		}
		else
		{
			addFileRoot.setVisibility(View.GONE);
			titleRightButton.setVisibility(View.GONE);
			phaseArrow.setVisibility(View.GONE);
		}
		customerText.setText(customerName);
		if (!opportunity.getEstimated_deal_date().equals(""))
		{
			turnoverTimeRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			turnoverTimeRoot.setVisibility(View.GONE);
		}
		turnoverTime.setText(opportunity.getEstimated_deal_date());
		turnoverMoney.setText(CommonUtils.formatDecimal(opportunity.getEstimated_deal_sum(), 2));
		// A missed opportunity overrides the phase text; when not missed and the key is empty, the
		// previous text stays as it was.
		if (opportunity.getIs_miss().equals("1"))
		{
			phaseText.setText("");
		}
		else
		{
			if (opportunity.getSale_phase_key() != null && !opportunity.getSale_phase_key().equals(""))
			{
				phaseText.setText(opportunity.getSale_phase_key() + " " + opportunity.getSale_phase_value() + "%");
			}
		}
		if (!opportunity.getDesc().equals(""))
		{
			describeRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			describeRoot.setVisibility(View.GONE);
		}
		describeText.setText(opportunity.getDesc());
		sourceText.setText(buildSourceText(opportunity));
		// The actual date, actual amount and state image show only for a phase value of "100" that
		// is not marked missed.
		if (opportunity.getSale_phase_value().equals("100") && !opportunity.getIs_miss().equals("1"))
		{
			realInfoRoot.setVisibility(View.VISIBLE);
			realTurnoverMoney.setText(CommonUtils.formatDecimal(opportunity.getReal_deal_sum(), 2));
			realTurnoverTime.setText(opportunity.getReal_deal_date());
			stateImage.setVisibility(View.VISIBLE);
		}
		else
		{
			realInfoRoot.setVisibility(View.GONE);
			stateImage.setVisibility(View.GONE);
		}

		phaseRoot.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (isCustomerManager())
				{
					ConfigLoadTask.loadCached(ConfigLoadTask.TYPE_PHASE, new ConfigLoadTask.ResultCallback()
					{

						@Override
						public void onResult(boolean isCached, Object objList)
						{
							if (isCached)
							{
								ArrayList<SaleStepContent.SaleStep> saleSteps = (ArrayList<SaleStepContent.SaleStep>) objList;
								CrmSalesOpportunityDetailActivity.this.saleSteps.clear();
								CrmSalesOpportunityDetailActivity.this.saleSteps.addAll(saleSteps);
								showPhaseDialog();
							}
						}
					});
				}
			}
		});

		// A new controller replaces the old one on every bind, taking the current manager check as
		// its edit flag.
		fileHelper = new AttachmentListController(this, isCustomerManager(), picScrollView, picRoot, fileRoot, null, new AttachmentListController.ActionListener()
		{

			@Override
			public void onDelete(Object item)
			{
				FileItemContent fileItem = (FileItemContent) item;
				// Rebuilds both lists without every entry sharing the deleted file_id, then saves;
				// unlike the phase edits, this changes opportunity itself before the server
				// replies.
				if (opportunity.getFiles() != null)
				{
					ArrayList<String> updateFileIds = new ArrayList<String>();
					ArrayList<FileItemContent> updateFileItems = new ArrayList<FileItemContent>();
					for (FileItemContent itemOld : opportunity.getFiles())
					{
						if (!itemOld.getFile_id().equals(fileItem.getFile_id()))
						{
							updateFileIds.add(itemOld.getFile_id());
							updateFileItems.add(itemOld);
						}
					}
					opportunity.setFile_ids(updateFileIds);
					opportunity.setFiles(updateFileItems);
					updateOpportunity(opportunity, "TYPE_UPDATE_FILES");
				}
			}

			@Override
			public void onUploadResult(Object item, UploadFileResultContent result, String filePath)
			{
			}
		});
		// Hands the current file list to the controller for display.
		fileHelper.setFileItems(opportunity.getFiles());
	}

	private CharSequence buildSourceText(SalesOpportunityDetailContent.SalesOpportunityContent salesOppportunity)
	{
		// Builds "date creator source"; the creator prefers the cached group user's nickname and
		// falls back to the stored creator_nickname.
		String createdDate = CommonUtils.toDateOnly(salesOppportunity.getCreated());
		GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(salesOppportunity.getCreator_uid());
		String createName = user == null ? (!salesOppportunity.getCreator_nickname().equals("") ? salesOppportunity
				.getCreator_nickname() + "" : "") : user.getNickname();
		return createdDate + " " + createName + " " + salesOppportunity.getSale_source();
	}

	private void updateOpportunity(final SalesOpportunityDetailContent.SalesOpportunityContent salesOpportunity,
			final String type)
	{
		// Every save path goes through here; type tells the request which part changed.
		SalesOpportunitySaveRequest request = new SalesOpportunitySaveRequest(salesOpportunity, type);
		request.setListener(new RequestCallback()
		{

			@Override
			public void onStart()
			{
				showSubmitProgress();
			}

			@Override
			public void onComplete(BaseContent result)
			{
				dismissProgress();
				if (CommonUtils.checkResponseSuccess(result, CrmSalesOpportunityDetailActivity.this, false))
				{
					CommonUtils.showToast("", 10);
					// On success the object that was sent becomes the current opportunity, not one
					// read back from the server.
					opportunity = salesOpportunity;
					bindData();
					Intent resultIntent = new Intent();
					resultIntent.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", opportunity);
					setResult(Activity.RESULT_OK, resultIntent);
				}
				else
				{
					CommonUtils.showToast("", 10);
				}
			}
		});
		request.execute2();
	}

	@Override
	public boolean onCustomEvent(Object data)
	{
		if (data instanceof GroupChatContent)
		{
			GroupChatContent chatMsg = (GroupChatContent) data;
			// Accepts only events whose identify id maps to this opportunity and whose type is
			// "salechance_notice"; msg_type is then narrowed to the listed kinds.
			if (chatMsg != null && opportunityId.equals(CommonUtils.extractIdFromKey(chatMsg.getParams().getIdentify_id()))
					&& chatMsg.getType().equals("salechance_notice"))
			{
				if (chatMsg.getParams().getMsg_type().equals("salechance_comment")
						|| chatMsg.getParams().getMsg_type().equals("")
						|| chatMsg.getParams().getMsg_type().equals("voice"))
				{
					// Works on a deep clone so changes below do not alter the broadcast message.
					GroupChatContent chatContent = (GroupChatContent) chatMsg.deepClone();
					if (popup != null)
					{
						// With the panel open, the panel handles the message and its answer is
						// returned.
						return popup.matchesIdentity(chatContent);
					}
					else if (opportunity != null)
					{
						ArrayList<CustomerCommentsItemContent> comments = opportunity
								.getComments();
						if (comments == null)
						{
							comments = new ArrayList<CustomerCommentsItemContent>();
							opportunity.setComments(comments);
						}
						// A non-empty msg_data replaces the content before conversion into a
						// comment.
						if (!chatContent.getParams().getMsg_data().equals(""))
						{
							chatContent.setContent(chatContent.getParams().getMsg_data());
						}
						comments.add(TaskChatDialog.toComment(chatContent));
						updateCommentCount();
					}
				}
			}
		}
		// Every other case returns false.
		return false;
	}

	public void restoreConnection()
	{
		// Builds a four-item chooser; the handler maps choices to the camera, the photo selector
		// or the file chooser.
		ArrayList<String> strList = new ArrayList<String>();
		strList.add("");
		strList.add("");
		strList.add("");
		strList.add("");
		final CharSequence[] items = strList.toArray(new CharSequence[strList.size()]);
		DialogUtils2.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (items[which].equals(""))
				{
					takePhoto();
				}
				else if (items[which].equals(""))
				{
					openFileChooser();
				}
				else if (items[which].equals(""))
				{
					ActivityNavigator.startFileChooser(CrmSalesOpportunityDetailActivity.this);
				}
			}
		}).setTitle("").create().show();
	}

	public void takePhoto()
	{
		// The file name is the current time in milliseconds under IMAGE_DIR; the camera writes the
		// photo there for the request-8 handler.
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(new File(photoPath));
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(openCameraIntent, 8);
	}

	public void openFileChooser()
	{
		ActivityNavigator.startPhotoSelector(this, false);
	}

	private void addPhotoFiles(List<String> paths)
	{
		// Every path becomes a type "1" item appended to the opportunity's list, which is created
		// on first use.
		for (String path : paths)
		{
			FileItemContent item = new FileItemContent();
			item.setFile_path(path);
			item.setType("1");
			if (opportunity.getFiles() == null)
			{
				opportunity.setFiles(new ArrayList<FileItemContent>());
			}
			opportunity.getFiles().add(item);
		}
		// The whole list is uploaded, including files that were already attached.
		uploadFiles(opportunity.getFiles());
	}

	private void addChosenFile(String path, String name)
	{
		FileItemContent item = new FileItemContent();
		item.setFile_path(path);
		// Type "3" marks a non-image file and keeps its display name.
		item.setType("3");
		item.setFile_name(name);
		if (opportunity.getFiles() == null)
		{
			opportunity.setFiles(new ArrayList<FileItemContent>());
		}
		opportunity.getFiles().add(item);
		uploadFiles(opportunity.getFiles());
	}

	private void uploadFiles(ArrayList<FileItemContent> items)
	{
		FileUploader uploader = new FileUploader(items, new FileUploader.UploadListener()
		{

			@Override
			public void onUploadStart()
			{
				showSubmitProgress();
			}

			@Override
			public void onUploadSuccess(ArrayList<FileItemContent> items)
			{
				// On success a clone receives the uploader's file ids and items; an empty list
				// leaves the clone's files as they were. The new local items were already added to
				// opportunity before the upload started.
				SalesOpportunityDetailContent.SalesOpportunityContent tmpOpportunity = (SalesOpportunityDetailContent.SalesOpportunityContent) opportunity
						.clone();
				if (!items.isEmpty())
				{
					ArrayList<String> fileIds = new ArrayList<String>();
					ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
					for (FileItemContent itemOld : items)
					{
						fileIds.add(itemOld.getFile_id());
						fileItems.add(itemOld);
					}
					tmpOpportunity.setFile_ids(fileIds);
					tmpOpportunity.setFiles(fileItems);
				}
				updateOpportunity(tmpOpportunity, "TYPE_UPDATE_FILES");
			}

			@Override
			public void onUploadFailed()
			{
				// Failure only hides the progress and shows a toast; the local items added before
				// the upload stay in the list.
				dismissProgress();
				CommonUtils.showToast("", 10);
			}
		});
		uploader.start();
	}

	public class LoadDetailTask extends AsyncTask<Void, Void, Void>
	{
		SalesOpportunityDetailContent result;

		@Override
		protected void onPreExecute()
		{
			// Hides the content and edit button until the detail arrives; onPostExecute shows the
			// content again.
			loadingView.setVisibility(View.VISIBLE);
			titleRightButton.setVisibility(View.INVISIBLE);
			scrollRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the main thread with the current user's id and token.
			result = ServerApi.getSalesOpportunityDetail(currentUser.getId(), currentUser.getToken(), opportunityId);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			if (CommonUtils.checkResponseSuccess(result, CrmSalesOpportunityDetailActivity.this, false))
			{
				opportunity = result.getData();
				bindData();
				updateCommentCount();
				loadingView.setVisibility(View.INVISIBLE);
				scrollRoot.setVisibility(View.VISIBLE);
				// Opens the comment panel once when launched from a work record; clearing the flag
				// keeps later runs from reopening it.
				if (fromWorkRecord)
				{
					fromWorkRecord = false;
					openPopup();
				}
				updateCommentCount();
				// Clears the read mark stored under "salechance_" plus the opportunity id.
				ChatDataManager.getInstance().removeReadMark("salechance_" + opportunityId);
			}
			else
			{
				// Any failed load closes the page, since the views need a loaded opportunity.
				finish();
			}
		}
	}

}
