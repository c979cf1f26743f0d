// Stand-in for the Facebook SDK's HttpMethod: the HTTP method of a Graph request.
package com.facebook;

/**
 * The constant's name is the method Request sends.
 */
public enum HttpMethod {
    GET,
    POST,
    DELETE
}
