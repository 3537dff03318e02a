package com.solrefen.primus.jce.serialization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Datas can fulfill multiple attributes or features.
 * Features must be tested by type, as they are statically unknown upfront, as they appear whenever code is executed (deserialized).
 * In order to enable that, typed collections for attributes and features.
 */
public class TypedAnnotations implements Annotationable {
	/**
	 * ConcurrentHashMap rejects null keys and values, so null classes and null annotations are
	 * stored through the NullClass key and the nullObject sentinel.
	 */
	private final Map<Class<?>, Object> annotations = new ConcurrentHashMap<Class<?>, Object>();

	/**
	 * Sets the annotation object, keyed by its class, replacing any annotation object of the same class.
	 * @param annotation an annotation object, may be null
	 */
	@Override
	public void setAnnotation(Object annotation) {
		annotations.put(guardClass(classFor(annotation)), guardObject(annotation));
	}

	/**
	 * Gets the unique annotation object.
	 * If a null annotation was set, returns null. Otherwise returns the only annotation object, or null if there is none or more than one.
	 * @return the unique attribute object for these datas
	 */
	@Override
	public Object getAnnotation() {
		Object annotation = getAnnotationGuarded(null);
		if (annotation != null) {
			return unguardObject(annotation);
		}

		// No null annotation is set, so scan by Object: this yields the single entry, or null when
		// there are none or several.
		return getAnnotation(Object.class);
	}

	/**
	 * Gets the annotation object stored for exactly clazz, or else the only annotation object that is an instance of clazz.
	 * @param clazz the class, that the found annotation object must be an instance of
	 * @return the found instance, null if there is none or more than one
	 */
	@Override
	public Object getAnnotation(Class<?> clazz) {
		return unguardObject(getAnnotationGuarded(clazz));
	}

	private Object getAnnotationGuarded(Class<?> clazz) {
		// An exact class match wins before any subtype scan; a null clazz looks up only the
		// NullClass key.
		Object annotation = annotations.get(guardClass(clazz));
		if (annotation != null) {
			return annotation;
		}

		// A null clazz asks only for a stored null annotation and never scans.
		if (clazz == null) {
			return null;
		}

		Object found = null;
		for (Map.Entry<Class<?>, Object> entry : annotations.entrySet()) {
			if (clazz.isAssignableFrom(entry.getKey())) {
				// A second match makes the result ambiguous, so null is returned rather than
				// either value.
				if (found != null) {
					return null;
				}
				found = entry.getValue();
			}
		}
		return found;
	}

	static Class<?> classFor(Object that) {
		return that == null ? null : that.getClass();
	}

	static Class<?> guardClass(Class<?> clazz) {
		return clazz == null ? NullClass.class : clazz;
	}

	static Class<?> unguardClass(Class<?> clazz) {
		return clazz == NullClass.class ? null : clazz;
	}

	static Object guardObject(Object object) {
		return object == null ? nullObject : object;
	}

	static Object unguardObject(Object object) {
		return object == nullObject ? null : object;
	}

	private static class NullClass {
		@Override
		public String toString() {
			return getClass().getSimpleName() + " instance";
		}
	}

	/**
	 * unguardObject compares by identity, so only this instance is read back as null.
	 */
	private static final Object nullObject = new NullClass();

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int i = 0;
		for (Map.Entry<Class<?>, Object> entry : annotations.entrySet()) {
			if (i++ > 0) {
				sb.append(", ");
			}
			sb.append(entry.getKey().getSimpleName()).append("=").append(entry.getValue());
		}
		sb.append("]");
		return sb.toString();
	}
}
