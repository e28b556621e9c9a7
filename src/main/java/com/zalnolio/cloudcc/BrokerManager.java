/*
 * Singleton that owns one BrokerClient, acts as its listener and turns its events into broadcasts
 * limited to this app's package. attach must run before startConnect, which does nothing without a
 * connection. When the client reports a connection, onBrokerConnected sends the login request and
 * starts a receive thread that feeds replies back through the client. A received server address
 * stops this connection and is broadcast. Failures are broadcast with type 0 for a connection
 * error, 1 for a rejected login and 2 for a lost connection.
 */
package com.zalnolio.cloudcc;

import android.content.Context;
import android.content.Intent;

import com.zalnolio.cloudcc.thread.BrokerReceiveThread;
import com.zalnolio.cloudcc.utils.DeviceInfo;
import com.zalnolio.cloudcc.utils.DeviceInfoUtils;

/**
 * <p>
 * 多媒体通道管理，处理与服务器交互的一些信息。
 * </p>
 *
 */
public class BrokerManager extends BaseTransport implements BrokerClient.BrokerListener {
    private static BrokerManager instance;

    public static BrokerManager getInstance() {
        synchronized (BrokerManager.class) {
            if (instance == null) {
                instance = new BrokerManager();
            }
            return instance;
        }
    }

    /**
     * 连接管理默认构造函数
     */
    private BrokerManager() {
    }

    /**
     * 初始化连接管理，创建Socket连接对象并设置监听器。
     */
    public void attach(Context context) {
        this.context = context;
        connection = new BrokerClient();
        ((BrokerClient) connection).setListener(this);
    }

    /**
     * 关闭socket连接，释放资源。
     */
    public void detach() {
        // Unhooks the listener before stop, so callbacks still queued on the client's handler find
        // no listener and do nothing; then context and connection are dropped so later calls
        // return early.
        if (connection != null) {
            ((BrokerClient) connection).setListener(null);
        }
        stop();
        context = null;
        connection = null;
    }

    /**
     * 连接多媒体通道服务器
     *
     */
    public void startConnect(String brokerIp, int brokerPort) {
        logger.logDebug("Broker Manager startConnect brokerIp=" + brokerIp + " brokerPort=" + brokerPort);
        if (connection != null) {
            ((BrokerClient) connection).connect2(brokerIp, brokerPort);
        }
    }

    /**
     * 多媒体通道连接错误，发送广播给UI模块。发送错误类型
     *
     * @param type 错误类型
     */
    private void sendBrokerFailedBroadcast(int type) {
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_broker_failed");
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName());
            intent.putExtra("broker_failed", type);
            context.sendBroadcast(intent);
        }
    }

    /**
     * 发送服务器IP广播
     */
    private void sendServerIpBroadcast(String serverIp) {
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_server_ip");
            intent.setPackage(context.getPackageName());
            intent.putExtra("server_ip", serverIp);
            context.sendBroadcast(intent);
        }
    }

    /**
     * 登录请求发出后，启动接收数据的线程
     */
    protected void startLoginThread() {
        releaseReceiver();
        if (connection != null) {
            receiver = new BrokerReceiveThread(connection);
            receiver.start();
        }
    }

    @Override public void onBrokerLost() {
        sendBrokerFailedBroadcast(2);
    }

    /**
     * The connection is stopped before the address is broadcast, so the broker link is not kept
     * once the server address is known.
     */
    @Override public void onServerIpReceived(String ip) {
        stop();
        sendServerIpBroadcast(ip);
    }

    @Override public void onLoginFailed() {
        sendBrokerFailedBroadcast(1);
    }

    /**
     * Runs on the client's handler thread. The device id fills the 32-byte SIP field and the
     * device model the accessKey field; the login is sent before the receive thread starts
     * reading.
     */
    @Override public void onBrokerConnected() {
        if (connection != null && context != null) {
            DeviceInfoUtils deviceInfoUtils = new DeviceInfoUtils();
            String IMEI = deviceInfoUtils.getDeviceId(context);
            String model = DeviceInfo.getModel();
            String packageName = deviceInfoUtils.getPackageName(context);
            // 获取应用的AppKey
            String appKey = deviceInfoUtils.getAppKey(context);
            ((BrokerClient) connection).sendLoginRequest(IMEI, model, packageName, appKey);
            startLoginThread();
        }
    }

    @Override public void onBrokerError() {
        sendBrokerFailedBroadcast(0);
    }
}
