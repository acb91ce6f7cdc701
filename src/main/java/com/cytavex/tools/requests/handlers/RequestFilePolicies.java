package com.cytavex.tools.requests.handlers;

/**
 * What to do with a file already on disk when a download into it starts.
 */
public enum RequestFilePolicies {
	/** keep the file and ask for the rest of it */
	RESUME,
	/** start the file anew */
	OVERRIDE
}
