/*
 * Principal of a user, whose name is qualified by its security realm when it has one.
 */
package cz.quararia.platform.security.authn.principal;

public class UESPrincipal implements Principal {

	private final String simpleName;

	private final String securityRealm;

	public UESPrincipal(String simpleName, String securityRealm) {
		this.simpleName = simpleName;
		this.securityRealm = securityRealm;
	}

	/**
	 * @return the simple name qualified by the security realm (simpleName@securityRealm)
	 */
	@Override
	public String getName() {
		// With simple name bob and realm corp the name is "bob@corp"; a null realm gives just
		// "bob".
		return securityRealm != null ? simpleName + "@" + securityRealm : simpleName;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public String getSecurityRealm() {
		return securityRealm;
	}

	@Override
	public String toString() {
		return getName();
	}
}
