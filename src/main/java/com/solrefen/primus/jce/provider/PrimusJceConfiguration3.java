package com.solrefen.primus.jce.provider;

/**
 * Same accessors as PrimusJceConfiguration, but a missing system property falls back to
 * environment variables.
 */
public class PrimusJceConfiguration3 {

    /**
     * Both flags are read once, at class initialization.
     */
    private static final boolean supportEnvCredsConf = PrimusJceConfiguration.getBooleanProperty("supportEnvCredsConf", true);
    private static final boolean handleAccessControlExceptionOnSystemEnvironment = PrimusJceConfiguration.getBooleanProperty("handleAccessControlExceptionOnSystemEnvironment", true);

    public static String getStringProperty(String name, String defaultt) {
        return getPropertyInternal(name, defaultt);
    }

    public static boolean getBooleanProperty(String name, boolean defaultt) {
        return Boolean.parseBoolean(getStringProperty(name, Boolean.toString(defaultt)));
    }

    public static int getIntegerProperty(String name, int defaultt) {
        // No hex or size suffixes here. Only plain decimal is accepted, unlike
        // PrimusJceConfiguration.
        return Integer.parseInt(getStringProperty(name, Integer.toString(defaultt)));
    }

    public static String setStringProperty(String name, String value) {
        return setPropertyInternal(name, value);
    }
    /**
     * First, try to get from PrimusJceConfiguration defined system property
     * When it is not found and supportEnvCredsConf option is true, check if there are defined system environment variable.
     * When a runtime exception is caught and handleAccessControlExceptionOnSystemEnvironment option is true,
     * use default value.
     */
    private static String getPropertyInternal(String name, String defaultt) {
        String s = PrimusJceConfiguration.getStringProperty(name, null);
        if (null == s && supportEnvCredsConf) {
            try {
                String p = PrimusJceConfiguration.fullName(name);
                s = System.getenv(p);
                if (null == s) {
                    // A second lookup uses underscores instead of dots, e.g.
                    // com_solrefen_primus_jce_<name>, because many shells do not accept dots in
                    // variable names.
                    p = p.replace('.', '_');
                    s = System.getenv(p);
                }
            } catch (RuntimeException e) {
                if (handleAccessControlExceptionOnSystemEnvironment) {
                    // ignore; don't take any property from the environment
                } else {
                    throw e;
                }
            }
        }
        // Only null falls back to the default. An empty string from a property or the environment
        // is returned as is.
        if (null == s) s = defaultt;
        return s;
    }

    private static String setPropertyInternal(String name, String value) {
        return PrimusJceConfiguration.setStringProperty(name, value);
    }
}
