// Stand-in for the Zendesk Support SDK's ticket as the cloud created it.
package zendesk.support;

public class Request {
    private final String mDescription;

    Request(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
