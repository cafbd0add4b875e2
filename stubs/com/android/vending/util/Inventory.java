package com.android.vending.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Stand-in for the billing library's Inventory: the owned purchases and their items' details. */
public class Inventory {
    final List<Purchase> m_kPurchases;
    final Map<String, SkuDetails> m_kSkuMap = new HashMap<String, SkuDetails>();

    Inventory(List<Purchase> _kOwned) {
        m_kPurchases = new ArrayList<Purchase>(_kOwned);
        for (Purchase p : _kOwned) {
            Map<String, String> json = new HashMap<String, String>();
            json.put("productId", p.getSku());
            json.put("type", p.getItemType());
            m_kSkuMap.put(p.getSku(), new SkuDetails(new JSONObject(json).toString()));
        }
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(m_kPurchases);
    }

    /** Details are known for owned items only, as the query asks for no others. */
    public SkuDetails getSkuDetails(String _kSku) {
        return m_kSkuMap.get(_kSku);
    }
}
