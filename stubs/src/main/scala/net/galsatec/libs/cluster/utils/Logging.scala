// Stand-in for the cluster library's Logging (not served by any registry): a thin SLF4J facade.
package net.galsatec.libs.cluster.utils

import org.slf4j.{Logger, LoggerFactory}

/**
  * Logging helpers over an SLF4J logger named after the concrete class.
  */
trait Logging {
  @transient protected lazy val logger: Logger = LoggerFactory.getLogger(getClass)

  def trace(message: => String): Unit = if (logger.isTraceEnabled) logger.trace(message)
  def debug(message: => String): Unit = if (logger.isDebugEnabled) logger.debug(message)
  def info(message: => String): Unit = if (logger.isInfoEnabled) logger.info(message)
  def warn(message: => String): Unit = logger.warn(message)
  def warn(message: => String, throwable: Throwable): Unit = logger.warn(message, throwable)
  def error(message: => String): Unit = logger.error(message)
  def error(message: => String, throwable: Throwable): Unit = logger.error(message, throwable)
}
