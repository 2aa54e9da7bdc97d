/*
 * Runs basic operations on a caller-supplied Map under one class-wide lock. Every public method is
 * static synchronized and forwards an operation code to mapHandler, which does the matching Map
 * call or scan. Calls are serialized only among themselves: code that touches the same map
 * directly does not take this lock. Lookups that find nothing return null.
 */
package com.obrinex.sadmanager.utils;

import java.util.Map;
import java.util.Set;

public class SynchronizedMapHandler {
    /**
     * Operation codes read only by mapHandler's switch; each must stay distinct for the switch to
     * pick the right branch.
     */
    private static final int OPERATION_ADD = 0;
    private static final int OPERATION_REMOVE = 1;
    private static final int OPERATION_FIND_BY_KEY = 2;
    private static final int OPERATION_FIND_BY_VALUE = 3;
    private static final int OPERATION_CONTAINS_KEY = 4;
    private static final int OPERATION_CONTAINS_VALUE = 5;

    public static synchronized void remove(Object key, Map map){
        mapHandler(OPERATION_REMOVE, key, null, map);
    }


    /**
     * Returns the first key whose value equals the argument, in the map's iteration order, so with
     * duplicate values the map's ordering decides which key is returned.
     */
    public static synchronized Object getKeyByValue(Object value, Map map) {
        return mapHandler(OPERATION_FIND_BY_VALUE, null, value, map);
    }

    public static synchronized Object getValueByKey(Object key, Map map) {
        return mapHandler(OPERATION_FIND_BY_KEY, key, null, map);
    }

    public static synchronized Boolean containsValue(Object value, Map map) {
        // The cast relies on mapHandler returning the Boolean from Map.containsValue for this
        // operation code.
        return (Boolean) mapHandler(OPERATION_CONTAINS_VALUE, null, value, map);
    }

    public static synchronized Boolean containsKey(Object key, Map map) {
        return (Boolean) mapHandler(OPERATION_CONTAINS_KEY, key, null, map);
    }

    public static synchronized void add(Object key, Object value, Map map){
        mapHandler(OPERATION_ADD, key, value, map);
    }

    private static synchronized Object mapHandler(int operation, Object key, Object value, Map map){
        switch (operation) {
            // Scans the entries and compares keys with equals, returning the first match or
            // breaking out to the final null.
            case OPERATION_FIND_BY_KEY:
                Set<Map.Entry<String, Object>> entries = map.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    if (entry.getKey().equals(key)) return entry.getValue();
                }
                break;

            case OPERATION_ADD:
                map.put(key, value);
                break;

            case OPERATION_FIND_BY_VALUE:
                for (Map.Entry<String, Object> entry: ((Map<String, Object>)map).entrySet()) {
                    // Values are compared with equals on the stored value, so a value equal to the
                    // argument, not only the same instance, counts as a match.
                    if (entry.getValue().equals(value)) {
                        return entry.getKey();
                    }
                }
                break;

            case OPERATION_CONTAINS_VALUE:
                // Only these two branches return a Boolean; add, remove and failed searches all
                // end at the null below.
                return map.containsValue(value);

            case OPERATION_CONTAINS_KEY:
                return map.containsKey(key);

            case OPERATION_REMOVE:
                map.remove(key);
                break;
        }

        return null;
    }
}
