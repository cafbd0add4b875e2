package com.dalrovel.sdk.ibridge;

import standin.Analytics;

/** Firebase Analytics events. */
public class Firebase {

    /** An account-making try, with its method ("fast", "facebook", ...). */
    public static void EventAccountMakeTry(String _kMethod) {
        Analytics.log("Firebase", "account_make_try", _kMethod);
    }
}
