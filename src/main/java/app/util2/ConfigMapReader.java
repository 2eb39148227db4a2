package app.util2;

import java.util.List;
import java.util.Map;

/**
 * Typed values of a map parsed from the JSON configuration, where numbers come as Double and arrays as List;
 * the default when the map, the key or a usable value is missing.
 */
public abstract class ConfigMapReader {

    public static int getInt(Map<String, Object> map, String key, int def) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static String getString(Map<String, Object> map, String key, String def) {
        Object value = map != null ? map.get(key) : null;
        return value instanceof String ? (String) value : def;
    }

    public static boolean getBoolean(Map<String, Object> map, String key, boolean def) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return value instanceof Number ? ((Number) value).intValue() != 0 : def;
    }

    public static int[] getIntArray(Map<String, Object> map, String key, int[] def) {
        Object value = map != null ? map.get(key) : null;
        if (!(value instanceof List)) {
            return def;
        }
        List<?> list = (List<?>) value;
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            Object item = list.get(i);
            if (!(item instanceof Number)) {
                return def;
            }
            result[i] = ((Number) item).intValue();
        }
        return result;
    }

    public static String[] getStringArray(Map<String, Object> map, String key, String[] def) {
        Object value = map != null ? map.get(key) : null;
        if (!(value instanceof List)) {
            return def;
        }
        List<?> list = (List<?>) value;
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(list.get(i));
        }
        return result;
    }
}
