/*
 * Sends the app's HTTP requests and returns their bodies as strings: GETs go through
 * HttpURLConnection, form POSTs through the Apache HTTP clients, and file uploads as hand-built
 * multipart bodies. Each request carries device, version, OS and company headers, and most also
 * carry the JWT from UserSession. Text responses pass through decodeResponse, which may
 * RC4-decrypt an encode_str envelope, stores any refreshed JWT on the current user and renames
 * "_id" keys to "id". Failures are wrapped in HttpStatusException. The public entry points catch
 * it and, when reportErr is set, hand it to reportError, which only acts once setErrorHandler has
 * supplied a handler.
 */
package com.smart.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tornero.ai.IKanApplication;
import com.solmevia.utility.Parameter;
import com.solmevia.utility.StreamUtils;
import com.smart.base.CommonUtils;
import com.smart.base.TrustAllManager;
import com.smart.base.UserSession;
import com.smart.base.Rc4Codec;
import com.smart.content.BaseContent;
import com.smart.content.UserProfile;
import com.smart.service.ChatDataManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientUtil {

	/**
	 * 请求正确
	 */
	public static final int HTTP_OK = 200;
	/**
	 * 请求的资源没有修改
	 */
	public static final int HTTP_NOT_MODIFIED = 304;

	/**
	 * 错误请求，服务器不理解请求的语法
	 */
	public static final int HTTP_BAD_REQUEST = 400;
	/**
	 * 目标资源无法访问，很可能用户没有授权，或者验证失败了
	 */
	public static final int HTTP_UNAUTHORIZED = 401;
	/**
	 * 服务器接受请求，但是拒绝处理
	 */
	public static final int HTTP_FORBIDDEN = 403;
	/**
	 * 请求的资源不存在
	 */
	public static final int HTTP_NOT_FOUND = 404;
	/**
	 * 无法访问请求的页面，因为请求指定的格式不可得
	 */
	public static final int HTTP_NOT_ACCEPTABLE = 406;

	/**
	 * 服务器遇到不可预知的情况，无法完成请求
	 */
	public static final int HTTP_INTERNAL_ERROR = 500;
	/**
	 * 代理服务器从上游的服务器得到非法响应
	 */
	public static final int HTTP_BAD_GATEWAY = 502;
	/**
	 * 服务器暂时无法访问，过一段时间可能恢复正常
	 */
	public static final int HTTP_UNAVAILABLE = 503;
	/**
	 * Milliseconds: 20 s read timeout (the socket timeout in the POST clients) and 10 s connect
	 * timeout; the multipart uploads set neither.
	 */
	public static final int READ_TIMEOUT = 20 * 1000;
	public static final int CONNECT_TIMEOUT = 10 * 1000;

	/**
	 * Key that decodeResponse passes to Rc4Codec.decrypt for responses carrying a non-empty
	 * encode_str.
	 */
	public static final String ENCODE_KEY = "YOUR_ENCODE_KEY";
	/**
	 * Sent only on GET requests from openInputStream; the POST and upload paths add no User-Agent
	 * of their own.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (iPad; CPU OS 5_1 like Mac OS X; en-us) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9B176 Safari/7534.48.3";
	/**
	 * Message for every wrapped network exception, and the suffix of statusMessage.
	 */
	private static final String NETWORK_ERROR_MSG = "网络不给力哦";
	/**
	 * One static handler shared by all callers; while it is null, reportError does nothing and
	 * errors are only printed.
	 */
	private static Handler errorHandler = null;
	
	/**
	 * Same as openStreamOrReport with reporting switched on.
	 */
	private static InputStream openStream(String urlSpec) {
		return openStreamOrReport(urlSpec, true);
	}
	
	/**
	 * Returns whatever StreamUtils.readToByteStream makes of the response stream, or null when the
	 * request fails or openInputStream swallowed an OutOfMemoryError.
	 */
	private static InputStream openStreamOrReport(String urlSpec, boolean reportErr) {
		InputStream in = null;
		try {
			in = openInputStream(urlSpec);
			if (in != null) {
				in = StreamUtils.readToByteStream(in);
			}
		} catch (HttpStatusException ex) {
			ex.printStackTrace();
			if (reportErr)
				reportError(ex);
		}
		return in;
	}
	
	/**
	 * Replaces the single static target for error messages; passing null turns reporting off for
	 * every later call.
	 */
	public static void setErrorHandler(Handler handler){
		errorHandler = handler;
	}
	
	/**
	 * Posts a message with what = 1 and the exception as obj, but only when a handler is set and
	 * CommonUtils.isInGroupsMode is true; otherwise the error is dropped here.
	 */
	private static void reportError(HttpStatusException ex) {
		if (errorHandler != null && CommonUtils.isInGroupsMode(IKanApplication.appContext)) {
			Message msg = new Message();
			msg.what = 1;// 用于通知网络错误
			msg.obj = ex;
			msg.setTarget(errorHandler);
			msg.sendToTarget();
		}
	}
	
	static TrustManager[] trustManagers = new TrustAllManager[] { new TrustAllManager() };
	/**
	 * Delegates to the platform's default verifier, so HTTPS GETs check hostnames the same way an
	 * unmodified connection would.
	 */
	static HostnameVerifier hostnameVerifier = new HostnameVerifier() {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	/**
	 * Passing null key and trust managers makes TLS use the system defaults; the result becomes
	 * the process-wide default socket factory. It runs before every HTTPS GET, and any failure is
	 * only printed.
	 */
	private static void installDefaultSsl() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// 使用系统默认的证书校验
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens a GET and returns the raw response stream, leaving the caller to close it; the
	 * connection is never disconnected here. Non-200 codes are turned into exceptions so they
	 * share the catch blocks below, and every network failure leaves as HttpStatusException.
	 */
	private static InputStream openInputStream(String urlSpec) throws HttpStatusException {

		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			URL url = new URL(urlSpec);
			// The HTTPS branch installs the default SSL factory before opening, so the new
			// connection picks it up.
			if (url.getProtocol().toLowerCase().equals("https")) {
				installDefaultSsl();
				connection = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("User-Agent",USER_AGENT);
			connection.addRequestProperty("CUSTOM-DEVICE-ID", CommonUtils.getDeviceId2());
			connection.addRequestProperty("CUSTOM-VERSION", ""+CommonUtils.getMinSupportedVersionCode(IKanApplication.appContext));
			connection.addRequestProperty("CUSTOM-OS", "android");
			connection.addRequestProperty("CUSTOM-COMPANY-ID", UserSession.getCompanyId());
			// Requests whose URL contains users/register go out without the JWT header; every
			// other GET sends it.
			if(!urlSpec.contains("users/register"))
				connection.addRequestProperty("X-JSON-WEB-TOKEN", UserSession.getJwt());

			// getResponseCode is what actually sends the request; nothing above touches the
			// network.
			int code = connection.getResponseCode();
			if (code != HTTP_OK) {
				// 502 is rethrown as UnknownHostException so it also sets ServerApi.enabled, while
				// any other non-200 code becomes a plain IOException. For example, 404 leaves as
				// HttpStatusException wrapping an IOException.
				if (code == HTTP_BAD_GATEWAY) {
					throw new UnknownHostException();
				} else {
					throw new IOException();
				}
			}
			input = connection.getInputStream();
		} catch (java.lang.OutOfMemoryError oom) {
			oom.printStackTrace();
		} catch (ClientProtocolException ex) {
			// Only protocol and host-resolution failures, including the mapped 502, set
			// ServerApi.enabled; timeouts and other IO errors do not. These narrower IOException
			// subclasses must be caught before the IOException handler for the code to compile.
			ServerApi.enabled = true;
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		} catch (UnknownHostException ex) {
			ServerApi.enabled = true;
			// 这个错误是host无法解析
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		} catch (java.net.SocketTimeoutException ex) {
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		} catch (ConnectTimeoutException ex) {
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		} catch (IOException ex) {
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		}
		return input;

	}

	/**
	 * Throws for every code except 200; all branches build the same exception, whose message is
	 * statusMessage plus a newline, e.g. 404 gives "404:" followed by NETWORK_ERROR_MSG and "\n".
	 */
	private static void checkStatusCode(int statusCode) throws HttpStatusException {
		String msg = statusMessage(statusCode);
		msg += "\n";
		switch (statusCode) {
		case HTTP_OK:
			break;
		case HTTP_BAD_REQUEST:
		case HTTP_FORBIDDEN:
		case HTTP_NOT_FOUND:
		case HTTP_NOT_ACCEPTABLE:
		case HTTP_NOT_MODIFIED: {
			throw new HttpStatusException(msg, statusCode);
		}
		case HTTP_UNAUTHORIZED: {
			throw new HttpStatusException(msg, statusCode);
		}
		case HTTP_INTERNAL_ERROR:
		case HTTP_BAD_GATEWAY:
		case HTTP_UNAVAILABLE:
			throw new HttpStatusException(msg, statusCode);

		default:
			throw new HttpStatusException(msg, statusCode);

		}
	}

	/**
	 * Prefixes the status code to NETWORK_ERROR_MSG, e.g. 500 becomes "500:" plus that message.
	 */
	private static String statusMessage(int statusCode) {
		return statusCode + ":" + NETWORK_ERROR_MSG;
	}

	/**
	 * Form POST through commons-httpclient. The JWT is sent even for register URLs, the body is
	 * set only for a non-empty list, and a non-200 status returns null instead of throwing. The
	 * body is returned without decodeResponse; any failure becomes HttpStatusException, and the
	 * connection is released in every case.
	 */
	public static String postParameters(String url, List<Parameter> parameters) throws Exception {
		HttpClient client = new HttpClient();
		PostMethod postMethod = new PostMethod(url);
		postMethod.addRequestHeader("Connection", "Keep-Alive");
		postMethod.addRequestHeader("Charset", "UTF-8");
		postMethod.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		postMethod.getParams().setParameter("http.socket.timeout", new Integer(READ_TIMEOUT)); // read time out
		postMethod.addRequestHeader("CUSTOM-DEVICE-ID", CommonUtils.getDeviceId2());
		postMethod.addRequestHeader("CUSTOM-VERSION", ""+CommonUtils.getMinSupportedVersionCode(IKanApplication.appContext));
		postMethod.addRequestHeader("CUSTOM-OS", "android");
		postMethod.addRequestHeader("CUSTOM-COMPANY-ID", UserSession.getCompanyId());
		postMethod.addRequestHeader("X-JSON-WEB-TOKEN", UserSession.getJwt());
		if (parameters != null && parameters.size() != 0) {
			NameValuePair[] data = toNameValuePairs(parameters);
			postMethod.setRequestBody(data);
		}
		try {
			int statusCode = client.executeMethod(postMethod);
			if (statusCode == HTTP_OK) {
				String response = readStreamToString(postMethod.getResponseBodyAsStream());
				return response;
			} else {
				return null;
			}
		} catch (Exception ex) {
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);

		} finally {
			postMethod.releaseConnection();
		}
	}

	/**
	 * Reads the whole stream in 1024-byte chunks and decodes it with the platform default charset.
	 * An IOException is rethrown as a plain Exception; only the byte buffer is closed, not the
	 * input stream.
	 */
	private static String readStreamToString(InputStream in) throws Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length = -1;
		try {
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			byte[] data = out.toByteArray();
			return new String(data);
		} catch (IOException ex) {
			throw new Exception(ex.getMessage(), ex);
		} finally {
			out.close();
		}

	}

	/**
	 * Copies names and values in list order; an empty list gives an empty array, and the list must
	 * not be null.
	 */
	public static NameValuePair[] toNameValuePairs(List<Parameter> list) {

		int len = list.size();
		NameValuePair[] namePairs = new NameValuePair[len];
		for (int i = 0; i < len; i++) {
			Parameter p = list.get(i);
			NameValuePair nameValuePair = new NameValuePair(p.getName(), p.getValue());
			namePairs[i] = nameValuePair;

		}

		return namePairs;

	}

	/**
	 * Network fetch with error reporting and no cache write.
	 */
	public static String httpGet(String url) {
		return fetchContent(url, true, false);
	}

	/**
	 * With isCache false it fetches from the network and caches a successful reply. With isCache
	 * true it makes no request and only reads the cache. The key is built with the same prefixing
	 * fetchContent applies, e.g. "a/b" becomes getEncryptGroupsUrl() + "a/b" in both places, so
	 * reads find what fetchContent saved.
	 */
	public static String fetchContentOrCache(String url, boolean isCache) {
		if(!isCache)
			return fetchContent(url, true, true);
		else{
			String requestUrl = url;
			if(!url.startsWith("http://")&&!url.startsWith("https://"))
				requestUrl = ServerApi.getEncryptGroupsUrl() + url;
			return ChatDataManager.getInstance().getCacheValue(requestUrl);
		}
	}
	
	
	/**
	 * Relative paths are prefixed with the groups base URL, the body is read (gunzipped when the
	 * URL contains "jsongzip") and passed through decodeResponse. The decoded text is cached when
	 * asked and the reply reports success. Null is returned on any failure or when openInputStream
	 * gave no stream.
	 */
	public static String fetchContent(String urlSpec, boolean reportErr, boolean isCache)  {

		if(!urlSpec.startsWith("http://")&&!urlSpec.startsWith("https://"))
			urlSpec = ServerApi.getEncryptGroupsUrl() + urlSpec;
		InputStream is = null;
		try {

			is = openInputStream(urlSpec);
			StringBuilder s = new StringBuilder();
			if (is != null) {
				String content = null;
				// If decompression fails, content stays null; decodeResponse(null) returns null,
				// so the method returns null.
				if(urlSpec.contains("jsongzip")){
					try {
						// 使用GZIP将上述步骤中的byte[]数据转换成字符串
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPInputStream gin = new GZIPInputStream(is);
						byte[] buffer = new byte[1024];
						int offset;
						while ((offset = gin.read(buffer)) >= 0) {
							baos.write(buffer, 0, offset);
						}
						content = new String(baos.toByteArray(), "utf-8");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else{
					// readLine drops line breaks, so a body "a\nb" is returned as "ab"; the reader
					// uses the platform default charset.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String tmp = reader.readLine();

					while (tmp != null) {
						s.append(tmp);
						tmp = reader.readLine();
					}
					content = s.toString();
				}
				// Decoding happens before caching, so the cache holds decrypted text with "_id"
				// already renamed.
				content = decodeResponse(content);
				if (content != null && !content.equals("") && isCache) {
					BaseContent bc = ServerApi.parseContent(content, BaseContent.class);
					// A reply is cached when result is "TRUE" or "OK", or save is "OK"; any other
					// reply is returned but not stored.
					if (bc != null && (bc.getResult().equals("TRUE") || bc.getResult().equals("OK") || bc.getSave().equals("OK")))
						ChatDataManager.getInstance().saveCacheValue(urlSpec, content);
				}
				return content;
			}
		} catch (HttpStatusException ex) {
			ex.printStackTrace();
			if (reportErr)
				reportError(ex);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// Closes only the stream; the HttpURLConnection opened in openInputStream is left as
			// is.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Replaces every quoted "_id" token in the text, e.g. {"_id":5} becomes {"id":5}; null input
	 * returns null.
	 */
	public static String stripIdField(String data){
		if(data==null)
			return null;
		return data.replace("\"_id\"", "\"id\"");
	}
	
	/**
	 * Form POST that reports failures to the error handler.
	 */
	public static String postEncodedForm(final String path, List<org.apache.http.NameValuePair> list) {
		return postEncodedFormWithError(path, list, true);
	}

	/**
	 * Returns null when the POST fails. Plain responses get their second pass through
	 * decodeResponse here, since executePost already decoded them; gunzipped responses get their
	 * only pass here.
	 */
	public static String postEncodedFormWithError(final String path, List<org.apache.http.NameValuePair> list, boolean reportErr) {
		String response = null;
		try {
			response = executePost(path, list);
			response = decodeResponse(response);

		} catch (HttpStatusException ex) {
			ex.printStackTrace();
			if (reportErr)
				reportError(ex);

		}
		return response;
	}
	
	/**
	 * Parses the text as BaseContent; a non-empty encode_str is decrypted with ENCODE_KEY and the
	 * result parsed again. That comes before the JWT check, so a token inside the encrypted
	 * payload is found. A non-empty jwt is stored on the logged-in user and persisted; null or
	 * empty input goes straight to stripIdField.
	 */
	private static String decodeResponse(String response){
		if(response!=null && !response.equals("")){
			BaseContent bc = ServerApi.parseContent(response, BaseContent.class);
			if(bc!=null&&!bc.getEncode_str().equals("")){
				response = Rc4Codec.decrypt(bc.getEncode_str(), ENCODE_KEY);
				bc = ServerApi.parseContent(response, BaseContent.class);
			}
			if(bc!=null&&!bc.getJwt().equals("")){
				UserProfile user = UserSession.getCurrentUser();
				if(user!=null){
					user.setJwt(bc.getJwt());
					UserSession.refreshSavedUser(IKanApplication.appContext);
				}
			}
		}
		return stripIdField(response);
	}
	
	/**
	 * Builds a new DefaultHttpClient per call and shuts it down in finally, including after the
	 * early return on the gzip path. Relative paths get the groups base URL; the form is sent
	 * UTF-8 encoded, and all failures leave as HttpStatusException.
	 */
	private static String executePost(String path, List<org.apache.http.NameValuePair> list) throws HttpStatusException {

		if(!path.startsWith("http://")&&!path.startsWith("https://"))
			path = ServerApi.getEncryptGroupsUrl() + path;
		String response = null;

		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(path);

		client.getParams().setParameter("http.socket.timeout", new Integer(READ_TIMEOUT));
		client.getParams().setParameter("http.connection.timeout", new Integer(CONNECT_TIMEOUT));
		post.addHeader("CUSTOM-DEVICE-ID", CommonUtils.getDeviceId2());
		post.addHeader("CUSTOM-VERSION", ""+CommonUtils.getMinSupportedVersionCode(IKanApplication.appContext));
		post.addHeader("CUSTOM-OS", "android");
		post.addHeader("CUSTOM-COMPANY-ID", UserSession.getCompanyId());
		if(!path.contains("users/register"))
			post.addHeader("X-JSON-WEB-TOKEN", UserSession.getJwt());

		try {

			UrlEncodedFormEntity request = new UrlEncodedFormEntity(list, "UTF-8");
			post.setEntity(request);

			StringBuilder s = new StringBuilder();
			HttpResponse httpResponse = client.execute(post);
			// Same mapping as openInputStream: 502 becomes UnknownHostException, which sets
			// ServerApi.enabled; any other non-200 becomes a generic Exception that the catch-all
			// handler wraps.
			if(httpResponse.getStatusLine().getStatusCode()!= HTTP_OK){
				if(httpResponse.getStatusLine().getStatusCode()== HTTP_BAD_GATEWAY){
					throw new UnknownHostException();
				}else{
					throw new Exception();
				}
			}else{
				HttpEntity entity = httpResponse.getEntity();

				// The gunzipped body is returned without decodeResponse; only the plain-text path
				// below decodes it here.
				if(path.contains("jsongzip")){
					try {
						// 使用GZIP将上述步骤中的byte[]数据转换成字符串
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPInputStream gin = new GZIPInputStream(entity.getContent());
						byte[] buffer = new byte[1024];
						int offset;
						while ((offset = gin.read(buffer)) >= 0) {
							baos.write(buffer, 0, offset);
						}
						return new String(baos.toByteArray(), "utf-8");
					} catch (IOException e) {
						e.printStackTrace();
						// A decompression error is turned into a plain Exception so it ends in the
						// same HttpStatusException as other failures.
						throw new Exception();
					}
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				String tmp = reader.readLine();
				while (tmp != null) {
					s.append(tmp);
					tmp = reader.readLine();
				}

				// Lines are joined without separators before decoding, as in fetchContent.
				response = s.toString();
				response = decodeResponse(response);

			}

		} catch (org.apache.http.client.ClientProtocolException ex) {
			ServerApi.enabled = true;
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		} catch (UnknownHostException ex) {
			Log.i("network_skyline", ex.toString());
			ServerApi.enabled = true;
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		} catch (java.net.SocketTimeoutException ex) {
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		} catch (ConnectTimeoutException ex) {
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		} catch (Exception ex) {
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return response;
	}

	/**
	 * Loads the whole file into memory first; if that gives null, no request is made and null is
	 * returned. The key argument becomes the part's content type, so a null key keeps
	 * application/octet-stream. HTTP errors are reported when reportErr is set.
	 */
	public static String uploadFile(String url, String filePath, String key, Map<String, String> params, boolean reportErr){
		String result = null;
		byte[] data = readFileBytes(filePath);
		if(data != null) { 
			FileUpload[] files = new FileUpload[1];
			files[0] = new FileUpload(filePath, data, "file", key);
			try {
				result = uploadMultipart(url, params, files);
			} catch (HttpStatusException ex) {
				ex.printStackTrace();
				if (reportErr)
					reportError(ex);
			}
		}
		return result;
	}
	
	/** 
	 * 请求文件上传
	 * @param handler 进度条更新的handler,1--100，0=开始上传 ,由调用者决定显示进度条还是进度值
	 */
	public static String uploadFileWithProgress(String url, String filePath, String key, Map<String, String> params,Handler handler, boolean reportErr){
		String result = null;
		byte[] data = readFileBytes(filePath);
		if(data != null) { 
			FileUpload file = new FileUpload(filePath, data, "file", key);
			try {
				result = uploadMultipartWithProgress(url, params, file,handler);
			} catch (HttpStatusException ex) {
				ex.printStackTrace();
				if (reportErr)
					reportError(ex);
			}
		}
		return result;
	}
	
	/**
	 * Sizes the buffer from available() and reads once. It returns null only when the file can't
	 * be opened or available() fails; if the read itself fails, the allocated array is still
	 * returned.
	 */
	private static byte[] readFileBytes(String filePath){
		byte[] data = null;
		try{
			FileInputStream fis = new FileInputStream(filePath);
			data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			return data;
		}catch(FileNotFoundException ex){
			ex.printStackTrace();
		}catch(IOException ex){
			ex.printStackTrace();
		}
		return data;
	}
	
	
	/**
	 * Writes each file part, then each entry of params as a text part, then the closing boundary.
	 * params must be non-null. File bytes are streamed again from the path in getFileName() rather
	 * than taken from getData(). A 200 reply is joined, decoded if non-empty and returned; any
	 * other code throws with statusMessage. The connection is disconnected in finally.
	 */
	private static String uploadMultipart(String urlPath, Map<String, String> params, FileUpload[] files) throws HttpStatusException {
		
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlPath);
		
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			// 组拼上传文件的头
			connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml,video/3gpp,image/png, image/jpeg, image/jpg, image/pjpeg, ");// 接受各种文件格式
			connection.setRequestProperty("Accept-Language", "zh-cn");
			connection.setRequestProperty("Content-Type", "multipart/form-data" + "; boundary=" + "-----------------------------7db03b1f01c4");
			connection.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.addRequestProperty("CUSTOM-DEVICE-ID", CommonUtils.getDeviceId2());
			connection.addRequestProperty("CUSTOM-VERSION", ""+CommonUtils.getMinSupportedVersionCode(IKanApplication.appContext));
			connection.addRequestProperty("CUSTOM-OS", "android");
			connection.addRequestProperty("CUSTOM-COMPANY-ID", UserSession.getCompanyId());
			connection.addRequestProperty("X-JSON-WEB-TOKEN", UserSession.getJwt());
			
			
			StringBuilder sb = new StringBuilder();
			DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
			
			// 上传文件的实体内容
			if(files != null && files.length > 0) {
				for (FileUpload file : files) {
					sb = new StringBuilder();
					sb.append("Content-Disposition: form-data; name=\"" + file.getFieldName() + "\";filename=\"" + file.getFileName() + "\"" + "\r\n");
					sb.append("Content-Type: " + file.getContentType() + "\r\n\r\n");

					outStream.write(("-------------------------------7db03b1f01c4" + "\r\n").getBytes());
					outStream.write(sb.toString().getBytes());
					
					long start = 0;
					FileInputStream fs = new FileInputStream(new File(file.getFileName()));
					int available = fs.available();
					// Chunk size follows available(), capped at 1024 bytes; the loop ends when a
					// read returns 0 or -1.
					int bufferSize = Math.min(available, 1024);
					byte[] buffer = new byte[bufferSize];
					int size = fs.read(buffer, 0, bufferSize);
	
					while (size > 0) {
						outStream.write(buffer, 0, bufferSize);
						start += bufferSize;
	
						available = fs.available();
						bufferSize = Math.min(available, 1024);
	
						size = fs.read(buffer, 0, bufferSize);
					}
					fs.close();
					// Every part body must end with CRLF before the next boundary line.
					outStream.write("\r\n".getBytes()); // 上传文件的时候，要加上这一句才行
				}
			}
			
			// 开始写入text内容
			for (Map.Entry<String, String> text : params.entrySet()) {
				sb = new StringBuilder();
				sb.append("--");
				sb.append("-----------------------------7db03b1f01c4");
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"" + text.getKey() + "\"" + "\r\n\r\n");
				sb.append(text.getValue());
				sb.append("\r\n");
				outStream.write(sb.toString().getBytes());
			}
			
			sb = new StringBuilder();
			sb.append("--").append("-----------------------------7db03b1f01c4").append("--\r\n");// 表示数据的结束
			outStream.write(sb.toString().getBytes());

			// flush
			outStream.flush();
			int respStatus = connection.getResponseCode();
			if (respStatus == HTTP_OK) {// 上传成功
				InputStream input = connection.getInputStream();
				StringBuilder s = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				String tmp = reader.readLine();
				while (tmp != null) {
					s.append(tmp);
					tmp = reader.readLine();
				}
				String result = s.toString();
				if (result != null && result.isEmpty() == false)
					result = decodeResponse(result);
				
				outStream.close();
				connection.disconnect();
				return result;
			} else {
				throw new HttpStatusException(statusMessage(respStatus), respStatus);
			}
		} catch (IOException ex) {
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		

	}
	
	/**
	 * Builds every text section up front so the exact body length is known. That lets
	 * setFixedLengthStreamingMode stream the body without buffering it and gives the denominator
	 * for progress percentages.
	 */
	private static String uploadMultipartWithProgress(String urlPath, Map<String, String> params, FileUpload file,Handler handler) throws HttpStatusException {
		
		try {
			URL url = new URL(urlPath);
		
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			// 组拼上传文件的头
			connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml,video/3gpp,image/png, image/jpeg, image/jpg, image/pjpeg, ");// 接受各种文件格式
			connection.setRequestProperty("Accept-Language", "zh-cn");
			connection.setRequestProperty("Content-Type", "multipart/form-data" + "; boundary=" + "-----------------------------7db03b1f01c4");
			connection.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.addRequestProperty("CUSTOM-DEVICE-ID", CommonUtils.getDeviceId2());
			connection.addRequestProperty("CUSTOM-VERSION", ""+CommonUtils.getMinSupportedVersionCode(IKanApplication.appContext));
			connection.addRequestProperty("CUSTOM-OS", "android");
			connection.addRequestProperty("CUSTOM-COMPANY-ID", UserSession.getCompanyId());
			connection.addRequestProperty("X-JSON-WEB-TOKEN", UserSession.getJwt());
			
			
			StringBuilder sb = new StringBuilder();
			StringBuilder filesb = new StringBuilder();
			filesb.append("--");
			filesb.append("-----------------------------7db03b1f01c4");
			filesb.append("\r\n");
			filesb.append("Content-Disposition: form-data; name=\"" + file.getFieldName() + "\";filename=\"" + file.getFileName() + "\"" + "\r\n");
			filesb.append("Content-Type: " + file.getContentType() + "\r\n\r\n");
			 
			// 开始写入text内容
			for (Map.Entry<String, String> text : params.entrySet()) {
				sb.append("--");
				sb.append("-----------------------------7db03b1f01c4");
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"" + text.getKey() + "\"" + "\r\n\r\n");
				sb.append(text.getValue());
				sb.append("\r\n");
			}
			String end = "--" + "-----------------------------7db03b1f01c4" + "--\r\n";// 表示数据的结束
			// 请求体的总长度，用于固定长度的流式上传和进度计算
			int totalLen = filesb.toString().getBytes().length + sb.toString().getBytes().length + end.toString().getBytes().length + "\r\n".getBytes().length + file.getData().length;
			
			// totalLen counts the file header, the file length taken from getData(), the CRLF
			// after it, the text parts and the end marker, in the same order they are written
			// below. The bytes written must match this total for the fixed-length stream.
			connection.setFixedLengthStreamingMode(totalLen);
			DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
			long start = 0;
			outStream.write(filesb.toString().getBytes());
			FileInputStream fs = new FileInputStream(new File(file.getFileName()));
			int available = fs.available();
			int bufferSize = Math.min(available, 1024);
			byte[] buffer = new byte[bufferSize];
			int size = fs.read(buffer, 0, bufferSize);
			// 传0 代表开始整个传送流程
			if(handler != null)
				handler.sendEmptyMessage(0);
			while (size > 0) {
				outStream.write(buffer, 0, bufferSize);
				start += bufferSize;
				// The long arithmetic keeps 100 * start from overflowing. For a 3000-byte file
				// with totalLen 3300, the chunks give 1024 → 31, 2048 → 62 and 3000 → 90, then 100
				// after the flush.
				int parent = (int) (100 * start / totalLen);
				if(handler != null)
					handler.sendEmptyMessage(parent);

				available = fs.available();
				bufferSize = Math.min(available, 1024);

				size = fs.read(buffer, 0, bufferSize);
			}
			fs.close();
			// The CRLF closing the file part comes before the text parts, matching the order used
			// in totalLen.
			outStream.write("\r\n".getBytes());
			outStream.write(sb.toString().getBytes());
			outStream.write(end.getBytes());
			// flush
			outStream.flush();
			if(handler != null)
				handler.sendEmptyMessage(100);
			int respStatus = connection.getResponseCode();
			if (respStatus == HTTP_OK) {// 上传成功
				InputStream input = connection.getInputStream();
				StringBuilder s = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				String tmp = reader.readLine();
				while (tmp != null) {
					s.append(tmp);
					tmp = reader.readLine();
				}
				String result = s.toString();
				if (result != null && result.isEmpty() == false)
					result = decodeResponse(result);
				
				outStream.close();
				connection.disconnect();
				return result;
			} else {
				// A non-200 reply throws RuntimeException rather than HttpStatusException, so it
				// is not converted by the IOException handler.
				throw new RuntimeException("请求url失败");
			}
		} catch (IOException ex) {
			throw new HttpStatusException(NETWORK_ERROR_MSG, ex);
		}
		

	}

	/**
	 * 上传的文件
	 */
	public static class FileUpload {

		/**
		 * File contents read by readFileBytes; uploadMultipartWithProgress uses only their length,
		 * and the bytes sent are re-read from fileName.
		 */
		private byte[] data;
		private String fileName;
		private String fieldName;
		/**
		 * Default part type, kept when the constructor receives a null content type.
		 */
		private String contentType = "application/octet-stream";

		/**
		 * fileName is both the disk path the uploads read from and the filename written into the
		 * part header.
		 */
		public FileUpload(String fileName, byte[] data, String fieldName, String contentType) {
			this.data = data;
			this.fileName = fileName;
			this.fieldName = fieldName;
			if (contentType != null) this.contentType = contentType;
		}

		public byte[] getData() {
			return data;
		}

		public void setData(byte[] data) {
			this.data = data;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getContentType() {
			return contentType;
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}
	}

}
