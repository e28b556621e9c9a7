// Stand-in for the old QQ open SDK (com.tencent.tauth, com.tencent.open), which is not served: the server answered with an error status.
package com.tencent.open;

public class HttpStatusException extends Exception {

    public HttpStatusException(String message) {
        super(message);
    }
}
