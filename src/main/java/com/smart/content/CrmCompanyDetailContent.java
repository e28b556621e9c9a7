package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class CrmCompanyDetailContent implements Serializable {
	private String logo = "";
	private String title = "";
	private String alias = "";
	private String category = "";
	private String country = "";
	private String city = "";
	private String province = "";
	private String address = "";
	private String website = "";
	private String level = "";
	private String descr = "";
	private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
	private String id = "";
	private ArrayList<String> phones = new ArrayList<String>();
	private ArrayList<String> emails = new ArrayList<String>();
	private ArrayList<String> file_ids = new ArrayList<String>();

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public ArrayList<FileItemContent> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<FileItemContent> files) {
		this.files = files;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public ArrayList<String> getFile_ids() {
		return file_ids;
	}

	public void setFile_ids(ArrayList<String> file_ids) {
		this.file_ids = file_ids;
	}
}
