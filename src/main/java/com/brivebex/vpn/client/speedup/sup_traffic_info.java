/*
 * JNA structure that mirrors a native struct of three 64-bit fields (duration and bytes sent and
 * received), which sup_get_traffic_info fills in place.
 */
package com.brivebex.vpn.client.speedup;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class sup_traffic_info extends Structure {
    public long duration;
    public long up_bytes;
    public long down_bytes;

    public sup_traffic_info() {
    }

    /**
     * The order must match the native struct layout, and each name must match a public field or
     * JNA rejects the structure.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList("duration", "up_bytes", "down_bytes");
    }

    public sup_traffic_info(long duration, long up_bytes, long down_bytes) {
        this.duration = duration;
        this.up_bytes = up_bytes;
        this.down_bytes = down_bytes;
    }

    /**
     * Maps the structure onto existing native memory at peer instead of allocating new memory.
     */
    public sup_traffic_info(Pointer peer) {
        super(peer);
    }

    public static class ByReference extends sup_traffic_info implements Structure.ByReference {
    }

    public static class ByValue extends sup_traffic_info implements Structure.ByValue {
    }
}
