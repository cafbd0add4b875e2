package com.dalrovel.sdk.ibridge;

import standin.Analytics;

/** AppsFlyer events. */
public class AppsFlyer {

    /** An account-making try, with its method ("fast", "facebook", ...). */
    public static void AppsFlyerEventAccountMakeTry(String _kMethod) {
        Analytics.log("AppsFlyer", "account_make_try", _kMethod);
    }
}
