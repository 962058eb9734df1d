package util;

/**
 * mutable box class for passing "by reference"
 * @param <ValueType> the type of the boxed value
 */
public class Box<ValueType> {
    public ValueType value;

    public Box(ValueType initialValue) {
        value = initialValue;
    }

    public Box() {
        value = null;
    }

    public ValueType getValue() {
        return value;
    }

    public ValueType getOrDefault(ValueType defaultValue) {
        // A stored null is indistinguishable from an unset box here; both yield defaultValue.
        return value != null ? value : defaultValue;
    }

    public void setValue(ValueType newValue) {
        value = newValue;
    }
}
