/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, which JDK 17 no longer has. JSSE is built
 * into JDK 17 under the name SunJSSE, so Security.addProvider finds that name installed and adds
 * nothing, as it added nothing before.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    public Provider() {
        // Registers no services, unlike the real provider.
        super("SunJSSE", "17", "stand-in for the JSSE provider built into the JDK");
    }
}
