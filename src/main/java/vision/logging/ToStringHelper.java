/*
 * Builds strings of the form ClassName{a=1, b=x} from name/value pairs kept in a singly linked
 * list of ValueHolder nodes. Each add method appends a node at holderTail and returns this for
 * chaining. toString then walks the list from the node after the head. For example, helper "Foo"
 * with addInt("a", 1) then addValue("b", null) prints Foo{a=1, b=null}.
 */
package vision.logging;

import java.util.Arrays;
import java.util.Objects;

public final class ToStringHelper {
    /**
     * Sentinel head node. It is never printed, so appends need no empty-list check.
     */
    private final ValueHolder holderHead = new ValueHolder(null);
    /**
     * The tail pointer makes each append constant time; while it still points at the head, the
     * list is empty.
     */
    private ValueHolder holderTail = this.holderHead;
    private final String className;

    ToStringHelper(String className, ToStringHelperBuilder toStringHelperBuilder) {
        this.className = className;
    }

    private final ToStringHelper addHolder(String name, Object value) {
        ValueHolder valueHolder = new NamedValueHolder(null);
        this.holderTail.next = valueHolder;
        this.holderTail = valueHolder;
        valueHolder.value = value;
        valueHolder.name = name;
        return this;
    }

    public final ToStringHelper addFloat(String name, float value) {
        // Primitives are stored already converted to String; for example, 1.5f is stored as "1.5".
        addHolder(name, String.valueOf(value));
        return this;
    }

    public final ToStringHelper addInt(String name, int value) {
        addHolder(name, String.valueOf(value));
        return this;
    }

    public final ToStringHelper addValue(String name, Object value) {
        ValueHolder valueHolder = new ValueHolder(null);
        this.holderTail.next = valueHolder;
        this.holderTail = valueHolder;
        valueHolder.value = value;
        // addValue requires a non-null name.
        Objects.requireNonNull(name);
        valueHolder.name = name;
        return this;
    }

    public final ToStringHelper addBoolean(String name, boolean value) {
        addHolder(name, String.valueOf(value));
        return this;
    }

    @Override
    public final String toString() {
        // The 32 is only an initial capacity; the builder grows as needed.
        StringBuilder sb = new StringBuilder(32);
        sb.append(this.className);
        sb.append('{');
        // Empty at first so no comma precedes the first entry, then set to ", " after each one.
        String separator = "";
        for (ValueHolder valueHolder = this.holderHead.next; valueHolder != null; valueHolder = valueHolder.next) {
            Object value = valueHolder.value;
            sb.append(separator);
            String name = valueHolder.name;
            // A node with a null name prints only its value, with no name= prefix.
            if (name != null) {
                sb.append(name);
                sb.append('=');
            }
            // Non-array values, including null, go through StringBuilder.append, which prints null
            // as "null".
            if (value == null || !value.getClass().isArray()) {
                sb.append(value);
            } else {
                // The array is wrapped so deepToString handles primitive and nested arrays alike,
                // then the outer brackets are cut off: an int array of 1 and 2 gives "[[1, 2]]",
                // trimmed to "[1, 2]".
                String deepToString = Arrays.deepToString(new Object[]{value});
                sb.append(deepToString, 1, deepToString.length() - 1);
            }
            separator = ", ";
        }
        sb.append('}');
        return sb.toString();
    }
}
