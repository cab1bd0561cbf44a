/*
 * Backs off repeated attempts: start counts each attempt, and the third one opens a four-second
 * window. While that window is still open, delay reports true and sets the next window to 4, 8, 16
 * s and so on. Once a window has passed, delay clears all state, as reset does.
 */
package com.brivebex.vpn.client.utils;

import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Delayer {

  private static final Logger log = LogManager.getLogger(Delayer.class);

  // number of attempts before delaying starts
  private int delayErrorCount = 3;

  private int attemptsCount = 0;
  private long delayedStartTime = 0;
  private long delaySeconds = 0;

  public boolean delay() {
    if (attemptsCount >= delayErrorCount) {
      long currTime = Instant.now().getEpochSecond();
      if (delayedStartTime + delaySeconds - currTime > 0) {
        // Window length follows the count: attempts 3 gives 2^2 = 4 s, attempts 4 gives 8 s.
        delaySeconds = (long) Math.pow(2, attemptsCount - 1);
        delayedStartTime = currTime;
        attemptsCount++;
        log.info("submit delay time {}s", delaySeconds);
        return true;
      } else {
        attemptsCount = 0;
        delayedStartTime = 0;
        delaySeconds = 0;
      }
    }
    return false;
  }

  public void reset() {
    attemptsCount = 0;
    delayedStartTime = 0;
    delaySeconds = 0;
  }

  public void start() {
    attemptsCount++;
    if (attemptsCount == delayErrorCount) {
      // initial delay window once the attempt threshold is reached
      delaySeconds = 4;
      delayedStartTime = Instant.now().getEpochSecond();
    }
  }


}
