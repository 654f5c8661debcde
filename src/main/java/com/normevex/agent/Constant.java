/*
 * Command strings matched against incoming text; the get and put prefixes end in a space before
 * the path.
 */
package com.normevex.agent;

public class Constant {

    public static final String COMMAND_QUIT = "quit";
    public static final String COMMAND_TIME = "time";
    public static final String COMMAND_HELP = "help";
    public static final String COMMAND_GET_FILE_PREFIX = "get ";
    public static final String COMMAND_PUT_FILE_PREFIX = "put ";
}
