// Stands in for the Amazon Appstore IAP SDK (com.amazon.device.iap): only the members the app calls.
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The store's user and marketplace, sent with receipts for verification. */
public class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public JSONObject toJSON() {
        Map<String, Object> json = new HashMap<>();
        json.put("userId", userId);
        json.put("marketplace", marketplace);
        return new JSONObject(json);
    }
}
