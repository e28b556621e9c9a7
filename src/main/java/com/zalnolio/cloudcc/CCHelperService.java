package com.zalnolio.cloudcc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalnolio.cloudcc.audio.AudioController;
import com.zalnolio.cloudcc.device.DeviceInfo;
import com.zalnolio.cloudcc.thread.GraphicSendThread;
import com.zalnolio.cloudcc.thread.ServerReceiveThread;
import com.zalnolio.cloudcc.utils.DeviceInfoUtils;
import com.zalnolio.cloudcc.utils.PreferenceStore;
import com.zalnolio.cloudcc.utils.TelephonyUtils;
import com.zalnolio.cloudcc.video.StreamConfig;
import com.zalnolio.cloudcc.video.VideoClient;

/**
 * <p>
 * 远程协助服务：按HelperClient发来的动作依次连接broker、服务器和provider，
 * 并把各步的结果广播回HelperClient
 * </p>
 * Steps: broker login (BrokerManager) gives the server IP; the server login (ServerMessenger)
 * gives the result and, once a provider is assigned, its IP; audio then goes over P2P TCP to the
 * provider, else over UDP to the server (UdpManager), else through the server connection.
 */
public class CCHelperService extends Service implements ServerMessenger.ServerListener {
    /**
     * 当前用户ID，登录时发送
     */
    public static String userId;

    /**
     * 服务器端口：与broker相同，服务器的TCP和UDP都使用它
     */
    public static int serverPort = 8080;

    private Logger2 logger = Logger2.getInstance();
    private ServerMessenger server;
    private ServerReceiveThread serverReceiver;
    private PeriodicTimer heartbeat;
    private String serverIp;

    private int graphicScale = 1;
    private int maxRemoteSize = -1;
    private VideoClient videoClient;
    private StreamConfig streamConfig;
    private GraphicSendThread graphicSender;
    private boolean audioStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            handleAction(intent.getAction(), intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopAll();
        super.onDestroy();
    }

    private void handleAction(String action, Intent intent) {
        logger.logDebug("CCHelperService action " + action);
        if ("com.zalnolio.cloudcc.action_start_connect".equals(action)) {
            stopAll();
            userId = intent.getStringExtra("user_id");
            serverPort = intent.getIntExtra("broker_port", 8080);
            BrokerManager.getInstance().attach(this);
            BrokerManager.getInstance().startConnect(intent.getStringExtra("broker_ip"), serverPort);
        } else if ("com.zalnolio.cloudcc.action_start_connect_server".equals(action)) {
            BrokerManager.getInstance().detach();
            stopServer();
            serverIp = intent.getStringExtra("server_ip");
            server = new ServerMessenger();
            server.setListener(this);
            server.connect3(serverIp, serverPort);
        } else if ("com.zalnolio.cloudcc.action_stop_connect".equals(action)) {
            stopAll();
            stopSelf();
        } else if ("com.zalnolio.cloudcc.action_audio_mode_detect".equals(action)) {
            P2pManager.getInstance().init(this);
            P2pManager.getInstance().connectProvider(intent.getStringExtra("provider_ip"));
        } else if ("com.zalnolio.cloudcc.action_audio_tcp_p2p".equals(action)) {
            startAudio(0);
        } else if ("com.zalnolio.cloudcc.action_audio_udp_detect".equals(action)) {
            P2pManager.getInstance().release();
            UdpManager.getInstance().init(this);
            UdpManager.getInstance().connectServer(serverIp);
        } else if ("com.zalnolio.cloudcc.action_audio_udp_detect_success".equals(action)) {
            startAudio(1);
        } else if ("com.zalnolio.cloudcc.action_audio_udp_detect_failed".equals(action)) {
            UdpManager.getInstance().release();
            startAudio(2);
        } else if ("com.zalnolio.cloudcc.action_play_audio".equals(action)) {
            AudioController.getInstance().switchMode(intent.getBooleanExtra("audio_play", false) ? 2 : 0);
        } else if ("com.zalnolio.cloudcc.action_provider_nat_address".equals(action)) {
            UdpManager.getInstance().setProviderNatAddress(intent.getStringExtra("provider_ip"),
                    intent.getIntExtra("provider_port", -1));
        } else if ("com.zalnolio.cloudcc.action_provider_udp_detect".equals(action)) {
            UdpManager.getInstance().onProviderDetectResult(
                    intent.getBooleanExtra("provider_udp_detect_result", false));
        } else if ("com.zalnolio.cloudcc.action_start_video".equals(action)) {
            stopVideo();
            streamConfig = new StreamConfig(intent.getIntExtra("video_scale", 1),
                    intent.getIntExtra("video_max_size", -1));
            videoClient = new VideoClient(this, new DeviceInfoUtils().buildSignature(this, userId));
            videoClient.connect(serverIp, serverPort);
        } else if ("com.zalnolio.cloudcc.action_video_connect_result".equals(action)) {
            if (intent.getShortExtra("video_connect_result", (short) 0) == 1 && videoClient != null) {
                graphicSender = new GraphicSendThread(videoClient, streamConfig);
                graphicSender.start();
            } else {
                stopVideo();
            }
        } else if ("com.zalnolio.cloudcc.action_switch_provider".equals(action)) {
            // The next provider comes with a new login result; until then no media runs.
            stopMedia();
        } else if ("com.zalnolio.cloudcc.action_command_request".equals(action)) {
            if (server != null) {
                DeviceInfo.getInstance().collect(this);
                server.sendData(DeviceInfo.getInstance().getData());
            }
        } else if ("com.zalnolio.cloudcc.action_softinput_status".equals(action)) {
            if (server != null) {
                server.sendImStatus(intent.getBooleanExtra("softinput_status", false));
            }
        }
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcast(String action) {
        broadcast(new Intent(action));
    }

    /**
     * mode 0: P2P TCP to the provider, 1: UDP through the server, 2: the server connection.
     */
    private void startAudio(int mode) {
        AudioController.AudioDataListener play = new AudioController.AudioDataListener() {
            @Override
            public void onAudioData(byte[] data) {
                AudioController.getInstance().queueSendData(data);
            }
        };
        AudioController.AudioDataListener send;
        if (mode == 0) {
            P2pManager.getInstance().setListener(play);
            send = new AudioController.AudioDataListener() {
                @Override
                public void onAudioData(byte[] data) {
                    P2pManager.getInstance().sendData(data);
                }
            };
        } else if (mode == 1) {
            UdpManager.getInstance().setListener(play);
            send = new AudioController.AudioDataListener() {
                @Override
                public void onAudioData(byte[] data) {
                    UdpManager.getInstance().sendData(data);
                }
            };
        } else {
            send = new AudioController.AudioDataListener() {
                @Override
                public void onAudioData(byte[] data) {
                    if (server != null) {
                        server.sendRaw(data);
                    }
                }
            };
        }
        if (server != null) {
            server.sendAudioDetectResult((byte) mode, (byte) 1);
        }
        AudioController audio = AudioController.getInstance();
        audio.reset();
        if (!audioStarted) {
            audio.initComponents();
            audioStarted = true;
        }
        audio.setDataListener(send);
        audio.startThreads();
        audio.switchMode(2);
    }

    private void stopAudio() {
        if (audioStarted) {
            AudioController.getInstance().setDataListener(null);
            AudioController.getInstance().destroy();
            audioStarted = false;
        }
    }

    private void stopVideo() {
        if (graphicSender != null) {
            graphicSender.stopRunning();
            graphicSender = null;
        }
        if (videoClient != null) {
            videoClient.close();
            videoClient = null;
        }
    }

    private void stopMedia() {
        stopVideo();
        stopAudio();
        P2pManager.getInstance().release();
        UdpManager.getInstance().release();
    }

    private void stopServer() {
        if (heartbeat != null) {
            heartbeat.stop();
            heartbeat = null;
        }
        if (serverReceiver != null) {
            serverReceiver.stopRunning();
            serverReceiver = null;
        }
        if (server != null) {
            server.setListener(null);
            server.close();
            server = null;
        }
    }

    private void stopAll() {
        stopMedia();
        BrokerManager.getInstance().detach();
        stopServer();
    }

    // ---- ServerMessenger.ServerListener. SocketClient reports its socket state as messages 0
    // (connected), 1 (lost) and 2 (connect failed), which ServerMessenger hands to
    // onConnectionClosed, onNoWait and onHeartbeat.

    @Override
    public void onConnectionClosed() {
        if (server == null) {
            return;
        }
        DeviceInfoUtils utils = new DeviceInfoUtils();
        server.sendLoginMessage(utils.getPackageName(this), utils.buildSignature(this, userId),
                com.zalnolio.cloudcc.utils.DeviceInfo.getModel(), utils.getAppName(this), utils.getAppKey(this),
                CloudCallFacade.getInstance().getSessionId(), String.valueOf(TelephonyUtils.getNetworkType(this)));
        serverReceiver = new ServerReceiveThread(server);
        serverReceiver.start();
        heartbeat = new PeriodicTimer(10 * 1000, 10 * 1000);
        heartbeat.setListener(new PeriodicTimer.TickListener() {
            @Override
            public void onTick() {
                ServerMessenger s = server;
                if (s != null) {
                    s.sendHeartbeat();
                }
            }
        });
        heartbeat.start();
    }

    @Override
    public void onNoWait() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_server_failed");
        intent.putExtra("server_failed", 1);
        broadcast(intent);
    }

    @Override
    public void onHeartbeat() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_server_failed");
        intent.putExtra("server_failed", 0);
        broadcast(intent);
    }

    @Override
    public void onLoginResult(short result, String provider, String providerIp, short scheme, short osType) {
        logger.logDebug("server login result " + result + " provider " + provider);
        PreferenceStore store = new PreferenceStore();
        if (scheme != -1) {
            store.setScreenshotScheme(this, scheme);
        }
        if (osType != -1) {
            store.setProviderOsType(this, osType);
        }
        Intent intent = new Intent("com.zalnolio.cloudcc.action_login_respond");
        intent.putExtra("login_respond", (int) result);
        broadcast(intent);
        if (result == 3 && !TextUtils.isEmpty(providerIp)) {
            Intent detect = new Intent("com.zalnolio.cloudcc.action_audio_mode_detect");
            detect.putExtra("provider_ip", providerIp);
            detect.putExtra("server_ip", serverIp);
            broadcast(detect);
        }
    }

    @Override
    public void onVoiceData(byte[] buffer) {
        if (audioStarted) {
            AudioController.getInstance().queueSendData(buffer);
        }
    }

    @Override
    public void onProviderSwitch() {
        broadcast("com.zalnolio.cloudcc.action_switch_provider");
    }

    @Override
    public void onServerWait() {
        broadcast("com.zalnolio.cloudcc.action_waiting_provider");
    }

    @Override
    public void onProviderLeave() {
        broadcast("com.zalnolio.cloudcc.action_provider_leave");
    }

    @Override
    public void onTimeSync() {
        if (server != null) {
            server.sendAck(0);
        }
    }

    @Override
    public void onScreenShareEnd() {
        stopVideo();
    }

    @Override
    public void onRequestFrame() {
        broadcast("com.zalnolio.cloudcc.action_command_request");
    }

    @Override
    public void onCaptureStart() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_start_video");
        intent.putExtra("video_scale", graphicScale);
        intent.putExtra("video_max_size", maxRemoteSize);
        broadcast(intent);
    }

    @Override
    public void onInputMethodString(String string) {
        logger.logDebug("remote input " + string);
    }

    @Override
    public void onProviderIp(String ip, int port) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_provider_nat_address");
        intent.putExtra("provider_ip", ip);
        intent.putExtra("provider_port", port);
        broadcast(intent);
    }

    @Override
    public void onCaptureStop() {
        stopVideo();
    }

    @Override
    public void onResume() {
        if (server != null) {
            server.sendNoWaitMessage();
        }
    }

    @Override
    public void onVideoToggle(boolean on) {
        if (on) {
            onCaptureStart();
        } else {
            stopVideo();
        }
    }

    @Override
    public void onServerIp(short code, String ip) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_server_ip");
        intent.putExtra("server_ip", ip);
        broadcast(intent);
    }

    @Override
    public void onRemoteInfo(int remoteInputType, int graphicScale, int maxRemoteSize) {
        this.graphicScale = graphicScale;
        this.maxRemoteSize = maxRemoteSize;
    }
}
