/**
 * Sends a purchase request over a Connection as an HTTP GET and decodes a '|'-separated reply.
 * After sendPurchase resets the connection and marks the result pending, the caller polls
 * processResponse until it returns true. That call sets lastError and, on success, responseData,
 * which getStatus and getResponseData then read. Each instance owns one Connection and reuses it
 * for every request.
 */
public final class PurchaseRequest {

	public PurchaseRequest() {
		super();
		connection = new Connection();
	}

	/**
	 * Returns -1 while busy, -2 on a connection error, otherwise lastError: -100 until a reply is
	 * processed, 0 on success, or a failure code.
	 */
	public final int getStatus() {
		if (connection.isBusy())
			return -1;
		if (connection.hasError)
			return -2;
		return lastError;
	}

	/**
	 * Finds field index by stepping from one '|' to the next, always on '|'; for "SUCCESS|x|data",
	 * index 0 gives "SUCCESS" and index 2 gives "data", and a missing field gives null.
	 */
	private static String getField(String text, int index, char separator) {
		int initial, begin = 0, end = 0;
		initial = index;
		end = text.indexOf('|', 1);
		while (index > 0) {
			begin = end;
			if (begin != -1)
				end = text.indexOf('|', begin + 1);
			else
				return null;
			index--;
		}
		if (begin == -1)
			return null;
		if (end == -1)
			end = text.length();
		// For any field after the first, begin points at the separator itself, so it moves one
		// step past it.
		if (initial > 0)
			begin++;
		if (begin == end)
			return "";
		else if (begin > end)
			return null;
		try {
			char[] tempChar = new char[end - begin];
			text.getChars(begin, end, tempChar, 0);
			return new String(tempChar);
		} catch (IndexOutOfBoundsException exception) {
			return null;
		}
	}

	public final void sendPurchase(String _server, String _phoneNumber,
			String _contentID, String _requestID, String _price, String _param) {
		connection.reset();
		// '|' is 124, "7C" in hex, so sep is "%7C", the URL-escaped '|'.
		String sep = "%" + Integer.toHexString('|').toUpperCase();

		String url = "b=contentpurchase" + sep + _requestID + sep;
		url += _phoneNumber + sep + _contentID + sep;
		url += _price;
		if (!_param.equals(""))
			url += "&d=" + _param;

		// Marks the result pending until processResponse handles the reply.
		lastError = -100;
		System.out.println("XPlayer.SendByGet(): " + url);
		connection.sendByGet(_server, url);
	}

	/**
	 * Returns false only while the connection is still busy; once it returns true, lastError holds
	 * the outcome.
	 */
	public final boolean processResponse() {
		if (connection.isBusy())
			return false;
		if (connection.hasError)
			return true;
		int parseResult;
		String field;
		if (connection.response != null && connection.response != "") {
			String status = getField(connection.response, 0, '|');
			try {
				if (status.equals("FAILURE")) {
					getField(connection.response, 1, '|');

					parseResult = Integer.parseInt(getField(connection.response, 1, '|'));
					lastError = parseResult;
					return true;
				}
			} catch (NumberFormatException exception) {
				// The failure code is not numeric, so 40 is kept unless the field contains "PB"
				// and the text after its first two characters parses as a number.
				lastError = 40;

				field = getField(connection.response, 1, '|');

				int pos = field == null ? -1 : field.indexOf("PB");
				if (pos != -1) {
					try {
						parseResult = Integer.parseInt(field.substring(2,
								field.length()));
						lastError = parseResult;
					} catch (NumberFormatException exception1) {
					}
				}
				return true;
			}
			// On success the third field becomes the response data.
			if (status.equals("SUCCESS")) {
				responseData = getField(connection.response, 2, '|');
				lastError = 0;
				return true;
			}
		}
		// An empty reply, or a status other than FAILURE or SUCCESS, is recorded as error 40.
		lastError = 40;
		return true;
	}

	public final String getResponseData() {
		return responseData;
	}

	private Connection connection;
	private int lastError;
	private String responseData = "";
	public static boolean requestInFlight = false;
}
