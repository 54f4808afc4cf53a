/*
 * Shows the deployment side: one in-memory provider mapped to realm default, a container started
 * with it, and a token built from the command-line name and password. It prints the authenticated
 * principal's name, or the message of the service's exception when authentication fails.
 */
package cz.quararia.platform.security.authn.example;

import cz.quararia.platform.container.UESContainer;
import cz.quararia.platform.security.authn.AuthenticationProvider;
import cz.quararia.platform.security.authn.AuthenticationResult;
import cz.quararia.platform.security.authn.UESAuthenticationService;
import cz.quararia.platform.security.authn.UESAuthenticationServiceRTException;
import cz.quararia.platform.security.authn.internal.AuthenticationContext;
import cz.quararia.platform.security.authn.principal.AccessRolePrincipal;
import cz.quararia.platform.security.authn.principal.UESPrincipal;
import cz.quararia.platform.security.authn.token.UESAuthenticationToken;
import cz.quararia.platform.security.identity.realm.SecurityRealmMapper;
import cz.quararia.platform.security.identity.realm.SecurityRealmMapperEntry;

import java.util.Collections;
import java.util.Map;

/**
 * Does the part of a deployment: starts the container with one in-memory authentication provider
 * and authenticates the user name and password given as arguments.
 */
public class AuthenticationExample {

	/**
	 * Authenticates user names by their passwords.
	 */
	public static class InMemoryAuthenticationProvider implements AuthenticationProvider {

		/**
		 * User name to password.
		 */
		private final Map<String, String> passwords;

		public InMemoryAuthenticationProvider(Map<String, String> passwords) {
			this.passwords = passwords;
		}

		@Override
		public boolean isSupported(UESAuthenticationToken token) {
			// Takes every token, so it is asked in each realm it is mapped to.
			return true;
		}

		@Override
		public AuthenticationResult authenticate(String securityRealm, UESAuthenticationToken token, AuthenticationContext authnCtx) {
			// The key is the principal's full name, so a UESPrincipal with a realm, such as
			// bob@corp, must be stored in that form.
			String name = token.getPrincipal().getName();
			// Checked first, so an unknown name gives INVALID_PRINCIPAL instead of a
			// NullPointerException from the get below.
			if(!passwords.containsKey(name)) {
				return AuthenticationResult.INVALID_PRINCIPAL;
			}
			// Null or non-string credentials never equal the stored password and give
			// INVALID_CREDENTIALS.
			if(!passwords.get(name).equals(token.getCredentials())) {
				return AuthenticationResult.INVALID_CREDENTIALS;
			}
			// Added only after both checks pass, in the realm the service passes in.
			authnCtx.addPrincipal(new AccessRolePrincipal(name, securityRealm));
			return AuthenticationResult.OK;
		}

		/**
		 * Keeps no count of failures, so there is nothing to reset.
		 */
		@Override
		public void resetUnsuccessfulAuthentication(String securityRealm, UESAuthenticationToken token) {
		}
	}

	public static void main(String[] args) {
		AuthenticationProvider provider = new InMemoryAuthenticationProvider(Collections.singletonMap("alice", "wonderland"));
		// The mapper goes in under the same fixed name the tests use, with the provider in realm
		// default.
		UESContainer container = new UESContainer().register("ues-platform-security-authn-AuthnProviderMapper",
				new SecurityRealmMapper<AuthenticationProvider>(Collections.singletonList(new SecurityRealmMapperEntry<AuthenticationProvider>("default", provider)))).start();
		UESAuthenticationService service = container.getComponent(UESAuthenticationService.class);
		try {
			// Needs two arguments, name then password; fewer throw ArrayIndexOutOfBoundsException.
			// Null realms keep the name plain and leave the realm open.
			service.authenticate(new UESAuthenticationToken(new UESPrincipal(args[0], null), args[1], null));
			System.out.println(service.getPrincipal().getName());
		} catch(UESAuthenticationServiceRTException e) {
			System.out.println(e.getMessage());
		}
	}
}
