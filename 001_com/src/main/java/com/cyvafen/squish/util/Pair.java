/*
 * Immutable holder of two values. Equality compares each side with equals, with null matching only
 * null, and ignores the type parameters.
 */
package com.cyvafen.squish.util;

/**
 * Two values held together; two pairs are equal when both their values are equal.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair))
            return false;
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return equal(first, other.first) && equal(second, other.second);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The hash is first's hash times 31 plus second's, each null counting as 0. For example,
     * Pair("a", null) gives 97 * 31 = 3007.
     */
    @Override
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
