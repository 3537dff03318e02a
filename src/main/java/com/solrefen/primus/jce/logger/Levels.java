package com.solrefen.primus.jce.logger;

/**
 * Syslog priority tags, passed as the first log argument, e.g. log(Levels.notice, "text"). Log and
 * JavaLogger only take a first argument starting with "[" as a level, and SyslogAdapter maps the
 * tags to the priorities 0 (emerg) to 7 (debug).
 */
public class Levels {

    public static final String emerg = "[emerg]";
    public static final String alert = "[alert]";
    public static final String crit = "[crit]";
    public static final String error = "[error]";
    public static final String warn = "[warn]";
    public static final String notice = "[notice]";
    public static final String info = "[info]";
    public static final String debug = "[debug]";

    private Levels() {
    }
}
