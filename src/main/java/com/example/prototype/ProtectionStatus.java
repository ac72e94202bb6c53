package com.example.prototype;

/**
 * Protection state shown by the UI and the notification; the ordinal travels in bundles, so the
 * order of the constants is fixed.
 */
public enum ProtectionStatus {
    /**
     * New constants go at the end; reordering changes what stored ordinals decode to.
     */
    OK,
    LOADING,
    NO_INTERNET,
    VPN_REVOKED,
    BAD_TARIFF,
    DEVICE_LIMIT,
    DISABLED
}
