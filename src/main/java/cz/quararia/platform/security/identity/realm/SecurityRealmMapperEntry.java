/*
 * Pairs a realm name with the component serving it; a mapper keeps these in order and filters them
 * by realm.
 */
package cz.quararia.platform.security.identity.realm;

public class SecurityRealmMapperEntry<T> {

	private final String securityRealm;

	private final T mappedComponent;

	public SecurityRealmMapperEntry(String securityRealm, T mappedComponent) {
		this.securityRealm = securityRealm;
		this.mappedComponent = mappedComponent;
	}

	public String getSecurityRealm() {
		return securityRealm;
	}

	public T getMappedComponent() {
		return mappedComponent;
	}
}
