package com.zalnolio.cloudcc.thread;

import android.content.Context;

import com.zalnolio.cloudcc.CloudCallFacade;
import com.zalnolio.cloudcc.Logger2;
import com.zalnolio.cloudcc.utils.DeviceInfo;
import com.zalnolio.cloudcc.utils.DeviceInfoUtils;
import com.zalnolio.cloudcc.utils.PreferenceStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AutoRegisterThread extends Thread{
    private Context context;
    private Logger2 log = Logger2.getInstance();
    private String registerUrl = "https://www.service.example/index.php/Home/App/auto_register";

    public AutoRegisterThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (context == null)
            return;

        PreferenceStore ps = new PreferenceStore();
        if (!ps.isAutoRegister(context)) {
            String mobileModel = DeviceInfo.getModel();
            String blueMacAddr = DeviceInfo.getBluetoothAddress();
            DeviceInfoUtils utils = new DeviceInfoUtils();
            String deviceId = utils.getDeviceId(context);
            String packageNameString = utils.getPackageName(context);
            String appNameString = utils.getAppName(context);
            String appKeyString = utils.getAppKey(context);
            String companyName = DeviceInfo.getManufacturer();
            String clientVerString = CloudCallFacade.getInstance().getSessionId();
            DefaultHttpClient httpclient = new DefaultHttpClient();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            NameValuePair modelNamePair = new BasicNameValuePair("model", mobileModel);//手机机型号
            NameValuePair btmacNamePair = new BasicNameValuePair("btmac", blueMacAddr);//蓝牙mac地址
            NameValuePair deviceIdNamePair = new BasicNameValuePair("device_id", deviceId);//设备id
            NameValuePair packageStr = new BasicNameValuePair("package_name", packageNameString);//应用包名
            NameValuePair appname = new BasicNameValuePair("app_name",appNameString);//应用名
            NameValuePair appKey = new BasicNameValuePair("app_key", appKeyString);
            NameValuePair companyname = new BasicNameValuePair("company", companyName);//生产厂家
            NameValuePair clientVerPair = new BasicNameValuePair("version", clientVerString);//客户端版本
            params.add(modelNamePair);
            params.add(btmacNamePair);
            params.add(deviceIdNamePair);
            params.add(packageStr);
            params.add(appname);
            params.add(appKey);
            params.add(companyname);
            params.add(clientVerPair);
            UrlEncodedFormEntity uef = null;
            try {
                uef = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                log.logError(e.getMessage()+"");
            }
            HttpPost httpPost = new HttpPost(registerUrl);
            httpPost.setEntity(uef);
            HttpResponse response = null;
            try {
                response = httpclient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                log.logError(e.getMessage()+"");
                httpclient.getConnectionManager().shutdown();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                log.logError(e.getMessage()+"");
                httpclient.getConnectionManager().shutdown();
                return;
            }

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                String regResultStr = null;
                try {
                    regResultStr = EntityUtils.toString(entity);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    httpclient.getConnectionManager().shutdown();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    httpclient.getConnectionManager().shutdown();
                    return;
                }

                if (regResultStr.equals("1") || regResultStr.equals("3")) {
                    ps.setAutoRegister(context, true);
                }
            }
            httpclient.getConnectionManager().shutdown();
        }
    }
}
