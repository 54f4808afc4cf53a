/*
 * Stand-in for the platform's commons module, which can't be had here.
 */
package cz.quararia.platform.commons.lang;

public interface UESCallable<V> {

	V call() throws Exception;
}
