/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.ram;

/** Tunnels in memory. */
public final class RamTunnels {
    private RamTunnels() {
    }

    public static WRamTunnel of() {
        throw new UnsupportedOperationException();
    }

    public static WRamTunnel wrap(byte[] bytes) {
        throw new UnsupportedOperationException();
    }
}
