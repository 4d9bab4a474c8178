/*
 * Fingerprints the file that a subclass picks for a rule by joining its last-modified time and
 * length with an underscore, as in "1000_2048". A missing file raises FileNotFoundException
 * without a checked declaration.
 */
package io.bidmachine.analytics.internal.fingerprint;

import io.bidmachine.analytics.ReaderConfig;
import io.bidmachine.analytics.internal.r.a_2;

import java.io.File;
import java.io.FileNotFoundException;

import kotlin.coroutines.Continuation;

public abstract class FileFingerprint extends a_2 {

    @Override
    public Object a(ReaderConfig.Rule rule, Continuation continuation) {
        File file = fileFor(rule);
        if (!file.exists()) {
            // sneakyThrow never returns, and the outer throw only tells the compiler that this
            // branch ends.
            throw sneakyThrow(new FileNotFoundException());
        }
        return file.lastModified() + "_" + file.length();
    }

    public abstract File fileFor(ReaderConfig.Rule rule);

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
