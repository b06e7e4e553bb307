package com.brabelia.core.interceptor;

/**
 * The interceptors a command passes through; it enters at the first.
 */
public interface InterceptorStack {

    /**
     * The entry point. Each interceptor decides whether to hand the command on.
     */
    Interceptor getFirstInterceptor();
}
