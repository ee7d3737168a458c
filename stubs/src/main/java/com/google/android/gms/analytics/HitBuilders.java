// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (Play services).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits that Tracker.send() takes, as maps of hit fields.
 */
public class HitBuilders
{
    /**
     * The fields of one hit.
     */
    protected static class HitBuilder<T extends HitBuilder<T>>
    {
        private final Map<String, String> mFields = new HashMap<>();

        HitBuilder(String hitType) {
            mFields.put("&t", hitType);
        }

        /**
         * Package-private in this stub, unlike the library, where set() is public, so code outside
         * this package cannot put arbitrary fields into a hit.
         */
        @SuppressWarnings("unchecked")
        T set(String field, String value) {
            mFields.put(field, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mFields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder>
    {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
    {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder>
    {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("&exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder>
    {
        public SocialBuilder() {
            super("social");
        }

        public SocialBuilder setNetwork(String network) {
            return set("&sn", network);
        }

        public SocialBuilder setAction(String action) {
            return set("&sa", action);
        }

        public SocialBuilder setTarget(String target) {
            return set("&st", target);
        }
    }
}
