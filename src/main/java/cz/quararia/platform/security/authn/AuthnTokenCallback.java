/*
 * Gives access to an authentication token, or null when there is none.
 */
package cz.quararia.platform.security.authn;

import cz.quararia.platform.security.authn.token.UESAuthenticationToken;

public interface AuthnTokenCallback {

	UESAuthenticationToken getAuthenticationToken();
}
