import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 9: the store's coin pack goes to the billing stand-in; its unpaid answer shows the failure
 * and credits nothing, and a billing set to paid by this test credits the pack.
 */
public class StoreTest {

	/** The store answering paid: only this test sets it. */
	static final class PaidBilling extends Billing {
		int getPurchaseStatus() {
			return 7;
		}

		int getPurchasedPack() {
			return 2;
		}
	}

	@Test
	public void unpaidFailsAndPaidCreditsThePack() {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // the store
		Game.waitState(52, 5000);
		Game.sleep(500);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT); // the packs' tab
		Game.press(Game.DOWN); // its first pack, 1500000 coins
		int coins = ((Integer) Game.get("coinCount2")).intValue();
		Game.press(Game.FIRE);
		Game.waitState(53, 5000);
		Game.sleep(500);
		assertEquals(8, ((Integer) Game.get("mode2")).intValue()); // the failure message
		assertEquals(coins, ((Integer) Game.get("coinCount2")).intValue());
		Game.press(Game.FIRE);
		Game.waitState(52, 5000);
		Game.sleep(500);
		BaseCanvas.billing = new PaidBilling();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(53, 5000);
		Game.sleep(500);
		assertEquals(7, ((Integer) Game.get("mode2")).intValue());
		assertEquals(coins + 1500000, ((Integer) Game.get("coinCount2")).intValue());
	}
}
