package com.android.vending.util;

/** Stand-in for the billing library's IabResult: a store response code and its message. */
public class IabResult {
    static final int OK = 0;
    static final int ERROR = 6;
    static final int ITEM_NOT_OWNED = 8;

    final int m_nResponse;
    final String m_kMessage;

    IabResult(int _nResponse, String _kMessage) {
        m_nResponse = _nResponse;
        m_kMessage = _kMessage;
    }

    public boolean isSuccess() {
        return m_nResponse == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * The library appends the response's description to the message; this stub does not.
     */
    public String getMessage() {
        return m_kMessage;
    }

    @Override
    public String toString() {
        return "IabResult: " + m_kMessage + " (response: " + m_nResponse + ")";
    }
}
