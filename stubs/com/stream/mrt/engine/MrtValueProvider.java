package com.stream.mrt.engine;

/**
 * Stand-in for the MRT engine SDK's settings source (no registry serves it).
 */
public interface MrtValueProvider {

    Object val(String key, Object def);
}
