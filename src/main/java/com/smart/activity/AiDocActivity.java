/*
 * Shows a fixed list of example phrases grouped under section headings, titled "示例", with a footer
 * view below the list. Entries with a non-empty type such as "folder" render as bold grey
 * headings, and entries with an empty type render as quoted examples. The back button in the title
 * bar finishes the activity.
 */
package com.smart.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.content.docContent;

import java.util.ArrayList;

public class AiDocActivity extends GroupsBaseActivity{

	/// Widgets
	private ListView docList;
	/**
	 * Entries are rendered in insertion order, so each heading must be added before the examples
	 * that belong under it.
	 */
	private ArrayList<docContent> docs = new ArrayList<docContent>();
	/// Title Bar
	private TextView leftText; // title bar 左侧按钮的文字
	private LinearLayout middleBtn; // title bar 中间按钮
	private LinearLayout leftBtn; // title bar 左侧按钮
	private LinearLayout rightBtn; // title bar 右侧按钮
	private ImageView leftArrow; // title bar 如果是返回按钮，显示“返回”这个文字前面的箭头
	private TextView middleText; // title bar 中间按钮上面的文字
	private TextView rightText; // title bar 右侧按钮上面的文字
	private LinearLayout bottomDivider; // title bar 底部分隔线
	private RelativeLayout titlebarRoot; 
	
	@Override
	public void onUserChanged(boolean newLogin) {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_ai_doc);
		restoreConnection();	
		initTitleBar();
	}
	
	private void restoreConnection(){
		// A type of "folder" makes an entry a heading; "" makes it an example line.
		docs.add(new docContent("个人类","folder"));
		docs.add(new docContent("我今天有哪些待办事项",""));
		docs.add(new docContent("我的项目",""));
		docs.add(new docContent("我的客户",""));
		docs.add(new docContent("提醒我明天下午3点开会",""));
		docs.add(new docContent("新建任务",""));
		
		docs.add(new docContent("沟通类","folder"));
		docs.add(new docContent("发消息给李大伟",""));
		docs.add(new docContent("打电话给李大伟",""));
		docs.add(new docContent("告诉李大伟到我办公室来一趟",""));	
		
		docs.add(new docContent("查询类","folder"));
		docs.add(new docContent("看看李大伟的工作记录",""));
		docs.add(new docContent("产品部有哪些人",""));	
		docs.add(new docContent("查看产品部的任务",""));	
		docs.add(new docContent("李大伟的客户",""));	
		
		docs.add(new docContent("功能类","folder"));
		docs.add(new docContent("添加成员",""));
		docs.add(new docContent("修改密码",""));
		docs.add(new docContent("设置",""));	
		
		docList = (ListView)findViewById(R.id.doc_list);
		// The footer is added before setAdapter, an order that ListView requires on older platform
		// versions.
		addFooterView(docList);
		docList.setAdapter(new DocAdapter());
	}
	
	private void addFooterView(ListView listView){
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.footview_ai_doc, null);
		listView.addFooterView(v);
	}

	
	/**
	 * Only the left button gets a click listener, and it finishes the activity; the right button
	 * is hidden.
	 */
	private void initTitleBar(){
    	leftArrow	= (ImageView)findViewById(R.id.groups_titlebar_left_arrow);
    	leftText	= (TextView)findViewById(R.id.groups_titlebar_left_text);
    	leftBtn		= (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
    	middleText	= (TextView)findViewById(R.id.groups_titlebar_middle_text);
    	middleBtn	= (LinearLayout)findViewById(R.id.groups_titlebar_middle_btn);
    	rightText	= (TextView)findViewById(R.id.groups_titlebar_right_text);
    	rightBtn	= (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
    	bottomDivider = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
    	titlebarRoot = (RelativeLayout)findViewById(R.id.groups_titlebar_root);
    	leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    	leftText.setText("示例");
    	rightBtn.setVisibility(View.GONE);    	

    }
	
	
	private class DocAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Counts only the docs entries; the ListView accounts for the footer itself.
			return docs.size();
		}

		@Override
		public Object getItem(int pos) {
			return docs.get(pos);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Recycled rows reuse their ViewHolder from the tag, so findViewById runs only when a
			// row is first inflated.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listarray_ai_doc_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.example);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			docContent doc = (docContent) getItem(position);
			// Any non-empty type counts as a heading, not just "folder". Example: ("个人类",
			// "folder") shows as bold 14dp grey text, while ("我的项目", "") shows as “我的项目” in 12dp
			// darker text.
			if (!doc.getType().equals(""))
			{
				// Both branches set text, colour, typeface and size, so a recycled row never keeps
				// the other branch's styling.
				holder.title.setText(doc.getTitle());
				holder.title.setTextColor(0xFF999999);			
				holder.title.setTypeface(Typeface.DEFAULT_BOLD);
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			}else
			{
				holder.title.setText("“" + doc.getTitle() + "”");	
				holder.title.setTextColor(0xFF333333);
				holder.title.setTypeface(Typeface.DEFAULT);
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
			}			
			return convertView;
		}
			
		private class ViewHolder{
			TextView title;
		}	  
	}
}
