/*
 * Declares a set of constants along with suspend-style operations. Each of those operations takes
 * a Kotlin Continuation and returns Object, following Kotlin's coroutine calling convention. The
 * nested a_3 repeats the same constant values and exposes its single instance through the
 * interface field a.
 */
package com.moloco.sdk.internal.error.crash.data;

import com.moloco.sdk.internal.error.crash.model.d;
import com.moloco.sdk.internal.error.crash.model.k;
import com.moloco.sdk.internal.error.crash.model.l;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface a_2 {
    int b = 20;
    int c_3 = 10;
    long d = 864000000L;
    int e_2 = 524288;
    /**
     * Holds the one a_3 instance, created when a_3 is initialised.
     */
    a_3 a = a_3.a;

    c a(d entry, String first, String second, long time);

    Object a(long start, long end, Continuation<? super Unit> continuation);

    Object c(long time, Continuation<? super Unit> continuation);

    Object d(long time, Continuation<? super List<l>> continuation);

    Object e(long time, Continuation<? super Unit> continuation);

    Object f(long time, Continuation<? super k> continuation);

    /**
     * Repeats b, c_3, d and e_2 as public static final fields, so any change to a value must be
     * made in both places.
     */
    final class a_3 {
        public static final int b = 20;
        public static final int c = 10;
        public static final long d = 864000000L;
        public static final int e = 524288;
        public static final a_3 a = new a_3();
    }
}
