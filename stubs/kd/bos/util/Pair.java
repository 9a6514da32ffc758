// Stand-in of the platform type: two values kept together.
package kd.bos.util;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final A key;
    private final B value;

    public Pair(A key, B value) {
        this.key = key;
        this.value = value;
    }

    public static <A, B> Pair<A, B> of(A key, B value) {
        return new Pair<>(key, value);
    }

    public A getKey() {
        return key;
    }

    public B getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
