/*
 * Runs a two-step mobile payment flow inside a WebView. onCreate sets up the view, then
 * createDirectTrade builds a create-direct-trade request, signs it with buildSignedUrl and posts
 * it on a background RequestTokenTask. When the task finishes, the request_token is cut out of the
 * response, setLabel turns it into a signed authAndExecute URL, and the WebView loads that URL.
 * The webView and loadingView fields are assigned in restoreConnection and then used by the
 * lifecycle hooks, the key handler and the task, so restoreConnection has to run before any of
 * them.
 */
package com.smart.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.Parameter;
import com.smart.base.CommonUtils;
import com.smart.custom.LoadingView;
import com.smart.net.HttpClientUtil;
import com.smart.request.BaseRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AliPayWebActivity extends GroupsBaseActivity {

	private WebView webView;
	private LoadingView loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay_web);
		// This must run before createDirectTrade, because the task's result is loaded into
		// webView.
		this.restoreConnection();
	
		try {
			// Fixed test values: the subject, a fee of 0.01 passed as a string, and a user id. If
			// building the request throws, the trace is printed, nothing is loaded and the loading
			// view stays visible.
			createDirectTrade("ttttt", "0.01", "test_user_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void restoreConnection() {
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.VISIBLE);
		webView = (WebView) findViewById(R.id.wv);

		CommonUtils.configureSystemWebView(webView);
		// Every link navigation is sent back through loadUrl, and returning true tells the WebView
		// the app has handled it.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadUrl(view, url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The loading view is shown only once, in restoreConnection, so after the first
				// page finishes, later navigations show no indicator.
				loadingView.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history and closes the activity only when there is
		// none. Both back cases return true so the key is consumed; other keys go to the
		// superclass.
		boolean r = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}

	@Override
	public void onUserChanged(boolean success) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		// pauseTimers and resumeTimers act on every WebView in the process, not only this one.
		webView.pauseTimers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.resumeTimers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}

	
	public void createDirectTrade(String subject, String total_fee, String out_user) throws Exception{
        //参数字典
        HashMap<String, String> sParaTemp = new HashMap<String, String>();

        //输入参数
        String notify_url = "http://notify.example/index.jsp";             //服务器异步通知页面路径
        String call_back_url = "http://m.alipay.com";                       //页面跳转同步返回页面路径
        String seller_account_name = "seller@merchant.example";             //卖家支付宝帐号
        // The same value is used as out_trade_no inside req_data and as the top-level req_id.
        String out_trade_no = com.alipay.android.a.a.a_2.a();             //商户订单号，同时用作请求号
        String merchant_url = "http://www.merchant.example/";                       //操作中断返回地址，用户付款中途退出返回商户的地址。非空
        String pay_expire = "3600";                                            //订单超时时间
        String partner ="YOUR_ALIPAY_PARTNER_ID";                                 //合作者身份ID

        sParaTemp.put("sec_id", "MD5");                           //签名方式
        sParaTemp.put("partner", partner);                            //合作者身份ID
        sParaTemp.put("req_id", out_trade_no);
        sParaTemp.put("format", "xml");                                
        sParaTemp.put("v", "2.0");
        sParaTemp.put("_input_charset", "utf-8");
        
        String notify_url_xml = "<notify_url>"+notify_url+"</notify_url>";
        String call_back_url_xml = "<call_back_url>"+call_back_url+"</call_back_url>";
        // The seller account value is written into both the seller_account_name and seller_id
        // elements.
        String seller_account_xml = "<seller_account_name>"+seller_account_name+"</seller_account_name><seller_id>"+seller_account_name+"</seller_id>";
        String out_trade_xml = "<out_trade_no>"+out_trade_no+"</out_trade_no>";
        String merchant_url_xml = "<merchant_url>"+merchant_url+"</merchant_url>";
        String subject_xml = "<subject>"+subject+"</subject>";                              // 商品名称
        String total_fee_xml = "<total_fee>"+total_fee+"</total_fee>";                      // 商品总价
        String pay_expire_xml = "<pay_expire>"+pay_expire+"</pay_expire>";
        String out_user_xml = "<out_user>"+out_user+"</out_user>";
        
        String req_data = "<direct_trade_create_req>";
        // req_data is the XML elements joined in this fixed order inside one
        // direct_trade_create_req root.
        req_data = req_data+subject_xml+out_trade_xml+total_fee_xml+seller_account_xml+call_back_url_xml+notify_url_xml+out_user_xml+merchant_url_xml+pay_expire_xml;
        req_data = req_data+ "</direct_trade_create_req>";
        sParaTemp.put("req_data", req_data);            // 商品参数
        sParaTemp.put("service", "alipay.wap.trade.create.direct");               

        // 计算签名，并把 sign 放入 sParaTemp
        buildSignedUrl(sParaTemp,"https://wappaygw.alipay.com/service/rest.htm?");
		// The URL returned by buildSignedUrl is discarded; that call matters because it adds the
		// "sign" entry to sParaTemp. The task then posts every entry, sign included, as form
		// parameters.
		new RequestTokenTask("https://wappaygw.alipay.com/service/rest.htm?",sParaTemp).executeOnExecutor(BaseRequest.executor);
    }
	
    
    
    /**
     * Sorts the keys, joins them as k=v with &, appends the key string and passes the result to
     * the helper, whose return becomes sign. For example, {v=2.0, format=xml} is signed as
     * "format=xml&v=2.0" plus the key, and the result is submitUrl + "format=xml&v=2.0&sign=...".
     * Values are appended as they are.
     */
    public String buildSignedUrl(HashMap<String, String> params, String submitUrl) throws Exception{
    	List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        StringBuffer sbParams = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
        	sbParams.append(keys.get(i));
        	sbParams.append("=");
        	sbParams.append(params.get(keys.get(i)));
            if (i != keys.size() -1) {
            	sbParams.append("&");
            }
        }

        // 按参数名排序后拼接安全校验码做 MD5 签名
        String sign = com.alipay.android.a.a.e.a(sbParams.toString() + "YOUR_ALIPAY_MD5_KEY");
        
        // respone and sbParams are the same buffer, so the appends below also build respone.
        sbParams.delete(0, sbParams.length());
        
        StringBuffer respone = sbParams.append(submitUrl);
        
        for (int i = 0; i < keys.size(); i++) {
        	sbParams.append(keys.get(i));
        	sbParams.append("=");
        	sbParams.append(params.get(keys.get(i)));
        	sbParams.append("&");
        }
        sbParams.append("sign=").append(sign);
        keys.clear();
        // Sign is added only after signing, so it stays out of the signed string. A second call on
        // the same map would sign the old sign entry too.
        params.put("sign", sign);
        return respone.toString();
    }
    
    /**
     * Builds the second-step authAndExecute request around the token with the same protocol
     * fields. It returns the signed GET URL instead of posting it, and the WebView opens that URL.
     */
    public String setLabel(String request_token) throws Exception{
        //参数字典
        HashMap<String, String> sParaTemp = new HashMap<String, String>();

        //业务参数
        String request_token_xml = "<request_token>"+request_token+"</request_token>";
        String req_data = "<auth_and_execute_req>"+request_token_xml+"</auth_and_execute_req>";
        sParaTemp.put("req_data", req_data);            
        sParaTemp.put("service", "alipay.wap.auth.authAndExecute");             
        sParaTemp.put("sec_id", "MD5");                           
        sParaTemp.put("partner", "YOUR_ALIPAY_PARTNER_ID"); 
        sParaTemp.put("format", "xml");                                
        sParaTemp.put("v", "2.0");
        sParaTemp.put("_input_charset", "utf-8");
        String page_label_url = buildSignedUrl(sParaTemp,"https://wappaygw.alipay.com/service/rest.htm?");
        
       return page_label_url;
    }
    

    
    /**
     * Both the WebViewClient and the task route navigation through here.
     */
    public void loadUrl(WebView mWebView,String loadUrl){
        mWebView.loadUrl(loadUrl);
	}
    
    /**
     * The constructor copies the map into a Parameter list in HashMap iteration order, so later
     * changes to the map do not reach the post. doInBackground fills responseBody, which
     * onPostExecute reads on the UI thread.
     */
    public class RequestTokenTask extends AsyncTask<Void, Void, Void>{
    	private List<Parameter> parameters;
    	private String url;
    	private String responseBody;
    	
    	public RequestTokenTask(String url,HashMap<String, String> params){
			this.url = url;
			parameters = new ArrayList<Parameter>();
			List<String> keys = new ArrayList<String>(params.keySet());
			for(int i=0;i<keys.size();i++){
				Parameter para = new Parameter(keys.get(i), params.get(keys.get(i)));
				parameters.add(para);
			}
		}
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
    	@Override
		protected Void doInBackground(Void... params1) {
			try {
				// A failure leaves responseBody null, and openPaymentPage then does nothing.
				responseBody = HttpClientUtil.postParameters(url, parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		openPaymentPage(result);
    	}
    	
    	protected void openPaymentPage(Void result){
    		if (responseBody != null) {
    			try {
    				// The response is decoded before searching, so that encoded tags can be
    				// matched.
    				responseBody = URLDecoder.decode(responseBody);
    				
    				
    				int i1=responseBody.indexOf("<request_token>", 0);	//找到开始符与字符串开始位置的距离
    				int i2=responseBody.indexOf("</request_token>", 0);	//找到结束符与字符串开始位置的距离
    				
    				// For "<request_token>abc</request_token>", i1 is 0, the start is 0+15=15 and
    				// i2 is 18, which gives "abc". A missing tag makes indexOf return -1, the
    				// substring throws, the catch swallows it and no page is loaded.
    				String request_token = responseBody.substring(i1+"<request_token>".length(),i2);
    				String pageUrl = setLabel(request_token);

    				// onPostExecute runs on the UI thread, so the WebView can be touched here.
    				loadUrl(webView, pageUrl);
    			} catch (Exception ex) {

    			}
    		}
    	}
    }

}
