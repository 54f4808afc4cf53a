package cz.quararia.platform.security.authn.internal;

import cz.quararia.platform.commons.pcb.UESProcessManager;
import cz.quararia.platform.container.annotations.Inject;
import cz.quararia.platform.container.annotations.UESComponent;
import cz.quararia.platform.security.authn.principal.Principal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Authentication state of the current process of the process manager.
 * A forked process starts with the state of its parent.
 */
@UESComponent
public class AuthenticationContext {

	/**
	 * Keys into the process attributes; all state lives there, not in fields, so each forked
	 * process has its own.
	 */
	private static final String AUTHENTICATED = "ues.authn.authenticated";
	private static final String REAUTHENTICATED = "ues.authn.reauthenticated";
	private static final String UNLOCK_TIMEOUT = "ues.authn.unlockTimeout";
	private static final String CONSUMER_ID = "ues.authn.consumerId";
	private static final String PRINCIPALS = "ues.authn.principals";

	@Inject
	private UESProcessManager prManager;

	/**
	 * @return null when authentication has not been processed
	 */
	public Boolean isAuthenticated() {
		// Boolean, not boolean, so unprocessed (null) differs from FALSE set by
		// setNotAuthenticated.
		return (Boolean) prManager.getAttribute(AUTHENTICATED);
	}

	public void setAuthenticated() {
		prManager.setAttribute(AUTHENTICATED, Boolean.TRUE);
	}

	public void setNotAuthenticated() {
		prManager.setAttribute(AUTHENTICATED, Boolean.FALSE);
	}

	public boolean isReauthenticated() {
		// An absent attribute counts as false.
		return Boolean.TRUE.equals(prManager.getAttribute(REAUTHENTICATED));
	}

	public void setReauthenticated() {
		prManager.setAttribute(REAUTHENTICATED, Boolean.TRUE);
	}

	/**
	 * @return seconds to wait before next authentication of a locked account, 0 when unset
	 */
	public long getUnlockTimeout() {
		Long unlockTimeout = (Long) prManager.getAttribute(UNLOCK_TIMEOUT);
		// A stored 0 and no value read the same.
		return unlockTimeout != null ? unlockTimeout : 0;
	}

	public void setUnlockTimeout(long unlockTimeout) {
		// Autoboxed to Long, the type the cast in getUnlockTimeout expects.
		prManager.setAttribute(UNLOCK_TIMEOUT, unlockTimeout);
	}

	public String getConsumerId() {
		return (String) prManager.getAttribute(CONSUMER_ID);
	}

	public void setConsumerId(String consumerId) {
		prManager.setAttribute(CONSUMER_ID, consumerId);
	}

	/**
	 * Adds the authenticated principal to the current process (to a copy of the list, which the parent keeps).
	 */
	public void addPrincipal(Principal principal) {
		// Copy first: a forked process may share its parent's list object, which must keep its own
		// principals.
		List<Principal> principals = new ArrayList<Principal>(getPrincipals());
		// Index 0 keeps the list newest first, which getPrincipal relies on.
		principals.add(0, principal);
		prManager.setAttribute(PRINCIPALS, principals);
	}

	/**
	 * @return the newest principal of the given class, null when there is none
	 */
	public <T extends Principal> T getPrincipal(Class<T> principalClass) {
		List<Principal> chain = getPrincipalChain(principalClass);
		// The cast cannot fail, since the chain holds only instances of principalClass.
		return chain.isEmpty() ? null : principalClass.cast(chain.get(0));
	}

	/**
	 * @return principals of the given class of the current process and the processes it was forked from, newest first
	 */
	public List<Principal> getPrincipalChain(Class<? extends Principal> principalClass) {
		// A new list each call, so callers can change it without touching the stored one.
		List<Principal> chain = new ArrayList<Principal>();
		for(Principal principal : getPrincipals()) {
			if(principalClass.isInstance(principal)) {
				chain.add(principal);
			}
		}
		return chain;
	}

	@SuppressWarnings("unchecked")
	private List<Principal> getPrincipals() {
		List<Principal> principals = (List<Principal>) prManager.getAttribute(PRINCIPALS);
		// The empty list is immutable; addPrincipal copies before adding, so nothing is ever added
		// to it.
		return principals != null ? principals : Collections.<Principal>emptyList();
	}
}
