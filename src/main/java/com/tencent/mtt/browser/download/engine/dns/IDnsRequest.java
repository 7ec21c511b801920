package com.tencent.mtt.browser.download.engine.dns;

/**
 * Resolves one host outside the system resolver.
 */
public interface IDnsRequest {
    /**
     * Blocks until resolved; null when no address was found.
     */
    DnsResult startResolve();

    void cancelResolve();
}
