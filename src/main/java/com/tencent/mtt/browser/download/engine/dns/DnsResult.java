package com.tencent.mtt.browser.download.engine.dns;

import com.tencent.mtt.browser.download.engine.network.NetworkType;

/**
 * The address that a DNS request found for a host.
 */
public class DnsResult {
    public final boolean ok;
    /**
     * The IP address.
     */
    public final String dnsResult;
    public final String hostName;
    public final NetworkType networkType;
    /**
     * Seconds the answer stays valid.
     */
    public final long ttl;

    public DnsResult(boolean ok, String dnsResult, String hostName, NetworkType networkType, long ttl) {
        this.ok = ok;
        this.dnsResult = dnsResult;
        this.hostName = hostName;
        this.networkType = networkType;
        this.ttl = ttl;
    }

    @Override
    public String toString() {
        return "DnsResult{ok=" + ok + ", ip=" + dnsResult + ", host=" + hostName
                + ", network=" + networkType + ", ttl=" + ttl + "}";
    }
}
