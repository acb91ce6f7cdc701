/*
 * Single callback that gives the request and its new state as an int.
 */
package com.cytavex.tools.requests.listeners;

import com.cytavex.tools.requests.Request;

/**
 * Told by a {@link Request} each time its status changes.
 */
public interface IRequestListener {

	void onRequestStateChanged(Request request, int requestState);
}
