// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a native engine that is not served.
package com.iflytek.cloud;

public interface InitListener {
    /** 0 when the engine is ready, else an error code. */
    void onInit(int code);
}
