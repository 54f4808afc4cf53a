/*
 * Stand-in for the platform's logging module, which can't be had here: it hands on to java.util.logging.
 */
package cz.quararia.platform.commons.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UESLogger {

	private final Logger logger;

	private UESLogger(String name) {
		this.logger = Logger.getLogger(name);
	}

	public static UESLogger getLogger(String name) {
		return new UESLogger(name);
	}

	public boolean isDebugLoggable() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isWarningLoggable() {
		return logger.isLoggable(Level.WARNING);
	}

	public void debug(String message, Object... args) {
		log(Level.FINE, message, null, args);
	}

	public void debug(String message, Throwable thrown, Object... args) {
		log(Level.FINE, message, thrown, args);
	}

	public void warning(String message, Throwable thrown, Object... args) {
		log(Level.WARNING, message, thrown, args);
	}

	public void error(String message, Throwable thrown) {
		log(Level.SEVERE, message, thrown);
	}

	private void log(Level level, String message, Throwable thrown, Object... args) {
		if(logger.isLoggable(level)) {
			logger.log(level, MessageFormat.format(message, args), thrown);
		}
	}
}
