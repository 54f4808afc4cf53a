/*
 * Contract for checking a token against one security realm: isSupported screens the token first,
 * and authenticate returns a result and may add principals to the context.
 */
package cz.quararia.platform.security.authn;

import cz.quararia.platform.security.authn.internal.AuthenticationContext;
import cz.quararia.platform.security.authn.token.UESAuthenticationToken;

/**
 * Authenticates tokens in a security realm.
 */
public interface AuthenticationProvider {

	boolean isSupported(UESAuthenticationToken token);

	AuthenticationResult authenticate(String securityRealm, UESAuthenticationToken token, AuthenticationContext authnCtx);

	void resetUnsuccessfulAuthentication(String securityRealm, UESAuthenticationToken token);
}
