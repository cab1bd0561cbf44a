/*
 * Stand-in for the Sensors Analytics SDK: told of each batch that could not be sent.
 */
package com.sensorsdata.analytics.javasdk.consumer;

import com.sensorsdata.analytics.javasdk.bean.FailedData;

public interface Callback {
    void onFailed(FailedData failedData);
}
