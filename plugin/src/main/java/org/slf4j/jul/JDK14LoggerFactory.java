package org.slf4j.jul;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * {@link ILoggerFactory} instance which produces {@link Logger} instances which, in turn,
 * forward to JDK 1.4 loggers.
 */
public class JDK14LoggerFactory implements ILoggerFactory {

  ConcurrentMap<String, Logger> loggerMap = new ConcurrentHashMap<String, Logger>();

  private static String JUL_ROOT_LOGGER_NAME = "";

  public JDK14LoggerFactory() {
    // ensure that the root logger is initialized
    java.util.logging.Logger.getLogger(JUL_ROOT_LOGGER_NAME);
  }

  @Override
  public Logger getLogger(String name) {
    // ROOT in any case maps to the JUL root logger, which has the empty name.
    if(name.equalsIgnoreCase("ROOT"))
      name = JUL_ROOT_LOGGER_NAME;

    Logger slogger = loggerMap.get(name);
    if (slogger != null) {
      return slogger;
    } else {
      java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(name);
      Logger newInstance = new JDK14LoggerAdapter(julLogger);
      // If two threads race on one name, putIfAbsent keeps the first adapter stored and every
      // caller gets that one instance.
      Logger oldInstance = loggerMap.putIfAbsent(name, newInstance);
      return oldInstance == null ? newInstance : oldInstance;
    }
  }
}
