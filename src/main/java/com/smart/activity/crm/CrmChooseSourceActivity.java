/*
 * Shows a pick list of opportunity sources as plain strings and returns the tapped one.
 * restoreConnection wires the title bar, then ConfigLoadTask.loadCached fetches the TYPE_SOURCE
 * config. A successful callback replaces the shared sources list and only then attaches
 * SourceAdapter, which reads that list directly. A tap puts the string under
 * INTENT_SOURCE_NAME_KEY, sets RESULT_OK and closes the screen.
 */
package com.smart.activity.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.request.ConfigLoadTask;

import java.util.ArrayList;

public class CrmChooseSourceActivity extends GroupsBaseActivity
{
	private TextView titleText;
	private LinearLayout backButton;
	private ListView sourceList;
	
	private ArrayList<String> sources = new ArrayList<String>(); 
	private SourceAdapter adapter = null;
		
    @Override
    public void onUserChanged(boolean yes)
    {
       
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_choose_sales_opportunity_source);
        restoreConnection();      
    }
    
    private void restoreConnection()
    {
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("选择来源");
							
		backButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});	
        
        sourceList = (ListView)findViewById(R.id.sales_opportunity_source_list);
        adapter = new SourceAdapter();
        
        // A failed load leaves the list without an adapter, so nothing is shown.
        ConfigLoadTask.loadCached(ConfigLoadTask.TYPE_SOURCE, new ConfigLoadTask.ResultCallback()
        {		
			@Override
			public void onResult(boolean success, Object config)
			{
				if(success)
				{
					ArrayList<String> sourceResult = (ArrayList<String>) config;
					// Clearing first keeps a repeated callback from doubling the entries.
					sources.clear();
					sources.addAll(sourceResult);
					
					// Attaching here, after the data is copied, means the adapter never binds
					// against an unloaded list.
					sourceList.setAdapter(adapter);
				}
			}
		});
    }
    
	public class SourceAdapter extends KeyedBaseAdapter
	{
		@Override
		public int getCount()
		{
			return sources == null ? 0 : sources.size();
		}

		@Override
		public Object getItem(int position)
		{
			return sources == null ? null : sources.get(position);
		}

		@Override
		public long getItemId(int position)
		{	
			// All rows share id 0; only the position identifies a source.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// New rows inflate and cache their views in a holder tagged on the row; recycled rows
			// reuse that holder.
			SourceViewHolder holder = null;
			if(convertView == null)
			{
				holder = new SourceViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listarray_choose_sales_opportunity_source,null);
				
				holder.sourceText = (TextView)convertView.findViewById(R.id.source_text);
				holder.sourceItemRoot = (LinearLayout)convertView.findViewById(R.id.source_item_root);
				convertView.setTag(holder);

			}
			else
			{
				holder = (SourceViewHolder)convertView.getTag();
			}
			// Re-registered on each bind so a recycled row returns the source at its current
			// position.
			holder.sourceItemRoot.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					// The caller reads this back with getStringExtra under the same key.
					intent.putExtra("INTENT_SOURCE_NAME_KEY",sources.get(position));
					CrmChooseSourceActivity.this.setResult(Activity.RESULT_OK, intent);
					finish();				
				}
				
			});
			holder.sourceText.setText(sources.get(position));		
			return convertView;
		}
		
		public class SourceViewHolder
		{
			private TextView sourceText;
			private LinearLayout sourceItemRoot;
		}
	}
        
}
