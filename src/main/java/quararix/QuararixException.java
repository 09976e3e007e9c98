package quararix;

import quararix.util.CommonErrorCode;

/**
 * Unchecked error of the program; its message is the error code.
 */
public class QuararixException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public QuararixException(CommonErrorCode errorCode) {
		super(errorCode.toString());
	}

	public QuararixException(CommonErrorCode errorCode, Throwable cause) {
		super(errorCode.toString(), cause);
	}
}
