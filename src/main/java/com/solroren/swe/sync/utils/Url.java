/*
 * Parses an address into a URI and accepts only two schemes. HTTPS addresses also get a
 * java.net.URL. TCP addresses must have a host and may not carry a fragment, query or user info.
 * Any other scheme throws MalformedURLException.
 */
package com.solroren.swe.sync.utils;

import com.solroren.swe.sync.transport.enums.Protocols;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class Url implements Serializable {
    private URI uri;
    private URL url;

    public Url(String url) throws URISyntaxException, MalformedURLException {
        uri = new URI(url);
        Protocols p = Protocols.fromStr(uri.getScheme());
        if (p == Protocols.HTTPS) {
            // Only HTTPS builds a URL, so getUrl returns null for TCP addresses.
            this.url = uri.toURL();
        } else if (p == Protocols.TCP) {
            if (uri.getRawFragment() != null ||
                    uri.getRawQuery() != null ||
                    uri.getRawUserInfo() != null ||
                    uri.getHost() == null)
                throw new MalformedURLException(url);
        } else {
            // Any scheme other than HTTPS or TCP is rejected here.
            throw new MalformedURLException(url);
        }
    }

    public Protocols getProtocol() {
        return Protocols.fromStr(uri.getScheme());
    }

    public String getHost() {
        return uri.getHost();
    }

    public int getPort() {
        // URI.getPort returns -1 when the text has no explicit port.
        return uri.getPort();
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
