// Stand-in for the in-app billing helper (no store here): the outcome of a billing call.
package ixvaria.MHSC.billing;

public class IabResult {

	public static final int OK = 0;
	public static final int ANNULE = 1;

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		// Kept as given; the real IabResult appends the response's description.
		this.message = message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return "IabResult: " + message + " (" + response + ")";
	}
}
