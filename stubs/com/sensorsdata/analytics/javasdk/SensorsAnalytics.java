/*
 * Stand-in for the Sensors Analytics SDK (not served by any registry here): turns records into
 * messages, with the registered super properties, and hands them to the consumer.
 */
package com.sensorsdata.analytics.javasdk;

import com.sensorsdata.analytics.javasdk.bean.EventRecord;
import com.sensorsdata.analytics.javasdk.bean.SuperPropertiesRecord;
import com.sensorsdata.analytics.javasdk.consumer.FastBatchConsumer;
import com.sensorsdata.analytics.javasdk.exceptions.InvalidArgumentException;

import java.util.LinkedHashMap;
import java.util.Map;

public class SensorsAnalytics {
    private final FastBatchConsumer consumer;
    private final Map<String, Object> superProperties = new LinkedHashMap<>();

    public SensorsAnalytics(FastBatchConsumer consumer) {
        this.consumer = consumer;
    }

    public void registerSuperProperties(SuperPropertiesRecord record) {
        superProperties.putAll(record.getProperties());
    }

    public void track(EventRecord record) throws InvalidArgumentException {
        Map<String, Object> properties = new LinkedHashMap<>(superProperties);
        properties.putAll(record.getProperties());
        // This stub puts only the super properties, the record's properties and $is_login_id into
        // the message; the SDK also adds its own preset properties, such as $lib.
        properties.put("$is_login_id", record.isLoginId());
        consumer.send(message("track", record.getEventName(), record.getDistinctId(), properties));
    }

    public void trackSignUp(String loginId, String anonymousId) throws InvalidArgumentException {
        if (loginId == null || loginId.isEmpty() || anonymousId == null || anonymousId.isEmpty()) {
            throw new InvalidArgumentException("sign up needs a login id and an anonymous id");
        }
        Map<String, Object> message = message("track_signup", "$SignUp", loginId, new LinkedHashMap<>(superProperties));
        message.put("original_id", anonymousId);
        consumer.send(message);
    }

    private static Map<String, Object> message(String type, String event, String distinctId, Map<String, Object> properties) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        message.put("event", event);
        message.put("distinct_id", distinctId);
        message.put("time", System.currentTimeMillis());
        message.put("properties", properties);
        return message;
    }
}
