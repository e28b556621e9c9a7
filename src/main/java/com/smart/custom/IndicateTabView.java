/*
 * Builds a row of equal-width text tabs, each with a hidden count badge, plus a colored slider bar
 * marking the selected tab and a 1px divider along the bottom. addTabs creates the tab views and
 * requests layout; onLayout then sizes every tab to width / count and places the slider; selectTab
 * moves the slider only after that first sizing pass. The style setters (text size, typeface,
 * padding, slider-on-top flag) are read when tabs are created or laid out, so they take effect
 * only for calls made before addTabs. Clicking a title only reports its label to the listener; the
 * view itself does not change the selection on click.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

import java.util.ArrayList;

public class IndicateTabView extends RelativeLayout {
    
    public interface OnTabChangedListener {
        public void onTabChanged(String title);
    }
    public static final int defaultMargin = CommonUtils.dpToPx(10.0f);
    /**
     * Views of one tab: the centered container, its title, and the badge placed to the right of
     * the title.
     */
    public class TabHolder {
        public LinearLayout container;
        public TextView title;
        public TextView badge;
    }
    
    private Context context;
    
    private int containerWidth;
    private int containerHeight;
    
    private OnTabChangedListener tabListener = null;
    private ArrayList<TabHolder> tabs = new ArrayList<>();
    private LinearLayout slider = null;
    private LinearLayout divider = null;
    /**
     * When true, the slider spans the full tab width at the top edge and the selected title turns
     * blue. When false, it is inset 25px on each side and pinned to the bottom.
     */
    private boolean sliderMarginTop=false;
    /**
     * Index of the selected tab; -1 until selectTab or selectTabWithoutAnimation runs.
     */
    public int selectedIndex = -1;
    
    /**
     * Set after the first full sizing pass in onLayout; moveSlider does nothing before that.
     */
    private boolean laidOut = false;
    /**
     * Tab count at the last sizing pass, so adding tabs forces a resize even when the bounds are
     * unchanged.
     */
    private int sizedTabCount = 0;
    private int textSize = 16;
    private Typeface textTypeface = Typeface.DEFAULT;
    private int textPadding = 0;
    
    public IndicateTabView(Context context) {
        super(context);
        initView(context);
    }
    
    public IndicateTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    public IndicateTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    
    /**
     * 设置当前选中选项卡的颜色
     * @param index
     */
    public void setTitleColorIndex(int index) {
        // An index outside the tab range leaves every title grey.
        for (int i = 0; i < tabs.size(); i++) {
            if (index == i) {
                if(sliderMarginTop){
                    tabs.get(i).title.setTextColor(0xff4385F5);
                }else{
                    tabs.get(i).title.setTextColor(0xff333333);
                }

            } else {
                tabs.get(i).title.setTextColor(0xff999999);
            }
        }
    }

    /**
     * 设置当前选中选项卡的颜色
     * indexColor 选中时的颜色
     */
    public void setTitleColors(int index, int indexColor, int otherColor) {
        for (int i = 0; i < tabs.size(); i++) {
            if (index == i) {
                // In slider-on-top mode the selected title is blue, whatever indexColor says.
                if(sliderMarginTop){
                    tabs.get(i).title.setTextColor(0xff4385F5);
                }else{
                    tabs.get(i).title.setTextColor(indexColor);
                }

            } else {
                tabs.get(i).title.setTextColor(otherColor);
            }
        }
    }

    /**
     * 设置下划线和分割线是否隐藏，true 为隐藏
     * @param open
     */
    public void setSliderVisiable(boolean open) {
        if(open){
            slider.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }else{
            slider.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 设置下划线的位置
     * @param open
     */
    public void setIndicateSliderIsMarginTop(boolean open) {
        sliderMarginTop = open;
    }

    /**
     * 设置字体大小
     * @param textSize
     */
    public void setIndicateTextSize(int textSize) {
        this.textSize = textSize;
    }
    
    /**
     * 设置字体类型
     * @param textTypeface
     */
    public void setIndicateTextType(Typeface textTypeface) {
        this.textTypeface = textTypeface;
    }
    /**
     * 设置文字的边距
     * @param padding
     */
    public void setPadding(int padding) {
        // This one-argument overload only stores the inset used for titles created later by
        // addTabs. It does not change this view's own padding.
        this.textPadding = padding;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Sizes are only recomputed when the bounds or the tab count change.
        if (changed || sizedTabCount != tabs.size()) {
            containerWidth = r - l;
            containerHeight = b - t;
            
            // With no tabs, the bounds are stored but laidOut stays false, so slider moves are
            // still ignored.
            if (tabs.size() == 0) {
                return;
            }
            
            // Integer division: 1080px over 4 tabs gives 270px each, and pixels left over from an
            // uneven split stay unused at the right edge.
            tabWidth = containerWidth / tabs.size();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slider.getLayoutParams();
            if(sliderMarginTop){
                params.width = tabWidth;
            }else{
                // The bottom slider is 50px narrower and offset by 25px, which centers it under
                // the tab: with 270px tabs it is 220px wide and starts 25px into the tab.
                params.width = tabWidth - 50;
            }

            params.height = CommonUtils.dpToPx(3.0f);
            System.out.println(params.height);
            if(!sliderMarginTop){
                // Pins the bottom slider to the last 3dp of the view.
                params.topMargin = containerHeight - params.height;
            }
            // Only the first pass positions the slider from selectedIndex; later passes keep the
            // margin set by moveSlider. If nothing is selected yet, the margin is negative (-270 +
            // 25 with 270px tabs), which places the slider left of the visible area.
            if (!laidOut) {
                if(!sliderMarginTop){
                    params.leftMargin = selectedIndex * tabWidth + 25;
                }else{
                    // In top mode params.width equals tabWidth, so this is tabWidth *
                    // selectedIndex.
                    params.leftMargin = selectedIndex * params.width;
                }
            }
            slider.setLayoutParams(params);
            
            for (int i = 0; i < tabs.size(); i++) {
                RelativeLayout.LayoutParams tparams = (RelativeLayout.LayoutParams) tabs.get(i).container.getLayoutParams();
                tparams.width = tabWidth;
                // Tabs leave the bottom 3dp free for the slider. Each is placed by its left margin
                // because RelativeLayout would otherwise stack every child at the origin.
                tparams.height = containerHeight - CommonUtils.dpToPx(3.0f);
                tparams.leftMargin = tabWidth * i;
                tabs.get(i).container.setLayoutParams(tparams);
            }
            
            laidOut = true;
            sizedTabCount = tabs.size();
        }
    }
    /**
     * Width of one tab from the last sizing pass; moveSlider uses it for both the target margin
     * and the animation distance.
     */
    int tabWidth;
    
    private void initView(Context context) {
        this.context = context;
        
        setBackgroundColor(0xfff9f9f9);
        
        slider = new LinearLayout(context);
        slider.setBackgroundColor(0xff4385F5);
        // The slider is added before any tab container, so tabs added later draw over it where
        // they overlap.
        addView(slider);
        
        divider = new LinearLayout(context);
        divider.setBackgroundColor(0xffb2b2b2);
        // The divider is 1px tall and full width, aligned to the bottom edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        divider.setLayoutParams(params);
        addView(divider);
    }

    public void setBackgroudColor(int color){
        setBackgroundColor(color);
    }

    /**
     * Appends rather than replaces, so a second call keeps the earlier tabs. requestLayout at the
     * end makes onLayout see the new count and resize.
     */
    public void addTabs(ArrayList<String> newTabs) {
        
        for (int i = 0; i < newTabs.size(); i++) {
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER);
            
            final TabHolder holder = new TabHolder();
            holder.container = container;
            
            TextView title = new TextView(context);
            title.setTextColor(0xff333333);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            title.setTypeface(textTypeface);
            title.setGravity(Gravity.CENTER);
            title.setText(newTabs.get(i));
            // The label is kept as the tag, so a click reports the original label even after
            // setTabText changes the shown text.
            title.setTag(newTabs.get(i));
            if (textPadding > 0) {
                title.setPadding(textPadding, textPadding, textPadding, textPadding);
            }
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String selectedTab = (String) v.getTag();
                    
                    if (tabListener != null) {
                        tabListener.onTabChanged(selectedTab);
                    }
                }
            });
            title.setLineSpacing(CommonUtils.dpToPx(3.0f), 1.0f);
            holder.title = title;
            // In slider-on-top mode the title is pushed down 3dp to clear the slider.
            if(sliderMarginTop){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0,CommonUtils.dpToPx(3.0f),0,0);
                container.addView(title, params);
            }else{
                container.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }


            // The badge is a 20dp square placed 4dp right of the title.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtils.dpToPx(20.0f), CommonUtils.dpToPx(20.0f));
            params.leftMargin = CommonUtils.dpToPx(4.0f);
            
            TextView badge = new TextView(context);
            badge.setTextColor(0x0fffffff);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            badge.setGravity(Gravity.CENTER);
            badge.setText("99");
            badge.setTextColor(0xffffffff);
            badge.setBackgroundResource(R.drawable.check_in_late_button);
            // The badge stays hidden until setTabBadge gets a positive count.
            badge.setVisibility(View.GONE);
            holder.badge = badge;
            container.addView(badge, params);
            
            tabs.add(holder);
            
            addView(container);
        }
        
        requestLayout();
    }
    
    /**
     * Chooses the first tab whose current text contains the given string, and tab 0 when none
     * matches. Because the match is by substring, "Tab" picks "Tab 1" before "Tab 2".
     * selectedIndex is updated even when the slider move is skipped before layout, so the first
     * onLayout still places the slider there.
     */
    public void selectTab(String selectedTab) {
        int index = 0;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).title.getText().toString().contains(selectedTab)) {
                index = i;
                break;
            }
        }
        moveSlider(selectedIndex, index, true);
        selectedIndex = index;
    }
    
    /**
     * Same lookup as selectTab, but the slider jumps instantly with a zero-length animation.
     */
    public void selectTabWithoutAnimation(String selectedTab) {
        int index = 0;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).title.getText().toString().contains(selectedTab)) {
                index = i;
                break;
            }
        }
        moveSlider(selectedIndex, index, false);
        selectedIndex = index;
    }
    
    public void setOnTabChangedListener(OnTabChangedListener listener) {
        tabListener = listener;
    }
    
    /**
     * Sets the slider's final left margin first, then plays a TranslateAnimation that starts one
     * tab distance back and ends at zero offset, so the bar appears to slide from source to
     * target. With 270px tabs in bottom mode, source 1 and target 3 give margin 835 and distance
     * 540; the animation starts 540px to the left, over tab 1.
     */
    private void moveSlider(int source, int target, boolean animate) {
        if (!laidOut) {
            return;
        }
        
        if (source == -1) {
            // With no earlier selection, the slide starts from tab 0.
            moveSlider(0, target, animate);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slider.getLayoutParams();
            if(sliderMarginTop){
                params.leftMargin =  tabWidth * target;
            }else{
                params.leftMargin = tabWidth * target + 25;
            }

            int distance = (target - source) * tabWidth;
            slider.setLayoutParams(params);
            
            Animation animation_prevIndex = new TranslateAnimation(-distance, 0, 0, 0);
            if (animate) {
                animation_prevIndex.setDuration(300);
            } else {
                animation_prevIndex.setDuration(0);
            }
            slider.startAnimation(animation_prevIndex);
        }
    }
    
    public int getCurSelectTab() {
        return selectedIndex;
    }
    
    public String getCurSelectTabString() {
        // Returns the text currently shown, which can differ from the click label after
        // setTabText.
        return (selectedIndex == -1) ? "" : tabs.get(selectedIndex).title.getText().toString();
    }
    
    public void setTabText(int index, String text) {
        // Only the upper bound is checked here.
        if (index < tabs.size()) {
            tabs.get(index).title.setText(text);
        }
    }
    
    public void setTabText(int index, Spanned text) {
        if (index < tabs.size()) {
            tabs.get(index).title.setText(text);
        }
    }
    
    public void setTabBadge(int index, int count) {
        if (index < tabs.size()) {
            if (count > 0) {
                tabs.get(index).badge.setVisibility(View.VISIBLE);
                // Counts above 99 show "99"; zero or a negative count hides the badge.
                if (count > 99) {
                    tabs.get(index).badge.setText("99");
                } else {
                    tabs.get(index).badge.setText("" + count);
                }
            } else {
                tabs.get(index).badge.setVisibility(View.GONE);
            }
        }
    }
}
