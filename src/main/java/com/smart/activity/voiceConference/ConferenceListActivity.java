/*
 * Sets up a screen that lists conferences in a swipeable list. onCreate inflates the layout and
 * then calls restoreConnection, which finds the list, attaches its adapter and a load-more footer,
 * finds the loading view and sets up the title bar. The left title button closes the screen, and
 * both title texts are set in code.
 */
package com.smart.activity.voiceConference;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.smart.base.adapter.ConferenceListAdapter;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.LoadingView;

public class ConferenceListActivity extends GroupsBaseActivity{

	private LoadingView loadingView;

    private SwipeListView listView;

    private LoadMoreFooter loadingController;

    private ConferenceListAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_list);
        // Must run after setContentView, because every findViewById inside it searches the layout
        // set there and would return null before it.
        restoreConnection();		
	};
	
	private void restoreConnection(){
		
		listView = (SwipeListView) findViewById(R.id.conference_list);
        // The adapter starts with null as its data argument and also receives the list view, so it
        // is created before the footer and before setAdapter.
        adapter = new ConferenceListAdapter(this, null , listView); 
        loadingController = new LoadMoreFooter(this, listView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        listView.setAdapter(adapter);  

        // The loading view comes from the same layout and is kept in a field.
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
		
		LinearLayout groups_titlebar_left_btn = findViewById(R.id.groups_titlebar_left_btn);
		groups_titlebar_left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing the activity returns the user to whichever screen started it.
				finish();
			}
		});
		LinearLayout groups_titlebar_right_btn = findViewById(R.id.groups_titlebar_right_btn);
		groups_titlebar_right_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
			
		TextView title_txt = findViewById(R.id.groups_titlebar_left_text);
		title_txt.setText("电话会议");

		TextView groups_titlebar_right_text = findViewById(R.id.groups_titlebar_right_text);
		groups_titlebar_right_text.setText("发起新会议");


	}
	
	@Override
    public void onUserChanged(boolean userChanged) {
    	
    }
}
