/*
 * Exposes a map's values as a collection without copying them: iteration walks the map's entry set
 * and yields each value, and size is the map's size.
 */
package vision.logging;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;

/**
 * Live view of a map's values: it reads and removes through the map.
 */
final class ValuesCollection<K, V> extends AbstractCollection<V> {
    private final Map<K, V> map;

    ValuesCollection(Map<K, V> map) {
        this.map = map;
    }

    @Override
    public Iterator<V> iterator() {
        final Iterator<Map.Entry<K, V>> entries = map.entrySet().iterator();
        return new Iterator<V>() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public V next() {
                return entries.next().getValue();
            }

            @Override
            public void remove() {
                // Removes the whole entry last returned by next from the map, so the entry-set
                // iterator's rules apply, such as calling next first.
                entries.remove();
            }
        };
    }

    @Override
    public int size() {
        return map.size();
    }
}
