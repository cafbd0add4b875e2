/*
 * Wraps IabHelper for one Activity and reports outcomes to a single OnEventListener as an event
 * code plus string parameters. The constructor starts setup asynchronously; only a successful
 * setup sets bHasGoogleAccount and runs the first inventory query, and refreshPurchases (also
 * called on resume) does nothing until then. Each inventory result replaces mInventory and splits
 * owned purchases into an in-app list and a subscription list, which the purchase, consume and
 * receipt methods read later. A purchase starts in PurchaseItem, comes back through
 * onActivityResult (which the host Activity must forward), and ends in mPurchaseFinishedListener;
 * consumption runs from ConsumeItem to mConsumeFinishedListener. onDestroy disposes the helper and
 * nulls it, and the listeners check for null before acting.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.android.vending.util.SkuDetails;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class IAPHandler {

    static final String TAG = "IAPHandler";

    // Purchase state
    public static final int IAP_PURCHASE_FAIL = 1;
    /**
     * With this code the params are the receipt text, the developer payload, and "0" for a single
     * purchase or "1" for a list of subscription receipts.
     */
    public static final int IAP_PURCHASE_SUCCESS = 2;
    public static final int IAP_CONSUME_FAIL = 3;
    public static final int IAP_CONSUME_SUCCESS = 4;
    /**
     * Carries only the inventory query's result message.
     */
    public static final int IAP_QUERY_INVENTORY_FINISH = 5;

    public  IabHelper mHelper;
    /**
     * Passed to launchPurchaseFlow. onActivityResult compares against the same literal, so both
     * must change together.
     */
    static final int RC_REQUEST = 668868;
    Activity mMainAC;
    /**
     * Set only by the setup callback; refreshPurchases will not query while this is false.
     */
    public boolean bHasGoogleAccount = false;
    /**
     * A one-shot flag, set by requeryStoreSubsReceipt and cleared by the next successful inventory
     * result.
     */
    private boolean bReQueryStoreSubsReceipt = false;   

    /**
     * Holds the order ID of the most recent successful purchase and stays "" until one happens.
     * Because it is static, all instances share it.
     */
    static String m_kOrderIDTemp = "";

    /**
     * Null until the first successful query; while it is null, getSubsItems returns "[]".
     */
    Inventory mInventory = null;
    List<Purchase> mInApp_InventoryList = new ArrayList<Purchase>(); // one-time (consumable) purchases
    List<Purchase> mSubs_InventoryList = new ArrayList<Purchase>(); // subscriptions

    public interface OnEventListener {
        public void onEventCall(int nEvent, String... params);

    }

    OnEventListener m_OnEventListener = null;

    public void setOnEventListener(OnEventListener _onEventListener) {
        m_OnEventListener = _onEventListener;
    }

    /**
     * Events are dropped silently when no listener is set, for example before setOnEventListener
     * is called.
     */
    void notifyOnEventListener(int _nEvent, String... params) {
        if (m_OnEventListener != null) {
            m_OnEventListener.onEventCall(_nEvent, params);
        }
    }

    public static String getOrderID() {
        return m_kOrderIDTemp;
    }

    public IAPHandler(Activity _ac) {

        mMainAC = _ac;
        loadData();

        String base64EncodedPublicKey = XlUtil.getGoogleStoreRSA(mMainAC);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mMainAC, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On failure the flag stays false. Setup runs only from the constructor, so this
                // instance never queries inventory afterwards.
                if (!result.isSuccess()) {
                    showErrDialog("Problem setting up in-app billing: " + result);
                    Log.i(TAG, "Please sign in google account.");
                    bHasGoogleAccount = false;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                bHasGoogleAccount = true;
                Log.i(TAG, "IabHelper setup successful.");
                refreshPurchases();
            }
        });

    }

    void refreshPurchases() {
        if (mHelper != null && bHasGoogleAccount == true) {
            try {
                Log.i(TAG, "Querying iap inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IllegalStateException ex) {
                Log.i(TAG, "Please retry in a few seconds.");
                Log.e(TAG, ex.getLocalizedMessage());
                mHelper.flagEndAsync();
            }
        }
    }

    /**
     * Builds a JSON array of store SKU details for each owned subscription and skips any without
     * details. For example, two subscriptions where only one has details give a one-element array.
     */
    String getSubsItems() {
        JSONArray jsonArray = new JSONArray();
        for (Purchase p : mSubs_InventoryList) {
            if (mInventory != null) {
                SkuDetails data = mInventory.getSkuDetails(p.getSku());
                if (data != null) {
                    jsonArray.put(data.getJson());
                }
            }
        }
        return jsonArray.toString();
    }

    /**
     * Returns "" rather than "[]" when no subscription is owned; otherwise it returns an array of
     * the raw purchase JSON strings.
     */
    public String getSubscribeReceipt() {
        if (mSubs_InventoryList == null ||
                mSubs_InventoryList.size() == 0) {
            Log.i(TAG, "No purchased subscribe item.");
            return "";
        }
        JSONArray jsonArray = new JSONArray();
        for (Purchase p : mSubs_InventoryList) {
            jsonArray.put(p.getOriginalJson());
        }

        return jsonArray.toString();
    }

    /**
     * Receipts are reported only once the fresh query completes, not from the current lists. If
     * the query is skipped, the flag stays set until a later successful query.
     */
    public void requeryStoreSubsReceipt() {
        bReQueryStoreSubsReceipt = true;
        refreshPurchases();
    }

    private void paycheckStoreSubsReceipt() {
        notifyOnEventListener(IAP_PURCHASE_SUCCESS, getSubscribeReceipt(), "", "1"); // "1" marks subscription receipts
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showErrDialog("Failed to query inventory: " + result);
                return;
            }

            mInventory = inventory;

            //for purchase receipt check
            mInApp_InventoryList.clear();
            mSubs_InventoryList.clear();
            List<Purchase> tempList = inventory.getAllPurchases();
            for (Purchase p : tempList) {
                if (p.getItemType().equals("inapp")) {
                    mInApp_InventoryList.add(p);
                }
                else if (p.getItemType().equals("subs")) {
                    mSubs_InventoryList.add(p);
                }
            }
            Log.i(TAG, String.format("Query inventory was successful. Consume Item: %d, Subscription Item: %d",
                    mInApp_InventoryList.size(), mSubs_InventoryList.size()));

            // Subscription receipts are sent before IAP_QUERY_INVENTORY_FINISH, so listeners see
            // them first.
            if (bReQueryStoreSubsReceipt) {
                paycheckStoreSubsReceipt();
                bReQueryStoreSubsReceipt = false;
            }

            notifyOnEventListener(IAP_QUERY_INVENTORY_FINISH, result.getMessage());
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null) {
                showErrDialog("mHelper == null");
                setWaitScreen(false);
                notifyOnEventListener(IAP_PURCHASE_FAIL, result.getMessage());
            } else if (result.isFailure()) {
                showErrDialog("Error purchasing: " + result);
                setWaitScreen(false);
                notifyOnEventListener(IAP_PURCHASE_FAIL, result.getMessage());
                return;
            } else {
                // The order ID is saved before notifying, so a listener can call getOrderID inside
                // its handler.
                m_kOrderIDTemp = purchase.getOrderId();
                notifyOnEventListener(IAP_PURCHASE_SUCCESS, purchase.toString(), purchase.getDeveloperPayload(), "0"); // "0" marks a regular purchase
                Log.i(TAG, "Purchase successful.");
            }
        }
    };

    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // 668868 is the same value as RC_REQUEST. The result counts as handled only when the
        // helper exists and accepts it; false lets the Activity handle other results.
        if (requestCode == 668868) {
            String IntentData = "data=null";
            if (data != null) {
                IntentData = data.toString();
            }
            Log.i(TAG, String.format("onActivityResult requestCode:%d resultCode:%d IntentData:%s",
                    requestCode, resultCode, IntentData));

            if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.i(TAG, "onActivityResult handled by IABUtil.");
                handled = true;
            }
        }
        return handled;
    }

    public void onResume() {
        Log.i(TAG, "onResume");
        refreshPurchases();
    }

    /**
     * _nType 1 selects a subscription and any other value a one-time item. The MD5 of the current
     * user ID is attached as accountId.
     */
    public void PurchaseItem(String _kItems, String _kPayload, int _nType) {
        Log.i(TAG, "Purchase button clicked, launching purchase flow.");

        setWaitScreen(true);

        String inapp_type = "inapp";

        if(_nType==1) {
            inapp_type = "subs";
        }
        Log.i(TAG, String.format("Launching purchase flow: %s type: %s", _kItems, inapp_type));

        try {
            Bundle extraParams = new Bundle();
            String encode_aid = XlUtil.getMD5(XlAccountAPI.GetUserID());
            extraParams.putString("accountId",encode_aid);
            mHelper.launchPurchaseFlow(mMainAC, _kItems, inapp_type, RC_REQUEST,
                    mPurchaseFinishedListener, _kPayload,extraParams);
        } catch (IllegalStateException ex) {
            Log.d(TAG, "Please retry in a few seconds.");
            Log.e(TAG, ex.getLocalizedMessage());
            mHelper.flagEndAsync();
        }
    }

    /**
     * Re-reports every owned in-app purchase as a successful purchase.
     */
    public void InventoryConsume() {

        // Each replayed event carries "0" and the stored payload, so the listener sees it exactly
        // like a new purchase.
        if (mInApp_InventoryList == null ||
                mInApp_InventoryList.size() == 0) {
            Log.i(TAG, "No purchased item need to retry.");
            return;
        }

        for (Purchase p : mInApp_InventoryList) {
            Log.i(TAG, "InventoryConsume get Purchase sku[" + p.getSku() + "] payload[" + p.getDeveloperPayload() + "]");

            notifyOnEventListener(IAP_PURCHASE_SUCCESS, p.toString(), p.getDeveloperPayload(), "0");
        }
    }


    /**
     * If several owned purchases share the SKU, the last one in the list is consumed. Nothing
     * reaches the listener when the SKU is missing or the helper is gone.
     */
    public void ConsumeItem(String items, String payload) {
        if (mHelper != null) {
            Purchase tempPur = null;
            for (Purchase p : mInApp_InventoryList) {
                if (p.getSku().contentEquals(items)) {
                    tempPur = p;
                }
            }
            Log.i(TAG, "Exchange ConsumeItem items[" + items + "] payload[" + payload + "]");
            if (tempPur == null) {
                Log.i(TAG, "Exchange ConsumeItem items[" + items + "] payload[" + payload + "] is not found!");
                return;
            }
            // The outcome arrives in mConsumeFinishedListener.
            mHelper.launchConsumeFlow(tempPur, mConsumeFinishedListener);
        }
        else {
            Log.d(TAG, "ConsumeItem mHelper == null");
        }
    }


    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        public void onConsumeFinished(Purchase purchase, IabResult result) {

            Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.

            if (mHelper == null) return;
            // Success reports the consumed purchase's developer payload so the caller can match it
            // to its order.
            if (result.isSuccess()) {
                notifyOnEventListener(IAP_CONSUME_SUCCESS, purchase.getDeveloperPayload());
            } else {
                showErrDialog("Error while consuming: " + result);
                notifyOnEventListener(IAP_CONSUME_FAIL, result.toString());
            }
            updateUi();
            setWaitScreen(false);
            Log.i(TAG, "End consumption flow.");

            // The whole in-app list is cleared after any result, success or failure. Until the
            // next inventory query refills it, InventoryConsume finds nothing and ConsumeItem
            // finds no SKU.
            mInApp_InventoryList.clear();
        }
    };

    public void updateUi() {
    }

    void setWaitScreen(boolean set) {
    }

    void saveData() {
    }

    void loadData() {
    }

    /**
     * Errors are only logged here; alert is the method that shows a dialog.
     */
    void showErrDialog(String message) {
        Log.e(TAG, message);
    }

    /**
     * Shows a dialog on mMainAC with a single OK button that only dismisses it. Like any dialog,
     * it must be shown from the UI thread.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mMainAC);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.i(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

}
