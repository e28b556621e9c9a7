package com.zalnolio.cloudcc;

/**
 * <p>
 * 多媒体通道连接状态的监听器，回调都在主线程
 * </p>
 */
public interface ConnectListener {

    /**
     * 连接失败或断开：broker_failed 0 连接错误, 1 登录失败, 2 连接丢失；
     * 3 地址无效, 4 端口无效, 5 查询broker失败
     */
    public void onFailure(int state);

    /**
     * 服务器登录结果（3 已分配专家）；4 表示已在连接中
     */
    public void onResult(int result);

    /**
     * 按请求断开后
     */
    public void onDisconnected();

    /**
     * 已开始连接broker
     */
    public void onReady();

    /**
     * 等待专家
     */
    public void onWaiting();

    /**
     * 通话中的告警：2 媒体通道断开, 3 服务器地址无效, 其他为server_failed的值
     */
    public void onWarning(int warning);
}
