package com.brivebex.vpn.client.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.setting.Setting;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Conf {

  private static final Logger log = LogManager.getLogger(Conf.class);
  public static Setting setting;
  private static String classPath = "conf/config.properties";
  /**
   * Resolves to conf/config.properties one level above the jar or classes directory, so an
   * external copy sits beside the installed program.
   */
  private static String confPath =
      FileUtil.file(
          FileUtil.getParent(
              FileUtil.file(Conf.class.getProtectionDomain().getCodeSource().getLocation()), 1),
              classPath).getPath();
  public static final String APP_VERSION_KEY = "app.version";

  static {
    // An external file always wins; the bundled classpath copy is read only when it is absent.
    if (FileUtil.exist(confPath)) {
      setting = new Setting(confPath);
    } else {
      // get config in jar
      setting = new Setting(classPath);
    }
  }

  public static void store() {
    // Errors are only logged, so callers cannot tell whether the save succeeded.
    try {
      if (FileUtil.exist(confPath)) {
        setting.store();
      } else {
        // a classpath copy inside a jar cannot be written: the external file is made, and wins
        // from the next start on
        setting.store(confPath);
      }
    } catch (Exception e) {
      log.error("store conf error", e);
    }

  }
}
