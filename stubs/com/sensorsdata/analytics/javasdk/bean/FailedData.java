/*
 * Stand-in for the Sensors Analytics SDK: a batch the collector did not take, kept for a resend.
 */
package com.sensorsdata.analytics.javasdk.bean;

import java.util.List;
import java.util.Map;

public class FailedData {
    private final String serverUrl;
    private final List<Map<String, Object>> messages;
    private final String failureMsg;

    public FailedData(String serverUrl, List<Map<String, Object>> messages, String failureMsg) {
        this.serverUrl = serverUrl;
        this.messages = messages;
        this.failureMsg = failureMsg;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public List<Map<String, Object>> getMessages() {
        return messages;
    }

    public String getFailureMsg() {
        return failureMsg;
    }
}
