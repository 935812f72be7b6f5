/*
 * Stand-in for the store's billing service (in-app purchase), which no registry or server here
 * provides. It reaches no store and always answers unpaid: the store opens and its catalogue
 * names the packs' prices, but no product text is known, a purchase request fails, no pack is
 * bought and no code is accepted. The game reaches it through BaseCanvas.billing; only test code
 * may put a subclass there that answers paid.
 */
class Billing {

	// The catalogue as a store answers it: the price of each of the game's products (2 the small
	// pack, 3 the large one).
	private static final String[] prices = {null, null, "0.99 EUR", "1.99 EUR"};

	// Set by a purchase request, so the status polled afterwards reports its failure.
	private boolean requested;

	// The store is there, so the purchase screens run; it just never takes a payment.
	boolean initIap() {
		return true;
	}

	Object getCatalog() {
		return null;
	}

	void updateCatalog(Object catalog) {
	}

	void syncPurchases() {
	}

	String getPriceString(int item) {
		return item < prices.length ? prices[item] : null;
	}

	String getProductInfo(int item) {
		return null;
	}

	String getBillingType(int item) {
		return null;
	}

	void requestPurchase(int item, String currency) {
		requested = true;
	}

	// 0 while nothing was requested, then 3, the failure status (1 pending, 2 offer, 7 success).
	int getPurchaseStatus() {
		return requested ? 3 : 0;
	}

	// The failure carries error 0.
	int getPurchaseError() {
		return 0;
	}

	// No pack is bought (2 and 3 are the packs that credit the game's currency).
	int getPurchasedPack() {
		return 0;
	}

	boolean verifyCode(int code) {
		return false;
	}

	void performSoftAction() {
	}
}
