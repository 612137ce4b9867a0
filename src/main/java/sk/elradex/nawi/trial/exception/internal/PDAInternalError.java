package sk.elradex.nawi.trial.exception.internal;

/**
 * Exception caused by external error or developer error.
 * Check other specific exceptions before using this exception.
 * Very usually used in catch blocks after technical exception in order to convert this exception to application exception.
 */
public class PDAInternalError extends RuntimeException
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Extends RuntimeException, so catch blocks can wrap checked exceptions such as SQLException
	 * without callers declaring them.
	 */
	public PDAInternalError() {
		super();
	}

	public PDAInternalError(String detailMessage, Throwable throwable) {
		super( detailMessage, throwable );
	}

	public PDAInternalError(String detailMessage) {
		super( detailMessage );
	}

	public PDAInternalError(Throwable throwable) {
		super( throwable );
	}

}
