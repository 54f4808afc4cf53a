package cz.quararia.platform.security.authn;

/**
 * Imports authentication created in the system without use of the authentication service.
 */
public interface LegacyAuthnHelper {

	boolean isAuthenticated();

	/**
	 * Fills AuthenticationContext; a later token authentication still replaces the imported
	 * principal.
	 */
	void importLegacyAuthentication();
}
