/*
 * Runs one search tab that matches a keyword against group users, groups and phone contacts and
 * lists the hits in one mixed list. The host passes the first keyword through bindData, and
 * onResume or setEditMode(false) starts a search. search discards old results, cancels any pending
 * ContactSearchTask and starts a new one on BaseRequest.executor. That task loads the three source
 * lists once, filters them with filterContacts in the background, then stores the hits in the
 * shared results field, which ContactSearchAdapter reads. A null results means nothing has been
 * searched yet, while an empty list means a search found nothing and shows the hint.
 */
package com.smart.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.activity.SearchActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AddMemberTask;
import com.smart.base.CommonUtils;
import com.smart.base.ContactLoader;
import com.smart.base.ContactLoader.Contact;
import com.smart.base.DefaultBitmaps;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadingView;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class ContactSearchFragment extends SearchActivity.SearchPageBaseImpl {
	
	private LayoutInflater inflater = null;
	/**
	 * Null until a search completes and reset to null by search and setEditMode; the adapter shows
	 * zero rows while it is null.
	 */
	private ArrayList<Object> results = null;
	private ContactSearchAdapter adapter;
	private LoadingView loadingView;
	private RelativeLayout initRoot;
	private ListView listView;
	private TextView resultHint;
	private String keyword;
	/**
	 * Non-null from the start of a search until its onPostExecute clears it.
	 */
	private ContactSearchTask searchTask = null;
	/**
	 * These three source lists are loaded on the first search and reused for every later keyword
	 * while the fragment lives.
	 */
	private ArrayList<GroupUser> groupUsers = null;
	private ArrayList<Contact> contacts = null;
	private ArrayList<GroupInfo> groups = null;
	
	@Override
	public void bindData(GroupsBaseActivity mActivity, Object callBack,
			int position, TabFragmentAdapter tabAdapter) {
		super.bindFragment(mActivity, position, tabAdapter);
		// callBack must be a String here, or the cast throws ClassCastException.
		keyword = (String) (callBack);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A resume only searches when this tab is the host's selected index; resetting the index
		// keeps later resumes of other tabs from matching it.
		if (hostActivity.getSelectedIndex() == position) {
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void search(String k) {
		
		this.keyword = k;
		
		// Clearing results before notifyDataSetChanged below empties the list at once, so stale
		// hits are not shown under the new keyword.
		results = null;
		
		if (searchTask != null) {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the loading view
			// is hidden and the initial layout restored here.
			searchTask.cancel(true);
			loadingView.setVisibility(View.INVISIBLE);
			initRoot.setVisibility(View.VISIBLE);
		}
		
		adapter.notifyDataSetChanged();
		
		// An empty keyword leaves results null and starts no task, so the list stays empty and the
		// hint is not shown.
		if (!keyword.equals("")) {
			searchTask = new ContactSearchTask();
			searchTask.executeOnExecutor(BaseRequest.executor);
		}
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.page_search, container, false);
		bindViews(view);
		
		// The adapter outlives view recreation, so a rebuilt list view shows the same results
		// without searching again.
		if (adapter == null) {
			adapter = new ContactSearchAdapter();
		}
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		return view;
	}
	
	@Override
	public void onDestroyView () {
		
		super.onDestroyView();
	}
	
	@Override
	public void setEditMode(boolean editMode) {
		
		// On leaving edit mode, a keyword from the host's restoreConnection() that differs from
		// the last one drops the old results and becomes the new keyword.
		if (!editMode && !((SearchActivity) hostActivity).restoreConnection().equals(keyword)) {
			
			results = null;
			
			keyword = ((SearchActivity) hostActivity).restoreConnection();
		}
		
		// For example, after a search for "an" with the host now holding "ann", results was nulled
		// above and "ann" is searched; with the same keyword and results present, only the hint is
		// refreshed.
		if (!editMode && results == null) {
			search(keyword);
		} else if (results != null) {
			updateEmptyHint();
		}
	}
	
	private void bindViews(View view) {
		
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);
		initRoot = (RelativeLayout) view.findViewById(R.id.page_search_init_root);
		listView = (ListView) view.findViewById(R.id.page_search_list);
		resultHint = (TextView) view.findViewById(R.id.page_search_result_hint);
	}

	
	private void loadSourceData() {
		
		if (groupUsers == null) {
			// groupUsers holds the list returned by the manager, while groups is filled into a
			// fresh list.
			groupUsers = ChatDataManager.getInstance().getAllGroupUsers();
		}
		
		if (groups == null) {
			groups = new ArrayList<GroupInfo>();
			groups.addAll(ChatDataManager.getInstance().getAllGroups());
		}

		if (contacts == null) {
			contacts = new ContactLoader(hostActivity).queryContacts();
		}
	}

	private void updateEmptyHint() {
		
		// Null results hide the hint too, so it appears only after a search that found nothing.
		if (results != null && results.size() == 0) {
			resultHint.setVisibility(View.VISIBLE);
		} else {
			resultHint.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Filters the loaded group users, groups and contacts by keyword.
	 */
	public ArrayList<Object> filterContacts(String keyword) {
		
		// This local list shadows the results field; filtering never touches the field, and the
		// task copies the returned list into it.
		ArrayList<Object> results = new ArrayList<Object>();
		
		// An empty keyword returns an empty list without scanning any source.
		if (!keyword.equals("")) {
			
			/* search group users */
			if (groupUsers != null) {
				for (GroupUser user : groupUsers) {
					// Matching is a case-insensitive substring test on nickname or name hint, so
					// keyword "LI" matches nickname "Alice"; hits come in the order group users,
					// then groups, then contacts.
					if (user.getNickname().toLowerCase().contains(keyword.toLowerCase()) ||
							user.getName_hint().toLowerCase().contains(keyword.toLowerCase())) {
						results.add(user);
					}
				}
			}
			
			/* search group */
			if (groups != null) {
				for (GroupInfo group : groups) {
					if (group.getGroup_name().toLowerCase().contains(keyword.toLowerCase())) {
						results.add(group);
					}
				}
			}
			
			/* search contact */
			if (contacts != null) {
				
				// A contact matches on its name, or else on one fallback value: its first phone if
				// it has any phone, else its first email; a contact with phones is never matched
				// by its email.
				for (Contact contact : contacts) {
					if (contact.getName().toLowerCase().contains(keyword.toLowerCase())) {
						results.add(contact);
					} else {
						// With neither phones nor emails, n stays empty and cannot contain the
						// non-empty keyword, so such a contact matches only by name.
						String n = "";
						
						if (contact.getPhones() != null && !contact.getPhones().isEmpty()) {
							n = contact.getPhones().get(0);
						} else if (contact.getEmails() != null && !contact.getEmails().isEmpty()) {
							n = contact.getEmails().get(0);
						}
						
						if (n.toLowerCase().contains(keyword.toLowerCase())) {
							results.add(contact);
						}
						
					}
				}
			}
				
			
		}
		
		return results;
	}
	
	// adapter
	public class ContactSearchAdapter extends KeyedBaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			// Every method here reads the fragment's shared results, so a refresh after results
			// changes redraws the whole list.
			return results == null ? 0 : results.size();
		}

		@Override
		public Object getItem(int pos) {
			return results.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			ContactViewHolder contactViewHolder = null;
			// Rows are recycled: a new row is inflated and its views cached in a ContactViewHolder
			// tag, and a reused row takes its holder from the tag.
			if (convertView == null) {
				
				convertView = hostActivity.getLayoutInflater().inflate(R.layout.contact_listarry, null);
				contactViewHolder = new ContactViewHolder();
				contactViewHolder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
				contactViewHolder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
				contactViewHolder.infoView = (TextView) convertView.findViewById(R.id.contact_info);
				contactViewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
				contactViewHolder.inviteButton = (TextView) convertView.findViewById(R.id.contact_invite_btn);
				contactViewHolder.deleteButton = (RelativeLayout) convertView.findViewById(R.id.contact_del_btn);
				contactViewHolder.settingButton = (RelativeLayout) convertView.findViewById(R.id.contact_setting_btn);
				convertView.setTag(contactViewHolder);
				
			} else {
				contactViewHolder = (ContactViewHolder) convertView.getTag();
			}
			
			// A recycled row may still show a previous item's buttons, so these are hidden on
			// every bind and shown again only by the branch that needs them.
			contactViewHolder.selectIcon.setVisibility(View.GONE);
			contactViewHolder.inviteButton.setVisibility(View.GONE);
			contactViewHolder.settingButton.setVisibility(View.GONE);
	
			Object obj = getItem(pos);
			put(contactViewHolder, obj);
				
			if (obj instanceof GroupInfo) {  // group
				
				final GroupInfo g = (GroupInfo)obj;
				
				contactViewHolder.nameView.setText(g.getGroup_name());
				
				// The info line joins the creator's nickname and the member count.
				String info = g.getCreator_nickname()+"创建,"+"共"+g.getPerson_num()+"人";
				
				contactViewHolder.infoView.setVisibility(View.VISIBLE);
				contactViewHolder.infoView.setText(info);
				
				ImageLoader.getInstance().displayImage(g.getGroup_pic(), contactViewHolder.avatar, DefaultBitmaps.getGroupDefaultHead(), hostActivity.resourceHolder);
				contactViewHolder.deleteButton.setOnClickListener(null);
				contactViewHolder.settingButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				
			} else if (obj instanceof GroupUser) {  // group user
				
				final GroupUser user = (GroupUser)obj;
				String n = user.getNickname();
				// A non-empty name hint is added in parentheses, so nickname "Tom" with hint "Dev"
				// shows "Tom(Dev)".
				if (!user.getName_hint().equals("")) {
					n += "(" + user.getName_hint() + ")";
				}
				contactViewHolder.nameView.setText(n);
				// Group users hide the info line, though its text is still set to the group hint.
				contactViewHolder.infoView.setVisibility(View.GONE);
				contactViewHolder.infoView.setText(user.getGroup_hint());
				
				// display image
				ImageLoader.getInstance().displayImage(user.getAvatar(), contactViewHolder.avatar, DefaultBitmaps.getTransparent(), hostActivity.resourceHolder);
			
			} else if (obj instanceof Contact) {  // contact
				
				contactViewHolder.deleteButton.setOnClickListener(null);
				final Contact contact = (Contact) getItem(pos);
				contactViewHolder.nameView.setText(contact.getName());
				// phone takes the same value shown in infoView, the first phone or else the first
				// email, and is the address passed to AddMemberTask when inviting.
				String phone ="";
				if (contact.getPhones() != null && !contact.getPhones().isEmpty()) {
					contactViewHolder.infoView.setText((CharSequence) contact.getPhones().get(0));
					phone = contact.getPhones().get(0);
				} else if (contact.getEmails() != null && !contact.getEmails().isEmpty()) {
					contactViewHolder.infoView.setText((CharSequence) contact.getEmails().get(0));
					phone = contact.getEmails().get(0);
				} else {
					contactViewHolder.infoView.setText("");
				}

				contactViewHolder.infoView.setVisibility(View.VISIBLE);
				// Contacts always get the transparent bitmap instead of a loaded avatar.
				contactViewHolder.avatar.setImageBitmap(DefaultBitmaps.getTransparent());
				contactViewHolder.inviteButton.setVisibility(View.VISIBLE);
				
				// A selected contact counts as already invited: the button reads "invited", is
				// grey and does nothing when clicked.
				if (contact.isSelected()) {
					
					contactViewHolder.inviteButton.setText("已邀请");
					contactViewHolder.inviteButton.setOnClickListener(new CommonUtils.NoOpClickListener());
					contactViewHolder.inviteButton.setBackgroundResource(R.drawable.gray_dark_btn_nor);
					
				} else {
					
					contactViewHolder.inviteButton.setText("邀请");
					// The value is copied to a final local so the anonymous click listener can
					// capture it.
					final String p = phone;
					contactViewHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							AddMemberTask task = new AddMemberTask(hostActivity, 
									UserSession.getCompanyId(), null,
									new AddMemberTask.AddMemberListener() {
										@Override
										public void onSuccess(Object object) {
											// Only a successful invite marks the contact selected,
											// and the redraw switches its row to the invited
											// state; a failure leaves the row unchanged.
											contact.setSelected(true);
											adapter.notifyDataSetChanged();
										}
										@Override
										public void onFailure(Object object) {	
										}
							});
							
							// The member is queued with addMember first, and submit then sends the
							// request.
							task.addMember(p, contact.getName(), "");
							task.submit();
						}
					});
					contactViewHolder.inviteButton.setBackgroundResource(R.drawable.groups_green_bt);
				} 
			}
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// open group setting or group user profile
			Object obj = getItem(position);
			
			// A row click opens group settings for a group and the profile for a group user;
			// contact rows do nothing here and are handled by their invite button.
			if (obj instanceof GroupInfo) {
				GroupInfo group = (GroupInfo)obj;
				ActivityNavigator.startGroupSetting(hostActivity, group.getGroup_id());
			} else if (obj instanceof GroupUser) {
				GroupUser user = (GroupUser)obj;
				ActivityNavigator.startUserInfo(hostActivity, user);
			}
		}
		
		public class ContactViewHolder {
		    
			ImageView avatar;
		    
		    TextView nameView;
		    
		    TextView infoView;
		    
		    ImageView selectIcon;
		    
		    TextView inviteButton;
		    
		    RelativeLayout deleteButton;
		    
		    RelativeLayout settingButton;
		}
	}
	
   public class ContactSearchTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Hits are kept on the task and copied to the fragment in onPostExecute on the main
		 * thread.
		 */
		private ArrayList<Object> results;

		@Override
		protected Void doInBackground(Void... params) {
			
			// Loading and filtering both run off the main thread, including the first contacts
			// query.
			loadSourceData();
			results = filterContacts(keyword);
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			initRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing the reference marks that no search is pending.
			searchTask = null;
			
			loadingView.setVisibility(View.INVISIBLE);
			initRoot.setVisibility(View.VISIBLE);
			
			if (results != null) {
				ContactSearchFragment.this.results = results;
			}
			
			updateEmptyHint();
			adapter.notifyDataSetChanged();
		}
	}

}
