// Stand-in for the host runtime's cache: named caches of text values, kept in memory. Expiration
// is taken as given and not enforced.
package com.genexus.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAPI
{
    private static final Map<String, CacheAPI> caches = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static CacheAPI getCache(String name)
    {
        return caches.computeIfAbsent(name, key -> new CacheAPI());
    }

    public void set(String key, String value, int expiration)
    {
        values.put(key, value);
    }

    public String get(String key)
    {
        return values.get(key);
    }
}
