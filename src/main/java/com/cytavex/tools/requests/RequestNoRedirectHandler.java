/*
 * A redirect handler that turns every redirect down, so responses, including redirects, come back
 * to the caller unchanged.
 */
package com.cytavex.tools.requests;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.RedirectHandler;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import java.net.URI;

/**
 * The HTTP client never redirects by itself: {@link Request} reads the location and follows it,
 * asking its redirection listener first.
 */
@SuppressWarnings("deprecation")
public class RequestNoRedirectHandler implements RedirectHandler {

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		return false;
	}

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) {
		// No location is needed when no redirect is ever requested.
		return null;
	}
}
