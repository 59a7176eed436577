package de.landemex.premiumvanish.common.utils;

import java.lang.annotation.Documented;

public final class Annotations {

    private Annotations() {
    }

    /**
     * The annotated method may be called from any thread.
     */
    @Documented
    public @interface ThreadSafe {
    }
}
