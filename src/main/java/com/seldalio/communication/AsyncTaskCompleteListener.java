package com.seldalio.communication;

/**
 * Receives the response body of a finished request on the UI thread.
 */
public interface AsyncTaskCompleteListener
{
	/**
	 * @param result Response body; "" when the request failed.
	 */
	void onTaskComplete(String result);
}
