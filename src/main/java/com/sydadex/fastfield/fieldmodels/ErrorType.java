/*
 * Lists error categories such as media, form data, authentication and quota failures.
 */
package com.sydadex.fastfield.fieldmodels;

public enum ErrorType {
    MEDIA,
    FORM_DATA,
    AUTHENTICATION,
    SESSION_BAD,
    DIRECT_POST,
    CLIENT_PROTOCOL_AUTH,
    OVER_QUOTA,
    OTHER
}
