// Stand-in for the Xiaomi market SDK's listener: 0 with the newer listing, 1 when there is none.
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateResponse);
}
