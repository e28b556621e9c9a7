package com.smart.custom;

import android.app.Activity;
import android.content.Intent;

import com.smart.content.OrganizationInfoContent;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.ArrayList;

/**
 * Signs in with, or binds, an account of another service. Each provider's authorisation page
 * opens in an AuthWebDialog, which trades the provider's answer with the server; WeChat answers
 * through its app instead, and its code is handed on in onWeChatResponse. The callback gets the
 * user's organizations once the server has accepted the account.
 */
public class ThirdLoginDialog {

	public interface ThirdLoginCallback {
		void onResult(ArrayList<OrganizationInfoContent> companyList);
	}

	/** Finishes a provider's single sign-on after its own screen answers. */
	public interface WeiboSsoHandler {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	// AuthWebDialog's types: bind 1 Tencent Weibo, 2 Sina Weibo, 3 QQ, 5 Google, 7 Baidu,
	// 28 Weixin; sign in 21, 22, 24, 23, 26, 27 respectively.
	private static final int[] BIND_TYPES = {1, 2, 3, 5, 7, 28};
	private static final int[] LOGIN_TYPES = {21, 22, 24, 23, 26, 27};
	private static final int TENCENT_WEIBO = 0, SINA = 1, QQ = 2, GOOGLE = 3, BAIDU = 4;

	/** Null while no provider signs on through its own app; only then do callers forward to it. */
	public WeiboSsoHandler weiboSsoHandler = null;

	private final Activity activity;
	private final ThirdLoginCallback callback;
	private final boolean login;

	public ThirdLoginDialog(Activity activity, ThirdLoginCallback callback) {
		this(activity, callback, true);
	}

	/** With login false, the account is bound to the signed-in user instead. */
	public ThirdLoginDialog(Activity activity, ThirdLoginCallback callback, boolean login) {
		this.activity = activity;
		this.callback = callback;
		this.login = login;
	}

	private int typeOf(int provider) {
		return login ? LOGIN_TYPES[provider] : BIND_TYPES[provider];
	}

	private AuthWebDialog createDialog(int provider) {
		return new AuthWebDialog(activity, typeOf(provider), new AuthWebDialog.LoginResultListener() {
			@Override
			public void onLoginResult(int loginType, ArrayList<OrganizationInfoContent> contents) {
				if (callback != null) {
					callback.onResult(contents);
				}
			}
		});
	}

	public void loginTencentWeibo() {
		createDialog(TENCENT_WEIBO).show();
	}

	public void loginSina() {
		createDialog(SINA).show();
	}

	public void loginQq() {
		createDialog(QQ).show();
	}

	public void loginGoogle() {
		createDialog(GOOGLE).show();
	}

	public void loginBaidu() {
		createDialog(BAIDU).show();
	}

	/** Asks the WeChat app to authorise; its answer comes back through onWeChatResponse. */
	public void loginWeChat(IWXAPI api) {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = login ? "login" : "bind";
		api.sendReq(req);
	}

	/** Trades the code of an accepted WeChat authorisation with the server. */
	public void onWeChatResponse(SendAuth.Resp resp, int type) {
		if (resp == null || resp.errCode != 0 || resp.code == null) {
			return;
		}
		new AuthWebDialog(activity, type, new AuthWebDialog.LoginResultListener() {
			@Override
			public void onLoginResult(int loginType, ArrayList<OrganizationInfoContent> contents) {
				if (callback != null) {
					callback.onResult(contents);
				}
			}
		}).bindWeixinCode(resp.code);
	}
}
