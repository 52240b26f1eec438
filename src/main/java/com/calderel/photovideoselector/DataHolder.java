package com.calderel.photovideoselector;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects too large for an intent (e.g. a folder's item list) from one page to the next.
 */
public class DataHolder {

    private static final DataHolder mInstance = new DataHolder();

    private Map<String, Object> data = new HashMap<>();

    public static DataHolder getInstance() {
        return mInstance;
    }

    public void save(String id, Object object) {
        data.put(id, object);
    }

    public Object retrieve(String id) {
        return data.get(id);
    }
}
