package com.belbeno.jul;

import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Utility class that parses the input string for multiple logger names and
 * adds a new LogentriesHandler for each configured logger.
 * <p/>
 * Usage:
 * To enable multiple loggers set the following property in the logging.properties file:
 * <code>logentries.handler.names=Logger1,Logger2</code>
 */
public class MultipleLogentriesHandlerConfig {

    private static final String LOGENTRIES_HANDLER_NAMES_PROPERTY_KEY = "logentries.handler.names";

    public MultipleLogentriesHandlerConfig() {

        // get names of all configured logentries handler loggers
        String loggerNamesString = LogManager.getLogManager().getProperty(LOGENTRIES_HANDLER_NAMES_PROPERTY_KEY);

        if (loggerNamesString != null) {
            // Names are trimmed, so "A, B" configures loggers named "A" and "B".
            String[] loggerNames = loggerNamesString.split(",");
            for (String loggerName : loggerNames) {
                loggerName = loggerName.trim();
                Logger logger = Logger.getLogger(loggerName);
                // add and initialize a new logentries handler per above configured logger
                LogentriesHandler handler = new LogentriesHandler(loggerName);
                logger.addHandler(handler);
                // disable parent handlers
                logger.setUseParentHandlers(false);
            }
        }
    }
}
