// Stand-in for the Zendesk core SDK's providers (a cloud service).
package zendesk.core;

public class ProviderStore {
    private final UserProvider mUserProvider = new UserProvider();

    public UserProvider userProvider() {
        return mUserProvider;
    }
}
