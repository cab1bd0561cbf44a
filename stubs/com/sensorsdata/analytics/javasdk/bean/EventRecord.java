/*
 * Stand-in for the Sensors Analytics SDK: one event, with who did it and its properties.
 */
package com.sensorsdata.analytics.javasdk.bean;

import com.sensorsdata.analytics.javasdk.exceptions.InvalidArgumentException;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventRecord {
    private final String distinctId;
    private final boolean loginId;
    private final String eventName;
    private final Map<String, Object> properties;

    private EventRecord(Builder builder) {
        this.distinctId = builder.distinctId;
        this.loginId = builder.loginId;
        this.eventName = builder.eventName;
        this.properties = builder.properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDistinctId() {
        return distinctId;
    }

    public boolean isLoginId() {
        return loginId;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public static class Builder {
        private String distinctId;
        private boolean loginId;
        private String eventName;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder setDistinctId(String distinctId) {
            this.distinctId = distinctId;
            return this;
        }

        public Builder isLoginId(boolean loginId) {
            this.loginId = loginId;
            return this;
        }

        public Builder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Builder addProperty(String key, Object value) {
            properties.put(key, value);
            return this;
        }

        /**
         * Only an empty distinct id or event name is refused here; property names pass unchecked,
         * unlike the Sensors SDK, which also checks each name against its naming rules and throws
         * InvalidArgumentException.
         */
        public EventRecord build() throws InvalidArgumentException {
            if (distinctId == null || distinctId.isEmpty()) {
                throw new InvalidArgumentException("distinct id is empty");
            }
            if (eventName == null || eventName.isEmpty()) {
                throw new InvalidArgumentException("event name is empty");
            }
            return new EventRecord(this);
        }
    }
}
