/*
 * Authenticates a token for the current process, then answers who is authenticated, through which
 * principal chain and consumer, and runs code as another principal.
 */
package cz.quararia.platform.security.authn;

import cz.quararia.platform.commons.lang.UESCallable;
import cz.quararia.platform.security.authn.principal.Principal;
import cz.quararia.platform.security.authn.token.UESAuthenticationToken;

import java.util.List;

public interface UESAuthenticationService {

	void authenticate(UESAuthenticationToken token);

	boolean isAuthenticated();

	Principal getPrincipal();

	List<Principal> getPrincipalChain();

	String getConsumerId();

	<V> V executeAs(String principalId, UESCallable<V> callable);
}
