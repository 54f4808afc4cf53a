/*
 * Authenticates a given principal into the shared authentication context by handing it to the
 * first injected principal provider that reports support for the principal's name. A session that
 * is already authenticated is refused first. A new process is then forked through the process
 * manager before any provider runs, so the resulting authentication lives in that forked process.
 * If no provider supports the name, an exception is raised after the fork.
 */
package cz.quararia.platform.security.authn.internal;

import cz.quararia.platform.commons.pcb.UESProcessManager;
import cz.quararia.platform.container.annotations.Inject;
import cz.quararia.platform.container.annotations.UESComponent;
import cz.quararia.platform.security.authn.PrincipalAuthenticationProvider;
import cz.quararia.platform.security.authn.PrincipalAuthenticationService;
import cz.quararia.platform.security.authn.UESAuthenticationServiceRTException;
import cz.quararia.platform.security.authn.UESExecuteAsRTException;
import cz.quararia.platform.security.authn.principal.AccessRolePrincipal;
import cz.quararia.platform.security.authn.principal.Principal;
import cz.quararia.platform.security.authn.principal.UESPrincipal;

import java.util.List;

/**
 * Default implementation of principal authentication service.
 * 
 */
@UESComponent
public class PrincipalAuthenticationServiceImpl implements PrincipalAuthenticationService {

	@Inject
	private UESProcessManager prManager;
	
	@Inject
	private AuthenticationContext authnCtx;
	
	@Inject(optional = true)
	private List<PrincipalAuthenticationProvider> princAuthnProviders;
	
	@Override
	public void authenticate(Principal principal) {
		
		// isAuthenticated returns a Boolean that is null while authentication has not been
		// evaluated; the null check keeps unboxing from failing, and only an explicit true blocks
		// a new login.
		if(authnCtx.isAuthenticated() != null && authnCtx.isAuthenticated()){
			throw new UESAuthenticationServiceRTException(UESAuthenticationServiceRTException.E05400.M08, "Some user is already authenticated in current session. Call logout first or kill application process tree using process manager.");
		}
		
		prManager.forkProcess();
		
		boolean principalIdProcessed = false;
		
		for(PrincipalAuthenticationProvider provider : princAuthnProviders){
			if(provider.isSupported(principal.getName())){
				
				// The principal's type picks the identifier given to the provider:
				// AccessRolePrincipal is tested first and uses the full name, UESPrincipal uses
				// its simple name, and a principal of neither type is still marked processed
				// without any provider call.
				if(principal instanceof AccessRolePrincipal) {
					provider.authenticate(principal.getName(), ((AccessRolePrincipal) principal).getSecurityRealm(), authnCtx);
				}
				else if(principal instanceof UESPrincipal) {
					provider.authenticate(((UESPrincipal) principal).getSimpleName(), ((UESPrincipal) principal).getSecurityRealm(), authnCtx);
				}
				
				principalIdProcessed = true;
				// Only the first supporting provider in list order is used.
				break;
			}
		}
		
		if(!principalIdProcessed){
			throw new UESExecuteAsRTException(UESExecuteAsRTException.E05401.M02, "Principal {0} is not supported by any configured authentication provider. The executeAs method cannot be executed.", principal);
		}
		
	}

}
