package cz.quararia.platform.security.identity.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps components to security realms, in the order of their entries.
 */
public class SecurityRealmMapper<T> {

	private final List<SecurityRealmMapperEntry<T>> entries;

	/**
	 * Kept as given, not copied; its order is the order entries are returned.
	 */
	public SecurityRealmMapper(List<SecurityRealmMapperEntry<T>> entries) {
		this.entries = entries;
	}

	/**
	 * @param securityRealm the realm, null for entries of every realm
	 */
	public List<SecurityRealmMapperEntry<T>> getMapperEntries(String securityRealm) {
		List<SecurityRealmMapperEntry<T>> result = new ArrayList<SecurityRealmMapperEntry<T>>();
		for(SecurityRealmMapperEntry<T> entry : entries) {
			// Null matches every entry; a named realm never matches an entry whose realm is null.
			if(securityRealm == null || securityRealm.equals(entry.getSecurityRealm())) {
				result.add(entry);
			}
		}
		return result;
	}
}
