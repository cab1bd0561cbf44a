/*
 * Checks Convertor's byte formatting: traffic in B, KB, M and G, bandwidth in bps units from a
 * byte count and a number of seconds, and turning a traffic info record into StaData. Results are
 * compared through toString, so each expected string fixes both the unit and the rounding.
 */
package com.brivebex.vpn.client.utils;

import com.brivebex.vpn.client.speedup.sup_traffic_info;
import com.sun.jna.Structure;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConvertorTest {

    @Test
    void trafficUnits() {
        assertEquals("1023.0 B", Convertor.byteToTraffic(1023).toString());
        assertEquals("1.5 KB", Convertor.byteToTraffic(1536).toString());
        assertEquals("1.0 M", Convertor.byteToTraffic(1024 * 1024).toString());
        // 1431655765 / 1024^3 = 1.3333…, which is shown with three decimals as 1.333 G.
        assertEquals("1.333 G", Convertor.byteToTraffic(1431655765L).toString());
    }

    @Test
    void trafficUnderADecimalCommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The German default uses a decimal comma; the old default is restored in finally, so
        // other tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        // a fresh copy of the class, loaded as the program does under that default locale
        try (URLClassLoader loader = new URLClassLoader(new URL[] {
                Convertor.class.getProtectionDomain().getCodeSource().getLocation(),
                Structure.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader())) {
            // The freshly loaded class is a different type from the Convertor this test compiles
            // against, so its method is called by reflection. The expected dot shows the output
            // does not follow the default locale.
            Object traffic = loader.loadClass(Convertor.class.getName()).getMethod("byteToTraffic", long.class).invoke(null, 1536L);
            assertEquals("1.5 KB", traffic.toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void bandwidthUnitsAndNoDuration() {
        // 3000 bytes over 2 seconds is 1500 bytes/s, or 12000 bits/s, and 12000 / 1024 = 11.71875,
        // shown as 11.719 Kbps. Likewise 1048576 bytes in 1 second is 8388608 bits/s / 1024² = 8.0
        // Mbps.
        assertEquals("11.719 Kbps", Convertor.byteToBandwidth(3000, 2).toString());
        assertEquals("800.0 bps", Convertor.byteToBandwidth(100, 1).toString());
        assertEquals("8.0 Mbps", Convertor.byteToBandwidth(1024 * 1024, 1).toString());
        // A zero duration gives 0.0 bps instead of a division error.
        assertEquals("0.0 bps", Convertor.byteToBandwidth(5000, 0).toString());
    }

    @Test
    void trafficInfoToStaData() {
        // The assertions read the arguments 2, 3000 and 1536 as seconds, bytes up and bytes down.
        // Up traffic is 3000 / 1024 = 2.9297, shown as 2.93 KB, and down bandwidth is 1536 × 8 / 2
        // / 1024 = 6.0 Kbps.
        Convertor.StaData data = Convertor.trafficToStaData(new sup_traffic_info(2, 3000, 1536));
        assertEquals("2.93 KB", data.getUpTraffic().toString());
        assertEquals("1.5 KB", data.getDownTraffic().toString());
        assertEquals("11.719 Kbps", data.getUpBandwidth().toString());
        assertEquals("6.0 Kbps", data.getDownBandwidth().toString());
    }
}
