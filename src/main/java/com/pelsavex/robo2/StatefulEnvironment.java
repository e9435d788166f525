package com.pelsavex.robo2;

/**
 * Marker type for whatever onCreateEnvironment returns.
 */
public interface StatefulEnvironment {
    // TODO: Extend interface to add common methods and/or null objects.
}
