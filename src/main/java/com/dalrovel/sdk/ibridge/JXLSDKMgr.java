/*
 * Wires the account SDK and the purchase handler to the game. Init must run first: it creates
 * XlAccountAPI.m_Inst, which sets the SDK's activity and base URL, sets its three listeners, and
 * creates the IAPHandler that every later life-cycle and purchase call uses. The listeners pass
 * login, register and life-cycle results to GAMEActivity and, for some codes, to the engine
 * through GAMELib. Purchase events come back through a single listener and are sent to the engine
 * by event code.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.dalrovel.mobileClient.GAMEActivity;
import com.dalrovel.mobileClient.GAMELib;
import com.dalrovel.sdk.XlAccountAPI;

/**
 * Joins the account SDK and the in-app purchase handler to the game: their results go to
 * GAMEActivity and the engine, the game's life cycle goes to them. The engine calls the static
 * purchase methods.
 */
public class JXLSDKMgr {

    static GAMEActivity m_MainAC = null;
    static IAPHandler m_IAPHandler = null;

    public static void Init(Activity _ac) {
        // The activity must be a GAMEActivity, or the cast throws ClassCastException.
        m_MainAC = (GAMEActivity) _ac;

        XlAccountAPI.m_Inst = new XlAccountAPI(_ac);
        XlAccountAPI.m_Inst.setOnLoginProcessListener(new XlAccountAPI.OnLoginProcessListener() {
            public void onLoginProcess(int _nResult) {
                m_MainAC.OnLoginResult(_nResult);
                // Only result 0 sends the saved id and the in-memory token to the engine.
                if (_nResult == 0)
                    GAMELib.CGetLoginData(XlAccountAPI.GetUserID(), XlAccountAPI.GetToken());
            }
        });
        XlAccountAPI.m_Inst.setOnRegisterProcessListener(new XlAccountAPI.OnRegisterProcessListener() {
            public void onRegisterProcess(int _nType) {
                m_MainAC.OnFirstRegisterResult(_nType);
            }
        });
        // 4 is a login screen's resume, 5 its pause.
        XlAccountAPI.m_Inst.setOnLifeCycleListener(new XlAccountAPI.OnLifeCycleListener() {
            public void onLifeCycle(int _nCode) {
                m_MainAC.OnLifeCycleResult(_nCode);
                // Codes other than 4 and 5 reach GAMEActivity only.
                if (_nCode == 5)
                    GAMELib.XLoginNotifyPause();
                else if (_nCode == 4)
                    GAMELib.XLoginNotifyResume();
            }
        });

        m_IAPHandler = new IAPHandler(_ac);
        m_IAPHandler.setOnEventListener(new IAPHandler.OnEventListener() {
            public void onEventCall(int nEvent, String... params) {
                switch (nEvent) {
                case IAPHandler.IAP_PURCHASE_SUCCESS:
                    // The product and receipt strings are passed as bytes in the platform's
                    // default charset, in the order params[0], params[1].
                    GAMELib.OnGetPurchase(params[0].getBytes(), params[1].getBytes());
                    break;
                case IAPHandler.IAP_PURCHASE_FAIL:
                    GAMELib.OnGooglePurchaseFail(params[0]);
                    break;
                case IAPHandler.IAP_CONSUME_SUCCESS:
                    GAMELib.OnConsumeDone(params[0].getBytes());
                    break;
                case IAPHandler.IAP_QUERY_INVENTORY_FINISH:
                    // This event's params are not read; the list comes from the handler itself.
                    GAMELib.OnGetIAPList(m_IAPHandler.getSubsItems());
                    break;
                }
            }
        });
    }

    /**
     * The device's ANDROID_ID; it needs only the game's activity, so it works before Init.
     */
    public static String getDeviceID() {
        // Reads GAMEActivity.thisActivity, not m_MainAC, which is why it does not need Init.
        return Settings.Secure.getString(GAMEActivity.thisActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //------------------------------------------------------------
    // the game's life cycle
    //------------------------------------------------------------
    public static void onStart() {
    }

    public static void onStop() {
    }

    public static void onPause() {
    }

    public static void onResume() {
        // Before Init, m_IAPHandler is null and this throws; the same holds for every method below
        // that uses it.
        m_IAPHandler.onResume();
    }

    public static void onDestroy(Activity _ac) {
        m_IAPHandler.onDestroy();
    }

    public static void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
        m_IAPHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
    }

    //------------------------------------------------------------
    // in-app purchase, called by the engine
    //------------------------------------------------------------
    public static void PurchaseItem(String _kSku, String _kPayload, int _nType) {
        m_IAPHandler.PurchaseItem(_kSku, _kPayload, _nType);
    }

    public static void ConsumeItem(String _kSku, String _kPayload) {
        m_IAPHandler.ConsumeItem(_kSku, _kPayload);
    }

    public static void InventoryConsume() {
        m_IAPHandler.InventoryConsume();
    }

    public static void requeryStoreSubsReceipt() {
        m_IAPHandler.requeryStoreSubsReceipt();
    }

    public static String getSubscribeReceipt() {
        return m_IAPHandler.getSubscribeReceipt();
    }

    public static String getOrderID() {
        // Static on IAPHandler, so unlike the other purchase calls it does not read m_IAPHandler.
        return IAPHandler.getOrderID();
    }
}
