/*
 * LinkedHashMap whose lookup and removal methods work only with String keys and values. The Object
 * overloads return false, null or the default for any non-String argument. Otherwise they delegate
 * to String overloads that call the LinkedHashMap implementation. getQuery joins entries in
 * insertion order into a key=value query string, optionally URL-encoding the values. entrySet,
 * keySet, values and size go through getEntries, getKeys, getValues and getSize, which read the
 * superclass directly.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class HashMapEX extends LinkedHashMap {

    @Override
    public final boolean containsKey(Object key) {
        // A non-String key is answered without consulting the map, so containsKey(1) is false.
        if (!(key instanceof String)) {
            return false;
        }
        return containsKey((String) key);
    }

    public boolean containsKey(String key) {
        return super.containsKey((Object) key);
    }

    @Override
    public final boolean containsValue(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        return containsValue((String) value);
    }

    public boolean containsValue(String value) {
        return super.containsValue((Object) value);
    }

    public Set<Map.Entry<String, String>> getEntries() {
        return super.entrySet();
    }

    public final String get(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return get((String) key);
    }

    public String get(String key) {
        return (String) super.get((Object) key);
    }

    public Set<String> getKeys() {
        return super.keySet();
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        if (!(key instanceof String)) {
            return defaultValue;
        }
        // The default is cast to String, so getOrDefault("k", 5) throws ClassCastException even
        // when the key exists.
        return getOrDefault((String) key, (String) defaultValue);
    }

    public final String getOrDefault(Object key, String defaultValue) {
        if (!(key instanceof String)) {
            return defaultValue;
        }
        return getOrDefault((String) key, defaultValue);
    }

    public String getOrDefault(String key, String defaultValue) {
        return (String) super.getOrDefault(key, defaultValue);
    }

    @Nullable
    public final String getQuery(boolean encode) {
        try {
            String str = null;
            ArrayList lines = new ArrayList(size());
            for (Map.Entry entry : entrySet()) {
                // Only values are encoded, never keys. With encode set to true, the value "a b"
                // becomes "a+b".
                String paramLine = encode ? URLEncoder.encode((String) entry.getValue(), "UTF-8") : (String) entry.getValue();
                lines.add(((String) entry.getKey()) + "=" + paramLine);
            }
            Collection params = lines;
            Iterator it = params.iterator();
            // An empty map leaves str null, so the result is null rather than "". The entries a=1
            // and b=2 give "a=1&b=2".
            if (it.hasNext()) {
                str = (String) it.next();
                while (it.hasNext()) {
                    String str2 = (String) it.next();
                    str = str + "&" + str2;
                }
            }
            return str;
        } catch (Throwable thrown) {
            // The checked UnsupportedEncodingException that URLEncoder.encode declares, and any
            // other throwable, propagates unwrapped.
            throw rethrow(thrown);
        }
    }

    public int getSize() {
        return super.size();
    }

    public Collection<String> getValues() {
        return super.values();
    }

    /**
     * getEntries calls super.entrySet, so this override does not recurse back into itself.
     */
    @Override
    public final Set<Map.Entry<String, String>> entrySet() {
        return getEntries();
    }

    @Override
    public final Set<String> keySet() {
        return getKeys();
    }

    @Override
    public final int size() {
        return getSize();
    }

    @Override
    public final Collection<String> values() {
        return getValues();
    }

    public final String remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return remove((String) key);
    }

    public String remove(String key) {
        return (String) super.remove((Object) key);
    }

    /**
     * Nothing is removed, and false is returned, unless both the key and the value are Strings.
     */
    @Override
    public final boolean remove(Object key, Object value) {
        if (!(key instanceof String)) {
            return false;
        }
        if (!(value instanceof String)) {
            return false;
        }
        return remove((String) key, (String) value);
    }

    public boolean remove(String key, String value) {
        return super.remove((Object) key, (Object) value);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
