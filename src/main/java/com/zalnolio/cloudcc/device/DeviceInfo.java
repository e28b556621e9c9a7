package com.zalnolio.cloudcc.device;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.Point;

import com.zalnolio.cloudcc.Logger2;
import com.zalnolio.cloudcc.utils.CameraHelper;
import com.zalnolio.cloudcc.utils.CpuInfo;
import com.zalnolio.cloudcc.utils.DeviceInfoUtils;
import com.zalnolio.cloudcc.utils.MemoryUtils;
import com.zalnolio.cloudcc.utils.StorageUtils;
import com.zalnolio.cloudcc.utils.TelephonyUtils;

@SuppressLint("NewApi")
public class DeviceInfo {

    private static DeviceInfo instance = null;

    private Logger2 log = Logger2.getInstance();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        synchronized (DeviceInfo.class) {
            if (instance == null) {
                instance = new DeviceInfo();
            }

            return instance;
        }
    }

    public void collect(Context context) {
        if (context == null) {
            log.logError("Context is null");
            return;
        }

        int dataLen = 338;
        data = new byte[dataLen];
        DeviceInfoUtils utils = new DeviceInfoUtils();

        // 160
        System.arraycopy(utils.shortToBytes((short) 0xA0), 0, data, 0, 2);
        System.arraycopy(utils.intToBytes(332), 0, data, 2, 4);

        byte[] manufacturer = utils.toPaddedBytes(com.zalnolio.cloudcc.utils.DeviceInfo.getManufacturer(), 32);// 获取制造商名称
        System.arraycopy(manufacturer, 0, data, 6, 32);
        byte[] model = utils.toPaddedBytes(com.zalnolio.cloudcc.utils.DeviceInfo.getModel(), 32);// 获取机型号
        System.arraycopy(model, 0, data, 38, 32);
        byte[] osVersion = utils.toPaddedBytes(com.zalnolio.cloudcc.utils.DeviceInfo.getOsVersion(), 16);// 获取操作系统版本号
        System.arraycopy(osVersion, 0, data, 70, 16);
        Point pointScreen = com.zalnolio.cloudcc.utils.DeviceInfo.getScreenSize(context);
        System.arraycopy(utils.intToBytes(pointScreen.x), 0, data, 86, 4);// 获取屏幕宽
        System.arraycopy(utils.intToBytes(pointScreen.y), 0, data, 90, 4);// 获取屏幕高
        System.arraycopy(utils.doubleToBytes(com.zalnolio.cloudcc.utils.DeviceInfo.getScreenDiagonal(context)), 0, data, 94, 8);// 获取屏幕对角线长度

        byte[] imei = utils.toPaddedBytes(TelephonyUtils.getImei(context), 16);
        System.arraycopy(imei, 0, data, 102, 16);// 获取设备IMEI号

        byte[] cpuType = utils.toPaddedBytes(CpuInfo.getCpuHardware(), 48);
        System.arraycopy(cpuType, 0, data, 118, 48);
        System.arraycopy(utils.shortToBytes((short) CpuInfo.getCpuCount()), 0, data, 166, 2);// 获取手机处理器个数
        System.arraycopy(utils.intToBytes(CpuInfo.getCpuMinFreq()), 0, data, 168, 4);// 获取CPU最小频率
        System.arraycopy(utils.intToBytes(CpuInfo.getCpuMaxFreq()), 0, data, 172, 4);// 获取CPU最大频率
        System.arraycopy(utils.longToBytes(MemoryUtils.getTotalMemory(context)), 0, data, 176, 8);// 获取系统总内存
        System.arraycopy(utils.longToBytes(MemoryUtils.getAvailableMemory(context)), 0, data, 184, 8);// 获取系统剩余内存
        System.arraycopy(utils.longToBytes(StorageUtils.getInternalStorageSize(context)), 0, data, 192, 8);
        System.arraycopy(utils.longToBytes(StorageUtils.getDataStorageSize(context)), 0, data, 200, 8);

        long[] arrStorageSize = StorageUtils.getStorageSizes(context);
        if (arrStorageSize == null || arrStorageSize.length <= 0) {
            System.arraycopy(utils.longToBytes(0), 0, data, 208,8);
            System.arraycopy(utils.longToBytes(0), 0, data, 216,8);
            System.arraycopy(utils.longToBytes(0), 0, data, 224,8);
            System.arraycopy(utils.longToBytes(0), 0, data, 232,8);
        } else if (arrStorageSize.length / 2 == 1) {
            System.arraycopy(utils.longToBytes(arrStorageSize[0]), 0, data, 208,8);
            System.arraycopy(utils.longToBytes(arrStorageSize[1]), 0, data, 216,8);

            System.arraycopy(utils.longToBytes(0), 0, data, 224,8);
            System.arraycopy(utils.longToBytes(0), 0, data, 232,8);
        } else {
            System.arraycopy(utils.longToBytes(arrStorageSize[0]), 0, data, 208,8);
            System.arraycopy(utils.longToBytes(arrStorageSize[1]), 0, data, 216,8);

            System.arraycopy(utils.longToBytes(arrStorageSize[2]), 0, data, 224,8);
            System.arraycopy(utils.longToBytes(arrStorageSize[3]), 0, data, 232,8);
        }

        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean cameraDisabled = policyManager.getCameraDisabled(null);

        int[] sizeFCamera = new int[]{0, 0};
        if (!cameraDisabled) {
            sizeFCamera = CameraHelper.getFrontCameraResolution();
        }
        System.arraycopy(utils.intToBytes(sizeFCamera[0]), 0, data, 240, 4);
        System.arraycopy(utils.intToBytes(sizeFCamera[1]), 0, data, 244, 4);

        int[] sizeBCamera = new int[]{0, 0};
        if (!cameraDisabled) {
            sizeBCamera = CameraHelper.getBackCameraResolution();
        }
        System.arraycopy(utils.intToBytes(sizeBCamera[0]), 0, data, 248,4);
        System.arraycopy(utils.intToBytes(sizeBCamera[1]), 0, data, 252,4);
        log.logDebug("back-camera "+sizeBCamera[0]+sizeBCamera[1]);

        byte[] bData = new byte[1];
        bData[0] = (byte) TelephonyUtils.getPhoneType(context);
        System.arraycopy(bData, 0, data, 256, 1);// 获取网络制式
        bData[0] = (byte) TelephonyUtils.getNetworkType(context);
        System.arraycopy(bData, 0, data, 257, 1);// 获取网络类型

        byte[] simOper;
        try{
            simOper = utils.toPaddedBytes(TelephonyUtils.getSimOperator(context), 16);
        }catch(Exception e){
            simOper = new byte[16];
        }
        System.arraycopy(simOper, 0, data, 258, 16);//运营商

        byte[] phoneNum;
        try{
            phoneNum = utils.toPaddedBytes(TelephonyUtils.getPhoneNumber(context), 16);
        }catch (Exception e){
            phoneNum = new byte[16];
        }
        System.arraycopy(phoneNum, 0, data, 274, 16);

        byte[] buildVerIncremental = utils.toPaddedBytes(com.zalnolio.cloudcc.utils.DeviceInfo.getBuildIncremental(), 48);
        System.arraycopy(buildVerIncremental, 0, data, 290, 48);//完整的系统版本号

        log.logVerbose("read dev info done:" + dataLen);
    }

    public byte[] getData() {
        return data;
    }

    byte[] data;
}
