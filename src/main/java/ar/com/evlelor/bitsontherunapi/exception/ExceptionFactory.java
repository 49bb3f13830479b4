/*
 * Turns a code into an exception: "NotFound" in any case gives NotFoundException; any other code,
 * null included, gives a plain Exception.
 */
package ar.com.evlelor.bitsontherunapi.exception;

public class ExceptionFactory {

	private ExceptionFactory() {}

	public static Exception createException(String code, String message) {

		if ("NotFound".equalsIgnoreCase(code)) {
			return new NotFoundException(message);
		}
		return new Exception(message);

	}
}
