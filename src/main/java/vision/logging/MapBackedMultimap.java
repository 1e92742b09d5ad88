package vision.logging;

import java.util.Collection;
import java.util.Map;

/**
 * Multimap kept in a backing map from each key to the collection of its values.
 */
abstract class MapBackedMultimap<K, V> {
    final Map<K, Collection<V>> map;

    /**
     * The map is kept as given, so changes show on both sides.
     */
    MapBackedMultimap(Map<K, Collection<V>> map) {
        this.map = map;
    }
}
