// Stand-in for the Zendesk Support SDK's upload provider (a cloud service): it keeps each file it
// can read under a new token; a file that isn't there fails.
package zendesk.support;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class UploadProvider {
    private final Map<String, File> mUploads = new LinkedHashMap<>();

    public void uploadAttachment(String fileName, File file, String mimeType, ZendeskCallback<UploadResponse> callback) {
        if (!file.isFile() || !file.canRead()) {
            callback.onError(new ErrorResponse("cannot read " + file.getPath()));
            return;
        }
        String token = (mUploads.size() + 1) + "-" + fileName;
        mUploads.put(token, file);
        callback.onSuccess(new UploadResponse(token));
    }

    boolean hasUpload(String token) {
        return mUploads.containsKey(token);
    }
}
