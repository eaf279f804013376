package com.TalsaBex.TalsaBex;

/**
 * The type of the screens' cache session field, which they only ever set to null.
 */
public interface CacheSession {
}
