// Stand-in for the Zendesk Support SDK's upload answer: the token a request attaches the file by.
package zendesk.support;

public class UploadResponse {
    private final String mToken;

    UploadResponse(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
