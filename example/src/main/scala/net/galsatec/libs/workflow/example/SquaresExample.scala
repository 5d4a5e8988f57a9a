package net.galsatec.libs.workflow.example

import com.google.inject.name.Names
import com.google.inject.{AbstractModule, Guice}
import net.galsatec.libs.cluster.ClusterHost
import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.election.ConfigurationMerge
import net.galsatec.libs.workflow.core.configuration.WorkflowConfigurationMerge
import play.api.libs.concurrent.{DefaultFutures, Futures}

/**
  * Starts the example component on the stand-in host: the "squares" pipeline reads the numbers of the input file,
  * prints the results of its last task and the failures of its failure handler.
  */
object SquaresExample {
  def main(args: Array[String]): Unit = {
    if (args.length != 1) {
      System.err.println("Usage: SquaresExample <input file>")
      sys.exit(1)
    }
    start(args(0))
  }

  def start(inputFile: String, configurationMerge: ConfigurationMerge = new WorkflowConfigurationMerge()): ClusterHost = {
    val host = new ClusterHost(configurationMerge)
    val injector = Guice.createInjector(new AbstractModule {
      override def configure(): Unit = {
        bind(classOf[ClusterServiceLeader]).toInstance(host.clusterServiceLeader)
        bind(classOf[ConfigurationMerge]).toInstance(configurationMerge)
        bind(classOf[Futures]).toInstance(new DefaultFutures(host.system))
        bind(classOf[String]).annotatedWith(Names.named("input-file")).toInstance(inputFile)
      }
    })
    host.start(injector.getInstance(classOf[SquaresComponentLeader]))
    host
  }
}
