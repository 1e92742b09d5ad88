/*
 * Abstract map that builds its entry-set and values views on first request and caches them. Later
 * calls return the same instance. Subclasses supply only createEntrySet; values() wraps this map
 * in a ValuesCollection.
 */
package vision.logging;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

abstract class ViewCachingMap<K, V> extends AbstractMap<K, V> {
    /**
     * Transient, so the cached views are not serialized; after deserialization they are null and
     * get rebuilt on first use.
     */
    private transient Set<Entry<K, V>> entries;
    private transient Collection<V> valueCollection;

    abstract Set<Entry<K, V>> createEntrySet();

    @Override
    public final Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> set = this.entries;
        // A non-null cache means the view was already built; creating it again is skipped.
        if (set != null) {
            return set;
        }
        Set<Entry<K, V>> createEntrySet = createEntrySet();
        this.entries = createEntrySet;
        return createEntrySet;
    }

    @Override
    public final Collection<V> values() {
        Collection<V> collection = this.valueCollection;
        if (collection != null) {
            return collection;
        }
        ValuesCollection valuesCollection = new ValuesCollection(this);
        this.valueCollection = valuesCollection;
        return valuesCollection;
    }
}
