/*
 * Turns a subclass's proxy domain into an IP address to connect to, caching the result per
 * instance. The first getProxyIp call either resolves the host name through DNS into a shuffled
 * list or, for a dotted numeric domain, stores the domain itself. Later calls rotate through that
 * list, and any lookup failure surfaces as DnsLookupException.
 */
package com.obmemex.pelsavex.voicemail.proxyconfig;

import android.util.Log;

import com.pelsavex.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Pattern;

public abstract class ProxyConfig {

	Logger logger = Logger.getLogger(ProxyConfig.class);
	
	
	/**
	 * Runs before any subclass constructor body, so getProxyDomain must not rely on subclass
	 * fields.
	 */
	public ProxyConfig(){
		Log.d("ProxyConfig", "ProxyConfig -- getProxyDomain -- " + getProxyDomain());
		HttpIpList = new Vector<String>();
	}
	
	public class DnsLookupException extends Exception{
		private static final long serialVersionUID = -1521237382988446660L;
	}
	
	public abstract int  getHttpPort();
	
	public abstract int  getImapPort();
	
	public abstract String  getProxyDomain();
	
	
	/*
	 * Resolves the proxy host once into a shuffled IP list, then hands out
	 * the addresses round-robin.
	 */
	public String getProxyIp() throws DnsLookupException{
		if (HttpIpList.size() == 0){
			Vector<String> ips = new Vector<String>();
			Random generator = new Random((new Date()).getTime());				
			// The pattern is unanchored, so find accepts any domain that contains four
			// dot-separated digit runs anywhere in it.
			if (Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+").matcher(
					getProxyDomain()).find() == false) {	// Pattern of an IP address
                try {
                	InetAddress[] ip_list = InetAddress.getAllByName(getProxyDomain());
                	for(int i=0; i<ip_list.length; i++){
                		ips.add(ip_list[i].getHostAddress());
                		logger.v(ip_list[i].toString());
                	}
                	if (ips.size() > 0){
                		HttpIpList.clear();
                		// Shuffles by moving random picks: for [a,b,c], picks 1 then 0 give the
                		// order b, a, c.
                		while(ips.size() > 0)
                			HttpIpList.add(ips.remove(generator.nextInt(ips.size())));
                	} 
                } catch (UnknownHostException e) {                	     
                	e.printStackTrace();           	
                	logger.v("IVoicemailApplication -- UnknownHostException");
                	throw new DnsLookupException();
                } catch (Exception e1){
                	e1.printStackTrace();
                	logger.v("IVoicemailApplication -- Exception ii " );
                	throw new DnsLookupException();
                }catch (Error er) {                	     
                	er.printStackTrace();           	
                	logger.v("IVoicemailApplication -- Error");
                	throw new DnsLookupException();
                }
			} else {
            	HttpIpList.clear();
            	HttpIpList.add(getProxyDomain());			
            }	
		}

		// Pre-increments before reading: with three entries, calls return elements 1, 2, 0, 1 and
		// so on, and with one entry index stays 0.
		return HttpIpList.elementAt(index==HttpIpList.size()-1?index=0:++index);
	}
	private Vector<String> HttpIpList = null;
	private int index = 0;

}
