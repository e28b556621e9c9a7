// Stand-in for the old QQ open SDK (com.tencent.tauth, com.tencent.open), which is not served: there is no network.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {

    public NetworkUnavailableException(String message) {
        super(message);
    }
}
