/*
 * Stand-in for the purchase server connection of PurchaseRequest (an HTTP GET to the maker's
 * billing server, which can't be had here). It sends nothing and answers every request at once
 * with a failure, so a purchase through it is never paid.
 */
class Connection {
	boolean hasError;
	String response;

	// The answer comes at once, so the connection is never busy.
	boolean isBusy() {
		return false;
	}

	void reset() {
		hasError = false;
		response = null;
	}

	void sendByGet(String server, String query) {
		response = "FAILURE|1";
	}
}
