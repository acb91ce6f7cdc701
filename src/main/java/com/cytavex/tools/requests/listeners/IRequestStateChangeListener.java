/*
 * Callbacks keyed by request id: a start gives the file path, a completion gives the response
 * bytes, path and headers, and an error gives its code, message, last response and headers.
 */
package com.cytavex.tools.requests.listeners;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.tools.requests.handlers.RequestErrors;

/**
 * Told when a request starts, completes or fails (a cancellation is an error,
 * {@link RequestErrors#CANCELLED}).
 */
public interface IRequestStateChangeListener {

	void onRequestStarted(int id, String filePath);

	void onRequestComplete(int id, byte[] response, String filePath, Header[] headers);

	void onRequestError(int id, RequestErrors error, String message, byte[] lastResponse, Header[] headers);
}
