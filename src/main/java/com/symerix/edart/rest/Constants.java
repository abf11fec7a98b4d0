/*
 * Holds the form field names sent to the servlets, the separator used to split forwarded
 * -key=value options, and the command names registered with the parser.
 */
package com.symerix.edart.rest;

public final class Constants {
    private Constants() {
    }

    public static final String USERNAME_PARAM = "username";
    public static final String PASSWORD_PARAM = "password";
    public static final String COMPANY_PARAM = "supercompany";
    public static final String QUALIFICATION_PARAM = "superqualification";
    public static final String DOWNLOADTYPE_PARAM = "downloadtype";
    public static final String UPLOADTYPE_PARAM = "type";

    public static final String PARAM_SEPARATOR = "=";

    public static final String COMMAND_UPLOAD = "upload";
    public static final String COMMAND_DOWNLOAD = "download";

}
