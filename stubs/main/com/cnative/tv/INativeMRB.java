package com.cnative.tv;

/**
 * Stand-in for the native TV core's view of the cast button: the core calls no member of it here.
 */
public interface INativeMRB {
}
