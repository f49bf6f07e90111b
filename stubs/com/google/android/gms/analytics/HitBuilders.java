/*
 * Stand-in for Google Analytics' HitBuilders: an event hit as a map with the keys "category",
 * "action", "label" and "value" (a field set to null is left out).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		/**
		 * The real builder's keys are "&ec", "&ea", "&el" and "&ev".
		 */
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			return set("category", category);
		}

		public EventBuilder setAction(String action) {
			return set("action", action);
		}

		public EventBuilder setLabel(String label) {
			return set("label", label);
		}

		public EventBuilder setValue(long value) {
			return set("value", Long.toString(value));
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}

		private EventBuilder set(String key, String value) {
			if (value == null) {
				hit.remove(key);
			} else {
				hit.put(key, value);
			}
			return this;
		}
	}
}
