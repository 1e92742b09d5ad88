package vision.logging;

import java.util.Arrays;
import java.util.Objects;

/**
 * Collects name/value pairs in insertion order and renders them as ClassName{a=1, b=2}.
 */
public final class ToStringHelper {
    /**
     * Sentinel head with no value; toString starts from head.next, so an empty helper prints
     * ClassName{}.
     */
    private final ValueHolder holderHead = new ValueHolder(null);
    private ValueHolder holderTail = this.holderHead;
    private final String className;

    ToStringHelper(String className, ToStringHelperBuilder toStringHelperBuilder) {
        this.className = className;
    }

    /**
     * Appends at the tail, keeping entries in the order they were added.
     */
    private final ToStringHelper addHolder(String str, Object obj) {
        ValueHolder valueHolder = new NamedValueHolder(null);
        this.holderTail.next = valueHolder;
        this.holderTail = valueHolder;
        valueHolder.value = obj;
        valueHolder.name = str;
        return this;
    }

    public final ToStringHelper addFloat(String str, float f) {
        addHolder(str, String.valueOf(f));
        return this;
    }

    public final ToStringHelper addInt(String str, int i) {
        addHolder(str, String.valueOf(i));
        return this;
    }

    public final ToStringHelper addValue(String str, Object obj) {
        ValueHolder valueHolder = new ValueHolder(null);
        this.holderTail.next = valueHolder;
        this.holderTail = valueHolder;
        valueHolder.value = obj;
        Objects.requireNonNull(str);
        valueHolder.name = str;
        return this;
    }

    public final ToStringHelper addBoolean(String str, boolean z) {
        addHolder(str, String.valueOf(z));
        return this;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append(this.className);
        sb.append('{');
        // Empty before the first entry and ", " afterwards, so no separator leads or trails.
        String str = "";
        for (ValueHolder valueHolder = this.holderHead.next; valueHolder != null; valueHolder = valueHolder.next) {
            Object obj = valueHolder.value;
            sb.append(str);
            String str2 = valueHolder.name;
            // Entries without a name print only their value.
            if (str2 != null) {
                sb.append(str2);
                sb.append('=');
            }
            // Arrays print by content: wrapping int[]{1,2} gives "[[1, 2]]", and trimming one char
            // from each end leaves "[1, 2]".
            if (obj == null || !obj.getClass().isArray()) {
                sb.append(obj);
            } else {
                String deepToString = Arrays.deepToString(new Object[]{obj});
                sb.append(deepToString, 1, deepToString.length() - 1);
            }
            str = ", ";
        }
        sb.append('}');
        return sb.toString();
    }
}
