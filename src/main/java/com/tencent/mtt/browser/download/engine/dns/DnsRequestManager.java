/*
 * Builds a new CloudflareDnsRequest for each host asked for. Every request shares the one network
 * policy given to the constructor, and nothing is kept between calls.
 */
package com.tencent.mtt.browser.download.engine.dns;

import com.tencent.mtt.browser.download.engine.network.IDownloadNetworkPolicy;

/**
 * Hands out DNS-over-HTTPS requests.
 */
public class DnsRequestManager implements IDnsRequestManager {
    private final IDownloadNetworkPolicy networkPolicy;

    public DnsRequestManager(IDownloadNetworkPolicy networkPolicy) {
        this.networkPolicy = networkPolicy;
    }

    @Override
    public IDnsRequest createDnsRequest(String host) {
        return new CloudflareDnsRequest(host, networkPolicy);
    }
}
