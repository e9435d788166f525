/*
 * Supplies fixed proxy settings, a host name plus separate HTTP and IMAP ports, for ProxyConfig to
 * resolve.
 */
package com.obmemex.pelsavex.voicemail.proxyconfig;

public class AnsonTestbedConfig extends ProxyConfig {
	
	public AnsonTestbedConfig(){
	}

	@Override
	public String getProxyDomain() {
		return "testbed.example";
	}

	@Override
	public int getHttpPort() {
		return 28503;
	}

	@Override
	public int getImapPort() {
		return 28502;
	}
}
