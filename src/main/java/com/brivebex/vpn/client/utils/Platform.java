/*
 * Reports the host OS through Hutool's OS info: getType and getOS accept only Linux or Windows and
 * throw IllegalStateException with the lowercased os.name otherwise, while alias never throws and
 * answers Linux for every non-Windows host.
 */
package com.brivebex.vpn.client.utils;

import cn.hutool.system.SystemUtil;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

public class Platform {

  public static Type getType() {
    String currentPlatform = System.getProperty("os.name").toLowerCase();
    if (isLinux()) {
      return Type.linux;
    } else if (isWindows()) {
      // Any architecture string containing 64 counts as x64, otherwise x86.
      if (SystemUtil.getOsInfo().getArch().contains("64")) {
        return Type.win_x64;
      } else {
        return Type.win_x86;
      }
    } else {
      throw new IllegalStateException("not support platform " + currentPlatform);
    }
  }

  public static OSType getOS() {
    if (isLinux()) {
      return OSType.LINUX;
    } else if(isWindows()) {
      return OSType.WINDOWS;
    } else {
      String currentPlatform = System.getProperty("os.name").toLowerCase();
      throw new IllegalStateException("not support platform " + currentPlatform);
    }
  }

  public static boolean isLinux() {
    return SystemUtil.getOsInfo().isLinux();
  }

  public static boolean isWindows() {
    return SystemUtil.getOsInfo().isWindows();
  }

  public static String alias() {
    if (isWindows()) {
      return "Win";
    } else {
      return "Linux";
    }
  }

  /**
   * JAXB maps these constants to XML by their names.
   */
  @XmlEnum
  @XmlType
  public static enum Type {
    linux,
    win_x86,
    win_x64
  }

  @XmlEnum
  @XmlType
  public static enum OSType {
    LINUX,
    WINDOWS
  }
}
