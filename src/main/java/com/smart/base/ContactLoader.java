/*
 * Reads the device address book through the contacts provider, merges phone and email rows into
 * one Contact per contact id, and sorts them by a first-character key built with PinyinUtil.
 * getSplitContacts flattens that list into one Contact per valid email or phone.
 * getChangedContacts keeps only contacts whose provider version exceeds the version stored in a
 * serialized cache file, and saveVersionCache merges new versions into that file. queryContacts
 * rebuilds the contacts list and indexById map on every call, so each query starts from empty
 * state.
 */
package com.smart.base;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.solmevia.utility.StringValidator;
import com.segment.util.CharUtil;
import com.smart.content.ContactVersion;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 *  通讯录，联系人加载类
 *  
 */
public class ContactLoader{
	private Context context;
	/**
	 * Set to Build.VERSION.SDK_INT; queryContacts uses it to choose between the sort-key
	 * projection and the older display-name ordering.
	 */
	private int sdkVersion = 0;
	/**
	 * Maps a provider contact id to its position in contacts while a query runs, so later phone
	 * and email rows of the same contact extend the first Contact instead of creating another; it
	 * is cleared at the start of a query and again before sorting.
	 */
	private Map<String, Integer> indexById = new HashMap<String, Integer>();
	private ArrayList<Contact> contacts;
		
	public ContactLoader(Context context){		
		this.context = context;
		try {
			sdkVersion =Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}			
	}		

	/**
	 * 获取拆分后的通讯录
	 * @return
	 */
	public ArrayList<Contact> getSplitContacts(){
		// Example: a contact with two emails, one of them valid, and one valid phone yields two
		// entries, each carrying the name and sort key but only one address; a source contact's
		// emails are emitted before its phones.
		ArrayList<Contact> dbContacts = queryContacts();
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		// A null query result, from an empty address book or an exception, becomes an empty list
		// here rather than null.
		if(dbContacts == null) return contacts;
		for (Contact c : dbContacts) {
			if(c.getEmails() != null && !c.getEmails().isEmpty()){
				for (String email : c.getEmails()) {
					if(StringValidator.isEmail(email)){
						Contact cc = new Contact();
						cc.setName(c.getName());
						cc.setSortKey(c.getSortKey());
						ArrayList<String> ems = new ArrayList<String>();
						ems.add(email);
						cc.setEmails(ems);
						contacts.add(cc);
					}
				}
			} 
			if(c.getPhones() != null && !c.getPhones().isEmpty()){
				for (String phone : c.getPhones()) {
					if(StringValidator.matchesPattern(phone)){
						Contact cc = new Contact();
						cc.setName(c.getName());
						cc.setSortKey(c.getSortKey());
						ArrayList<String> ppo = new ArrayList<String>();
						ppo.add(phone);
						cc.setPhones(ppo);
						contacts.add(cc);
					}
				}
			}
		}
		return contacts;
	}
	
	/**
	 * 查询手机所有通讯录联系人
	 * @return
	 */
	public ArrayList<Contact> queryContacts() {
		contacts = new ArrayList<Contact>();
		indexById.clear();
		Cursor phoneCursor = null, emailCursor = null;
		String[] phoneProjection = null; 
		String[] emailProjection = null; 
		String basePhoneData = ""; 
		String baseEmailData = ""; 
		String basePhoneSort = "";
		String baseEmailSort = "";
		try {
			int phoneDataIndex; 
			int phoneNameIndex; 
			int emailDataIndex; 
			int emailNameIndex; 
			 
			ContentResolver cr = context.getContentResolver();
	        // Above level 7 the query asks for SORT_KEY_PRIMARY and orders by
	        // SORT_KEY_ALTERNATIVE; older levels order by display name with localized collation,
	        // and both request the "version" column by its literal name.
	        if(sdkVersion > 7){
	    		phoneProjection = new String[] {  
						Phone.DATA1, Phone.DISPLAY_NAME, "version", Phone.CONTACT_ID, Contacts.SORT_KEY_PRIMARY
				}; 
	    		basePhoneData = Phone.DATA1; 
	    		phoneCursor = cr.query(Phone.CONTENT_URI, phoneProjection, null, null, Contacts.SORT_KEY_ALTERNATIVE);
				
	    		emailProjection = new String[] {
						Email.DATA1, Email.DISPLAY_NAME, "version", Email.CONTACT_ID, Contacts.SORT_KEY_PRIMARY
				}; 
	    		baseEmailData = Email.DATA1; 
	    		emailCursor = cr.query(Email.CONTENT_URI, emailProjection, null, null, Contacts.SORT_KEY_ALTERNATIVE);
	              
	        }else{
	        	phoneProjection = new String[] {  
						Phone.NUMBER, Phone.DISPLAY_NAME, "version", Phone.CONTACT_ID
				}; 
				basePhoneData = Phone.NUMBER; 
				basePhoneSort = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"; 
				phoneCursor = cr.query(Phone.CONTENT_URI, phoneProjection, null, null, basePhoneSort);
				
				emailProjection = new String[] {
						Email.DATA, Email.DISPLAY_NAME, "version", Email.CONTACT_ID
				}; 
				baseEmailData = Email.DATA; 
				baseEmailSort = Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC"; 
				emailCursor = cr.query(Email.CONTENT_URI, emailProjection, null, null, baseEmailSort);
	        }
			
			// If neither cursor exists with rows, both are closed and null is returned, not an
			// empty list.
			if ((phoneCursor != null && phoneCursor.getCount() != 0) || (emailCursor != null && emailCursor.getCount() != 0)) {
				phoneNameIndex = phoneCursor != null ? phoneCursor.getColumnIndex(Phone.DISPLAY_NAME) : -1; 
				phoneDataIndex = phoneCursor != null ? phoneCursor.getColumnIndex(basePhoneData) : -1; 
				emailNameIndex = emailCursor != null ? emailCursor.getColumnIndex(Email.DISPLAY_NAME) : -1; 
				emailDataIndex = emailCursor != null ? emailCursor.getColumnIndex(baseEmailData) : -1;  
				while (phoneCursor != null && phoneCursor.moveToNext()) {										
					Contact contact = new Contact();
					contact.setName(phoneCursor.getString(phoneNameIndex));
					// Rows without a name are skipped before any other field is read.
					if(contact.getName() == null || contact.getName().equals("")) continue;
					// Only the first character of the name feeds the key, so contacts whose names
					// share a first character share a sort key.
					String sortKey=contact.getName().substring(0,1);
					sortKey=PinyinUtil.toPinyin(sortKey);
					sortKey=sortKey.toUpperCase();
					contact.setSortKey(sortKey);
					contact.setVersion(phoneCursor.getInt(phoneCursor.getColumnIndex("version")));
					contact.setContactId(phoneCursor.getString(phoneCursor.getColumnIndex(Phone.CONTACT_ID)));
					String phone = phoneCursor.getString(phoneDataIndex);	
					// A blank number skips the row, so a contact whose phone rows are all blank
					// can only enter the list through the email loop.
					if(phone == null || phone.equals("")) continue;
					// Cleaning example: "+86 123-456" loses "+86", then its spaces and dashes,
					// leaving "123456"; replace removes every "+86" once the number starts with
					// it.
					if(phone.startsWith("+86")) phone = phone.replace("+86", "");
					phone = phone.replace(" ", "");
					phone = phone.replace("-", "");
					if(contact.getPhones() == null) contact.setPhones(new ArrayList<String>());
					contact.getPhones().add(phone);
					if(contact.getPhones() != null && contact.getPhones().size() > 0){
						// The first row of a contact id stores that Contact and its index; later
						// rows only add their number to it, so name, version and sort key come
						// from the first row.
						if(indexById.get(contact.getContactId()) == null){//新的联系人
							indexById.put(contact.getContactId(), contacts.size());
							contacts.add(contact);
						}else{//同一联系人的其他号码
							int index = indexById.get(contact.getContactId());
							contacts.get(index).getPhones().add(contact.getPhones().get(0));
						}
					}		
				}
				if(phoneCursor != null) phoneCursor.close();
				while (emailCursor != null && emailCursor.moveToNext()) {
					Contact contact = new Contact();	
					String email = emailCursor.getString(emailDataIndex);
					contact.setName(emailCursor.getString(emailNameIndex));
					contact.setVersion(emailCursor.getInt(emailCursor.getColumnIndex("version")));
					contact.setContactId(emailCursor.getString(emailCursor.getColumnIndex(Email.CONTACT_ID)));
					if(contact.getName() == null || contact.getName().equals("")) continue;
					// Emails of a contact already found through phones are attached to it;
					// otherwise a new Contact is added only when it has a non-empty email, and
					// because such contacts are never put into indexById, an email-only contact
					// with two email rows yields two Contacts.
					if(indexById.get(contact.getContactId()) != null && email != null && !email.equals("")){
						int index = indexById.get(contact.getContactId());
						if(contacts.get(index).getEmails() == null) contacts.get(index).setEmails(new ArrayList<String>());
						contacts.get(index).getEmails().add(email);
					}else{
						String sortKey=contact.getName().substring(0,1);
						sortKey=PinyinUtil.toPinyin(sortKey);
						sortKey=sortKey.toUpperCase();
						contact.setSortKey(sortKey);
						if(email != null && !email.equals("")){							
							contact.setEmails(new ArrayList<String>());
							contact.getEmails().add(email);
						}
						if(contact.getEmails() != null && contact.getEmails().size() > 0){
							contacts.add(contact);
						}
					}
				}
				if(emailCursor != null) emailCursor.close();
			}else{
				if(phoneCursor!=null)phoneCursor.close();
				if(emailCursor!=null)emailCursor.close();
				return null;
			}
			// Cleared before sorting because sorting moves entries and the stored positions would
			// no longer match.
			indexById.clear();
			ContactComparator comparator=new ContactComparator();
			Collections.sort(contacts, comparator);
		} catch (Exception e) {
			e.printStackTrace();
			if(phoneCursor != null && !phoneCursor.isClosed()) phoneCursor.close();
			if(emailCursor != null && !emailCursor.isClosed()) emailCursor.close();
			return null;
		}
		return contacts;
	}
	
	/**
	 * Compares lower-cased sort keys: two numeric keys compare by integer value, and a numeric key
	 * sorts before any other. Otherwise a key whose first character is not a letter per
	 * CharUtil.isLetter sorts before a letter key, two letter keys compare lexicographically, and
	 * two non-letter keys compare equal. So the order runs digits, then symbols, then letters.
	 * Keys must be non-null and non-empty because charAt(0) is read.
	 */
	private class ContactComparator implements Comparator{		
		private Collator collator;
		
		public ContactComparator() {
			super();
			collator = Collator.getInstance();
		}

		@Override
		public int compare(Object arg0, Object arg1) {	
			String key1=((Contact)arg0).sortKey.toLowerCase();
			String key2=((Contact)arg1).sortKey.toLowerCase();
			if(CommonUtils.isNumeric(key1)&&CommonUtils.isNumeric(key2)){
				// Equal strings such as "7" and "07" both parse to 7 and compare as equal.
				int x=CommonUtils.parseIntOrDefault(key1,0);
				int y=CommonUtils.parseIntOrDefault(key2,0);
				if(x==y)return 0;
				else if(x>y){
					return 1;
				}
				else {
					return -1;
				}				
			}else if(CommonUtils.isNumeric(key1)){
				return -1;
			}else if(CommonUtils.isNumeric(key2)){
				return 1;
			}else{			
				if(CharUtil.isLetter(key1.charAt(0))||CharUtil.isLetter(key2.charAt(0))){
					if(!CharUtil.isLetter(key1.charAt(0))){
						return -1;
					}
					else if(!CharUtil.isLetter(key2.charAt(0))){									
						return 1;
					}else{
						return key1.compareTo(key2);
					}
				}
				return 0;
			}
		}				
	}

	
	
	/**
	 * 获取本地通讯录版本
	 * @return
	 */
	public HashMap<String, Integer> getVersionMap(){
		// A missing or unreadable cache file yields an empty map, so every contact then counts as
		// changed.
		ArrayList<ContactVersion> versions = readVersionCache();
		HashMap<String, Integer> localVersionMap = new HashMap<String, Integer>();	
		if(versions!=null){
			for (int i = 0; i < versions.size(); i++) {
				localVersionMap.put(versions.get(i).getId(), versions.get(i).getVersion());
			}
		}		
		return localVersionMap;
	}
	
	/**
	 * 获取通讯录有变化的联系人
	 * @return
	 */
	public ArrayList<Contact> getChangedContacts(){
		ArrayList<Contact> contacts = queryContacts();
		ArrayList<Contact> changedContacts = new ArrayList<Contact>();
		HashMap<String, Integer> localVersionMap = getVersionMap();
		// Returns null for a failed or empty query, while an empty list means nothing changed
		// since the cached versions.
		if(contacts == null) return null;
		for(Contact contact : contacts){
			Object versionObject = localVersionMap.get(contact.getContactId());			
			// An id absent from the cache counts as changed; a cached one counts only when its
			// provider version is strictly greater, e.g. cached 3 and current 4 is changed,
			// current 3 is not.
			if(versionObject == null){
				changedContacts.add(contact);
			}else{
				int version = (Integer)versionObject;
				if(contact.getVersion2() > version){
					changedContacts.add(contact);
				}
			}
		}
		return changedContacts;
	}
	
	
	/**
	 * 从本地读取通讯录缓存，id和版本号
	 */
	public ArrayList<ContactVersion> readVersionCache(){
		// The path comes from ChatDataManager; a missing file yields null, and any read or
		// deserialization error is printed and also yields null.
		String url = ChatDataManager.getInstance().getContactChangeUrl();						
		File file = new File(url);
		ArrayList<ContactVersion> versionList = null;
		try {
			if(file.exists()){	
				FileInputStream fis = new FileInputStream(file);						
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);			
					versionList  = (ArrayList<ContactVersion>) ois.readObject();
					ois.close();
				} finally {
					fis.close();		
				}
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionList;
	}
	
	/**
	 * 保存本地通讯录缓存，包括联系人id和版本号
	 */
	public void saveVersionCache(ArrayList<Contact> newContacts){
		// Merges rather than replaces: cached versions are loaded, entries for the given contacts
		// overwrite them, and the whole map is written back, so ids absent from newContacts keep
		// their old versions; a null or empty list writes nothing.
		if(newContacts == null || newContacts.isEmpty()) return ;
		HashMap<String, Integer> versionMap = getVersionMap();
		for (Contact contact : newContacts) {
			versionMap.put(contact.getContactId(), contact.getVersion2());
		}
		ArrayList<ContactVersion> versionList = new ArrayList<ContactVersion>();
		for (Map.Entry<String, Integer> entry : versionMap.entrySet()) {
			String  key = entry.getKey();
			int score = entry.getValue();
			versionList.add(new ContactVersion(key, score));			
		}
		try {
			String url = ChatDataManager.getInstance().getContactChangeUrl();
			File file = new File(url);						
			// Opening the FileOutputStream truncates earlier content, and flush followed by
			// fd.sync forces the new bytes to storage before the streams close.
			file.createNewFile();			
			FileOutputStream fos = new FileOutputStream(file);
			try {
				FileDescriptor fd = fos.getFD();
				ObjectOutputStream oos = new ObjectOutputStream(fos);		
				oos.writeObject(versionList);		
				oos.flush();
				fd.sync();
				oos.close();
			} finally {
				fos.close();			
			}
		} catch (Exception e) {
			e.printStackTrace();				
		}	
	}
	
	
	/**
	 * One address-book entry: from queryContacts it holds every phone and email of a contact id,
	 * while copies from getSplitContacts hold a single address and no id or version.
	 */
	public static class Contact {
		private String name;//姓名
		private ArrayList<String> phones;//多个手机号码
		private ArrayList<String> emails;//多个电子邮箱
		private String sortKey;//排序用的字段		
		private boolean selected = false;
		private int version;
		private String contactId = "";
		
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getSortKey(){
			return sortKey;
		}
		public void setSortKey(String sortKey){
			this.sortKey = sortKey;
		}			
		public void setVersion(int version) {
			this.version = version;
		}
		/**
		 * Returns the provider "version" value that getChangedContacts compares with the cache and
		 * saveVersionCache stores.
		 */
		public int getVersion2() {
			return version;
		}
		public void setContactId(String id){
			contactId = id;
		}
		public String getContactId(){
			return contactId;
		}
		
		
		public ArrayList<String> getPhones() {
			return phones;
		}
		public void setPhones(ArrayList<String> phones) {
			this.phones = phones;
		}
		public ArrayList<String> getEmails() {
			return emails;
		}
		public void setEmails(ArrayList<String> emails) {
			this.emails = emails;
		}
	}
	
}
