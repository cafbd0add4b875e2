/*
 * Robolectric tests of the purchase bridge behind JXLSDKMgr: each test starts the game through
 * Host, marks the items the billing helper will charge for, calls the bridge and checks the engine
 * callbacks that Engine recorded. Pausing and resuming the activity triggers a fresh inventory
 * query, which the tests use so that the handler's owned list includes a bought item.
 */
package com.dalrovel.sdk.ibridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovel.mobileClient.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class IAPHandlerTest {
	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private static int count(String name) {
		return Engine.calls(name).size();
	}

	private static Engine.Call last(String name) {
		// Waits up to Host.waitFor's ten seconds for a first call, so a missing callback fails as
		// a timeout, then returns the newest call.
		Host.waitFor(() -> count(name) > 0);
		return Engine.calls(name).get(count(name) - 1);
	}

	/** Buys a paid item, then resumes the game so the handler's inventory query lists it. */
	private static Engine.Call buyOwned(String sku, String payload, int type) {
		JXLSDKMgr.m_IAPHandler.mHelper.setPaid(sku);
		JXLSDKMgr.PurchaseItem(sku, payload, type);
		Engine.Call bought = last("OnGetPurchase");
		// Counted before the resume so the wait passes only on the list the resume triggers, not
		// on an earlier one.
		int lists = count("OnGetIAPList");
		Host.controller.pause().resume();
		Host.waitFor(() -> count("OnGetIAPList") > lists);
		// Clears the record so the caller counts only calls made once the item is owned.
		Engine.clear();
		return bought;
	}

	@Test
	public void startUpQueriesInventory() {
		// The helper starts unpaid and owning nothing, so the start-up query lists an empty array.
		assertEquals("[]", last("OnGetIAPList").arg(0));
	}

	@Test
	public void subscribeReceiptIsEmptyWithNone() {
		assertEquals("", JXLSDKMgr.getSubscribeReceipt());
	}

	@Test
	public void unpaidPurchaseFails() {
		JXLSDKMgr.PurchaseItem("gem", "p1", 0);
		last("OnGooglePurchaseFail");
		assertEquals(0, count("OnGetPurchase"));
	}

	@Test
	public void paidPurchaseSendsReceiptAndOrder() throws Exception {
		JXLSDKMgr.m_IAPHandler.mHelper.setPaid("gem");
		JXLSDKMgr.PurchaseItem("gem", "p1", 0);
		Engine.Call c = last("OnGetPurchase");
		JSONObject receipt = new JSONObject((String) c.arg(0));
		assertEquals("gem", receipt.getString("productId"));
		assertEquals("p1", c.arg(1));
		String order = JXLSDKMgr.getOrderID();
		assertEquals(receipt.getString("orderId"), order);
		// A later failure keeps the last order.
		JXLSDKMgr.PurchaseItem("coin", "p2", 0);
		last("OnGooglePurchaseFail");
		assertEquals(order, JXLSDKMgr.getOrderID());
	}

	@Test
	public void purchaseDuringInventoryQueryIsDroppedThenRetried() {
		JXLSDKMgr.m_IAPHandler.mHelper.setPaid("gem");
		// A purchase made while the resume's inventory query runs gets neither a receipt nor a
		// failure; the wait expects the second list, after the start-up one.
		Host.controller.pause().resume();
		JXLSDKMgr.PurchaseItem("gem", "p1", 0);
		Host.waitFor(() -> count("OnGetIAPList") > 1);
		assertEquals(0, count("OnGetPurchase") + count("OnGooglePurchaseFail"));
		JXLSDKMgr.PurchaseItem("gem", "p1", 0);
		last("OnGetPurchase");
	}

	@Test
	public void consumeOwnedItemOnly() {
		buyOwned("gem", "p1", 0);
		JXLSDKMgr.ConsumeItem("coin", "x");
		// Runs the looper so that an OnConsumeDone for the unowned coin would be recorded before
		// the count.
		Host.idle();
		assertEquals(0, count("OnConsumeDone"));
		JXLSDKMgr.ConsumeItem("gem", "p1");
		assertEquals("p1", last("OnConsumeDone").arg(0));
		// The store no longer lists it.
		Host.controller.pause().resume();
		Host.waitFor(() -> count("OnGetIAPList") > 0);
		JXLSDKMgr.InventoryConsume();
		// Nothing is owned after the consume, so re-reporting finds no receipt.
		assertEquals(0, count("OnGetPurchase"));
	}

	@Test
	public void inventoryConsumeReReportsOwnedItems() {
		Engine.Call bought = buyOwned("gem", "p1", 0);
		JXLSDKMgr.InventoryConsume();
		Engine.Call again = last("OnGetPurchase");
		assertEquals(bought.arg(0), again.arg(0));
		assertEquals("p1", again.arg(1));
	}

	@Test
	public void requerySendsSubscriptionReceipt() throws Exception {
		Engine.Call bought = buyOwned("vip", "s1", 1);
		// Subscriptions are not one-time items.
		JXLSDKMgr.InventoryConsume();
		assertEquals(0, count("OnGetPurchase"));
		JXLSDKMgr.requeryStoreSubsReceipt();
		Engine.Call c = last("OnGetPurchase");
		// The requery wraps the receipt in a JSON array and sends an empty payload.
		assertEquals(new JSONArray().put(bought.arg(0)).toString(), c.arg(0));
		assertEquals("", c.arg(1));
		assertEquals(c.arg(0), JXLSDKMgr.getSubscribeReceipt());
		String items = (String) last("OnGetIAPList").arg(0);
		assertEquals("vip", new JSONObject(new JSONArray(items).getString(0)).getString("productId"));
	}
}
