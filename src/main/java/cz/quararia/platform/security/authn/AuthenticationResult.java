/*
 * Outcomes an authentication provider returns for a token in one realm.
 */
package cz.quararia.platform.security.authn;

public enum AuthenticationResult {
	OK, INVALID_PRINCIPAL, INVALID_CREDENTIALS, ACCOUNT_LOCKED, ACCOUNT_BLOCKED, ACCOUNT_NOT_ACTIVATED
}
