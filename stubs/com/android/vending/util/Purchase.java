package com.android.vending.util;

/** Stand-in for the billing library's Purchase: one order, kept as the store's JSON receipt. */
public class Purchase {
    final String m_kItemType;
    final String m_kSku;
    final String m_kOrderId;
    final String m_kPayload;
    final String m_kOriginalJson;

    Purchase(String _kItemType, String _kSku, String _kOrderId, String _kPayload, String _kJson) {
        m_kItemType = _kItemType;
        m_kSku = _kSku;
        m_kOrderId = _kOrderId;
        m_kPayload = _kPayload;
        m_kOriginalJson = _kJson;
    }

    public String getItemType() {
        return m_kItemType;
    }

    public String getSku() {
        return m_kSku;
    }

    public String getOrderId() {
        return m_kOrderId;
    }

    public String getDeveloperPayload() {
        return m_kPayload;
    }

    public String getOriginalJson() {
        return m_kOriginalJson;
    }

    /** The receipt: the store's original JSON. */
    @Override
    public String toString() {
        return m_kOriginalJson;
    }
}
