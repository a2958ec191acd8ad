/*
 * Declares an empty public final class with no fields or methods.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

/**
 * Being final, it cannot be subclassed.
 */
public final class TunnelTrace$$ExternalSyntheticBackport0 {}
