package com.belbeno;

public class Constants {

    /**
     * The %s is filled by String.format, e.g. "eu" gives "eu.data.logs.insight.belbeno.com".
     */
    public static final String DATA_ENDPOINT_TEMPLATE = "%s.data.logs.insight.belbeno.com";
}
