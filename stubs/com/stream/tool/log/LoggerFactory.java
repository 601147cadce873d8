package com.stream.tool.log;

/**
 * Stand-in for the outside SDK's logger factory (no registry serves it).
 */
public class LoggerFactory {

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
