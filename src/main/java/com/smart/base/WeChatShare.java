/*
 * Shares text, images and web pages to WeChat through the IWXAPI registered in the constructor,
 * sending each item to a chat session or to the timeline. Sharing an image by URL takes two steps:
 * shareImageByUrl stores the URL and scene, a worker thread downloads the bitmap into the shared
 * bitmap field, and the handler then builds and sends the request on the thread that created this
 * object. Web-page shares load their thumbnail synchronously from ImageCache or the network, so
 * they can block the calling thread.
 */
package com.smart.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import com.tornero.ai.wxapi.HttpUtils;
import com.solmevia.utility.BitmapResizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeChatShare 
{
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";   
	private IWXAPI api; 
	private boolean timeline=false;
	private static final int THUMB_SIZE = 150; 
	private String picUrl;
	public Activity activity=null;
	private Bitmap bitmap=null;
	/**
	 * Registers the app id with WeChat. A failed registration is only logged, and later sends
	 * still use the same api.
	 */
	public WeChatShare(Activity activity)
	{
		this.activity=activity;
		api = WXAPIFactory.createWXAPI(this.activity, APP_ID,false);
		if (!api.registerApp(APP_ID)) {  
			Log.w("MyApp", "微信注册失败");
		 }  
	}
	/**
	 * The transaction id is the prefix followed by the current time in milliseconds; a null prefix
	 * gives the bare timestamp.
	 */
	private String createTransaction(String head){
		return head!=null?head+System.currentTimeMillis():String.valueOf(System.currentTimeMillis());
	}
	/**
	 * Null or empty text is ignored. The text also serves as the message description.
	 */
	public void shareText(String text,boolean isTimeLine)
	{
		if( text!=null&&text.length()!=0)
		{ 
			WXTextObject textObj = new WXTextObject();
			textObj.text = text; 
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj; 
			msg.description = text; 
		 
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction =createTransaction("text"); 
			req.message = msg;
			req.scene =isTimeLine? SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession; 
			api.sendReq(req);
		} 
	}
	/**
	 * The download runs off the calling thread, and the handler message is sent only after
	 * decoding, so handleMessage reads the bitmap just stored. If an exception is thrown, it is
	 * printed and no message is sent.
	 */
	private void downloadImage(final String url)
	{
		new Thread(){
			public void run()
			{
				try{
					URL imgurl=new URL(url); 
					HttpURLConnection conn=(HttpURLConnection)imgurl.openConnection();
					// The connect timeout is 6000 ms; no read timeout is set.
					conn.setConnectTimeout(6*1000);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					InputStream inputStream=conn.getInputStream();
					bitmap=BitmapFactory.decodeStream(inputStream);
					handler.sendEmptyMessage(0);
					inputStream.close();
				}catch(Exception e)
				{
					e.printStackTrace();	
				}
			}
		}.start();
	}
	/**
	 * A synchronous form of downloadImage that returns null on any failure. It blocks the caller
	 * for the connection and the transfer.
	 */
	public static Bitmap fetchBitmap(final String url)
	{
		Bitmap bitmap=null;
		try{
			URL imgurl=new URL(url); 
			HttpURLConnection conn=(HttpURLConnection)imgurl.openConnection();
			conn.setConnectTimeout(6*1000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			InputStream inputStream=conn.getInputStream();
			bitmap=BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		}catch(Exception e)
		{
			e.printStackTrace();	
		}
		return bitmap;
	}
    /**
     * Scales each axis on its own to 150x150, so the aspect ratio is not kept; for example, a
     * 300x600 image gets factors 0.5 and 0.25.
     */
    public Bitmap scaleBitmap(Bitmap bitmap)
    {
    	int mm_thumb_width=THUMB_SIZE;
		int mm_thumb_height=THUMB_SIZE;
		int w=bitmap.getWidth();
		int h=bitmap.getHeight();
		Matrix matrix=new Matrix();
		matrix.postScale(((float)mm_thumb_width)/(float)w,((float)mm_thumb_height)/(float)h);
		return Bitmap.createBitmap(bitmap, 0,0,w,h,matrix,true);
		
    }
	public void shareImageByUrl(String imgUrl,boolean isTimeLine)
	{
		this.picUrl=imgUrl;
		this.timeline=isTimeLine;  
		downloadImage(picUrl);  
	}
	// Sends the downloaded image once downloadImage has finished
	Handler handler=new Handler()
	{
		// The full bitmap goes into the image object, and a 150x150 copy is turned into thumbData.
		// The source is recycled only after both have been built. timeline and picUrl come from
		// the latest shareImageByUrl call.
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			try{
				WXMediaMessage wxMsg = new WXMediaMessage();  
				System.out.println("shareOnlyPic pic_url "+picUrl);
				Bitmap bmp=bitmap;
				if(bmp==null)
					System.out.println("shareOnlyPic bmp null");
				WXImageObject imageObject = new WXImageObject(bmp);
				Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true );
				if(thumb==null)
					System.out.println("shareOnlyPic thumbBmp null");
				imageObject.imageUrl=picUrl;
				wxMsg.mediaObject = imageObject; 
				bmp.recycle();
				wxMsg.thumbData=HttpUtils.bitmapToBytes(thumb, true);
				// The size in KB is found by integer division and is used only for logging.
				int size=wxMsg.thumbData.length/1024;
				System.out.println("shareOnlyPic size "+size);
				SendMessageToWX.Req req = new SendMessageToWX.Req();  
				req.transaction = createTransaction("img"); 
				req.message = wxMsg;  
				req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				boolean isSend=api.sendReq(req);  
				if(isSend)
					System.out.println("shareOnlyPic true ");
				else
					System.out.println("shareOnlyPic  false");
			}catch(Exception e)
			{
				e.printStackTrace();
				System.out.println("shareOnlyPic Exception "+e.toString());
			}
		}
		
	};
	/**
	 * Compresses first at quality 100. While the result is over 30 units of 1000 bytes, it
	 * recompresses at 80, 70, 60 and so on, then decodes the last output back into a bitmap.
	 */
	private Bitmap compressThumb(Bitmap src)
	{
		Bitmap bmp=Bitmap.createScaledBitmap(src, THUMB_SIZE, THUMB_SIZE, true);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		int quality = 80;
		int size=output.toByteArray().length/1000;
		System.out.println("shareOnlyPic  size="+size);
		while(size>30)
		{
			output.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
			quality -= 10;
			size=output.toByteArray().length/1000;
			System.out.println("shareOnlyPic  size="+size);
		}
		return BitmapFactory.decodeStream(new ByteArrayInputStream(output.toByteArray()), null, null);
		
	}
	//分享文章，分享给朋友圈，参数依次为：图片Url，文章标题，副标题，文章链接，是否分享到朋友圈
	public void shareWebpageWithImageUrl(String picUrl,String title,String content,String articleUrl,boolean isToMoments) {
		try{
			Bitmap src = null;
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = articleUrl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			// Timeline shares show the title above the content. Session shares swap them, using
			// the content as title and the title as description. In both cases an empty content is
			// replaced by MyApp.
			if (isToMoments) {
				msg.title = title;
				if(content.equals(""))
					msg.description = "MyApp";
				else
					msg.description = content;
			} else {
			    if(content.equals(""))
			    	msg.title = "MyApp";
				else
					msg.title = content;
				msg.description = title;
			}
			// The thumbnail comes from ImageCache first and the network second. When neither
			// yields a bitmap, the page is sent without a thumbnail.
			if (picUrl != null && !"".equals(picUrl)) {
					Bitmap bmp=ImageCache.getBitmapByUrl(picUrl);
					if(bmp==null)
					   bmp = fetchBitmap(picUrl);
					if(bmp!=null) {
						src = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
						bmp.recycle();
						msg.thumbData =HttpUtils.bitmapToBytes(src,true);
					}
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// Uses a fixed transaction id for each scene rather than createTransaction.
			req.transaction = isToMoments ? "wxpyq" : "wxhy";
			req.message = msg;
			req.scene = isToMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//分享文章，分享给朋友圈，参数依次为：图片，文章标题，副标题，文章链接，是否分享到朋友圈
	public void shareWebpageWithBitmap(Bitmap bitmap,String title,String content,String articleUrl,boolean isToMoments) {
		// The bitmap is resized by BitmapResizer before the 150x150 thumbnail is made. This
		// variant has no try/catch, so any exception reaches the caller.
		Bitmap bmp=BitmapResizer.resize(bitmap);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = articleUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		// Titles and descriptions are laid out the same way as in shareWebpageWithImageUrl.
		if (isToMoments) {
			msg.title = title;
			if(content.equals(""))
				msg.description = "MyApp";
			else
				msg.description = content;
		} else {
			if(content.equals(""))
				msg.title = "MyApp";
			else
				msg.title = content;
			msg.description = title;
		}
		Bitmap src = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		msg.thumbData =HttpUtils.bitmapToBytes(src,true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = isToMoments ? "wxpyq" : "wxhy";
		req.message = msg;
		req.scene = isToMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

}
