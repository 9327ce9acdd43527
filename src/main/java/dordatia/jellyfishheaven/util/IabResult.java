package dordatia.jellyfishheaven.util;

/**
 * The outcome of a billing operation: the store's response code, or one of
 * IabHelper's own, and a message that names it.
 */
public class IabResult {
	private static final String[] STORE_RESPONSES = {
		"OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
		"Developer Error", "Error", "Item Already Owned", "Item not owned",
	};

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		String desc = response >= 0 && response < STORE_RESPONSES.length
				? STORE_RESPONSES[response] : "IabHelper error";
		mMessage = message + " (response: " + response + ":" + desc + ")";
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
