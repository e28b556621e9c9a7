/*
 * Hosts a two-tab pager, with shortcuts on the first tab and applications on the second, under a
 * tab strip kept in step with the pager. It also runs two search modes on top of the pager. On the
 * shortcut tab the search button slides in an inline search bar that forwards typed text to the
 * shortcut page. On the application tab it slides in a dropdown cover fragment whose title bar
 * follows a pull distance. The back key unwinds these layers in order: the cover first, then the
 * search bar, then the app exits.
 */
package com.smart.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.AppExitHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.DropdownSearchFragment;
import com.smart.activity.fragment.NewAppFragment;
import com.smart.activity.fragment.StartFragment;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DebouncedTouchListener;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.custom.IndicateTabView;
import com.smart.custom.InscrollableViewPager;

import java.util.ArrayList;

public class SmartAppNewActivity extends GroupsBaseActivity {
    /**
     * Base pull offset in dp for the cover; updateCoverPosition works over the range from this
     * value to this value plus 150.
     */
    int coverBaseOffset = 50;
	DropdownSearchFragment coverFragment=null;
	/**
	 * Static, so it is shared by every instance; it keeps restoreConnection from adding a second
	 * cover while one is shown, and onKeyDown checks it first.
	 */
	public static boolean coverShown = false;
	private static final String shortcutTabTitle = "快捷入口";
	private static final String appTabTitle = "应用";
	private TextView titleTextView;
	private LinearLayout titleLeftButton;
	private RelativeLayout titleRightButton;
	private ImageView titleRightImage;
	private TextView titleRightText;
	private InscrollableViewPager smartAppPager;
	private TabFragmentAdapter pagerAdapter;
	private ArrayList<Object> pageClasses = new ArrayList<Object>();
	private RelativeLayout searchViewLayout;
	/**
	 * Ratio of the screen-width helper's results for 40 and 0 dp, set in onCreate and passed to
	 * every cover and search animation.
	 */
	private float coverOffsetRatio = 0;
	private EditText searchEditText;
	private RelativeLayout searchTitleBar;
	private LinearLayout searchCancelButton;
	private LinearLayout searchClearButton;
	/**
	 * Last text reported by onTextChanged; afterTextChanged reads it instead of its own Editable
	 * argument.
	 */
	private CharSequence searchText="";
	private IndicateTabView indicateTabView;
	private RelativeLayout appCoverRoot;
	private RelativeLayout searchLayout;
	private ArrayList<String> tabTitles = new ArrayList<String>();
    private int selectedTabColor = 0xFF333333;
    private int unselectedTabColor = 0xFFBFBFBF;
    private boolean searchActive = false;
    private View appTitleView;
	public static float tabBarHeight,tabBarWidth;
	/**
	 * Tab index taken from AppConstants.ti; while still 0 it also picks which title is coloured as
	 * selected in setupPager.
	 */
	private int pendingTabIndex = 0;
	private StartFragment shortcutPage;

	@Override
	public void onUserChanged(boolean changed){
		// AppConstants.ti is reset to 0 after it is read, so a requested tab is applied once; an
		// index of 0 leaves the pager where it is.
		pendingTabIndex = AppConstants.ti;
		AppConstants.ti=0;
        if(pendingTabIndex!=0)
		    selectPage(pendingTabIndex);
    }



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity finishes without a signed-in user, and the return keeps initViews from
		// running with no layout set.
		if (UserSession.getCurrentUser() == null) {
			finish();
			return;
		}
		coverOffsetRatio = (float) CommonUtils.getScreenWidthMinusDp(this, 40)
				/ CommonUtils.getScreenWidthMinusDp(this, 0);
		setContentView(R.layout.activity_smart_app_new);
		initViews();
		setupPager();
	}

	private void initViews() {
		// Title order must match the page class order in setupPager, because a tab's index from
		// indexOf is used as the pager position.
		tabTitles.add(shortcutTabTitle);
		tabTitles.add(appTabTitle);
        indicateTabView = (IndicateTabView) findViewById(R.id.organization_indicate_tab);
        indicateTabView.setPadding(IndicateTabView.defaultMargin);
        findViewById(R.id.bottom_line).setVisibility(View.GONE);
        indicateTabView.setIndicateTextSize(15);
        indicateTabView.setIndicateTextType(Typeface.DEFAULT_BOLD);
        indicateTabView.addTabs(tabTitles);
        indicateTabView
                .setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
                    @Override
                    public void onTabChanged(String title) {
                        selectPage(tabTitles.indexOf(title));
                        indicateTabView.setTitleColors(
                                tabTitles.indexOf(title), selectedTabColor,
                                unselectedTabColor);
                    }
                });
        indicateTabView.setSliderVisiable(true);
        indicateTabView.setBackgroudColor(Color.WHITE);
		appTitleView = findViewById(R.id.app_title);
		appCoverRoot = (RelativeLayout) findViewById(R.id.app_cover_root);
        smartAppPager = (InscrollableViewPager) findViewById(R.id.smart_app_page);
		titleTextView = (TextView) findViewById(R.id.groups_titlebar_title);
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleRightImage = (ImageView) findViewById(R.id.groups_titlebar_right_image);
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightButton = (RelativeLayout) findViewById(R.id.groups_titlebar_right_btn);
		// The right title button toggles edit mode on whichever page is current; any page that is
		// not a NewAppFragment is cast to StartFragment.
		titleRightButton.setOnTouchListener(new DebouncedTouchListener() {
			@Override
			public void onTap(){
				if(pagerAdapter.getCurrentFragment() instanceof NewAppFragment){
					((NewAppFragment)pagerAdapter.getCurrentFragment()).toggleEdit();
				}
				else
					((StartFragment)pagerAdapter.getCurrentFragment()).toggleEdit();
			}
		});
		
		searchViewLayout = (RelativeLayout) findViewById(R.id.search_view_layout);
		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		searchTitleBar=(RelativeLayout)findViewById(R.id.search_title);
		searchCancelButton=(LinearLayout)findViewById(R.id.search_titlebar_cancel_btn);
		searchClearButton=(LinearLayout)findViewById(R.id.search_title_bar_clear_btn);
		
		searchClearButton.setVisibility(View.INVISIBLE);
		searchEditText=(EditText)findViewById(R.id.search_title_bar_search_edit);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
					boolean d=false;
					// Only the IME search action is consumed, and it just hides the keyboard,
					// because searching already happens on each text change; other actions return
					// false and get default handling.
					if(actionId==EditorInfo.IME_ACTION_SEARCH){
						
						CommonUtils.hideKeyboard(GroupsBaseActivity.topActivity, searchEditText);
						d=true;
						
					}
					return d;
				}
			});
		searchEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					searchText=s;
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(searchText==null){
						searchClearButton.setVisibility(View.INVISIBLE);
						return;
					}
					// Text goes only to a StartFragment page, untrimmed; for example, "  " is
					// still sent to searchActions, but the clear button stays hidden because the
					// trimmed text is empty.
					BaseFragment fragmentTemp=pagerAdapter.getCurrentFragment();
					if(fragmentTemp instanceof StartFragment){
						((StartFragment)fragmentTemp).searchActions(searchText.toString());
					}
					if(searchText.toString().trim().equals("")){
						searchClearButton.setVisibility(View.INVISIBLE);
					}else{
						searchClearButton.setVisibility(View.VISIBLE);
					}
				}
			});
		searchCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSearchView();
				}
			});
		searchClearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text fires the TextWatcher, which resends an empty search and
					// hides this button.
					searchEditText.setText("");
				}
			});
		setupSearchButton();
	}
    public void selectPage(int index){
        // The pager's page-selected callback in setupPager then moves the tab strip and recolours
        // the titles.
        smartAppPager.setCurrentItem(index,true);
    }
	private void exitSearch() {
		searchActive = false;
		// Passes true, which makes suspendConnection call setScroll(false) on the pager.
		suspendConnection(true);
		BaseFragment fragmentTemp=pagerAdapter.getCurrentFragment();
		// When the application tab is current, the bound shortcut page is reset instead; if none
		// has been bound yet, the instanceof check below fails and nothing is reloaded.
		if(!(fragmentTemp instanceof StartFragment)){
			fragmentTemp=shortcutPage;
		}
		// Emptying the field runs the TextWatcher first; searchActions("") and reloadActions below
		// then reset the shortcut list explicitly.
		searchEditText.setText("");
		CommonUtils.hideKeyboard(SmartAppNewActivity.this, searchEditText);
		searchTitleBar.setVisibility(View.GONE);
		if(fragmentTemp instanceof StartFragment){
			StartFragment startFragment=(StartFragment)fragmentTemp;
			startFragment.searchActions("");
			startFragment.reloadActions();
		}
	}
    private void hideSearchView() {
		// Same animation as setLabel but with the first flag false; exitSearch runs from the
		// onShown callback, and onHidden does nothing.
		CommonUtils.animateTabSwitch(appTitleView.getHeight(), appCoverRoot,
                searchViewLayout, coverOffsetRatio, false, false,
                SmartAppNewActivity.this, new SmartCoverTabActivity.StateListener() {

                    @Override
                    public void onShown() {
						exitSearch();
                    }

                    @Override
                    public void onHidden() {

                    }
                });
    }
    private void setupSearchButton() {
		final View searchButton=findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// The search button's behaviour depends on the current page: on the application
				// tab it expands the cover from the title view, and otherwise it opens the inline
				// search bar with no preset text.
				if(pagerAdapter.getCurrentFragment() instanceof NewAppFragment){
					expandCover(appTitleView.getHeight(), appCoverRoot, searchButton, true);
				}
				else
					setLabel("");

            }
        });
    }

    private void setupPager() {
        pageClasses.add(StartFragment.class);
        pageClasses.add(NewAppFragment.class);
 
        // createFragment returns null, so the pages come from the class list given to setItems;
        // its order matches tabTitles.
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), smartAppPager);
        pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

            @Override
            public void onPageSelected(int position) {
                indicateTabView.selectTab(tabTitles.get(position));
                indicateTabView.setTitleColors(position, selectedTabColor, unselectedTabColor);
            }

            @Override
            public BaseFragment createFragment(int position) {
                return null;
            }

            @Override
            public void bindFragment(BaseFragment baseFragment, int position) {
                baseFragment.bindData(SmartAppNewActivity.this, null, position, pagerAdapter);
                if(baseFragment instanceof StartFragment){
                    // Keeps the shortcut page instance so exitSearch can reset it while the
                    // application tab is showing.
                    shortcutPage=(StartFragment)baseFragment;
                }
            }
        });
 
        pagerAdapter.setItems(pageClasses);
        smartAppPager.setAdapter(pagerAdapter);
        indicateTabView.setTitleColors(pendingTabIndex, selectedTabColor, unselectedTabColor);
        suspendConnection(true);
    }
    public void expandCover(int fromY, View fromView, View toView,
			boolean fade) {
    	// Once shown, the cover fragment is added; the onHidden callback passes the full 200 dp
    	// distance, and updateCoverPosition then opens the application list at once.
    	CommonUtils.animateTabSwitchSimple(fromY, fromView,
                toView, coverOffsetRatio, true, fade,
                SmartAppNewActivity.this, new SmartCoverTabActivity.StateListener() {

                    @Override
                    public void onShown() {
						restoreConnection();
                    }

                    @Override
                    public void onHidden() {
						updateCoverPosition(CommonUtils.dpToPx(coverBaseOffset+150));
                    }
                });

    }
    public void restoreConnection(){
		if(!coverShown){
		coverShown=true;
		// Uses the platform FragmentManager, unlike the support manager that runs the pager;
		// removeCoverFragment removes the cover through the same manager.
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		coverFragment=new DropdownSearchFragment(this);
		transaction.add(R.id.app_cover_root,coverFragment);
		transaction.commit();
		SmartCoverTabActivity.hideTabRoot();
		}
	}
	// Moves and fades the cover's title bar with the pull distance; shows the application list once fully pulled.
	public void updateCoverPosition(float f){
		if(coverFragment!=null){
			if(!coverFragment.isApplicationListVisible()){
				// Values traced in dp: the pull is capped at 200. At f=50 the translation is
				// 0/3-50 = -50 and alpha is 175. At f=200 the translation is 150/3-50 = 0 and
				// alpha is 80+175 = 255. At f=0 alpha is about 148.
				float startH = f;
				if(f > CommonUtils.dpToPx(coverBaseOffset+150)){
					startH = CommonUtils.dpToPx(coverBaseOffset+150);
				}
				coverFragment.setTitleSearchTranslation((int)((startH-CommonUtils.dpToPx(coverBaseOffset))/3) - CommonUtils.dpToPx(50));
				int alpha = (int)((startH-CommonUtils.dpToPx(coverBaseOffset))/CommonUtils.dpToPx(150) * 80 + 175);
				// The clamps keep alpha within 0 to 255, since the formula exceeds 255 for no
				// capped pull but drops below 175 for pulls under 50 dp.
				if(alpha>255)
					alpha = 255;
				
				if(alpha< 0)
					alpha = 0;
				
				coverFragment.setTitleBarAlpha(alpha);
			}
			// Once the list is visible, neither branch runs again, so later calls leave the title
			// bar where it is.
			if(f>=CommonUtils.dpToPx(coverBaseOffset+150)&&!coverFragment.isApplicationListVisible()){
				coverFragment.showApplicationList();
			}
		}
	}
	private void removeCoverFragment() {
		// Runs only while a cover is shown; nulling coverFragment afterwards makes
		// updateCoverPosition do nothing until restoreConnection adds a new cover.
		if(coverShown){
			SmartCoverTabActivity.showTabRoot();
			coverShown=false;
			if(coverFragment!=null){
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(coverFragment);
				transaction.commit();
			}
			coverFragment=null;
		}

	}
	private void setLabel(final String s){
		searchActive = true;
		// Passes false, so the pager gets setScroll(true) while searching, the opposite of
		// exitSearch.
		suspendConnection(false);
		
		CommonUtils.animateTabSwitch(appTitleView.getHeight(), appCoverRoot,
                searchViewLayout, coverOffsetRatio, true, false,
                SmartAppNewActivity.this, new SmartCoverTabActivity.StateListener() {

                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onHidden() {
                        // Focus and text are applied only after the animation's onHidden callback,
                        // once the search bar is in place.
                        focusSearchField();
                        if(s!=null&&!s.equals(""))
                            searchEditText.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    searchEditText.setText(s);
                                    BaseFragment fragmentTemp = pagerAdapter.getCurrentFragment();
                                    if (fragmentTemp instanceof StartFragment) {
                                        ((StartFragment) fragmentTemp).searchActions(s);
                                    }

                                }
                            }, 50);
                    }
                });
	}
	private void focusSearchField() {
		searchTitleBar.setVisibility(View.VISIBLE);
		// The field is made focusable in both modes before requestFocus, because requestFocus does
		// not move focus to a view that cannot take it.
		searchEditText.setFocusable(true);
		searchEditText.setFocusableInTouchMode(true);
		searchEditText.requestFocus();
		CommonUtils.showKeyboardDelayed(SmartAppNewActivity.this, searchEditText);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean handled = true;
	        // Back is always consumed, and handled in priority order: remove the cover, else close
	        // the search bar, else exit the app; other keys go to the base class.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(coverShown){
					removeCoverFragment();
				}else
	            if (searchActive) {
	                hideSearchView();
	            } else {
	                AppExitHelper.exitApp();
	            }
	        } else {
	            handled = super.onKeyDown(keyCode, event);
	        }
	        return handled;
	    }
	 public View getTitleRightImage() {
			return titleRightImage;
		}

		public View getTitleRightText() {
			return titleRightText;
		}
		public void suspendConnection(boolean isSusp){
			// The flag is inverted: true stops the pager from scrolling and false allows it.
			smartAppPager.setScroll(!isSusp);
		}
	 }
