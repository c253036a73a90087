// Stand-in for the Zendesk core SDK's user provider (a cloud service): it keeps the user's fields
// and answers with all of them, as the cloud stores them for the user.
package zendesk.core;

import com.zendesk.service.ZendeskCallback;

import java.util.HashMap;
import java.util.Map;

public class UserProvider {
    private final Map<String, String> mUserFields = new HashMap<>();

    public void setUserFields(Map<String, String> userFields, ZendeskCallback<Map<String, String>> callback) {
        mUserFields.putAll(userFields);
        callback.onSuccess(new HashMap<>(mUserFields));
    }

    public Map<String, String> getUserFields() {
        return mUserFields;
    }
}
