/*
 * Abstract multimap keeping each key's values in a Collection inside the supplied map.
 */
package vision.logging;

import java.util.Collection;
import java.util.Map;

abstract class CollectionMultimap<K, V> extends MapBackedMultimap<K, V> {
    CollectionMultimap(Map<K, Collection<V>> map) {
        super(map);
    }
}
