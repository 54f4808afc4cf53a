/*
 * Manages authentication of the current session through a shared AuthenticationContext whose flag
 * is tri-state, with null meaning not yet evaluated. authenticate obtains a token (given, or from
 * token providers) and asks each realm-mapped provider that supports it. It merges their results
 * and then updates the context and the hooks. isAuthenticated triggers this silently while the
 * flag is null. The query methods and executeAs first import any legacy authentication and require
 * an evaluated context. authenticate, executeAs and the legacy import each fork a process through
 * the process manager, and executeAs exits its forked process when done.
 */
package cz.quararia.platform.security.authn.internal;

import cz.quararia.platform.commons.lang.UESCallable;
import cz.quararia.platform.commons.logging.UESLogger;
import cz.quararia.platform.commons.pcb.UESProcessManager;
import cz.quararia.platform.container.UESSystem;
import cz.quararia.platform.container.annotations.Inject;
import cz.quararia.platform.container.annotations.UESComponent;
import cz.quararia.platform.security.authn.AuthenticationHook;
import cz.quararia.platform.security.authn.AuthenticationProvider;
import cz.quararia.platform.security.authn.AuthenticationResult;
import cz.quararia.platform.security.authn.AuthnTokenCallback;
import cz.quararia.platform.security.authn.AuthnTokenProvider;
import cz.quararia.platform.security.authn.LegacyAuthnHelper;
import cz.quararia.platform.security.authn.PrincipalAuthenticationProvider;
import cz.quararia.platform.security.authn.UESAuthenticationService;
import cz.quararia.platform.security.authn.UESAuthenticationServiceRTException;
import cz.quararia.platform.security.authn.UESExecuteAsRTException;
import cz.quararia.platform.security.authn.principal.AccessRolePrincipal;
import cz.quararia.platform.security.authn.principal.Principal;
import cz.quararia.platform.security.authn.token.UESAuthenticationToken;
import cz.quararia.platform.security.identity.realm.SecurityRealmMapper;
import cz.quararia.platform.security.identity.realm.SecurityRealmMapperEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Named;

import org.apache.commons.codec.binary.Hex;
import org.springframework.util.DigestUtils;

/**
 * Default implementation of authentication service.
 * 
 */
@UESComponent
public class UESAuthenticationServiceImpl implements UESAuthenticationService, AuthnTokenCallback {
	
	private static final String ERROR_MESSAGE_E05400_M12 = "Authentication has not been processed. You must be authenticated to get this information.";

	private UESLogger logger;
	
	/**
	 * Optional; when absent or empty, authenticate(null) finds no token and fails with M05.
	 */
	@Inject(optional = true)
	private List<AuthnTokenProvider> tokenProviders;
	
	@Inject
	@Named("ues-platform-security-authn-AuthnProviderMapper")
	private SecurityRealmMapper<AuthenticationProvider> authnMapper;
	
	public void setTokenProviders(List<AuthnTokenProvider> aProviders){
		this.tokenProviders = aProviders;
	}
	
	/**
	 * Optional; init replaces null with an empty list so the hook loops need no null check.
	 */
	@Inject(optional = true)
	private List<AuthenticationHook> authHooks;
	
	@Inject
	private UESProcessManager prManager;

	@Inject
	private AuthenticationContext authnCtx;
	
	private static final String DEFAULT_EXECUTE_AS_POLICY_FILE = "${ues.home}/config/security/executeAsPolicy";
	
	/**
	 * Principal names allowed to call executeAs; left empty when the policy file does not exist,
	 * which refuses executeAs for every caller.
	 */
	private Set<String> executeAsPolicy;
	
	/**
	 * Each line contributes its text before the first '#', trimmed: "admin  # ops" gives "admin",
	 * "  svc " gives "svc", and a line starting with '#' or holding only blanks adds nothing. Each
	 * call replaces the whole set, discarding earlier entries.
	 */
	public void setExecuteAsPolicy(String executeAsPolicy) {
		this.executeAsPolicy = new HashSet<String>();
		// Only the ${ues.home} placeholder is substituted; the rest of the path is used as given.
		String path = executeAsPolicy.replace("${ues.home}", UESSystem.getUesHome());
		File policyFile = new File(path);        	    
	    if(policyFile.exists()) {
	    	BufferedReader reader = null;
	        try{
	        	reader = new BufferedReader(new FileReader(policyFile));
	        	String line;
	        	while((line = reader.readLine()) != null) {
	        		String principalId = "";
	        		int idx = line.indexOf("#");
	        		if(idx < 0) {
	        			principalId = line.trim();
	        		}
	        		else if(idx > 0) {
	        			principalId = line.substring(0, idx).trim();
	        		}
	        		if(!principalId.isEmpty()) {
	        			this.executeAsPolicy.add(principalId);
	        		}
	        	}
	        }catch(IOException e){
	            throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M14, "Invalid configuration of authentication service. Cannot read executeAsPolicy file {0}", e, path);
	        }finally{     	
	        	if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						logger.error("Failed to close reader for the executeAsPolicy file.", e);
					}
	        	}
	        }
	    }
	}
	
	/**
	 * Optional; init replaces null with an empty list, so executeAs then finds no supporting
	 * provider instead of failing on null.
	 */
	@Inject(optional = true)
	private List<PrincipalAuthenticationProvider> princAuthnProviders;
	
	@Named("cz.quararia.platform.security.authn.UESAuthenticationTracer")
	private UESLogger authnTracer;
	
	@Inject(optional = true)
	private LegacyAuthnHelper legacyAuthnHelper;
	
	/**
	 * The policy is loaded from the default path only if no earlier setter call supplied one.
	 */
	@PostConstruct
	public void init(){
		if(executeAsPolicy == null) {
			setExecuteAsPolicy(DEFAULT_EXECUTE_AS_POLICY_FILE);
		}
		
		if(princAuthnProviders == null) {
			princAuthnProviders = new ArrayList<PrincipalAuthenticationProvider>();
		}
		
		if(authHooks == null) {
			authHooks = new ArrayList<AuthenticationHook>();
		}
	}
	
	/**
	 * Rejects only when the context is both authenticated and marked reauthenticated; otherwise a
	 * new login proceeds in a freshly forked process. Supporting providers are tried in order
	 * until one returns OK, and the set of all their results picks the outcome.
	 */
	@Override
	public void authenticate(UESAuthenticationToken aToken) {
		
		//evaluates and imports legacy authentication
		evalAndImportLegacyAuthn();
		
		//verify that user not authenticated
		if(authnCtx.isAuthenticated() != null && authnCtx.isAuthenticated() && authnCtx.isReauthenticated()){
			if(authnTracer.isDebugLoggable()) {
				authnTracer.debug("Authentication of token {0} failed. Some user has already been authenticated in the current session.", getTokenHash(aToken));
			}
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M08, "Some user has already been authenticated in the current session. Call logout first or kill application process tree using the process manager.");
		}
		
		//creates new process
		prManager.forkProcess();
		
		boolean tokenProcessed = false;
		EnumSet<AuthenticationResult> result = EnumSet.noneOf(AuthenticationResult.class);
		//iterate providers and find the one which supports authentication token
		UESAuthenticationToken token = (aToken != null) ? aToken : getAuthnToken();
		
		// The token is the argument, or for a null argument the first non-null token from the
		// token providers; its security realm selects which provider entries are tried.
		Collection<SecurityRealmMapperEntry<AuthenticationProvider>> providers = authnMapper.getMapperEntries(token.getSecurityRealm());
		List<SecurityRealmMapperEntry<AuthenticationProvider>> failingProviders = new ArrayList<SecurityRealmMapperEntry<AuthenticationProvider>>();
		// Largest unlock timeout among providers that returned ACCOUNT_LOCKED, read from the
		// context right after each such provider ran.
		long unlockTimeout = 0;
		try {
			for(SecurityRealmMapperEntry<AuthenticationProvider> entry : providers){
	    			AuthenticationProvider provider = entry.getMappedComponent();
				if(provider.isSupported(token)){
					if(authnTracer.isDebugLoggable()) {
						authnTracer.debug("Authenticating token {0} using provider {1}.", getTokenHash(token), provider.getClass());
					}
					AuthenticationResult res = provider.authenticate(entry.getSecurityRealm(), token, authnCtx);
					result.add(res);
					tokenProcessed = true;
					//In case of authentication failure try other security realms
					if(res.equals(AuthenticationResult.INVALID_CREDENTIALS)) {
						// Failed realms are remembered so their unsuccessful attempts can be reset
						// if a later realm succeeds.
						failingProviders.add(entry);
						continue;
					}
					if(res.equals(AuthenticationResult.ACCOUNT_LOCKED)) {
						if(unlockTimeout < authnCtx.getUnlockTimeout()) {
							unlockTimeout = authnCtx.getUnlockTimeout();
						}
						continue;
					}
					// Results other than OK, INVALID_CREDENTIALS and ACCOUNT_LOCKED also move on
					// to the next entry, so only OK stops the loop.
					if(res.equals(AuthenticationResult.OK)) {
						break;
					}
				}
			}
		}catch(Exception e){
			if(authnTracer.isDebugLoggable()) {
				authnTracer.debug("Authentication of token {0} failed.", e, getTokenHash(token));
			}
			// Any provider exception ends the whole attempt: the context is marked not
			// authenticated and the failure hooks run before wrapping.
			authnCtx.setNotAuthenticated();
			invokeFailedAuthnHook(e);
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M02, "Authentication failed. See inner exception for details.", e);
		}
		// Reached when no mapped entry supported the token, including an empty mapping; failure
		// hooks run here, but the result-based failures below do not invoke them.
		if(!tokenProcessed){
			UESAuthenticationServiceRTException e = new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M00, "Authentication token {0} (with realm {1}) is not supported by any configured authentication provider.", token.getClass().getName(), token.getSecurityRealm());
			if(authnTracer.isDebugLoggable()) {
				authnTracer.debug("Authentication of token {0} (realm: {1}) failed. The token is not supported. Following authentication providers found: {2}", e, getTokenHash(token), token.getSecurityRealm(), providers);
			}
			invokeFailedAuthnHook(e);
			throw e;
		}
		
		// One OK is enough even if other realms failed. Example: realm A returns
		// INVALID_CREDENTIALS and realm B returns OK; the context becomes authenticated and A's
		// attempt is reset.
		if(result.contains(AuthenticationResult.OK)){
			authnCtx.setReauthenticated();
			authnCtx.setAuthenticated();
			//rollback authentication for failed authentications because one of the security realm mappings was successful.
			for(SecurityRealmMapperEntry<AuthenticationProvider> entry: failingProviders) {
				// A reset that throws is only logged, so it cannot undo the successful login.
				try {
					entry.getMappedComponent().resetUnsuccessfulAuthentication(entry.getSecurityRealm(), token);
				}
				catch(Exception e) {
					if(logger.isWarningLoggable()) {
						logger.warning("Cannot rollback unsuccessful authentication for token {0} in security realm {1}", e, getTokenHash(token), entry.getSecurityRealm());
					}
				}
			}
			invokeSuccessfulAuthnHook();
		}
		else if(result.contains(AuthenticationResult.INVALID_CREDENTIALS) && result.contains(AuthenticationResult.ACCOUNT_LOCKED)){
			// Example: one realm returns INVALID_CREDENTIALS and two return ACCOUNT_LOCKED with
			// timeouts 30 and 60; the message reports 60 seconds.
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M19, "Authentication failed. Either wait {0} seconds before next authentication or use different credentials.", unlockTimeout);
		}
		else if(result.equals(EnumSet.of(AuthenticationResult.ACCOUNT_LOCKED))){
			// These exact-set checks show the locked, blocked or not-activated message only when
			// that was the sole result; {ACCOUNT_BLOCKED, INVALID_PRINCIPAL} instead falls through
			// to the invalid-credentials message.
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M16, "Account is locked. Wait {0} seconds before next authentication attempt.", unlockTimeout);
		}
		else if(result.equals(EnumSet.of(AuthenticationResult.ACCOUNT_BLOCKED))){
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M17, "Account is disabled. Contact your administrator to activate the account.");
		}
		else if(result.equals(EnumSet.of(AuthenticationResult.ACCOUNT_NOT_ACTIVATED))){
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M18, "Account is not active. Account must be first activated in order to authenticate.");
		}
		else{
			if(result.contains(AuthenticationResult.INVALID_CREDENTIALS) || result.contains(AuthenticationResult.INVALID_PRINCIPAL)){
				throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M03, "Given principal and credentials are not valid. Authentication failed.");
			}
			else{
				// Reached for any other mix without OK, for example {ACCOUNT_BLOCKED,
				// ACCOUNT_LOCKED}.
				throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M02, "Authentication failed.");
			}
		}
		
	}
	
	
	/**
	 * Silent authenticate(null) runs only while the flag is null; a
	 * UESAuthenticationServiceRTException from it is logged and leaves the flag false, so later
	 * calls do not retry. Other exception types propagate.
	 */
	@Override
	public boolean isAuthenticated() {
		//evaluates and imports legacy authentication
		evalAndImportLegacyAuthn();
		//call silent authentication if user is not yet authenticated
		if(authnCtx.isAuthenticated() == null){
			try{
				authenticate(null);
			}
			catch(UESAuthenticationServiceRTException e){
				logger.warning("Silent authentication (invoked by isAuthenticated method) failed.", e);
				authnCtx.setNotAuthenticated();
			}
		}
		return authnCtx.isAuthenticated();
	}

	
	/**
	 * Throws only when authentication was never evaluated; a context evaluated as not
	 * authenticated still reaches the lookup.
	 */
	@Override
	public Principal getPrincipal() {
		//evaluates and imports legacy authentication
		evalAndImportLegacyAuthn();
		//check if user is authenticated and throw exception in other case
		if(authnCtx.isAuthenticated() == null){
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M12, ERROR_MESSAGE_E05400_M12);
		}
		return authnCtx.getPrincipal(AccessRolePrincipal.class);
	}

	
	/**
	 * Same evaluated-state rule as getPrincipal, asking the context for its chain with
	 * AccessRolePrincipal as the requested type.
	 */
	@Override
	public List<Principal> getPrincipalChain() {
		//evaluates and imports legacy authentication
		evalAndImportLegacyAuthn();
		//check if user is authenticated and throw exception in other case
		if(authnCtx.isAuthenticated() == null){
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M12, ERROR_MESSAGE_E05400_M12);
		}
		return authnCtx.getPrincipalChain(AccessRolePrincipal.class);
	}
	

	
	@Override
	public String getConsumerId() {
		//evaluates and imports legacy authentication
		evalAndImportLegacyAuthn();
		//check if user is authenticated and throw exception in other case
		if(authnCtx.isAuthenticated() == null){
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M12, ERROR_MESSAGE_E05400_M12);
		}
		String consumerId = authnCtx.getConsumerId();
		// A missing consumer id is reported as the literal "Unknown" rather than null.
		return consumerId != null ? consumerId : "Unknown";
	}

	
	/**
	 * The caller must be authenticated and listed in the policy. The first provider supporting the
	 * id authenticates it with a null realm in a forked process. The forked process is exited
	 * after the callable, whether it returns or throws.
	 */
	@Override
	public <V> V executeAs(String principalId, UESCallable<V> callable) {
		//evaluates and imports legacy authentication
		evalAndImportLegacyAuthn();
		
		if(authnCtx.isAuthenticated() == null || !authnCtx.isAuthenticated()) {
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M14, "Authentication has not been processed. You must be authenticated to be able to execute code as another user.");
		}
		
		// Read before the fork, so the policy is checked against the caller's own principal.
		String activePrincipalId = this.getPrincipal().getName();
		
		if(!executeAsPolicy.contains(activePrincipalId)) {
			throw new UESExecuteAsRTException(UESExecuteAsRTException.E05401.M01, "The authenticated user with principal {0} is not allowed to execute command as another user.", activePrincipalId);
		}
		
		prManager.forkProcess();
		
		boolean principalIdProcessed = false;
		
		try {
			for(PrincipalAuthenticationProvider provider : princAuthnProviders){
				if(provider.isSupported(principalId)){
					provider.authenticate(principalId, null, authnCtx);
					principalIdProcessed = true;
					break;
				}
			}
		} finally {
			//leaves the forked process where no provider has authenticated the principal
			if(!principalIdProcessed) {
				// Covers both no supporting provider and a provider that threw, so a failed switch
				// never leaves the caller inside the forked process.
				prManager.exitProcess();
			}
		}
		
		if(!principalIdProcessed){
			throw new UESExecuteAsRTException(UESExecuteAsRTException.E05401.M02, "Principal ID {0} is not supported by any configured authentication provider. The executeAs method cannot be executed.", principalId);
		}
		
		V result = null;
		try {
			result = callable.call();
		} catch(Exception e) {
			// Checked and runtime exceptions from the callable are both wrapped as M03.
			throw new UESExecuteAsRTException(UESExecuteAsRTException.E05401.M03, "Execution of command as another user with principal {0} failed.", e, principalId);
		} finally {
			prManager.exitProcess();	
		}
		
		return result;
	}

	/**
	 * The mapper is asked with a null realm, and the result is null when no mapped provider is a
	 * callback.
	 */
	@Override
	/**
	 * returns the token of the first mapped provider that is an authentication token callback
	 */
	public UESAuthenticationToken getAuthenticationToken() {
		
		Collection<SecurityRealmMapperEntry<AuthenticationProvider>> providers = authnMapper.getMapperEntries(null);
		
		for(SecurityRealmMapperEntry<AuthenticationProvider> entry : providers){
			AuthenticationProvider provider = entry.getMappedComponent();
			if(provider instanceof AuthnTokenCallback){
				return ((AuthnTokenCallback) provider).getAuthenticationToken();
			}
		}
		
		return null;
	}
	
	private UESAuthenticationToken getAuthnToken(){
		// Providers are consulted in list order and the first non-null token wins; M06 means every
		// provider returned null.
		if((tokenProviders == null) || tokenProviders.isEmpty()){
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M05, "Authentication token was not specified and no authentication token provider is configured. Authentication failed.");
		}
		for(AuthnTokenProvider provider : tokenProviders){
			UESAuthenticationToken token = provider.getToken();
			if(token != null) return token;
		}
		throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M06, "None of the configured providers is able to create an authentication token. Authentication failed.");
	}
	
	private void invokeSuccessfulAuthnHook(){
		for(AuthenticationHook hook : authHooks){
			hook.authenticationSucceeded();
		}
	}
	
	private void invokeFailedAuthnHook(Exception exception){
		for(AuthenticationHook hook : authHooks){
			hook.authenticationFailed(exception);
		}
	}
	
	/**
	 * Trace messages carry a 32-character MD5 hex digest of the principal name instead of the
	 * name. A token without a principal hashes the string "null", and a null token gives a fixed
	 * marker.
	 */
	private String getTokenHash(UESAuthenticationToken token){
		if(token == null) {
			return "NULL_TOKEN";
		}
		String princ = token.getPrincipal() != null ? token.getPrincipal().getName() : null;
		byte[] hash = DigestUtils.md5Digest(String.valueOf(princ).getBytes());
		return new String(Hex.encodeHex(hash));
	}
	
	/**
	 * Helper method that loads legacy authentication into the authentication context.
	 * This imports authentication created in the system without use of the authenticate method
	 * when the authentication context is not set yet.
	 */
	private void evalAndImportLegacyAuthn() {
		// Runs only while the context is unevaluated and a helper is injected; the fork before the
		// import places the legacy identity in a new process, as authenticate does.
		if(authnCtx.isAuthenticated() == null && legacyAuthnHelper != null) {
			if(legacyAuthnHelper.isAuthenticated()) {
				prManager.forkProcess();
				legacyAuthnHelper.importLegacyAuthentication();
			}
		}
	}
}
