package com.example.prototype.Service.vpn;

/**
 * Commands for ProxyVpnService; the ordinal is sent in the "COMMAND" extra.
 */
public enum Command {
    /**
     * New commands go at the end; the ordinal travels in intents.
     */
    START,
    STOP
}
