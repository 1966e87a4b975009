/*
 * Callback through which a request manager reports each reply's outcome.
 */
package com.dorbevio.listener;

/**
 * Implemented by the caller of a request manager: told the status code and message of each reply.
 */
public interface RequestListener {

    void onStatus(String statusCode, String message);
}
