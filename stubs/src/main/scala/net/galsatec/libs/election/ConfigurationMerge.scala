// Stand-in for the election library's ConfigurationMerge (not served by any registry).
package net.galsatec.libs.election

import com.typesafe.config.{Config, ConfigFactory}

/**
  * Merges application.conf with the named configuration resources, each one a fallback of those before it.
  */
class ConfigurationMerge {
  val filenames: Seq[String] = Seq.empty

  lazy val config: Config = filenames
    .foldLeft(ConfigFactory.parseResources("application.conf"))((merged, name) => merged.withFallback(ConfigFactory.parseResources(name)))
    .resolve()
}
