/*
 * Error codes a request listener receives in onRequestError, with CANCELLED covering requests that
 * were stopped.
 */
package com.cytavex.tools.requests.handlers;

/**
 * The errors a request can end with.
 */
public enum RequestErrors {
	NO_ERROR,
	IO_ERROR,
	TIMEOUT_ERROR,
	URI_SYNTAX_ERROR,
	CLIENT_PROTOCOL_ERROR,
	SERVER_PROTOCOL_ERROR,
	ILLEGAL_ARGUMENT_ERROR,
	FILE_IO_ERROR,
	NOT_ENOUGH_SPACE_ERROR,
	HTTP_ERROR_CODE,
	REDIRECTION_CANCELLED,
	CANCELLED
}
