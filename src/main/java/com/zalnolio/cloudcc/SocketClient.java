/*
 * Keeps one TCP connection. connect() checks the address and opens the socket on an AsyncTask
 * background thread, then creates data streams and a HandlerThread whose SendHandler writes queued
 * byte arrays one at a time. Reading is done by the caller through receiveCommand(), which passes
 * the input stream to the subclass's receiveData(); readFully and handleUnknownType help
 * subclasses consume exact byte counts. The instance monitor guards the streams, the send thread
 * and the closed flag, which close(), the send handler and the connect task all share. Outcomes
 * are reported through onError codes.
 */
package com.zalnolio.cloudcc;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.utils.DeviceInfoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public abstract class SocketClient {

    protected Socket socket;
    protected DataOutputStream outputStream;
    protected DataInputStream inputStream;

    protected HandlerThread sendThread;
    protected SendHandler sendHandler;

    /**
     * Set by close() and checked by the connect task under the same lock after its blocking
     * connect, so a close that arrives during a connect wins and the new socket is discarded.
     */
    protected boolean closed = false;
    protected Logger2 logger = Logger2.getInstance();

    public void connect(String address, int port) {

        DeviceInfoUtils deviceInfoUtils = new DeviceInfoUtils();
        // An empty or invalid address is only logged; onError is not called for this case.
        if (!TextUtils.isEmpty(address) && deviceInfoUtils.isValidIp(address)) {
            logger.logDebug("start connect task");
            closed = false;
            new ConnectTask().execute(address, String.valueOf(port));
        } else {
            logger.logError("Ip address is invalid!");
        }
    }

    public void close() {
        synchronized (this) {
            closed = true;
            if (sendThread != null) {
                // Quitting the looper drops any queued sends. Nulling sendHandler turns later
                // sendMessage calls into no-ops.
                sendThread.quit();
                sendThread = null;
            }
            sendHandler = null;
            try {
                if (socket != null) {
                    socket.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            outputStream = null;
            inputStream = null;
        }
    }

    protected void sendMessage(byte[] sendBuf) {
        logger.logDebug("sendMessageBySocket func");
        // The field is read once into a local, so a concurrent close() that nulls it cannot cause
        // a null dereference between the check and the use.
        SendHandler handler = sendHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = sendBuf;
            msg.sendToTarget();
        }
    }

    public void receiveCommand() throws IOException {
        logger.logDebug("Thread " + Thread.currentThread().getName() + " receiveCommand!");
        // Before a connection exists, or after close(), this returns without reading.
        if (inputStream != null) {
            try {
                receiveData(inputStream);
            } catch (IOException e1) {
                e1.printStackTrace();
                // The failure is reported as code 1 and then rethrown, so the caller's read loop
                // can also stop.
                onError(1);
                throw e1;
            }
        }
    }

    protected boolean readFully(InputStream inputStream, byte[] b, int len) throws IOException {
        // Locking on the stream keeps two readers from interleaving partial reads of one message.
        synchronized (inputStream) {
            int readCount = 0;
            int offset = 0;
            int count = len;
            // A single read may return fewer bytes than asked. For example, len 8 may arrive as 5
            // and then 3, with offset advancing each time. Reaching end of stream partway through
            // throws.
            while (count > 0) {
                readCount = inputStream.read(b, offset, count);
                logger.logDebug(Thread.currentThread().getName() + ":read byte count->" + readCount);
                if (-1 == readCount) {
                    throw new IOException("Socket connection is disconnected, return -1.");
                }
                count -= readCount;
                offset += readCount;
            }
            return true;
        }
    }

    protected void handleUnknownType(InputStream inputStream) throws IOException {
        logger.logDebug(this.toString() + ": handle unknown type");
        if (null == inputStream) {
            return;
        }
        // Reads a four-byte length converted by DeviceInfoUtils.bytesToInt, then reads and
        // discards that many payload bytes so the stream stays aligned with the next message. A
        // length of zero or less stops after the header.
        int len = 4;
        byte[] bLen = new byte[len];
        if (false == readFully(inputStream, bLen, len)) {
            return;
        }
        DeviceInfoUtils deviceInfoUtils = new DeviceInfoUtils();
        int number = deviceInfoUtils.bytesToInt(bLen, 0);
        if (number <= 0) {
            return;
        }
        byte[] b = null;
        int c_b_len = 1024;
        // For example, number 2500 gives two full 1024-byte reads into one reused buffer and a
        // final read of 452 bytes.
        int c_b_count = number / c_b_len;
        int othLength = number % c_b_len;
        for (int i = 0; i < c_b_count; i++) {
            if (null == b) {
                b = new byte[c_b_len];
            }

            if (false == readFully(inputStream, b, c_b_len)) {
                return;
            }
        }
        if (othLength > 0) {
            b = new byte[othLength];
            if (false == readFully(inputStream, b, othLength)) {
                return;
            }
        }
    }

    /**
     * Reports the socket state: 0 when connected, 1 when reading or sending failed,
     * 2 when the connection could not be established.
     */
    protected abstract void onError(int errorCode);

    protected abstract boolean receiveData(InputStream inputStream) throws IOException;

    protected class SendHandler extends Handler {

        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Writes take the same lock as close(), so a write never overlaps the streams being
            // closed and nulled.
            synchronized (SocketClient.this) {
                byte[] sendBuf = (byte[]) msg.obj;
                if (null != outputStream && null != sendBuf && 0 != sendBuf.length) {
                    try {
                        logger.logDebug(this.getClass().getName() + ":sendMessageBySocket");
                        if (null != outputStream) {
                            outputStream.write(sendBuf);
                            outputStream.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        logger.logError("send message exception.");
                        onError(1);
                    }
                }
            }

        }
    }

    private class ConnectTask extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... arg0) {
            return connectSocket(arg0);
        }

        protected Void connectSocket(String... p) {
            String address = p[0];
            int port = Integer.valueOf(p[1]);
            Socket newSocket = new Socket();
            // The socket is stored before the blocking connect so close() can close it and end a
            // connect that is still in progress.
            socket = newSocket;
            InetSocketAddress remoteAddress = new InetSocketAddress(address, port);
            try {
                newSocket.setTcpNoDelay(true);
            } catch (SocketException e2) {
                e2.printStackTrace();
                logger.logError(e2.getMessage() + "");
            }
            try {
                // Waits at most 5000 ms; a timeout or refusal falls through to onError(2).
                newSocket.connect(remoteAddress, 5000);
                synchronized (SocketClient.this) {
                    if (closed) {
                        // The field is cleared only if it still holds this attempt's socket, since
                        // a later connect() may already have replaced it.
                        if (socket == newSocket) {
                            socket = null;
                        }
                        try {
                            newSocket.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                        return null;
                    }
                    outputStream = new DataOutputStream(newSocket.getOutputStream());
                    inputStream = new DataInputStream(newSocket.getInputStream());
                    closed = false;
                    // The send thread is created only when none exists, so a reconnect without
                    // close() keeps the existing thread and handler.
                    if (sendThread == null) {
                        sendThread = new HandlerThread("udp_send_thread");
                        sendThread.start();
                        sendHandler = new SendHandler(sendThread.getLooper());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                onError(2);
                return null;
            }
            // Success is reported only after the streams and sender are ready, and is skipped when
            // close() won the race above.
            onError(0);
            logger.logDebug(SocketClient.this.toString() + ":connect Success!");
            return null;
        }
    }
}
