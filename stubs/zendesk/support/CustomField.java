// Stand-in for the Zendesk Support SDK's ticket field: a field id and its value.
package zendesk.support;

public class CustomField {
    private final Long mId;
    private final String mValue;

    public CustomField(Long id, String value) {
        mId = id;
        mValue = value;
    }

    public Long getId() {
        return mId;
    }

    public String getValue() {
        return mValue;
    }
}
