/*
 * Adds no state or behaviour of its own beyond ServerSideRequest.
 */
package com.zalberio.mjm.io;

public class FetchTagLibrariesRequest
	extends ServerSideRequest
{
}
