// Stand-in for the Zendesk Support SDK (a cloud service): provider() is null until init is given
// a Zendesk core that was initialised.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private ProviderStore mProviderStore;

    public void init(Zendesk zendesk) {
        mProviderStore = zendesk.provider() != null ? new ProviderStore() : null;
    }

    public ProviderStore provider() {
        return mProviderStore;
    }
}
