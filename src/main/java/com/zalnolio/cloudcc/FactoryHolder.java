package com.zalnolio.cloudcc;

/**
 * <p>
 * 提供默认的连接控制器工厂和截屏提供者工厂
 * </p>
 */
public class FactoryHolder {

    public static ControllerFactory getServiceFactory() {
        return new HelperClient.HelperClientFactory();
    }

    public static ProviderFactory getHelperFactory() {
        return new ActivityScreenshotManager.DefaultProviderFactory();
    }
}
