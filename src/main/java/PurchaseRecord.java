import java.util.Hashtable;

/**
 * The billing record of the purchase in progress, part of the billing stand-in (stubs/Billing):
 * named values that the purchase screens set before a request and read back when a bought pack is
 * credited. The game sets slot 2 (the item id) and slot 5 (the currency, "Cash" or "Coin").
 */
final class PurchaseRecord {

	static final String[] keys = {"0", "1", "item", "3", "4", "currency"};

	private static final Hashtable values = new Hashtable();

	static void set(String key, String value) {
		values.put(key, value);
	}

	// The currency of the last request, or null before any.
	static String getCurrency() {
		return (String) values.get(keys[5]);
	}
}
