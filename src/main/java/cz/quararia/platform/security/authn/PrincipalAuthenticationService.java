/*
 * Authenticates an already known principal, without any credentials.
 */
package cz.quararia.platform.security.authn;

import cz.quararia.platform.security.authn.principal.Principal;

public interface PrincipalAuthenticationService {

	void authenticate(Principal principal);
}
