package collections

public abstract class ArrayUtils {
    companion object {
        // Creates a new array with the component type of the given array
        @Suppress("UNCHECKED_CAST")
        fun <T> newArrayOfSameType(references: Array<T>, size: Int): Array<T?> {
            // The component type comes from the runtime array, so the result matches it even
            // though T is erased. Slots start null, and a negative size throws
            // NegativeArraySizeException.
            return java.lang.reflect.Array.newInstance(references.javaClass.componentType, size) as Array<T?>
        }
    }
}
