package com.smart.base;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.smart.content.CustomerListContent.CustomerItemContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsHelper {

	Context context = null; 
	public ContactsHelper(Context _context){
		this.context = _context;
	}

	/**
	 * Holder for one contact. getName turns a null name into "", which syncContacts relies on to
	 * skip nameless entries. contactId stays 0 for SIM entries.
	 */
	public class ContactInfo{

		private long contactId = 0;
		private List<String> phones = null; 
		private String name = null; 

		public long getContactId() {
			return contactId;
		}
		public void setContactId(long contactId) {
			this.contactId = contactId;
		}

		public String getName() {
			return (name==null)?"":name; 
		}
		public void setName(String name) {
			this.name = name;
		}
		public List<String> getPhones() {
			return phones;
		}
		public void setPhones(List<String> phones) {
			this.phones = phones;
		}

	}

	/**
	 * Builds one ContactInfo per run of rows by comparing each row's CONTACT_ID with the previous
	 * row's. The query gives no sort order, so rows of one contact are merged only when they
	 * arrive next to each other; if they are split, the contact yields two entries.
	 */
	public List<ContactInfo> loadPhoneContacts(){

		List<ContactInfo> ret = new ArrayList<ContactInfo>();

		ContentResolver resolver = context.getContentResolver();
		String[] projection =  { 
				CommonDataKinds.Phone.CONTACT_ID,
				CommonDataKinds.Phone.DISPLAY_NAME,
				CommonDataKinds.Phone.NUMBER,
				CommonDataKinds.Photo.PHOTO_ID
		};
		Cursor phoneCursor = resolver.query(CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null); 

		if(phoneCursor!=null){

			// Sentinel before any row has been read.
			long lastContactId = -1; 
			while(phoneCursor.moveToNext()){
				long contactId = phoneCursor.getLong(phoneCursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
				if(lastContactId!=contactId){
					ContactInfo contactInfo = new ContactInfo(); 
					contactInfo.setContactId(contactId);
					contactInfo.setPhones(new ArrayList<String>());
					contactInfo.setName(phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME))); 
				    // Numbers from the device provider are normalised on load, so they can be
				    // looked up directly with normalised customer numbers.
				    contactInfo.getPhones().add(normalizePhone(phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)))); 
				    ret.add(contactInfo);
				    lastContactId = contactId; 
				}else{
					if(!ret.isEmpty()){
						ContactInfo contactInfo = ret.get(ret.size()-1); 
						contactInfo.setName(phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME))); 
						contactInfo.getPhones().add(normalizePhone(phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)))); 
						lastContactId = contactId; 
					}
				}
			}
			phoneCursor.close();
		}
		return ret; 
	}

	/**
	 * Reads the SIM's ADN table. Each row becomes its own entry with one raw, non-normalised
	 * number and contactId 0. A null cursor gives an empty list.
	 */
	public List<ContactInfo> loadSimContacts(){

		List<ContactInfo> ret = new ArrayList<ContactInfo>();
		TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		System.out.println("---------SIM--------");
		ContactInfo contactInfo; 
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://icc/adn"), null, null, null, null);
		if(cursor!=null){
			while (cursor.moveToNext()){
				contactInfo = new ContactInfo();
				contactInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
				List<String> phones = new ArrayList<String>();
				phones.add(cursor.getString(cursor.getColumnIndex("number")));
				contactInfo.setPhones(phones);
				ret.add(contactInfo); 
			}
			cursor.close();
		}
		return ret; 
	}


	/**
	 * The id is stored as RAW_CONTACT_ID, so callers must pass a raw contact id, as syncContacts
	 * does through findRawContactId. A null phone inserts nothing.
	 */
	public void insertPhoneNumber(String phone, long contactId){

		// 插入数据
		if(phone!=null){

			ContentValues values = new ContentValues();

			values.clear();  
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);  
			values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);  
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);  
			values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);  
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}

	/**
	 * Returns the id of one raw contact belonging to the given aggregate contact, or -1 if there
	 * is none (for example a SIM entry with contact id 0).
	 */
	private long findRawContactId(long contactId){
		long rawId = -1;
		if(contactId<=0)
			return rawId;
		Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
				RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
		if(c!=null){
			// When a contact has several raw contacts, the first row the provider returns is used.
			if(c.moveToFirst())
				rawId = c.getLong(0);
			c.close();
		}
		return rawId;
	}

	/**
	 * Customers are matched to existing contacts by exact name and their numbers by normalised
	 * phone. Later contacts with the same name or number overwrite earlier ones in the maps, so
	 * only the last one is matched. Customers with a null or empty phone list are skipped
	 * entirely, emails included.
	 */
	public void syncContacts(List<ContactInfo> contactsList, ArrayList<CustomerItemContent> newItems){

		if(newItems==null ||  contactsList==null)
			return; 

		// 建立哈希表
		HashMap<String, ContactInfo> mapname = new HashMap<String, ContactInfo>(); 
		HashMap<String, ContactInfo> mapPhone = new HashMap<String, ContactInfo>(); 
		for (ContactInfo contactInfo : contactsList) {
			// Nameless contacts stay out of the name map, so they can never be matched by name.
			if(contactInfo.getName().equals("")==false){
				mapname.put(contactInfo.getName(), contactInfo); 
			}else{
				Log.d("tuishiben", "getContactsName empty"); 
			}
			if(contactInfo.getPhones()!=null){
				for (String phone : contactInfo.getPhones()) {
					if(phone!=null && phone.equals("")==false){
						// Keys are the numbers as held in ContactInfo: normalised for device
						// contacts, raw for SIM entries.
						mapPhone.put(phone, contactInfo); 
					}else{
						Log.d("tuishiben", "getContactsPhone empty"); 
					}
				}
			}
		}

		// 同步数据
		for(int i=0; i<newItems.size(); i++){
			CustomerItemContent newItem = newItems.get(i); 
			if(newItem!=null && newItem.getPhones()!=null && newItem.getPhones().isEmpty()==false){

				// 是否已经存在
				ContactInfo existItem = mapname.get(newItem.getName()); 
				if(existItem==null){
					insertContact(newItem); 
				}else{

					// 寻找多余的 
					List<String> diff = new ArrayList<String>(); 
					for (String phone : newItem.getPhones()) {
						ContactInfo findInfo = mapPhone.get(normalizePhone(phone)); 
						// A number counts as new unless its normalised form belongs to this same
						// contact. A number found on a different contact is still added here.
						// Example: a customer Ann with "138-1234" and "139" and a contact Ann
						// holding "1381234" gives diff = ["139"]. The raw customer string is what
						// gets inserted.
						if(findInfo==null || findInfo!=existItem){
							diff.add(phone); 
						}
					}
					// 添加
					long rawContactId = findRawContactId(existItem.getContactId()); 
					for(int j=0; j<diff.size() && rawContactId>0; j++){
						insertPhoneNumber(diff.get(j), rawContactId); 
					}
				}
			}
		}
	}

	/**
	 * Builds one batch: a raw contact with null account fields, a name row, one labelled mobile
	 * row per phone and one work email row per email. getEmails() must not be null. Failures in
	 * applyBatch are printed and swallowed, so the caller gets no signal.
	 */
	public void insertContact(CustomerItemContent newItem){

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();  

		// Position of the raw contact insert in the batch, 0 here. Each data row uses it as a back
		// reference to receive the new raw contact id.
		int rawContactInsertIndex = operations.size();  
		operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)  
				.withValue(RawContacts.ACCOUNT_TYPE, null)  
				.withValue(RawContacts.ACCOUNT_NAME, null).build());  

		operations.add(ContentProviderOperation  
				.newInsert(ContactsContract.Data.CONTENT_URI)  
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)  
				.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)  
				// 设置联系人名字     
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newItem.getName())
				.build());  

		// 插入多个手机号
		for(int i=0; i<newItem.getPhones().size(); i++){
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex) 
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) 
					// 设置联系人的电话号码     
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newItem.getPhones().get(i))
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "手机号")
					.build());
		}

		// 插入Email
		for(int i=0; i<newItem.getEmails().size(); i++){
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex) 
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) 
					// 设置联系人E-mail
					.withValue(ContactsContract.CommonDataKinds.Email.DATA1, newItem.getEmails().get(i))
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					.build());
		}

		// 向raw_contact插入数据    
		try {  
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);  
		} catch (RemoteException e) {  
			e.printStackTrace();  
		} catch (OperationApplicationException e) {  
			e.printStackTrace();  
		}
	}

	/**
	 * Phone contacts come first, then SIM entries. Nothing is deduplicated, so a person stored on
	 * both appears twice.
	 */
	public List<ContactInfo> getAllContacts(){

		List<ContactInfo> phoneContacts = loadPhoneContacts(); 
		List<ContactInfo> simContacts = loadSimContacts(); 

		List<ContactInfo> ret = new ArrayList<ContactInfo>(); 
		ret.addAll(phoneContacts); 
		ret.addAll(simContacts); 

		return ret;
	}

	/**
	 * Removes every "+86" and every dash, then trims. Example: "+86 138-1234" becomes " 1381234",
	 * then "1381234". Other prefixes such as "0086" and inner spaces are kept, and a null phone
	 * throws.
	 */
	public String normalizePhone(String phone){
		return phone.replace("+86", "").replace("-", "").trim();
	}
}
