// Stand-in for the IR code cloud SDK: the listener each cloud request answers to.
package com.yaokan.sdk.ir;

import com.yaokan.sdk.model.BaseResult;
import com.yaokan.sdk.model.YKError;

public interface YKanHttpListener {
    void onSuccess(BaseResult result);

    void onFail(YKError ykError);
}
