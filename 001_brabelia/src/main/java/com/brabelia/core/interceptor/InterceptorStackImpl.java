package com.brabelia.core.interceptor;

/**
 * An interceptor stack that starts at the interceptor it is given.
 */
public class InterceptorStackImpl implements InterceptorStack {

    private final Interceptor first;

    /**
     * Keeps only the first interceptor. The rest are reached through it.
     */
    public InterceptorStackImpl(Interceptor first) {
        this.first = first;
    }

    public Interceptor getFirstInterceptor() {
        return first;
    }
}
