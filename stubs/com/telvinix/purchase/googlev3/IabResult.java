// Stand-in for IabResult of Google's in-app billing helper (sample code, served by no registry):
// the outcome of a billing call as a response code and a message.
package com.telvinix.purchase.googlev3;

/**
 * Outcome of a billing call; response 0 is success.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
