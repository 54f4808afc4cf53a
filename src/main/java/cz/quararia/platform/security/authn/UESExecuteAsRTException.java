/*
 * Runtime exception raised when code runs as another principal; its message is the code, such as
 * "E05401 M02: ", followed by the filled-in message.
 */
package cz.quararia.platform.security.authn;

public class UESExecuteAsRTException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum E05401 { M01, M02, M03 }

	public UESExecuteAsRTException(E05401 code, String message, Object... args) {
		this(code, message, null, args);
	}

	public UESExecuteAsRTException(E05401 code, String message, Throwable cause, Object... args) {
		super(UESAuthenticationServiceRTException.format(code, message, args), cause);
	}
}
