package com.welrarex.middleware;

/**
 * The request a server answer belongs to. Activator switches on the ordinal: 0 and 1 are the two
 * token requests, 2 the device report, 4 the activation.
 */
public enum RequestAction {
    TOKEN_DEVICE,
    TOKEN_ACTIVATION,
    DEVICE,
    UNBIND,
    ACTIVATION,
    REPORT_PICTURE,
    UPLOAD_RECORD
}
