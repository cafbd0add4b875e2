package com.dalrovel.sdk.ibridge;

import standin.Analytics;

/** Facebook app events. */
public class JFBAppEvent {

    /** An account-making try, with its method ("fast", "facebook", ...). */
    public static void FBEventAccountMakeTry(String _kMethod) {
        Analytics.log("Facebook", "account_make_try", _kMethod);
    }
}
