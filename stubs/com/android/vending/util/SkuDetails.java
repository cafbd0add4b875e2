package com.android.vending.util;

/** Stand-in for the billing library's SkuDetails: the store's JSON for one item. */
public class SkuDetails {
    final String m_kJson;

    SkuDetails(String _kJson) {
        m_kJson = _kJson;
    }

    public String getJson() {
        return m_kJson;
    }
}
