/*
 * Models a tree of document folders, each holding documents and nested subfolders, under a list of
 * top-level folders. Lookups by id, file counts, name search, the latest-stamp scan and the list
 * of documents to download all recurse down this tree. Folder visibility compares the folder's
 * viewer and group lists with the current user id and the groups that ChatDataManager reports for
 * that user. A document counts as present only when the local path derived from each of its file
 * URLs exists on disk. Folders and documents also travel through Parcels, where each read order
 * must mirror its write order field for field.
 */
package com.smart.content;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.DownloadManager;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.FileIntentHelper;
import com.smart.base.UserSession;
import com.smart.request.BaseRequest;
import com.smart.request.FetchTask;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 文档列表对象
 */
public class VisitFileGroupListContent extends BaseContent implements Serializable {

	/**
	 * Kept as a string; in this class only its getter and setter touch it.
	 */
	private String last_modified_stamp = "";
	private ArrayList<VisitFileGroupContent> data = null;

	public String getLast_modified_stamp() {
		return last_modified_stamp;
	}

	public void setLast_modified_stamp(String last_modified_stamp) {
		this.last_modified_stamp = last_modified_stamp;
	}

	/**
	 * 文件夹集合
	 * */
	public ArrayList<VisitFileGroupContent> getData() {
		// A null list yields a fresh empty list, so anything added to that result is not stored
		// here; use setData to attach a list.
		return data == null ? new ArrayList<VisitFileGroupContent>() : data;
	}

	public void setData(ArrayList<VisitFileGroupContent> data) {
		this.data = data;
	}

	/*
	 * 通过id获取文件夹信息
	 */
	public VisitFileGroupContent getFolderWithId(String folder_id) {
		// Depth-first: each top-level folder is matched by id, then its whole subtree is searched
		// before the next top-level folder, and the first match wins.
		if (data != null && !data.isEmpty()) {
			for (VisitFileGroupContent fileGroup : data) {
				if (fileGroup.getId().equals(folder_id)) {
					return fileGroup;
				}
				VisitFileGroupContent subFileG = fileGroup
						.getFolderWithId(folder_id);
				if (subFileG != null) {
					return subFileG;
				}
			}
		}
		return null;
	}

	/**
	 * 通过id查找该文件
	 * */
	public FileTypeContent getDocmentWithId(String id) {
		// Each top-level folder searches its own documents before its subfolders; null comes back
		// when there are no folders or no document has that id.
		if (data != null && !data.isEmpty()) {
			for (VisitFileGroupContent fold : data) {
				FileTypeContent file = fold.getDocmentWithId(id);
				if (file != null) {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * Only top-level folders are checked, so a nested folder carrying the special marker is not
	 * found here.
	 */
	public VisitFileGroupContent getCrmFolder() {
		if (data != null && !data.isEmpty()) {
			for (VisitFileGroupContent folder : data) {
				if (folder.getFolder_special().equals(
						AppConstants.crmFolderSpecial)) {
					return folder;
				}
			}
		}
		return null;
	}

	/**
	 * 获取当前用户可见的节点
	 */
	public ArrayList<VisitFileGroupContent> getCanViewFolder() {
		// Filters on the can_view flag being "1", not on isCanViewFolder; null data or an empty
		// list gives null, while folders that are all hidden give an empty list.
		if (data != null && !data.isEmpty()) {
			ArrayList<VisitFileGroupContent> cfolders = new ArrayList<VisitFileGroupContent>();
			for (VisitFileGroupContent f : data) {
				if (f.getCan_view().equals("1")) {
					cfolders.add(f);
				}
			}
			return cfolders;
		}
		return null;
	}

	/**
	 * 获取最新修改文件的日期
	 */
	public String getLatelyFileModifyDate(boolean updateModifyData) {
		if (getData() == null) {
			return "0";
		}
		// Running maximum over the top-level folders: stamps 120, 300 and 250 give "300". With no
		// folders the loop does not run and the result is "0".
		long latestDepartmentTime = 0;
		for (VisitFileGroupContent folder : getData()) {
			long cDeptTime = getLatelyDate(folder, updateModifyData);
			latestDepartmentTime = latestDepartmentTime >= cDeptTime ? latestDepartmentTime
					: cDeptTime;
		}
		return "" + latestDepartmentTime;
	}

	/**
	 * Returns the largest of the folder's file_modified, each document's modified_stamp and each
	 * subfolder's recursive result, with every stamp parsed using a default of 0. All subfolders
	 * are walked here, not only the visible ones.
	 */
	private long getLatelyDate(VisitFileGroupContent folder,
			boolean updateModifyData) {
		if (folder == null) {
			return 0;
		}
		long latestFolderTime = CommonUtils.parseLongOrDefault(
				folder.getFile_modified(), 0L);
		if (folder.getDocuments() != null) {
			for (FileTypeContent document : folder.getDocuments()) {
				long cFileTime = CommonUtils.parseLongOrDefault(
						document.getModified_stamp(), 0L);
				latestFolderTime = latestFolderTime >= cFileTime ? latestFolderTime
						: cFileTime;
				// Side effect: with updateModifyData set, every document reached is marked
				// isModify "1", which makes getModifyCount, getNeedDownFileUrl_Id and
				// isHaveNoDownloadFile treat it as needing download.
				if (updateModifyData) {
					document.setIsModify("1");
				}
			}
		}
		if (folder.getFolder_subs() != null) {
			for (VisitFileGroupContent f : folder.getFolder_subs()) {
				long cTime = getLatelyDate(f, updateModifyData);
				latestFolderTime = latestFolderTime >= cTime ? latestFolderTime
						: cTime;
			}
		}
		return latestFolderTime;
	}

	/**
	 * One folder node; some recursive methods below walk every subfolder, others only the
	 * subfolders the current user may see through getCanViewFolder_subs.
	 */
	public static class VisitFileGroupContent implements Parcelable,
			Serializable {

		private static final long serialVersionUID = -1073938794049229508L;

		public static final Parcelable.Creator<VisitFileGroupContent> CREATOR = new Parcelable.Creator<VisitFileGroupContent>() {

			@Override
			public VisitFileGroupContent createFromParcel(Parcel source) {
				// Reads fields in exactly the order writeToParcel writes them; changing the order
				// on one side only would shift every later field. The viewers and group_ids lists
				// allocated by the field initializers are filled in place.
				VisitFileGroupContent folder = new VisitFileGroupContent();
				folder.setId(source.readString());
				folder.setCreator_id(source.readString());
				folder.setFolder_name(source.readString());
				folder.setFile_modified(source.readString());
				folder.setCreated(source.readString());
				folder.setModified(source.readString());
				ArrayList<FileTypeContent> documents = new ArrayList<FileTypeContent>();
				source.readTypedList(documents, FileTypeContent.CREATOR);
				folder.setDocuments(documents);
				ArrayList<VisitFileGroupContent> subFolders = new ArrayList<VisitFileGroupContent>();
				source.readTypedList(subFolders, VisitFileGroupContent.CREATOR);
				folder.setFolder_subs(subFolders);
				folder.setEnable(source.readString());
				folder.setFolder_special(source.readString());
				folder.setCan_view(source.readString());
				folder.setParent_id(source.readString());
				source.readStringList(folder.getViewers());
				source.readStringList(folder.getGroup_ids());
				return folder;
			}

			@Override
			public VisitFileGroupContent[] newArray(int size) {
				return new VisitFileGroupContent[size];
			}
		};

		/**
		 * 文件夹id
		 * */
		private String id = "";
		/**
		 * 文件夹名称
		 * */
		private String folder_name = "";
		/**
		 * 该目录文档列表
		 * */
		private ArrayList<FileTypeContent> documents = new ArrayList<VisitFileGroupListContent.FileTypeContent>();
		/**
		 * 文件夹创建者id
		 * */
		private String creator_id = "";

		private String parent_id = "";

		/**
		 * 可查看该文件夹的用户列表
		 * */
		private ArrayList<String> viewers = new ArrayList<String>();
		/**
		 * 可查看的群组ID
		 * */
		private ArrayList<String> group_ids = new ArrayList<String>();
		/**
		 * 目录创建时间
		 * */
		private String created = "";
		/**
		 * 目录修改时间
		 * */
		private String modified = "";
		/**
		 * 目录下文件的最新修改时间戳
		 * */
		private String file_modified = "";
		/**
		 * 子文件夹
		 * */
		private ArrayList<VisitFileGroupContent> folder_subs;
		/**
		 * 是否可用
		 * */
		private String enable = "";
		/**
		 * 特殊文件夹标识，如crm文件夹
		 * */
		private String folder_special = "";
		/**
		 * 是否可见：1可见
		 * */
		private String can_view = "";

		public ArrayList<String> getGroup_ids() {
			return group_ids;
		}

		public void setGroup_ids(ArrayList<String> group_ids) {
			this.group_ids = group_ids;
		}

		public ArrayList<String> getViewers() {
			return viewers;
		}

		public void setViewers(ArrayList<String> viewers) {
			this.viewers = viewers;
		}

		/**
		 * Several getters turn a null field into "", so string comparisons such as
		 * getCan_view().equals("1") cannot throw; getId, getFile_modified, getCreated and
		 * getModified return the raw field.
		 */
		public String getParent_id() {
			return parent_id == null ? "" : parent_id;
		}

		public void setParent_id(String parent_id) {
			this.parent_id = parent_id;
		}

		public String getCan_view() {
			return can_view == null ? "" : can_view;
		}

		public void setCan_view(String can_view) {
			this.can_view = can_view;
		}

		public String getFolder_special() {
			return folder_special == null ? "" : folder_special;
		}

		public void setFolder_special(String folder_special) {
			this.folder_special = folder_special;
		}

		public String getEnable() {
			return enable == null ? "" : enable;
		}

		public void setEnable(String enable) {
			this.enable = enable;
		}

		public String getFile_modified() {
			return file_modified;
		}

		public void setFile_modified(String file_modified) {
			this.file_modified = file_modified;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getFolder_name() {
			return folder_name == null ? "" : folder_name;
		}

		public void setFolder_name(String folder_name) {
			this.folder_name = folder_name;
		}

		/**
		 * As with getData, a null field gives a new empty list that is not stored.
		 */
		public ArrayList<VisitFileGroupContent> getFolder_subs() {
			return folder_subs == null ? new ArrayList<VisitFileGroupContent>()
					: folder_subs;
		}

		/**
		 * Visibility here is decided by isCanViewFolder, from viewers and group_ids, not by
		 * can_view; it is worked out again on each call, one group lookup per subfolder.
		 */
		public ArrayList<VisitFileGroupContent> getCanViewFolder_subs() {
			ArrayList<VisitFileGroupContent> subfolders = new ArrayList<VisitFileGroupContent>();
			if (folder_subs == null) {
				return subfolders;
			}
			for (VisitFileGroupContent sub : folder_subs) {
				if (sub.isCanViewFolder()) {
					subfolders.add(sub);
				}
			}
			return subfolders;
		}

		public void setFolder_subs(ArrayList<VisitFileGroupContent> folder_subs) {
			this.folder_subs = folder_subs;
		}

		public ArrayList<FileTypeContent> getDocuments() {
			return documents == null ? new ArrayList<VisitFileGroupListContent.FileTypeContent>()
					: documents;
		}

		public void setDocuments(ArrayList<FileTypeContent> documents) {
			this.documents = documents;
		}

		public String getCreator_id() {
			return creator_id == null ? "" : creator_id;
		}

		public void setCreator_id(String creator_id) {
			this.creator_id = creator_id;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public String getModified() {
			return modified;
		}

		public void setModified(String modified) {
			this.modified = modified;
		}

		/**
		 * 获取本文件夹下的文件数
		 * */
		public int getFileCount() {
			// A folder the user cannot see counts 0, together with everything below it. A document
			// counts unless enable is exactly "0", so "" counts. Example: three documents with one
			// disabled, plus a visible subfolder counting 2, gives 4.
			if (!isCanViewFolder()) {
				return 0;
			}
			int fileCount = 0;
			if (getDocuments() != null && !getDocuments().isEmpty()) {
				for (FileTypeContent file : getDocuments()) {
					if (!file.getEnable().equals("0")) {
						fileCount++;
					}
				}
			}
			ArrayList<VisitFileGroupContent> sunFolders = getCanViewFolder_subs();
			if (sunFolders != null) {
				for (VisitFileGroupContent subFold : sunFolders) {
					fileCount += subFold.getFileCount();
				}
			}
			return fileCount;
		}

		/**
		 * Case-insensitive substring match on the folder name, then on each document name, then
		 * recursively on all subfolders whether visible or not. The name must not be null; an
		 * empty name matches every folder.
		 */
		public boolean isNameContain(String name) {
			if (getFolder_name().toLowerCase()
					.contains(name.toLowerCase())) {
				return true;
			}
			if (getDocuments() != null) {
				for (FileTypeContent document : getDocuments()) {
					if (document.getDocument_name().toLowerCase()
							.contains(name.toLowerCase())) {
						return true;
					}
				}
			}
			if (getFolder_subs() != null) {
				for (VisitFileGroupContent sub : getFolder_subs()) {
					if (sub.isNameContain(name)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * 获取修改的文件个数
		 */
		public int[] getModifyCount() {
			// count[0] is the number of documents marked modified or missing local files; count[1]
			// sums the sizes of their file items, each parsed with a default of 0. A document with
			// items sized "100" and "abc" adds 1 and 100.
			int[] count = new int[] { 0, 0 };
			if (!isCanViewFolder()) {// 判断这个节点如果没有权限就直接返回count
				return count;
			}
			if (getDocuments() != null) {
				for (FileTypeContent docuemt : getDocuments()) {
					if (docuemt.getIsModify().equals("1")
							|| !docuemt.exsitFiles()) {
						count[0]++;
						if (docuemt.getDocument_info() != null) {
							for (FileItemContent fileItem : docuemt
									.getDocument_info()) {
								count[1] += CommonUtils.parseIntOrDefault(fileItem
										.getSize(), 0);
							}
						}
					}
				}
			}
			ArrayList<VisitFileGroupContent> subFolders = getCanViewFolder_subs();
			if (subFolders != null) {
				for (VisitFileGroupContent subFold : subFolders) {
					// Each subfolder's count is computed once per index; both calls read the same
					// unchanged state, so the two halves agree.
					count[0] += subFold.getModifyCount()[0];
					count[1] += subFold.getModifyCount()[1];
				}
			}
			return count;
		}

		/**
		 * 需要下载的文件的url和id
		 */
		public ArrayList<Map<String, String>> getNeedDownFileUrl_Id(
				boolean updateLink) {
			// One map per document that needs download: "url" holds every item URL, each followed
			// by "|" (items a and b give "a|b|"), and "id" holds the document id. Documents with
			// null document_info add nothing. This folder's own visibility is not checked; only
			// its subfolders are filtered.
			ArrayList<Map<String, String>> needDownloadModel = new ArrayList<Map<String, String>>();
			if (getDocuments() != null) {
				for (FileTypeContent docuemt : getDocuments()) {
					Map<String, String> downModel = new HashMap<String, String>();
					if (docuemt.getIsModify().equals("1")
							|| !docuemt.exsitFiles()) {
						if (!docuemt.getDocument_type().equals("link")) {
							String fileUrl = "";
							if (docuemt.getDocument_info() != null) {
								for (FileItemContent fileItem : docuemt
										.getDocument_info()) {
									fileUrl += fileItem.getFile_url() + "|";
								}
								downModel.put("url", fileUrl);
								downModel.put("id", docuemt.getId());
								needDownloadModel.add(downModel);
							}
						} else if (updateLink) {
							docuemt.setIsModify("0");
						}
					}
				}
			}
			ArrayList<VisitFileGroupContent> subFolders = getCanViewFolder_subs();
			if (subFolders != null) {
				for (VisitFileGroupContent subFold : subFolders) {
					needDownloadModel.addAll(subFold
							.getNeedDownFileUrl_Id(updateLink));
				}
			}
			return needDownloadModel;
		}

		/**
		 * A folder with no viewers and no groups is visible to everyone. Otherwise it is visible
		 * when the current user id is in viewers or any group id matches a group the user belongs
		 * to. Example: viewers ["u1"], groups ["g9"], user u2 in g9 gives true.
		 */
		public boolean isCanViewFolder() {
			if ((viewers == null || viewers.isEmpty())
					&& (group_ids == null || group_ids.isEmpty())) {
				return true;
			}
			if (viewers != null && !viewers.isEmpty()) {
				boolean isUserFolder = false;
				String currentId = UserSession.getUserId();
				for (String viewId : viewers) {
					if (viewId.equals(currentId)) {
						isUserFolder = true;
						break;
					}
				}
				if (isUserFolder) {
					return true;
				}
			}
			if (group_ids != null && !group_ids.isEmpty()) {
				ArrayList<GroupInfoContent.GroupInfo> groups = ChatDataManager.getInstance()
						.getCurrentGroupInfo()
						.getBelongGroups(UserSession.getUserId());
				if (groups != null && !groups.isEmpty()) {
					for (String groupId : group_ids) {
						boolean isInGroup = false;
						for (GroupInfoContent.GroupInfo group : groups) {
							if (groupId.equals(group.getGroup_id())) {
								isInGroup = true;
								break;
							}
						}
						if (isInGroup) {
							return true;
						}
					}
				}

			}
			return false;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Field order here must match createFromParcel exactly.
			dest.writeString(id);
			dest.writeString(creator_id);
			dest.writeString(folder_name);
			dest.writeString(file_modified);
			dest.writeString(created);
			dest.writeString(modified);
			dest.writeTypedList(documents);
			dest.writeTypedList(folder_subs);
			dest.writeString(enable);
			dest.writeString(folder_special);
			dest.writeString(can_view);
			dest.writeString(parent_id);
			dest.writeStringList(viewers);
			dest.writeStringList(group_ids);

		}

		/*
		 * 通过id获取文件夹信息
		 */
		public VisitFileGroupContent getFolderWithId(String folder_id) {
			// Checks this folder, then searches all subfolders depth-first regardless of
			// visibility; the first match wins.
			if (getId().equals(folder_id)) {
				return this;
			}
			if (folder_subs != null) {
				for (VisitFileGroupContent subFolder : folder_subs) {
					VisitFileGroupContent child_folder = subFolder
							.getFolderWithId(folder_id);
					if (child_folder != null) {
						return child_folder;
					}
				}
			}
			return null;
		}

		/**
		 * 从某个文件夹中找到该文件
		 * */
		public FileTypeContent getDocmentWithId(String id) {
			// This folder's documents are searched before any subfolder.
			if (getDocuments() != null) {
				for (FileTypeContent file : getDocuments()) {
					if (file.getId().equals(id)) {
						return file;
					}
				}
			}
			if (folder_subs != null) {
				for (VisitFileGroupContent subFolder : folder_subs) {
					FileTypeContent file = subFolder.getDocmentWithId(id);
					if (file != null) {
						return file;
					}
				}
			}
			return null;
		}

		/**
		 * 判断该目录下是否有待同步的文件
		 * 
		 * @param f 要检查的目录
		 */
		public boolean isHaveNoDownloadFile(VisitFileGroupContent f) {
			// The shared flag is reset before each walk so an earlier result cannot leak in; the
			// walk reports through the field, not through return values. The folder f is walked
			// even if hidden; only its subfolders are filtered by visibility.
			isMdifyFile = false;
			isDocumentMdofy(f);
			return isMdifyFile;
		}

		boolean isMdifyFile = false;

		private void isDocumentMdofy(VisitFileGroupContent f) {
			if (f.getDocuments() != null && !f.getDocuments().isEmpty()) {
				for (FileTypeContent document : f.getDocuments()) {
					// The first document marked modified or missing local files sets the flag and
					// ends this level; the check in the subfolder loop then skips the remaining
					// siblings.
					if (document.getIsModify().equals("1") || !document.exsitFiles()) {
						isMdifyFile = true;
						return;
					}
				}
			}
			ArrayList<VisitFileGroupContent> subDocuments = f
					.getCanViewFolder_subs();
			if (subDocuments != null && !subDocuments.isEmpty()) {
				for (VisitFileGroupContent sub : subDocuments) {
					if (isMdifyFile) {
						return;
					}
					isDocumentMdofy(sub);
				}
			}
		}

		/**
		 * 本目录下有文件已存在于本地时返回false，否则按第一个可见子目录判断
		 * */
		public boolean isFolderAllFileExitNoDownload() {
			// Any document already present on disk gives false. Otherwise the loop below returns
			// on its first pass, so only the first visible subfolder decides, and a folder with no
			// documents and no visible subfolders gives true.
			if (getDocuments() != null && !getDocuments().isEmpty()) {
				for (FileTypeContent document : getDocuments()) {
					if (document.exsitFiles()) {
						return false;
					}
				}

			}
			ArrayList<VisitFileGroupContent> subDocuments = getCanViewFolder_subs();
			if (subDocuments != null && !subDocuments.isEmpty()) {
				for (VisitFileGroupContent sub : subDocuments) {
					return sub.isFolderAllFileExitNoDownload();
				}
			}
			return true;

		}
	}

	/**
	 * One document made of file items; its type decides its icon, how local paths are built and
	 * how presence on disk is judged.
	 */
	public static class FileTypeContent implements Parcelable, Serializable {

		private static final long serialVersionUID = 8476800498070707267L;

		public static final Parcelable.Creator<FileTypeContent> CREATOR = new Parcelable.Creator<FileTypeContent>() {

			@Override
			public FileTypeContent createFromParcel(Parcel source) {
				// Read order mirrors writeToParcel; isModify is not in the parcel, so a rebuilt
				// document has isModify "" and a link document then counts as not present in
				// exsitFiles.
				FileTypeContent document = new FileTypeContent();
				document.setId(source.readString());
				document.setFolder_id(source.readString());
				document.setCreator_id(source.readString());
				document.setDocument_name(source.readString());
				document.setDocument_type(source.readString());
				ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
				source.readTypedList(files, FileItemContent.CREATOR);
				document.setDocument_info(files);
				document.setModified(source.readString());
				document.setModified_stamp(source.readString());
				document.setCreated(source.readString());
				document.setEnable(source.readString());
				return document;
			}

			@Override
			public FileTypeContent[] newArray(int size) {
				return new FileTypeContent[size];
			}
		};

		/**
		 * id
		 * */
		private String id = "";
		/**
		 * 文档夹id
		 * */
		private String folder_id = "";
		/**
		 * 创建者id
		 * */
		private String creator_id = "";
		/**
		 * 文档名称
		 * */
		private String document_name = "";
		/**
		 * 类型：pic_list、link 或普通文件
		 * */
		private String document_type = "";
		/**
		 * 文件集合
		 * */
		private ArrayList<FileItemContent> document_info;

		private String modified = "";

		private String modified_stamp = "";

		private String created = "";

		/**
		 * 0未改 1已改
		 * */
		private String isModify = "";

		private String enable = "";

		public String getIsModify() {
			return isModify == null ? "" : isModify;
		}

		public void setIsModify(String isModify) {
			this.isModify = isModify;
		}

		public String getEnable() {
			return enable == null ? "" : enable;
		}

		public void setEnable(String enable) {
			this.enable = enable;
		}

		public String getModified() {
			return modified;
		}

		public void setModified(String modified) {
			this.modified = modified;
		}

		public String getModified_stamp() {
			return modified_stamp;
		}

		public void setModified_stamp(String modified_stamp) {
			this.modified_stamp = modified_stamp;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getFolder_id() {
			return folder_id;
		}

		public void setFolder_id(String folder_id) {
			this.folder_id = folder_id;
		}

		public String getCreator_id() {
			return creator_id;
		}

		public void setCreator_id(String creator_id) {
			this.creator_id = creator_id;
		}

		public String getDocument_name() {
			return document_name;
		}

		public void setDocument_name(String document_name) {
			this.document_name = document_name;
		}

		public String getDocument_type() {
			return document_type;
		}

		public void setDocument_type(String document_type) {
			this.document_type = document_type;
		}

		public ArrayList<FileItemContent> getDocument_info() {
			return document_info;
		}

		public void setDocument_info(ArrayList<FileItemContent> document_info) {
			this.document_info = document_info;
		}

		public int getDocmentFileTypeRes() {
			// pic_list and link have fixed icons; other types take their icon from the first
			// item's URL, and keep the unknown icon when there are no items.
			int typeIcon = R.drawable.btn_unknow;
			if (getDocument_type().equals("pic_list")) {
				typeIcon = R.drawable.btn_img;
			} else if (getDocument_type().equals("link")) {
				typeIcon = R.drawable.btn_link;
			} else {
				if (getDocument_info() != null && !getDocument_info().isEmpty()) {
					FileItemContent file = getDocument_info().get(0);// 只取第一个文件的路径
					typeIcon = AppConstants.getFileTypeIcon(file
							.getFile_url());
				}
			}
			return typeIcon;
		}

		/**
		 * 格式化成本地的文件路径
		 * 
		 * @param url
		 */
		public String formatLocalFilePath(String url) {
			// Null or empty URLs give "". pic_list URLs go through toRelativeLinkPath. Otherwise
			// the path is built from everything up to the last "/" plus the document id and
			// extension, with a trailing "!normal" removed before the extension lookup:
			// "a/b/report.pdf" gives "a/b/" + id + ".pdf", passed to buildFallbackCachePath.
			String filepath = "";
			if (url == null || url.equals("")) {
				return filepath;
			}
			if (getDocument_type().equals("pic_list")) {
				filepath = CommonUtils.toRelativeLinkPath(url);
			} else {
				String dir = url.substring(0, url.lastIndexOf("/") + 1);
				String fileExt = "";
				if (url.endsWith("!normal")) {
					url = url.replace("!normal", "");
				}
				fileExt = MimeTypeMap.getFileExtensionFromUrl(url);
				if (fileExt != null && !fileExt.equals("")) {
					filepath = CommonUtils
							.buildFallbackCachePath(dir + id
									+ "." + fileExt);
				} else {
					filepath = CommonUtils
							.buildFallbackCachePath(dir + id);
				}
			}
			return filepath;
		}

		/**
		 * True as soon as any item's URL has a task in DownloadManager.
		 */
		public boolean isDownloading() {
			if (getDocument_info() != null) {
				for (FileItemContent file : getDocument_info()) {
					if (DownloadManager.findTask(file.getFile_url()) != null) {
						return true;
					}
				}
			}
			return false;
		}

		public boolean exsitFiles() {
			// A link counts as present only when isModify is "0". Other types need a non-null item
			// list in which every item's local path exists; an empty list gives true.
			if (getDocument_type().equals("link")) {
				if (getIsModify().equals("0")) {// 为0表示已更新，无需下载
					return true;
				}
				return false;
			}
			if (getDocument_info() != null) {
				for (FileItemContent file : getDocument_info()) {
					String localPath = formatLocalFilePath(file
							.getFile_url());
					File f = new File(localPath);
					if (!f.exists()) {
						return false;
					}
				}
			} else {
				return false;
			}
			return true;
		}

		/**
		 * 是否是本文档中的文件地址
		 * 
		 * @param fileUrl
		 */
		public boolean exsitFileUrl(String fileUrl) {
			// Exact string match against each item's URL; null or empty input is false.
			if (fileUrl == null || fileUrl.equals("")) {
				return false;
			}
			if (document_info != null) {
				for (FileItemContent file : document_info) {
					if (file.getFile_url().equals(fileUrl)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * 打开文件
		 * */
		public void openFile() {
			// Only the first item is opened, through the application context. After a successful
			// start a FetchTask with this document's id runs on BaseRequest.executor; if
			// startActivity throws, a toast is shown and no task starts.
			if (getDocument_info() == null || getDocument_info().isEmpty()) {
				return;
			}
			FileItemContent file = getDocument_info().get(0);// 只取第一个文件的路径
			Intent intent = FileIntentHelper.createOpenIntent(formatLocalFilePath(
					file.getFile_url()));
			if (intent != null) {
				try {
					IKanApplication.appContext.startActivity(intent);
					new FetchTask(getId()).executeOnExecutor(BaseRequest.executor);
				} catch (Exception e) {
					CommonUtils.showToast("没有找到可以打开该文件的应用", 1);
				}
			} else {
				CommonUtils.showToast("未知文件，无法打开",
						10);
			}
		}

		/**
		 * Same when both lists have the same size and each of this document's URLs appears in the
		 * other's. Repeated URLs are not matched one-to-one: [a, a] against [a, b] gives true.
		 */
		public boolean isSameDocumentFile(FileTypeContent other) {
			if (getDocument_info() == null) {
				return false;
			}
			if (other == null || other.getDocument_info() == null) {
				return false;
			}
			if (other.getDocument_info().size() == getDocument_info().size()) {
				boolean isHaveUrl = false;
				for (FileItemContent file : getDocument_info()) {
					isHaveUrl = false;
					for (FileItemContent item : other.getDocument_info()) {
						if (item.getFile_url().equals(file.getFile_url())) {
							isHaveUrl = true;
							break;
						}
					}
					if (!isHaveUrl) {
						return false;
					}
				}
				return true;
			}
			return false;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Order must match createFromParcel; isModify is not written.
			dest.writeString(id);
			dest.writeString(folder_id);
			dest.writeString(creator_id);
			dest.writeString(document_name);
			dest.writeString(document_type);
			dest.writeTypedList(document_info);
			dest.writeString(modified);
			dest.writeString(modified_stamp);
			dest.writeString(created);
			dest.writeString(enable);
		}

	}

}
