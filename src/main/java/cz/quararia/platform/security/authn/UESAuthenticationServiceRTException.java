package cz.quararia.platform.security.authn;

import java.text.MessageFormat;

public class UESAuthenticationServiceRTException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum E05400 { M00, M02, M03, M05, M06, M08, M12, M14, M16, M17, M18, M19 }

	public UESAuthenticationServiceRTException(E05400 code, String message, Object... args) {
		this(code, message, null, args);
	}

	public UESAuthenticationServiceRTException(E05400 code, String message, Throwable cause, Object... args) {
		super(format(code, message, args), cause);
	}

	/**
	 * Message of the exception: the code followed by the message with its placeholders filled from args.
	 */
	static String format(Enum<?> code, String message, Object[] args) {
		// E05400.M08, "{0} failed" and arg "x" give "E05400 M08: x failed"; MessageFormat needs a
		// literal apostrophe doubled.
		return code.getDeclaringClass().getSimpleName() + " " + code.name() + ": " + MessageFormat.format(message, args);
	}
}
