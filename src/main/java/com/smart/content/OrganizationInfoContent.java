/*
 * Models one company: its name, alias, logo, creator, membership and apply flags, payment level
 * and time, managers, and nested settings objects. The nested CompanyConfig normalizes several
 * flag strings and builds a screen-sized splash image URL from the stored base URL. When the
 * object crosses a Parcel, writeToParcel and parseOrganizationInfo move seven strings and the
 * CompanyConfig in one fixed order, so the two must change together; the remaining fields are not
 * part of the Parcel form. Fields start as empty strings or null, and only some getters replace
 * null.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornero.ai.IKanApplication;
import com.smart.base.CommonUtils;

import java.util.ArrayList;

public class OrganizationInfoContent extends BaseContent implements Parcelable,
		java.io.Serializable {
	private static final long serialVersionUID = 1055786922617278344L;

	/**
	 * Settings held as strings; several getters map "true" and "false" to "1" and "0", so callers
	 * can compare against the numeric form.
	 */
	public static class CompanyConfig extends BaseContent implements java.io.Serializable {
		private static final long serialVersionUID = -8109149068822137201L;
		private String tprogress_comment;
		private String disable_create_private_job;
		private String can_invite;
		private String disable_trans;
		private String splash_img;
		private String about_url;

		public CompanyConfig() {
			tprogress_comment = "";
			disable_create_private_job = "";
			can_invite = "";
			disable_trans = "";
			splash_img = "";
			about_url = "";
		}

		/**
		 * Maps null and "false" to "0" and "true" to "1", returning any other value as stored; for
		 * example "1" stays "1" and "yes" stays "yes".
		 */
		public String getTprogress_comment() {
			if (tprogress_comment == null) {
				return "0";
			}
			if (tprogress_comment.equals("false")) {
				return "0";
			}
			if (tprogress_comment.equals("true")) {
				return "1";
			}
			return tprogress_comment;
		}

		public void setTprogress_comment(String tprogress_comment) {
			this.tprogress_comment = tprogress_comment;
		}

		/**
		 * Same mapping as getTprogress_comment: null or "false" gives "0", "true" gives "1", and
		 * anything else passes through.
		 */
		public String getDisable_create_private_job() {
			if (disable_create_private_job == null) {
				return "0";
			}
			if (disable_create_private_job.equals("false")) {
				return "0";
			}
			if (disable_create_private_job.equals("true")) {
				return "1";
			}
			return disable_create_private_job;
		}

		public void setDisable_create_private_job(
				String disable_create_private_job) {
			this.disable_create_private_job = disable_create_private_job;
		}

		/**
		 * Null gives an empty string and "false" gives "0"; every other value, "true" included, is
		 * returned as stored.
		 */
		public String getCan_invite() {
			if (can_invite == null) {
				return "";
			}
			if (can_invite.equals("false")) {
				return "0";
			}
			return can_invite;
		}

		public void setCan_invite(String can_invite) {
			this.can_invite = can_invite;
		}

		/**
		 * Null gives an empty string and "true" gives "1"; every other value, "false" included, is
		 * returned unchanged.
		 */
		public String getDisable_trans() {
			if (disable_trans == null) {
				return "";
			}
			if (disable_trans.equals("true")) {
				return "1";
			}
			return disable_trans;
		}

		public void setDisable_trans(String disable_trans) {
			this.disable_trans = disable_trans;
		}

		public String getAbout_url() {
			return about_url != null ? about_url : "";
		}

		public void setAbout_url(String about_url) {
			this.about_url = about_url;
		}

		public String getSplash_img() {
			return splash_img != null ? splash_img : "";
		}

		public void setSplash_img(String splash_img) {
			this.splash_img = splash_img;
		}

		/**
		 * Returns an empty string when no splash image is set. Otherwise it picks the 720_1280
		 * variant when the width from CommonUtils.getScreenWidthMinusDp with 0 is below 1080, and
		 * the 1080_1920 variant otherwise; a width of 720 turns img/splash.png into
		 * img/splash_720_1280.png.
		 */
		public String getDeviceSplash() {
			if (getSplash_img().equals("")) {
				return "";
			}
			float height, width;
			height = CommonUtils.getScreenHeightMinusDp(IKanApplication.appContext,
					0);
			width = CommonUtils.getScreenWidthMinusDp(IKanApplication.appContext, 0);
			String url;
			if (width < 1080) {
				url = addSuffixToUrl(getSplash_img(), "720_1280");
			} else {
				url = addSuffixToUrl(getSplash_img(), "1080_1920");
			}
			return url;
		}

		/**
		 * Inserts the suffix before the file extension of the last path segment: img/splash.png
		 * with 1080_1920 gives img/splash_1080_1920.png. It returns an empty string when the input
		 * is null or empty, has no slash, or when its last segment does not split into exactly two
		 * parts on dots, so a.b.png or a name with no extension yields an empty string.
		 */
		private String addSuffixToUrl(String urlSrc, String sufix) {
			if (urlSrc == null || urlSrc.equals("")) {
				return "";
			}
			String url = "";
			int pos = urlSrc.lastIndexOf("/");
			if (pos != -1) {
				url = urlSrc.substring(0, pos + 1);
				String sufixTmp = urlSrc.substring(pos + 1);

				String[] tmp = sufixTmp.split("\\.");
				if (tmp.length == 2) {
					url = url + tmp[0] + "_" + sufix + "." + tmp[1];
					return url;
				}
			}
			return "";
		}
	}

	/**
	 * Rebuilds instances from a Parcel; the read order in parseOrganizationInfo mirrors
	 * writeToParcel.
	 */
	public static final Parcelable.Creator<OrganizationInfoContent> CREATOR = new Parcelable.Creator<OrganizationInfoContent>() {
		@Override
		public OrganizationInfoContent createFromParcel(Parcel parcel) {
			return parseOrganizationInfo(parcel);
		}

		@Override
		public OrganizationInfoContent[] newArray(int size) {
			return newOrganizationInfoArray(size);
		}

		// Reads id, company_name, company_logo, creator_nickname, show_id, is_member and is_apply,
		// then the CompanyConfig as a Serializable. The cast holds because writeToParcel wrote a
		// CompanyConfig, and a null ext_config comes back as null. Fields outside this list keep
		// their constructor values, so after a round trip managers is null and creator_uid is
		// empty.
		public OrganizationInfoContent parseOrganizationInfo(Parcel parcel) {
			OrganizationInfoContent info = new OrganizationInfoContent();
			info.setId(parcel.readString());
			info.setCompany_name(parcel.readString());
			info.setCompany_logo(parcel.readString());
			info.setCreator_nickname(parcel.readString());
			info.setShow_id(parcel.readString());
			info.setIs_member(parcel.readString());
			info.setIs_apply(parcel.readString());
			info.setExt_config((CompanyConfig) parcel.readSerializable());

			return info;
		}

		public OrganizationInfoContent[] newOrganizationInfoArray(int size) {
			return new OrganizationInfoContent[size];
		}

	};

	public ApplicationConfigContent.InitConfigContent getConfig_init() {
		return config_init;
	}

	public void setConfig_init(
			ApplicationConfigContent.InitConfigContent config_init) {
		this.config_init = config_init;
	}

	public AgentInfoContent.AgentInfo getAgent() {
		return agent;
	}

	public void setAgent(AgentInfoContent.AgentInfo agent) {
		this.agent = agent;
	}

	private String creator_uid;
	private String company_name;
	private String company_alias;
	private String person_num;
	private String payed_level;
	private String payed_time;
	private String company_logo;
	private String group;
	/**
	 * Null until it is set or first read; getManagers creates and stores an empty list on demand.
	 */
	private ArrayList<String> managers;
	private String created;
	private String id;
	private String creator_nickname;
	private String show_id;
	private String is_member;
	private String is_apply;
	private CompanyConfig ext_config;
	private ApplicationConfigContent.InitConfigContent config_init;
	private CrmModuleContent module_crm;
	private CheckinSettingContent atd_config;
	private AgentInfoContent.AgentInfo agent;

	/**
	 * Every String field starts as an empty string, while managers and every nested settings
	 * object start null.
	 */
	public OrganizationInfoContent() {
		creator_uid = "";
		company_name = "";
		company_alias = "";
		person_num = "";
		payed_level = "";
		payed_time = "";
		company_logo = "";
		group = "";
		managers = null;
		created = "";
		id = "";
		creator_nickname = "";
		show_id = "";
		is_member = "";
		is_apply = "";
		module_crm = null;
		atd_config = null;
		agent = null;
		ext_config = null;
		config_init = null;
	}

	/**
	 * Returns the field as stored, so a null passed to setCompany_name comes back as null; among
	 * this class's own getters, only id, payed_time, creator_nickname, is_member and is_apply
	 * replace null.
	 */
	public String getCompany_name() {
		return company_name;
	}

	public void setCompany_name(String company_name) {
		this.company_name = company_name;
	}

	public String getCompany_alias() {
		return company_alias;
	}

	public void setCompany_alias(String company_alias) {
		this.company_alias = company_alias;
	}

	public String getPayed_level() {
		return payed_level;
	}

	public void setPayed_level(String payed_level) {
		this.payed_level = payed_level;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * Creates and keeps an empty list when managers is null, so the result is never null and items
	 * added to it stay on this object.
	 */
	public ArrayList<String> getManagers() {
		if (managers == null) {
			managers = new ArrayList<String>();
		}
		return managers;
	}

	public void setManagers(ArrayList<String> managers) {
		this.managers = managers;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getId() {
		return id != null ? id : "";
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCompany_logo() {
		return company_logo;
	}

	public void setCompany_logo(String company_logo) {
		this.company_logo = company_logo;
	}

	public String getCreator_uid() {
		return creator_uid;
	}

	public void setCreator_uid(String creator_uid) {
		this.creator_uid = creator_uid;
	}

	public String getPerson_num() {
		return person_num;
	}

	public void setPerson_num(String person_num) {
		this.person_num = person_num;
	}

	public String getPayed_time() {
		return payed_time != null ? payed_time : "";
	}

	public void setPayed_time(String payed_time) {
		this.payed_time = payed_time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match parseOrganizationInfo; ext_config goes through Java serialization,
		// so CompanyConfig must stay Serializable with compatible fields.
		dest.writeString(id);
		dest.writeString(company_name);
		dest.writeString(company_logo);
		dest.writeString(creator_nickname);
		dest.writeString(show_id);
		dest.writeString(is_member);
		dest.writeString(is_apply);
		dest.writeSerializable(ext_config);
	}

	public String getCreator_nickname() {
		return creator_nickname != null ? creator_nickname : "";
	}

	public void setCreator_nickname(String creator_nickname) {
		this.creator_nickname = creator_nickname;
	}

	public String getShow_id() {
		return show_id;
	}

	public void setShow_id(String show_id) {
		this.show_id = show_id;
	}

	public String getIs_member() {
		return is_member != null ? is_member : "";
	}

	public void setIs_member(String is_member) {
		this.is_member = is_member;
	}

	public String getIs_apply() {
		return is_apply != null ? is_apply : "";
	}

	public void setIs_apply(String is_apply) {
		this.is_apply = is_apply;
	}

	public CheckinSettingContent getAtd_config() {
		return atd_config;
	}

	public void setAtd_config(CheckinSettingContent atd_config) {
		this.atd_config = atd_config;
	}

	public CrmModuleContent getModule_crm() {
		return module_crm;
	}

	public void setModule_crm(CrmModuleContent module_crm) {
		this.module_crm = module_crm;
	}

	public CompanyConfig getExt_config() {
		return ext_config;
	}

	public void setExt_config(CompanyConfig ext_config) {
		this.ext_config = ext_config;
	}
}
