package com.aldero.tellofpv.util;

/**
 * Anything with a label: getLabelRes gives its string resource id.
 */
public interface Countable {
    int getLabelRes();
}
