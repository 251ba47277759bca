/*
 * Common envelope that every response class here extends. It holds a result code, a message and an
 * optional map of string result items, with helpers to test for success and to read a single item.
 */
package com.dormetro.android.network.data.response;

import java.util.HashMap;

public class BaseResponse {
    private HashMap<String, String> result;

    private String resultCode;

    private String resultMessage;

    public final HashMap<String, String> getResult() {
        return this.result;
    }

    public final String getResultCode() {
        return this.resultCode;
    }

    /**
     * Returns null both when no result map is set and when the map lacks the key, so a caller
     * cannot tell the two cases apart.
     */
    public final String getResultItem(String key) {
        HashMap<String, String> result = this.result;
        if (result != null) {
            return result.get(key);
        }

        return null;
    }

    public final String getResultMessage() {
        return this.resultMessage;
    }

    /**
     * Reports success only when resultCode is exactly "0000". A null or any other code gives
     * false, because equals is called on the literal.
     */
    public final boolean isSuccess() {
        if ("0000".equals(this.resultCode)) {
            return true;
        }

        return false;
    }

    public final void setResult(HashMap<String, String> result) {
        this.result = result;
    }

    public final void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public final void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
