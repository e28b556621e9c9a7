// Stand-in for the old QQ open SDK (com.tencent.tauth, com.tencent.open), which is not served: the outcome of a share or sign-in.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError error);

    void onCancel();
}
