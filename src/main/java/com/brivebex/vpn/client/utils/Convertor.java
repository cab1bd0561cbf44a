/*
 * Turns byte counts into display values: byteToTraffic scales a count by powers of 1024 into a
 * value and unit, byteToBandwidth feeds a per-duration bit count through the same scaling and
 * renames the unit, and trafficToStaData applies both to the up and down counts of one
 * sup_traffic_info.
 */
package com.brivebex.vpn.client.utils;

import com.brivebex.vpn.client.speedup.sup_traffic_info;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Data;

public class Convertor {

  /**
   * Shared instance whose fraction digits and grouping are reset on every byteToTraffic call. Its
   * locale keeps the decimal point that BigDecimal parses, whatever the default locale.
   */
  private static NumberFormat NUMBER_FORMAT = NumberFormat.getIntegerInstance(Locale.ROOT);

  @Data
  @AllArgsConstructor
  public static class Traffic {
    private double value;
    private String unit;

    @Override
    public String toString() {
      return String.format("%s %s", value, unit);
    }
  }
  public static class Bandwidth extends Traffic {
    public Bandwidth(double value, String unit) {
      super(value, unit);
    }
  }

  @Data
  @AllArgsConstructor
  public static class StaData {
    private Traffic upTraffic;
    private Traffic downTraffic;
    private Bandwidth upBandwidth;
    private Bandwidth downBandwidth;
  }

  @Data
  @AllArgsConstructor
  public static class SecondStaData {
    private long second;
    private StaData staData;
  }

  public static Traffic byteToTraffic(long bytes) {
    return byteToTraffic(bytes, 3);
  }

  /**
   * Counts below 1024, zero and negatives included, stay in B. Otherwise exp is the whole number
   * of 1024 steps: 1572864 bytes gives exp 2, unit M, value 1.5. Only K gets a B suffix. The
   * quotient is rounded to decimal fraction digits as text and parsed back, so 1500 bytes becomes
   * 1.465 KB.
   */
  public static Traffic byteToTraffic(long bytes, int decimal) {
    long scale = 1024;
    if (bytes < scale) {
      return new Traffic(bytes, "B");
    }
    int exp = (int) (Math.log(bytes) / Math.log(scale));
    char unitChar = "KMGTPE".charAt(exp - 1);
    String unit = (unitChar == 'K') ? unitChar + "B" : String.valueOf(unitChar);
    NUMBER_FORMAT.setMaximumFractionDigits(decimal);
    NUMBER_FORMAT.setGroupingUsed(false);
    double retValue =
        new BigDecimal(NUMBER_FORMAT.format(bytes / Math.pow(scale, exp)))
            .doubleValue();
    return new Traffic(retValue, unit);
  }

  public static Bandwidth byteToBandwidth(long bytes, long duration) {
    // A zero or negative duration yields 0 bps instead of dividing by zero.
    if (duration <= 0) {
      return new Bandwidth(0, "bps");
    }
    // Integer division comes before the times-8: 3000 bytes over 2 gives 12000, scaled to 11.719
    // KB and renamed 11.719 Kbps.
    Traffic bps = byteToTraffic((bytes / duration) * 8);
    String unit = bps.getUnit();
    unit = unit.equals("B") ? "" : unit;
    unit = unit.equals("KB") ? "K" : unit;
    unit = unit + "bps";
    return new Bandwidth(bps.getValue(), unit);
  }

  public static StaData trafficToStaData(sup_traffic_info trafficInfo) {
    Traffic upTraffic = byteToTraffic(trafficInfo.up_bytes);
    Traffic downTraffic = byteToTraffic(trafficInfo.down_bytes);
    Bandwidth upBandwidth = byteToBandwidth(trafficInfo.up_bytes, trafficInfo.duration);
    Bandwidth downBandwidth = byteToBandwidth(trafficInfo.down_bytes, trafficInfo.duration);
    return new StaData(upTraffic, downTraffic, upBandwidth, downBandwidth);
  }

}
