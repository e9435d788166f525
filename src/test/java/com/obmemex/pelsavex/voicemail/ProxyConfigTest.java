/*
 * Checks how ProxyConfig turns its proxy domain into an address. A host name with two addresses
 * yields them in turn, an address string comes back unchanged, and a name that cannot be resolved
 * throws DnsLookupException.
 */
package com.obmemex.pelsavex.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.obmemex.pelsavex.voicemail.proxyconfig.ProxyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ProxyConfigTest {
	/**
	 * Fixed ports 80 and 143 leave the domain as the only input that varies between cases.
	 */
	private static ProxyConfig config(final String domain) {
		return new ProxyConfig() {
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
				return domain;
			}
		};
	}

	@Test
	public void theHostsAddressesAreHandedOutInTurn() throws Exception {
		ProxyConfig pool = config("pool.vvm.example");
		String first = pool.getProxyIp(), second = pool.getProxyIp();
		assertNotEquals(first, second);
		assertEquals(new HashSet<String>(Arrays.asList("127.0.0.2", "127.0.0.3")),
				new HashSet<String>(Arrays.asList(first, second)));
		// A third call repeats the first, so the two addresses alternate.
		assertEquals(first, pool.getProxyIp());
		assertEquals("127.0.0.1", Phone.app().getProxyConfig().getProxyIp());
	}

	@Test
	public void anAddressIsUsedAsItIsAndAnUnknownHostFails() throws Exception {
		assertEquals("127.0.0.9", config("127.0.0.9").getProxyIp());
		try {
			config("nowhere.invalid").getProxyIp();
			// Reached only if the lookup returns. The expected exception skips this line, and the
			// empty catch lets the test pass.
			throw new AssertionError("no DnsLookupException");
		} catch (ProxyConfig.DnsLookupException expected) {
		}
	}
}
