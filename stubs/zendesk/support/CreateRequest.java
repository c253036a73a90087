// Stand-in for the Zendesk Support SDK's new ticket: what the app fills in before sending it.
package zendesk.support;

import java.util.ArrayList;
import java.util.List;

public class CreateRequest {
    private String mSubject;
    private String mDescription;
    private List<CustomField> mCustomFields = new ArrayList<>();
    private List<String> mAttachments = new ArrayList<>();

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setCustomFields(List<CustomField> customFields) {
        mCustomFields = customFields;
    }

    public List<CustomField> getCustomFields() {
        return mCustomFields;
    }

    public void setAttachments(List<String> attachments) {
        mAttachments = attachments;
    }

    public List<String> getAttachments() {
        return mAttachments;
    }
}
