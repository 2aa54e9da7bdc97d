/*
 * Declares logging of events, with optional parameters, and of revenue, optionally with type,
 * receipt and extra data.
 */
package com.obrinex.analytics;

import java.util.Map;

public interface LoggerApi {

    void logEvent(String name);

    void logEvent(String name, Map<String, Object> params);

    void logRevenue(String productId, float price, int quantity);

    void logRevenueWithData(String productId, float price, int quantity, String type, String receipt, Map<String, Object> map);
}
