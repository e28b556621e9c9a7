package com.zalnolio.cloudcc.video;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalnolio.cloudcc.SocketClient;
import com.zalnolio.cloudcc.thread.GraphicReceiveThread;
import com.zalnolio.cloudcc.utils.DeviceInfoUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * 屏幕共享的TCP连接。连上后发送登录(0x00AC，32字节签名)，
 * 服务器以0x00AD回复2字节结果（1为成功）；画面为0x0031：2字节宽、2字节高、JPEG数据。
 * </p>
 * Once connected it reads its replies on a GraphicReceiveThread. The result and the loss of the
 * connection are broadcast to HelperClient as action_video_connect_result and
 * action_video_disconnect.
 */
public class VideoClient extends SocketClient {
    private Context context;
    private String signature;
    private DeviceInfoUtils utils = new DeviceInfoUtils();
    private Handler handler = new Handler(Looper.getMainLooper());
    private GraphicReceiveThread receiver;

    public VideoClient(Context context, String signature) {
        this.context = context;
        this.signature = signature;
    }

    public void sendFrame(byte[] jpeg, int width, int height) {
        byte[] data = new byte[6 + 4 + jpeg.length];
        System.arraycopy(utils.shortToBytes((short) 0x0031), 0, data, 0, 2);
        System.arraycopy(utils.intToBytes(4 + jpeg.length), 0, data, 2, 4);
        System.arraycopy(utils.shortToBytes((short) width), 0, data, 6, 2);
        System.arraycopy(utils.shortToBytes((short) height), 0, data, 8, 2);
        System.arraycopy(jpeg, 0, data, 10, jpeg.length);
        sendMessage(data);
    }

    @Override
    protected boolean receiveData(InputStream in) throws IOException {
        synchronized (in) {
            byte[] b = new byte[2];
            readFully(in, b, 2);
            short type = utils.bytesToShort(b, 0);
            if (type == 0x00AD) {
                byte[] length = new byte[4];
                readFully(in, length, 4);
                readFully(in, b, 2);
                broadcastResult(utils.bytesToShort(b, 0));
            } else {
                logger.logError("Receive video message type error:" + type);
                handleUnknownType(in);
            }
            return true;
        }
    }

    @Override
    protected void onError(final int status) {
        if (status == 0) {
            byte[] login = new byte[6 + 32];
            System.arraycopy(utils.shortToBytes((short) 0x00AC), 0, login, 0, 2);
            System.arraycopy(utils.intToBytes(32), 0, login, 2, 4);
            System.arraycopy(utils.toPaddedBytes(signature, 32), 0, login, 6, 32);
            sendMessage(login);
            receiver = new GraphicReceiveThread(this);
            receiver.start();
        } else if (status == 2) {
            broadcastResult((short) 0);
        } else if (!closed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("com.zalnolio.cloudcc.action_video_disconnect");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            });
        }
    }

    @Override
    public void close() {
        if (receiver != null) {
            receiver.stopRunning();
            receiver = null;
        }
        super.close();
    }

    private void broadcastResult(final short result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.zalnolio.cloudcc.action_video_connect_result");
                intent.setPackage(context.getPackageName());
                intent.putExtra("video_connect_result", result);
                context.sendBroadcast(intent);
            }
        });
    }
}
