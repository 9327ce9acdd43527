package dordatia.jellyfishheaven.util;

/** A billing operation that failed, with its result. */
public class IabException extends Exception {
	public IabException(IabResult result) {
		super(result.getMessage());
	}
}
