/*
 * Principal, credentials and optional realm handed to authentication, all fixed at construction.
 */
package cz.quararia.platform.security.authn.token;

import cz.quararia.platform.security.authn.principal.Principal;

public class UESAuthenticationToken {

	private final Principal principal;

	/**
	 * Any object, so a provider may take a password string or other proof; the in-memory provider
	 * compares it with equals.
	 */
	private final Object credentials;

	private final String securityRealm;

	/**
	 * @param securityRealm realm of the token, null to try every realm
	 */
	public UESAuthenticationToken(Principal principal, Object credentials, String securityRealm) {
		this.principal = principal;
		this.credentials = credentials;
		this.securityRealm = securityRealm;
	}

	public Principal getPrincipal() {
		return principal;
	}

	public Object getCredentials() {
		return credentials;
	}

	public String getSecurityRealm() {
		return securityRealm;
	}
}
