package com.bravedex.utils;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;

/**
 * The app logs through slf4j to logback-android, which configures itself from assets/logback.xml
 * on the first logger: its rolling file appender writes into the folder that the file names as
 * the LOG_DIR property (the app's files folder, subfolder "logs").
 */
public final class LoggerConfigurator {

	private static final String LOG_DIR_PROPERTY = "LOG_DIR";

	private LoggerConfigurator() {
	}

	/**
	 * The folder holding the log files
	 * @return its absolute path
	 */
	public static String getLogPath() {
		// This cast holds only while logback-classic is the slf4j binding.
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Null if the configuration defines no LOG_DIR property.
		return context.getProperty(LOG_DIR_PROPERTY);
	}
}
