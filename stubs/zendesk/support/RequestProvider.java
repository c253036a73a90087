// Stand-in for the Zendesk Support SDK's request provider (a cloud service): it keeps the tickets
// it receives, so they can be read back. A ticket with no description or with an attachment token
// that no upload gave fails, as the cloud refuses it.
package zendesk.support;

import android.text.TextUtils;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

public class RequestProvider {
    private final UploadProvider mUploads;
    private final List<CreateRequest> mRequests = new ArrayList<>();

    RequestProvider(UploadProvider uploads) {
        mUploads = uploads;
    }

    public void createRequest(CreateRequest request, ZendeskCallback<Request> callback) {
        if (TextUtils.isEmpty(request.getDescription())) {
            callback.onError(new ErrorResponse("description is blank"));
            return;
        }
        for (String token : request.getAttachments()) {
            if (!mUploads.hasUpload(token)) {
                callback.onError(new ErrorResponse("no upload " + token));
                return;
            }
        }
        mRequests.add(request);
        callback.onSuccess(new Request(request.getDescription()));
    }

    public List<CreateRequest> getRequests() {
        return mRequests;
    }
}
