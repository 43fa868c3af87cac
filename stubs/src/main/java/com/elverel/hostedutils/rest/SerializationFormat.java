// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.rest;

/**
 * The formats a REST client can speak.
 */
public enum SerializationFormat {
    JSON
}
