/*
 * Value holder for two values of any types, nulls allowed, with value-based equality, so it can
 * serve as a map key or set element.
 */
package com.jalmenex.life.client.util;

import java.util.Objects;

/** An immutable pair of two values; equal when both values are equal. */
public class Pair<A, B> {
    private final A a;
    private final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also admits subclasses. Because generics are erased, only the two values
        // decide equality, not the declared type arguments.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(a, p.a) && Objects.equals(b, p.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
