package com.aldero.tellofpv.util;

/**
 * Anything that can report an element count.
 */
public interface Countable {
    int getCount();
}
