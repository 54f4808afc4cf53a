/*
 * Drives the authentication services through the container, each test building a fresh container
 * with start() and asserting the error codes, hook calls and identities that come back. The hook
 * and the principal provider record into the events list, which outlives the containers of one
 * test, so later assertions see what earlier containers recorded. Authentication providers passed
 * to start go into realms r0, r1 and so on in argument order; other components are registered as
 * they are. Each container has its own process manager and so its own authentication state.
 */
package cz.quararia.platform.security.authn.internal;

import static cz.quararia.platform.security.authn.AuthenticationResult.*;
import static org.junit.Assert.*;

import cz.quararia.platform.container.UESContainer;
import cz.quararia.platform.container.annotations.Inject;
import cz.quararia.platform.security.authn.AuthenticationHook;
import cz.quararia.platform.security.authn.AuthenticationProvider;
import cz.quararia.platform.security.authn.AuthenticationResult;
import cz.quararia.platform.security.authn.AuthnTokenCallback;
import cz.quararia.platform.security.authn.AuthnTokenProvider;
import cz.quararia.platform.security.authn.LegacyAuthnHelper;
import cz.quararia.platform.security.authn.PrincipalAuthenticationProvider;
import cz.quararia.platform.security.authn.PrincipalAuthenticationService;
import cz.quararia.platform.security.authn.UESAuthenticationService;
import cz.quararia.platform.security.authn.example.AuthenticationExample.InMemoryAuthenticationProvider;
import cz.quararia.platform.security.authn.principal.AccessRolePrincipal;
import cz.quararia.platform.security.authn.principal.UESPrincipal;
import cz.quararia.platform.security.authn.token.UESAuthenticationToken;
import cz.quararia.platform.security.identity.realm.SecurityRealmMapper;
import cz.quararia.platform.security.identity.realm.SecurityRealmMapperEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both services as the container joins them, with a deployment's providers, hooks and helpers.
 */
public class AuthenticationServicesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Events in the order they happen: "succeeded", failure exceptions, and "id/realm" strings
	 * from the principal provider; one list per test instance, shared by every container it
	 * starts.
	 */
	private final List<Object> events = new ArrayList<Object>();

	/**
	 * Records success as a string and failure as the exception itself, so tests can check its type
	 * and message.
	 */
	private final AuthenticationHook hook = new AuthenticationHook() {
		@Override
		public void authenticationSucceeded() {
			events.add("succeeded");
		}

		@Override
		public void authenticationFailed(Exception exception) {
			events.add(exception);
		}
	};

	/**
	 * Adds the principal before throwing for mallory, so the executeAs test can check that the
	 * caller's identity comes back even after a half-done switch.
	 */
	private final PrincipalAuthenticationProvider principalProvider = new PrincipalAuthenticationProvider() {
		@Override
		public boolean isSupported(String principalId) {
			// Ids starting with nobody are refused, which the tests expect to surface as E05401
			// M02.
			return !principalId.startsWith("nobody");
		}

		@Override
		public void authenticate(String principalId, String securityRealm, AuthenticationContext authnCtx) {
			events.add(principalId + "/" + securityRealm);
			authnCtx.addPrincipal(new AccessRolePrincipal(principalId, securityRealm));
			if(principalId.equals("mallory")) {
				throw new IllegalStateException(principalId);
			}
		}
	};

	/**
	 * Knows only alice with password wonderland; token() supplies the matching credentials.
	 */
	private final AuthenticationProvider alice = new InMemoryAuthenticationProvider(Collections.singletonMap("alice", "wonderland"));

	/**
	 * Container of the last start() call, for tests that fetch further components from it.
	 */
	private UESContainer container;

	/**
	 * Provider with a fixed result; a null result makes it support no token at all.
	 */
	private static class ScriptedProvider implements AuthenticationProvider {

		private final AuthenticationResult result;

		private final long unlockTimeout;

		private boolean reset;

		ScriptedProvider(AuthenticationResult result, long unlockTimeout) {
			this.result = result;
			this.unlockTimeout = unlockTimeout;
		}

		@Override
		public boolean isSupported(UESAuthenticationToken token) {
			return result != null;
		}

		@Override
		public AuthenticationResult authenticate(String securityRealm, UESAuthenticationToken token, AuthenticationContext authnCtx) {
			// Written on every call, whatever the result, so tests can see whose timeout reaches a
			// lock message.
			authnCtx.setUnlockTimeout(unlockTimeout);
			if(result == OK) {
				// On success the principal takes the token's name and the consumer id becomes the
				// realm, such as r1.
				authnCtx.addPrincipal(new AccessRolePrincipal(token.getPrincipal().getName(), securityRealm));
				authnCtx.setConsumerId(securityRealm);
			}
			return result;
		}

		@Override
		public void resetUnsuccessfulAuthentication(String securityRealm, UESAuthenticationToken token) {
			// Lets a test see whether the service asked for a reset.
			reset = true;
		}
	}

	/**
	 * Always succeeds and hands out its given token, to check which callback provider's token is
	 * returned.
	 */
	private static class CallbackProvider extends ScriptedProvider implements AuthnTokenCallback {

		private final UESAuthenticationToken token;

		CallbackProvider(UESAuthenticationToken token) {
			super(OK, 0);
			this.token = token;
		}

		@Override
		public UESAuthenticationToken getAuthenticationToken() {
			return token;
		}
	}

	private static class LegacyHelper implements LegacyAuthnHelper {

		@Inject
		private AuthenticationContext authnCtx;

		@Override
		public boolean isAuthenticated() {
			return true;
		}

		@Override
		public void importLegacyAuthentication() {
			authnCtx.setAuthenticated();
			authnCtx.addPrincipal(new AccessRolePrincipal("legacy", null));
		}
	}

	/**
	 * Starts the container with the hook and the principal provider; authentication providers go to realms r0, r1...
	 */
	private UESAuthenticationService start(Object... components) {
		List<SecurityRealmMapperEntry<AuthenticationProvider>> entries = new ArrayList<SecurityRealmMapperEntry<AuthenticationProvider>>();
		// The hook and the principal provider go into every container, so their events reach the
		// shared list.
		container = new UESContainer().register(hook).register(principalProvider);
		for(Object component : components) {
			if(component instanceof AuthenticationProvider) {
				// The name uses the size before adding, so the first provider gets r0 and the
				// second r1.
				entries.add(new SecurityRealmMapperEntry<AuthenticationProvider>("r" + entries.size(), (AuthenticationProvider) component));
			}
			else {
				container.register(component);
			}
		}
		// start() is called last, after every component and the mapper are registered.
		container.register("ues-platform-security-authn-AuthnProviderMapper", new SecurityRealmMapper<AuthenticationProvider>(entries)).start();
		return container.getComponent(UESAuthenticationService.class);
	}

	private static UESAuthenticationToken token(String name, String securityRealm) {
		// Only alice gets her real password; any other name gets "?", which the in-memory provider
		// rejects as INVALID_PRINCIPAL anyway and ScriptedProvider ignores.
		return new UESAuthenticationToken(new UESPrincipal(name, null), name.equals("alice") ? "wonderland" : "?", securityRealm);
	}

	/**
	 * Runs call and returns the message of the RuntimeException it throws, which must begin with
	 * the code and a colon, such as "E05400 M08:"; no exception fails the test.
	 */
	private static String assertFails(String code, Runnable call) {
		try {
			call.run();
		} catch(RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(code + ":"));
			return e.getMessage();
		}
		// Thrown outside the try, so the catch cannot swallow it.
		throw new AssertionError("Expected " + code);
	}

	/**
	 * Authenticates alice, with no realm, against the given providers in realms r0, r1 and so on.
	 */
	private String authenticationFails(String code, AuthenticationProvider... providers) {
		UESAuthenticationService service = start((Object[]) providers);
		return assertFails(code, () -> service.authenticate(token("alice", null)));
	}

	@Test
	public void authenticatesToken() {
		UESAuthenticationService service = start(alice);
		service.authenticate(token("alice", null));
		assertEquals("alice", service.getPrincipal().getName());
		// No provider set a consumer id, and Unknown is expected then.
		assertEquals("Unknown", service.getConsumerId());
		assertEquals(Arrays.asList("succeeded"), events);
		// A second token authentication in the same process is expected to fail with M08.
		assertFails("E05400 M08", () -> service.authenticate(token("alice", null)));

		List<String> traces = new ArrayList<String>();
		// The tracer logger is global, so the finally block resets its level and filter to keep
		// other tests unaffected.
		Logger tracer = Logger.getLogger("cz.quararia.platform.security.authn.UESAuthenticationTracer");
		tracer.setLevel(Level.FINE);
		// Stores each message and returns false, so nothing is published.
		tracer.setFilter(record -> {
			traces.add(record.getMessage());
			return false;
		});
		try {
			start(alice).authenticate(token("alice", null));
			assertFails("E05400 M03", () -> start(alice).authenticate(new UESAuthenticationToken(new UESPrincipal("alice", null), "nope", null)));
		} finally {
			tracer.setFilter(null);
			tracer.setLevel(null);
		}
		// One FINE trace for the success and one for the wrong password, expected to read the
		// same.
		assertEquals(2, traces.size());
		assertEquals("the trace does not depend on credentials", traces.get(0), traces.get(1));
	}

	@Test
	public void failsByAuthenticationResults() {
		// r0 writes 30 and then r1 writes 10 to the same context, yet the message is expected to
		// carry 30.
		assertTrue(authenticationFails("E05400 M16", new ScriptedProvider(ACCOUNT_LOCKED, 30), new ScriptedProvider(ACCOUNT_LOCKED, 10)).contains(" 30 "));
		// Invalid credentials in r0 and a lock in r1 give M19 with r1's 20 seconds.
		assertTrue(authenticationFails("E05400 M19", new ScriptedProvider(INVALID_CREDENTIALS, 0), new ScriptedProvider(ACCOUNT_LOCKED, 20)).contains(" 20 "));
		authenticationFails("E05400 M17", new ScriptedProvider(ACCOUNT_BLOCKED, 0));
		authenticationFails("E05400 M18", new ScriptedProvider(ACCOUNT_NOT_ACTIVATED, 0));
		// A single INVALID_PRINCIPAL gives M03, the same code as INVALID_CREDENTIALS in
		// authenticatesToken.
		authenticationFails("E05400 M03", new ScriptedProvider(INVALID_PRINCIPAL, 0));
		// Two different non-OK results, blocked and not activated, give M02.
		authenticationFails("E05400 M02", new ScriptedProvider(ACCOUNT_BLOCKED, 0), new ScriptedProvider(ACCOUNT_NOT_ACTIVATED, 0));
		// Failures reported as results are expected not to reach the hook.
		assertTrue(events.isEmpty());
	}

	@Test
	public void callsFailedHooksForUnsupportedTokenAndProviderFault() {
		// A provider that supports no token gives M00, and that exception is expected to reach the
		// failed hook.
		authenticationFails("E05400 M00", new ScriptedProvider(null, 0));
		UESAuthenticationService service = start(alice);
		// A null principal makes the in-memory provider throw NullPointerException at getName; the
		// caller sees M02 while the hook gets the raw exception, which is events index 1 after the
		// M00 from the first container.
		assertFails("E05400 M02", () -> service.authenticate(new UESAuthenticationToken(null, "wonderland", null)));
		assertTrue(((Exception) events.get(0)).getMessage().startsWith("E05400 M00:"));
		assertTrue(events.get(1) instanceof NullPointerException);
	}

	@Test
	public void triesRealmsOfTokenAndRollsBackFailedOnes() {
		ScriptedProvider failing = new ScriptedProvider(INVALID_CREDENTIALS, 0);
		UESAuthenticationService service = start(failing, new ScriptedProvider(OK, 0));
		// With realm r0 only the failing provider is asked, so its reset is not called.
		assertFails("E05400 M03", () -> service.authenticate(token("bob", "r0")));
		assertFalse(failing.reset);
		// The earlier failure does not block this call; with no realm both realms are tried, r1
		// succeeds and the failed r0 provider is then reset.
		service.authenticate(token("bob", null));
		assertTrue(failing.reset);
		// Principal and consumer id both come from r1, the realm that succeeded.
		assertEquals("r1", ((AccessRolePrincipal) service.getPrincipal()).getSecurityRealm());
		assertEquals("r1", service.getConsumerId());
	}

	@Test
	public void authenticatesSilentlyByTokenProviders() {
		// With no token provider isAuthenticated is false rather than an error.
		assertFalse(start(alice).isAuthenticated());
		AuthnTokenProvider none = () -> null;
		// A token provider that returns null leaves the service unauthenticated.
		assertFalse(start(alice, none).isAuthenticated());
		// The cast gives the lambda a target type, which the Object varargs cannot; with the null
		// provider present, this one still authenticates alice without an authenticate call.
		UESAuthenticationService service = start(alice, none, (AuthnTokenProvider) () -> token("alice", null));
		assertTrue(service.isAuthenticated());
		assertEquals("alice", service.getPrincipal().getName());
	}

	@Test
	public void answersIdentityQueriesOnlyAfterAuthentication() {
		UESAuthenticationService service = start(alice);
		// Before authentication every identity query is expected to fail with M12.
		assertFails("E05400 M12", service::getPrincipal);
		assertFails("E05400 M12", service::getPrincipalChain);
		assertFails("E05400 M12", service::getConsumerId);
		// executeAs without an authenticated caller fails with M14.
		assertFails("E05400 M14", () -> service.executeAs("bob", () -> null));
		assertFalse(service.isAuthenticated());
		// Asking isAuthenticated in between does not change that.
		assertFails("E05400 M14", () -> service.executeAs("bob", () -> null));
	}

	@Test
	public void executesAsAnotherUserAllowedByPolicy() throws IOException {
		File home = folder.getRoot();
		new File(home, "config/security").mkdirs();
		// The policy lists alice; a whole-line comment and a trailing comment after # are expected
		// to be ignored.
		Files.write(new File(home, "config/security/executeAsPolicy").toPath(), "# admins\nalice # comment\n".getBytes());
		// Set only around start and cleared in finally, so the policy must take effect while the
		// container starts.
		System.setProperty("ues.home", home.getPath());
		UESAuthenticationService service;
		try {
			service = start(alice);
		} finally {
			System.clearProperty("ues.home");
		}
		service.authenticate(token("alice", null));
		// Inside executeAs the chain is newest first: bob, added by the principal provider, then
		// alice.
		assertEquals("[bob, alice]", service.executeAs("bob", () -> service.getPrincipalChain().toString()));
		// The principal provider refuses nobody, giving E05401 M02.
		assertFails("E05401 M02", () -> service.executeAs("nobody", () -> null));
		// A checked exception from the callable comes back wrapped as E05401 M03.
		assertFails("E05401 M03", () -> service.executeAs("bob", () -> {
			throw new IOException();
		}));
		// A runtime exception from the principal provider is expected unwrapped.
		assertThrows(IllegalStateException.class, () -> service.executeAs("mallory", () -> null));
		// After all these calls the caller is alice again.
		assertEquals("alice", service.getPrincipal().getName());

		UESAuthenticationServiceImpl impl = container.getComponent(UESAuthenticationServiceImpl.class);
		File policy = folder.newFile();
		Files.write(policy.toPath(), "bob\n".getBytes());
		// The new policy lists only bob, not alice, so alice's executeAs now gives E05401 M01.
		impl.setExecuteAsPolicy(policy.getPath());
		assertFails("E05401 M01", () -> service.executeAs("bob", () -> null));
		// A directory as policy path is expected to fail with E05400 M14.
		assertFails("E05400 M14", () -> impl.setExecuteAsPolicy(home.getPath()));
	}

	@Test
	public void givesTokenOfFirstCallbackProvider() {
		start(new ScriptedProvider(OK, 0));
		// With no CallbackProvider the token is null.
		assertNull(container.getComponent(AuthnTokenCallback.class).getAuthenticationToken());
		UESAuthenticationToken token = token("alice", null);
		// CallbackProviders are AuthenticationProviders, so start puts them into realms r1 and r2
		// rather than registering them; the AuthnTokenCallback fetched below is expected to return
		// the first one's token, not the later null.
		start(new ScriptedProvider(OK, 0), new CallbackProvider(token), new CallbackProvider(null));
		assertSame(token, container.getComponent(AuthnTokenCallback.class).getAuthenticationToken());
	}

	@Test
	public void importsLegacyAuthentication() {
		UESAuthenticationService service = start(alice, new LegacyHelper());
		// The legacy principal is there without any authenticate call.
		assertEquals("legacy", service.getPrincipal().getName());
		// Token authentication still succeeds after the import, and alice becomes the newest
		// principal.
		service.authenticate(token("alice", null));
		assertEquals("alice", service.getPrincipal().getName());
	}

	@Test
	public void authenticatesPrincipalsByTheirProviders() {
		UESAuthenticationService service = start(alice);
		PrincipalAuthenticationService principals = container.getComponent(PrincipalAuthenticationService.class);
		// A UESPrincipal reaches the provider as its simple name and realm, bob and corp, not as
		// bob@corp.
		principals.authenticate(new UESPrincipal("bob", "corp"));
		principals.authenticate(new AccessRolePrincipal("carol", "hr"));
		// Only the principal provider's entries appear, so principal authentication is expected
		// not to call the hook.
		assertEquals(Arrays.asList("bob/corp", "carol/hr"), events);
		assertFails("E05401 M02", () -> principals.authenticate(new AccessRolePrincipal("nobody", null)));
		service.authenticate(token("alice", null));
		// Once a token has authenticated the process, principal authentication fails with M08.
		assertFails("E05400 M08", () -> principals.authenticate(new AccessRolePrincipal("carol", "hr")));
	}
}
