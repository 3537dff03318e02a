package com.solrefen.primus.jce.logger;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;

/**
 * When chaining exceptions, including the texts of causing exceptions into outward facing
 * exceptions allows for better visual reading of logs and stack traces.
 *
 * If multiple messages occur, then any message is only included once.
 *
 */
public class ExceptionTextEnhancer {

    public static <T extends Throwable> T ensureCausingExceptionTextInclusion(final T t, final boolean includeType) {
        if (t==null) return t;

        String s=t.getMessage();
        // An empty message is treated the same as no message.
        if (s!=null) if (s.length()==0) s=null;

        int changes=0;

        Throwable u=t.getCause();

        // Walks the whole cause chain. Each non-empty text not already contained in s is appended
        // after ": ". For example, "a" with causes "b" and then "a" gives "a: b".
        while (u!=null) {

            // With includeType, toString adds the class name, and gives the class name alone when
            // the message is null.
            final String m=includeType?u.toString():u.getMessage();

            if (m==null) {
                ; // do nothing
            } else if (m.length()==0) {
                ; // do nothing
            }
            else if (s==null) { // (length>0 yet): insert first message somehow
                s=m;
                changes++;
            }
            else if (s.contains(m)) {
                ; // do nothing
            }
            else { // -> ensure message is in
                s=s+": "+m;
                changes++;
            }
            u=u.getCause();
        }

        // When nothing was added, the same instance is returned.
        if (changes==0) return t;
        return instantiate(t, s);
    }

    /* Creates a new exception of the same type with the new text, wrapping the original.
     * Only known exception types are supported; for others the original is returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T instantiate(final T t, final String newText) {

        if (t==null) return t;

        final Class<? extends Throwable> c=t.getClass();

        // Only an exact class match is rebuilt, and subclasses are returned unchanged. The new
        // exception wraps t as its cause.
        if (c==NoSuchAlgorithmException.class) return (T)(new NoSuchAlgorithmException(newText,t));
        if (c==InvocationTargetException.class) return (T)(new InvocationTargetException(t, newText));

        return t;
    }

}
