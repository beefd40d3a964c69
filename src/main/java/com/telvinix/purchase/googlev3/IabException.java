package com.telvinix.purchase.googlev3;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown, 
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	/**
	 * Wraps a raw response code and message in an IabResult.
	 */
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * The result's message becomes the exception message, so r must not be null.
	 */
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the result specifying the cause of the exception. */
	public IabResult getResult() { return mResult; }
}
