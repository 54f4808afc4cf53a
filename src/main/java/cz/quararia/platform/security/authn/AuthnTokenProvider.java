package cz.quararia.platform.security.authn;

import cz.quararia.platform.security.authn.token.UESAuthenticationToken;

/**
 * Consulted for silent authentication; a provider returning null is passed over.
 */
public interface AuthnTokenProvider {

	/**
	 * @return the token or null when this provider has none
	 */
	UESAuthenticationToken getToken();
}
