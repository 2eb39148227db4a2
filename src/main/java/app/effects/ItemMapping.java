package app.effects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps one item per element of a list: new elements get a new item, items of elements gone are released. */
class ItemMapping {
    interface ItemFactory {
        Object createItem(Object element);
    }

    /** The items of the elements, or null if the elements are those mapped already. */
    static Map map(Map items, List elements, ItemFactory factory) {
        if (items.size() == elements.size() && items.keySet().containsAll(elements)) {
            return null;
        }
        Map result = new HashMap();
        for (Object element : elements) {
            Object item = items.get(element);
            result.put(element, item != null ? item : factory.createItem(element));
        }
        for (Object entry : items.entrySet()) {
            Map.Entry itemEntry = (Map.Entry) entry;
            if (!result.containsKey(itemEntry.getKey()) && itemEntry.getValue() instanceof Releasable) {
                ((Releasable) itemEntry.getValue()).release();
            }
        }
        return result;
    }

    private ItemMapping() {
    }
}
