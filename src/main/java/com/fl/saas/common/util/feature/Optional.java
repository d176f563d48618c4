/*
 * Minimal immutable optional value, supporting only nullable creation, map, filter, fallbacks and
 * ifPresent. Every empty result is the one shared EMPTY instance. A null mapper result also counts
 * as empty.
 */
package com.fl.saas.common.util.feature;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A value that may be absent (the SDK's own, used instead of java.util.Optional).
 */
public final class Optional<T> {

    /**
     * Shared by every empty result; the unchecked cast in ofNullable is sound because it holds no
     * value.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);
    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? (Optional<T>) EMPTY : new Optional<>(value);
    }

    /**
     * The mapper's result, empty when there is no value or the mapper gives null.
     */
    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        // ofNullable("ab").map(String::length) holds 2. When the mapper returns null, the result
        // is empty rather than holding null.
        return value == null ? ofNullable(null) : ofNullable(mapper.apply(value));
    }

    public Optional<T> filter(Predicate<? super T> predicate) {
        // An empty Optional stays empty, and a value that fails the predicate becomes empty.
        return value == null || predicate.test(value) ? this : ofNullable(null);
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        // The supplier is called only when there is no value.
        return value != null ? value : other.get();
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
