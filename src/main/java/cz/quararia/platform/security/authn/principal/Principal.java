/*
 * Anything authenticated that can be named.
 */
package cz.quararia.platform.security.authn.principal;

public interface Principal {

	String getName();
}
