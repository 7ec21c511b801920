/*
 * Factory interface that creates one IDnsRequest for a given host name.
 */
package com.tencent.mtt.browser.download.engine.dns;

public interface IDnsRequestManager {
    IDnsRequest createDnsRequest(String host);
}
