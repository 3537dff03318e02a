package com.solrefen.primus.jce.serialization;

/**
 * Carries annotation objects, at most one per class, that travel along with the data.
 */
public interface Annotationable {

	/**
	 * Sets the annotation object, replacing any annotation object of the same class.
	 * @param annotation an annotation object, may be null
	 */
	void setAnnotation(Object annotation);

	/**
	 * @return the unique annotation object, or null if there is none or more than one
	 */
	Object getAnnotation();

	/**
	 * @param clazz the class, that the found annotation object must be an instance of
	 * @return the found instance, null if there is none or more than one
	 */
	Object getAnnotation(Class<?> clazz);

}
