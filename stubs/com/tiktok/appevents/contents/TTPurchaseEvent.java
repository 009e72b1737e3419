// Stand-in for the TikTok Business SDK (not served by any registry here): the "Purchase" event,
// its fields kept as properties for tests to read.
package com.tiktok.appevents.contents;

import com.tiktok.appevents.base.TTBaseEvent;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class TTPurchaseEvent extends TTBaseEvent {

    private TTPurchaseEvent(Map<String, Object> properties) {
        super("Purchase", properties);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder setDescription(String description) {
            properties.put("description", description);
            return this;
        }

        public Builder setCurrency(TTContentsEventConstants.Currency currency) {
            properties.put("currency", currency);
            return this;
        }

        public Builder setValue(double value) {
            properties.put("value", value);
            return this;
        }

        public Builder setContents(TTContentParams... contents) {
            properties.put("contents", Arrays.asList(contents));
            return this;
        }

        public Builder setContentType(String contentType) {
            properties.put("content_type", contentType);
            return this;
        }

        public TTPurchaseEvent build() {
            return new TTPurchaseEvent(properties);
        }
    }
}
