// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.rest;

/**
 * A collection of resources behind a REST URL.
 */
public interface IRestCollection<T> {
    T get(String name);

    void create(T item);

    void update(T item);
}
