// Stand-in for the Zendesk SDK's anonymous identity: the name and email a ticket is sent under.
package zendesk.core;

public class AnonymousIdentity implements Identity {
    private String mName;
    private String mEmail;

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public static class Builder {
        private final AnonymousIdentity mIdentity = new AnonymousIdentity();

        public Builder withNameIdentifier(String name) {
            mIdentity.mName = name;
            return this;
        }

        public Builder withEmailIdentifier(String email) {
            mIdentity.mEmail = email;
            return this;
        }

        public Identity build() {
            return mIdentity;
        }
    }
}
