@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package collections

public abstract class MapsUtils {
    companion object {
        /**
         * Returns an empty read-only map of the specified type.
         */
        @Suppress("UNCHECKED_CAST")
        public fun <K, V> emptyMap(): Map<K, V> = kotlin.collections.emptyMap()


        /**
         * Returns a shared empty or single-entry map for maps of size 0 or 1, else this map.
         */
        public fun <K, V> Map<K, V>.toMap(): Map<K, V> {
            // Larger maps are returned as the same instance, not copied, so later changes to a
            // mutable receiver show through.
            when (size) {
                0 -> return emptyMap()
                1 -> return toSingletonMap()
            }
            return this
        }


        /**
         * Puts all the given [pairs] into this MutableMap with the first component of the pair
         * used as the key and the second used as the value.
         */
        public fun <K, V> MutableMap<in K, in V>.putPairs(pairs: Iterable<Pair<K, V>>) {
            // put overwrites, so for a duplicate key the last pair wins.
            for ((first, second) in pairs) {
                put(first, second)
            }
        }

        /**
         * Returns a [Map] containing the key-value pairs provided in [pairs].
         *
         * The returned map preserves the entry iteration order of the original collection.
         *
         * If any of two pairs would have the same key the last one gets added to the map.
         */
        public fun <K, V> Iterable<Pair<K, V>>.toMap(): Map<K, V> {
            if (this is Collection) {
                return when (size) {
                    0 -> emptyMap()
                    // A List is read by index; any other collection takes its single element from
                    // the iterator.
                    1 -> mapOf(if (this is List) this[0] else iterator().next())
                    else -> toMapInto(LinkedHashMap(mapCapacity(size)))
                }
            }

            // The size is unknown before iterating, so the map is built first and then reduced to
            // the shared empty or single-entry form when it holds 0 or 1 entries.
            return toMapInto(LinkedHashMap()).toMap()
        }

        /**
         * Populates and returns the [destination] mutable map with the key-value pairs
         * of the given collection.
         */
        public fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.toMapInto(destination: M): M {
            destination.putPairs(this)
            return destination
        }
    }
}
