/*
 * Singleton facade over a ClientController that is created once, in the constructor, from the
 * factory returned by FactoryHolder.getServiceFactory. Each method forwards one call to that
 * controller with its arguments unchanged.
 */
package com.zalnolio.cloudcc;

import android.content.Context;

/**
 * <p>
 * 视频呼叫UI控制器
 * 负责提供视频呼叫接口给外界使用
 * </p>
 *
 */
public class CallUiController {
    private ClientController controller;

    private static CallUiController instance;

    /**
     * Synchronized so that concurrent first calls build only one instance and one controller.
     */
    public synchronized static CallUiController getInstance() {
        if (instance == null) {
            instance = new CallUiController();
        }
        return instance;
    }

    private CallUiController() {
        init();
    }

    /**
     * 绑定上下文
     */
    void attach(Context context) {
        controller.attach(context);
    }

    void release() {
        controller.release();
    }

    /**
     * 发送登录请求
     *
     * @param loginInfo 登录信息
     */
    public void sendLoginInfo(String loginInfo) {
        controller.startConnect(loginInfo);
    }

    /**
     * 设置用户id和坐席id
     *
     * @param UserId         用户ID
     * @param VisId          坐席ID
     */
    public void setUserInfo(String UserId, String VisId) {
        controller.connectToBroker(UserId, VisId);
    }

    /**
     * 设置Ip和port
     *
     * @param brokerIp         发送目标ip
     * @param brokerPort       发送目标端口号
     * @param sendInfo         用户ID和坐席信息
     *
     */
    public void setServerInfo(String brokerIp, int brokerPort, String sendInfo) {
        controller.connectToBrokerPort(brokerIp, brokerPort, sendInfo);
    }

    /**
     * 设置监听器
     *
     * @param listener 监听器
     */
    public void setListener(ConnectListener listener) {
        controller.setListener(listener);
    }

    /**
     * 销毁多媒体通道功能，释放资源
     */
    public void stop() {
        controller.disconnect();
    }

    /**
     * 设置多媒体通道对话框是否显示
     */
    public void setVisible(boolean visible) {
        controller.setSoftInputStatus(visible);
    }

    /**
     * The null check means init creates the controller at most once; it runs only from the
     * constructor.
     */
    private void init() {
        if (controller == null) {
            controller = getService().create();
        }
    }

    private static synchronized ControllerFactory getService() {
        ControllerFactory factory = FactoryHolder.getServiceFactory();
        return factory;
    }

}
