/*
 * Callbacks told that an authentication succeeded, or which exception made it fail.
 */
package cz.quararia.platform.security.authn;

public interface AuthenticationHook {

	void authenticationSucceeded();

	void authenticationFailed(Exception exception);
}
