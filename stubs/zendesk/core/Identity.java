// Stand-in for the Zendesk SDK's user identity (a cloud service's sign-in).
package zendesk.core;

public interface Identity {
}
