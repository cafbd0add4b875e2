/*
 * Answers every billing call from memory on the main looper rather than from the store's service:
 * setup always succeeds, only purchases made through this helper are owned, and a purchase
 * completes with no store screen.
 */
package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the store's in-app billing service and its IabHelper. It answers unpaid: nothing is
 * owned and a purchase fails, unless a test calls setPaid. Results are posted to the main looper.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    static final String TAG = "IabHelper";

    final Context m_kContext;
    final Handler m_kHandler;
    boolean m_bDebugLog = false;
    // The query or purchase in progress; another may not start meanwhile.
    String m_kAsyncOp = null;
    final Set<String> m_kPaid = new HashSet<String>();
    final List<Purchase> m_kOwned = new ArrayList<Purchase>();

    // The key would verify the store's signatures; this store signs nothing.
    public IabHelper(Context _kCtx, String _kPublicKey) {
        m_kContext = _kCtx;
        m_kHandler = new Handler(_kCtx.getMainLooper());
    }

    /** Tests only: the store takes payment for this item from now on. */
    public void setPaid(String _kSku) {
        m_kPaid.add(_kSku);
    }

    public void enableDebugLogging(boolean _bEnable) {
        m_bDebugLog = _bEnable;
    }

    void logDebug(String _kMsg) {
        if (m_bDebugLog) {
            Log.d(TAG, _kMsg);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener _kListener) {
        logDebug("Starting in-app billing setup.");
        // The library binds to the store's billing service here and can report it unavailable;
        // this stub always reports success.
        m_kHandler.post(() -> _kListener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful.")));
    }

    void flagStartAsync(String _kOp) {
        if (m_kAsyncOp != null) {
            throw new IllegalStateException("Can't start async operation (" + _kOp
                    + ") because another async operation (" + m_kAsyncOp + ") is in progress.");
        }
        m_kAsyncOp = _kOp;
        logDebug("Starting async operation: " + _kOp);
    }

    public void flagEndAsync() {
        logDebug("Ending async operation: " + m_kAsyncOp);
        m_kAsyncOp = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener _kListener) {
        // The library asks the store; this inventory holds only what this helper sold, so a new
        // helper owns nothing.
        flagStartAsync("refresh inventory");
        m_kHandler.post(() -> {
            flagEndAsync();
            _kListener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."),
                    new Inventory(m_kOwned));
        });
    }

    public void launchPurchaseFlow(Activity _kAct, final String _kSku, final String _kItemType, int _nRequestCode,
                                   final OnIabPurchaseFinishedListener _kListener, final String _kPayload,
                                   Bundle _kExtraParams) {
        flagStartAsync("launchPurchaseFlow");
        final String accountId = _kExtraParams.getString("accountId");
        m_kHandler.post(() -> {
            flagEndAsync();
            if (!m_kPaid.contains(_kSku)) {
                _kListener.onIabPurchaseFinished(new IabResult(IabResult.ERROR, "Payment declined: " + _kSku), null);
                return;
            }
            String orderId = "GPA." + UUID.randomUUID();
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("orderId", orderId);
            json.put("packageName", m_kContext.getPackageName());
            json.put("productId", _kSku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("developerPayload", _kPayload);
            json.put("obfuscatedAccountId", accountId);
            json.put("purchaseToken", UUID.randomUUID().toString());
            Purchase p = new Purchase(_kItemType, _kSku, orderId, _kPayload, new JSONObject(json).toString());
            m_kOwned.add(p);
            _kListener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), p);
        });
    }

    /** No store screen is shown, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
        return false;
    }

    public void launchConsumeFlow(final Purchase _kPurchase, final OnConsumeFinishedListener _kListener) {
        logDebug("Consuming sku: " + _kPurchase.getSku());
        m_kHandler.post(() -> {
            IabResult result = m_kOwned.remove(_kPurchase)
                    ? new IabResult(IabResult.OK, "Successful consume of sku " + _kPurchase.getSku())
                    : new IabResult(IabResult.ITEM_NOT_OWNED, "Item not owned: " + _kPurchase.getSku());
            _kListener.onConsumeFinished(_kPurchase, result);
        });
    }

    /** Drops the results still on their way. */
    public void dispose() {
        logDebug("Disposing.");
        m_kHandler.removeCallbacksAndMessages(null);
        m_kAsyncOp = null;
    }
}
