package com.solrefen.primus.tool2;

class SystemProperty {

	/**
	 * set the property if the key is not-null. If the value is null, then
	 * {@link System#clearProperty(String)} is called.
	 * 
	 * @return the previous value of the property, or null if the key is null
	 */
	static String setProperty(String key, String value) {
		if (key == null) {
			return null;
		} else if (value == null) {
			// System.setProperty rejects a null value, so null means removal.
			return System.clearProperty(key);
		} else {
			return System.setProperty(key, value);
		}
	}

	static ResettableEntry setResettableProperty(String key, String value) {
		return new ResettableEntry(key, setProperty(key, value));
	}

	static class ResettableEntry {
		private final String key, oldvalue;

		ResettableEntry(String key, String oldvalue) {
			this.key = key;
			this.oldvalue = oldvalue;
		}

		/**
		 * Restores the value seen before the set. A previously absent property is cleared again,
		 * and a null key does nothing.
		 */
		void reset() {
			// we set back the value
			setProperty(key, oldvalue);
		}

		public String toString() {
			return key + "property";
		}
	}
}
