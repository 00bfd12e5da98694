/*
 * Immutable pair of a response code and a message. Only code 0 counts as success, so every store
 * or helper error code is a failure.
 */
package jp.co.norlerio.otome.util;

/**
 * The outcome of an in-app billing call: the store's response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// This is the text that IabHelper's debug logging prints.
		return "IabResult: " + message + " (response " + response + ")";
	}
}
