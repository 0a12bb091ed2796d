package com.acrcloud.rec.engine;

/**
 * Stand-in for the native fingerprint engine's match record. Only its type is used here.
 */
public class a_2 {
}
