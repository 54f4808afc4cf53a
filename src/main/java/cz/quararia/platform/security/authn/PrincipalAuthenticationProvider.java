/*
 * Authenticates a bare principal id in a realm into the context, for supported ids.
 */
package cz.quararia.platform.security.authn;

import cz.quararia.platform.security.authn.internal.AuthenticationContext;

public interface PrincipalAuthenticationProvider {

	boolean isSupported(String principalId);

	void authenticate(String principalId, String securityRealm, AuthenticationContext authnCtx);
}
