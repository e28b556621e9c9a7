/*
 * Shows a pick list of sale phases and hands the tapped one back to the launching screen. onCreate
 * reads the INTENT_PHASE_NEED_MISS_KEY flag, then restoreConnection wires the title bar and asks
 * ConfigLoadTask.loadCached for the TYPE_PHASE config. On success the callback fills the shared
 * phases list, optionally appends a lost-opportunity entry, and only then attaches PhaseAdapter,
 * which reads phases directly. A tap returns the chosen SaleStep under INTENT_PHASE_NAME_KEY with
 * RESULT_OK and closes the screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.content.SaleStepContent.SaleStep;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.request.ConfigLoadTask;

import java.io.Serializable;
import java.util.ArrayList;

public class CrmChoosePhaseActivity extends GroupsBaseActivity
{
	private TextView titleText;
	private LinearLayout backButton;
	private ListView phaseList;
	
	private ArrayList<SaleStep> phases = new ArrayList<SaleStep>(); 
	private PhaseAdapter adapter = null;
	
	/**
	 * When true, a successful load appends an extra entry with key 机会流失 and an empty value after
	 * the configured phases.
	 */
	private boolean needMissPhase = false;
	
    @Override
    public void onUserChanged(boolean yes)
    {
       
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);      
        // Read before restoreConnection starts the load, because the load callback checks this
        // flag.
        needMissPhase = this.getIntent().getBooleanExtra("INTENT_PHASE_NEED_MISS_KEY", false);
        setContentView(R.layout.activity_crm_choose_sales_opportunity_phase);
        restoreConnection();      
    }
    
    private void restoreConnection()
    {
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("选择阶段");
							
		backButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});	
        
        phaseList = (ListView)findViewById(R.id.sales_opportunity_phase_list);
        adapter = new PhaseAdapter();
        
        // On failure nothing is cleared or attached, so the list stays empty and the user can only
        // go back.
        ConfigLoadTask.loadCached(ConfigLoadTask.TYPE_PHASE, new ConfigLoadTask.ResultCallback()
        {		
			@Override
			public void onResult(boolean success, Object config)
			{
				if(success)
				{
					ArrayList<SaleStep> phaseResult = (ArrayList<SaleStep>) config;
					// Clearing before addAll makes a repeated callback replace the entries instead
					// of duplicating them.
					phases.clear();
					phases.addAll(phaseResult);
					// optional extra entry for a lost opportunity
				    if(needMissPhase)
				    {
				    	SaleStep missPhase = new SaleStep();
				    	missPhase.setKey("机会流失");
				    	// The empty value makes getView show no percentage for this entry.
				    	missPhase.setValue("");
				    	phases.add(missPhase);
				    }
					
					// The adapter is attached only after phases holds data, so the list never
					// binds before a successful load.
					phaseList.setAdapter(adapter);
								
				}
			}
		});
    }
    
	public class PhaseAdapter extends KeyedBaseAdapter
	{
		@Override
		public int getCount()
		{
			return phases == null ? 0 : phases.size();
		}

		@Override
		public Object getItem(int position)
		{
			return phases == null ? null : phases.get(position);
		}

		@Override
		public long getItemId(int position)
		{	
			// Every row reports id 0, so rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A fresh row inflates the layout and caches its three views in a holder stored as the
			// row's tag; a recycled row gets the holder back from the tag.
			PhaseViewHolder holder = null;
			if(convertView == null)
			{
				holder = new PhaseViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listarray_choose_sales_opportunity_phase,null);
				
				holder.phaseText = (TextView)convertView.findViewById(R.id.phase_text);
				holder.phasePercent = (TextView)convertView.findViewById(R.id.phase_percent);
				holder.itemRoot = (RelativeLayout)convertView.findViewById(R.id.phase_item_root);
				convertView.setTag(holder);

			}
			else
			{
				holder = (PhaseViewHolder)convertView.getTag();
			}
			// The listener is set on every bind, not just at inflate, so a recycled row reports
			// its current position rather than the one it was created for.
			holder.itemRoot.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					// The SaleStep is cast to Serializable to travel as an extra, so SaleStep must
					// implement Serializable or this cast throws at tap time.
					intent.putExtra("INTENT_PHASE_NAME_KEY",(Serializable)phases.get(position));
					CrmChoosePhaseActivity.this.setResult(Activity.RESULT_OK, intent);
					finish();				
				}
			});
			holder.phaseText.setText(phases.get(position).getKey());
			// An empty value shows no percentage; otherwise "%" is appended, so a value "30"
			// displays as "30%".
			if(phases.get(position).getValue().equals(""))
			{
				holder.phasePercent.setText("");
			}
			else
			{
				holder.phasePercent.setText(phases.get(position).getValue()+"%");
			}
			return convertView;
		}
		
		public class PhaseViewHolder
		{
			private TextView phaseText;
			private TextView phasePercent;
			private RelativeLayout itemRoot;
		}
	}     
}
