package com.brabelia.common.aop;

/**
 * Whether objects that may be proxied are built through {@link ProxyFactory}: off unless the system
 * property <code>com.brabelia.aop.useproxy</code> is <code>true</code>.
 */
public final class AOP {

    public static final String USE_PROXY_PROPERTY = "com.brabelia.aop.useproxy"; //$NON-NLS-1$

    private AOP() {
    }

    /**
     * Boolean.getBoolean is true only for "true", in any case. An unset property means false.
     */
    public static boolean useproxy() {
        return Boolean.getBoolean(USE_PROXY_PROPERTY);
    }
}
