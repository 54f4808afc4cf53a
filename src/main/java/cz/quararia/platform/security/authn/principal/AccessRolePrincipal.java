/*
 * Principal for an access role, named by its plain name and carrying its security realm
 * separately; toString gives the same plain name.
 */
package cz.quararia.platform.security.authn.principal;

public class AccessRolePrincipal implements Principal {

	private final String name;

	private final String securityRealm;

	public AccessRolePrincipal(String name, String securityRealm) {
		this.name = name;
		this.securityRealm = securityRealm;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getSecurityRealm() {
		return securityRealm;
	}

	@Override
	public String toString() {
		return getName();
	}
}
