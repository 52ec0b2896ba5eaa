// Stand-in for DataFixerUpper's Codec: encodes A to any DynamicOps format through the plain Java form.
package com.mojang.serialization;

import java.util.function.Function;

/**
 * Only encodeStart, parse and ofJava are declared. DataFixerUpper's Codec has no ofJava but offers
 * xmap, listOf and fieldOf.
 */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Stand-in factory: a codec from an encoder to and a decoder from the plain Java form (exceptions become errors). */
    static <A> Codec<A> ofJava(Function<A, Object> encoder, Function<Object, A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                try {
                    return DataResult.success(ops.fromJava(encoder.apply(input)));
                } catch (RuntimeException e) {
                    return DataResult.error(String.valueOf(e.getMessage()));
                }
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                try {
                    A a = decoder.apply(ops.toJava(input));
                    return a == null ? DataResult.error("no value") : DataResult.success(a);
                } catch (RuntimeException e) {
                    return DataResult.error(String.valueOf(e.getMessage()));
                }
            }
        };
    }
}
