/*
 * Supplies fixed proxy settings on the standard HTTP port 80 and IMAP port 143.
 */
package com.obmemex.pelsavex.voicemail.proxyconfig;

public class PccwProductionConfig extends ProxyConfig {

	@Override
	public int getHttpPort() {
		return 80;
	}

	@Override
	public int getImapPort() {
		return 143;
	}

	@Override
	public String getProxyDomain() {
		return "vvm.example";
	}
}
