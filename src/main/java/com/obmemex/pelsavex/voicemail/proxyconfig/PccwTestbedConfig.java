/*
 * Supplies proxy settings whose domain is a dotted numeric address, so getProxyIp returns it
 * without any DNS lookup.
 */
package com.obmemex.pelsavex.voicemail.proxyconfig;

public class PccwTestbedConfig extends ProxyConfig {
	
	public PccwTestbedConfig() {
	}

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
		return "10.140.14.62";
	}
}
