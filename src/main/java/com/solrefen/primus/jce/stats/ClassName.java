package com.solrefen.primus.jce.stats;

/**
 * Long and short name of a class, for log prefixes and statistics keys.
 */
public class ClassName {

    private final String longName;
    private final String shortName;

    public ClassName(final Class<?> clazz) {
        this.longName = clazz.getName();
        // Everything after the last '.', so a nested class keeps its outer name, e.g. "Outer$Inner".
        this.shortName = longName.substring(longName.lastIndexOf('.') + 1);
    }

    /**
     * The fully qualified name, e.g. "com.solrefen.primus.jce.logger.Log".
     */
    public String getLongName() {
        return longName;
    }

    /**
     * The name without package, e.g. "Log".
     */
    public String getShortName() {
        return shortName;
    }
}
