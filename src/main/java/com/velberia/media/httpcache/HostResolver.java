/*
 * Resolves a URL's host to one IP address, which SourceReader then connects to.
 */
package com.velberia.media.httpcache;

import android.net.Uri;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Looks up a URL's host. An app may hand in a subclass through CacheConfig. */
public class HostResolver {
    public static final class Address {
        public String domain;
        public String serverIp;
    }

    /**
     * domain is the URL's host; serverIp stays null when the lookup fails.
     */
    public Address resolve(String url) {
        Address address = new Address();
        address.domain = Uri.parse(url).getHost();
        try {
            address.serverIp = InetAddress.getByName(address.domain).getHostAddress();
        } catch (UnknownHostException e) {
            // serverIp stays null
        }
        return address;
    }
}
