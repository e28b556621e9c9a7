package com.smart.content;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;

/**
 * The envelope every server answer carries. result "TRUE"/"OK" or save "OK" mean success;
 * errorcode names a failure; a non-empty jwt is a new token for the current user; encode_str
 * holds an encrypted body. All fields default to "" so callers may compare without null checks.
 */
public class BaseContent implements Serializable {
	private String result = "";
	private String save = "";
	private String errorcode = "";
	private String encode_str = "";
	private String jwt = "";
	private String check_hint = "";
	private String is_verify = "";

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getSave() {
		return save;
	}

	public void setSave(String save) {
		this.save = save;
	}

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getEncode_str() {
		return encode_str;
	}

	public void setEncode_str(String encode_str) {
		this.encode_str = encode_str;
	}

	public String getJwt() {
		return jwt;
	}

	public void setJwt(String jwt) {
		this.jwt = jwt;
	}

	public String getCheck_hint() {
		return check_hint;
	}

	public void setCheck_hint(String check_hint) {
		this.check_hint = check_hint;
	}

	public String getIs_verify() {
		return is_verify;
	}

	public void setIs_verify(String is_verify) {
		this.is_verify = is_verify;
	}

	/** A copy made by a JSON round trip, of this object's own class. */
	public BaseContent deepCopy() {
		return JSON.parseObject(JSON.toJSONString(this, SerializerFeature.DisableCircularReferenceDetect), getClass());
	}
}
