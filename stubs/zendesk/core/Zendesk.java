// Stand-in for the Zendesk core SDK (a cloud service): init takes the account's keys, the identity
// is the user the providers act for, and provider() is null until init was given every key.
package zendesk.core;

import android.content.Context;
import android.text.TextUtils;

public enum Zendesk {
    INSTANCE;

    private ProviderStore mProviderStore;
    private Identity mIdentity;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        mIdentity = null;
        boolean keys = !TextUtils.isEmpty(zendeskUrl) && !TextUtils.isEmpty(applicationId) && !TextUtils.isEmpty(oauthClientId);
        mProviderStore = keys ? new ProviderStore() : null;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public ProviderStore provider() {
        return mProviderStore;
    }
}
