/*
 * Helpers shared by the tests. BPMN text is built from small strings: task and flow give single
 * elements, bpmn wraps them in a process p that always begins with a startEvent named start, and
 * simple adds an end event and the two flows around a task t. api layers the given pipelines over
 * the resource application.workflow.conf and lets Guice build the configuration API. configuration
 * then waits for the WorkflowConfiguration loaded from it, and inActor runs code that needs an
 * ActorContext.
 */
package net.galsatec.libs.workflow

import akka.actor.{Actor, ActorContext, ActorSystem, Props}
import akka.pattern.ask
import akka.stream.{ActorMaterializer, Materializer}
import akka.util.Timeout
import com.google.inject.{AbstractModule, Guice}
import com.typesafe.config.{Config, ConfigFactory, ConfigValueFactory}
import net.galsatec.libs.election.ConfigurationMerge
import net.galsatec.libs.workflow.core.configuration.{WorkflowConfiguration, WorkflowConfigurationApi, WorkflowConfigurationMerge}
import play.api.libs.concurrent.{DefaultFutures, Futures}

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

/**
  * Shared by the tests: an actor system, BPMN builders and the loading of pipelines through a
  * DefaultWorkflowConfiguration created by Guice.
  */
object TestSupport {
  lazy val system: ActorSystem = ActorSystem("tests")
  implicit lazy val materializer: Materializer = ActorMaterializer()(system)
  implicit val timeout: Timeout = 30.seconds

  /** Runs the function inside an actor, with its ActorContext */
  def inActor[T](function: ActorContext => T): T = {
    // A new actor is created per call, and it replies with a Try. An exception thrown by the
    // function therefore reaches the caller through get, instead of restarting the actor and
    // leaving the ask to time out.
    val actor = system.actorOf(Props(new Actor { override def receive: Receive = { case _ => sender() ! Try(function(context)) } }))
    Await.result(actor ? "run", 30.seconds).asInstanceOf[Try[T]].get
  }

  def task(id: String, actorName: String, extra: String = ""): String =
    // The id doubles as the name, and extra is inserted inside the properties, next to actor-name.
    s"""<task id="$id" name="$id"><extensionElements><camunda:properties><camunda:property name="actor-name" value="$actorName"/>$extra</camunda:properties></extensionElements></task>"""

  def flow(id: String, source: String, target: String): String = s"""<sequenceFlow id="$id" sourceRef="$source" targetRef="$target"/>"""

  def bpmn(elements: String*): String =
    s"""<?xml version="1.0" encoding="UTF-8"?><definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL"
       |xmlns:camunda="http://camunda.org/schema/1.0/bpmn"><process id="p"><startEvent id="start"/>${elements.mkString}</process></definitions>""".stripMargin

  /** A start, one task and an end event */
  def simple(taskXml: String): String = bpmn(taskXml, """<endEvent id="end"/>""", flow("f1", "start", "t"), flow("f2", "t", "end"))

  def api(pipelines: Map[String, Map[String, Any]]): WorkflowConfigurationApi = {
    // The outer Scala maps are turned into Java maps, the form ConfigValueFactory.fromMap
    // converts. A pipeline's own values win over the resource defaults.
    val merged: Config = ConfigFactory.empty().withValue("workflow.pipelines", ConfigValueFactory.fromMap(pipelines.mapValues(_.asJava).asJava))
      .withFallback(ConfigFactory.parseResources("application.workflow.conf"))
    Guice.createInjector(new AbstractModule {
      override def configure(): Unit = {
        // The merge reads the merged config in place of its own.
        bind(classOf[ConfigurationMerge]).toInstance(new WorkflowConfigurationMerge { override lazy val config: Config = merged })
        bind(classOf[Futures]).toInstance(new DefaultFutures(system))
      }
    }).getInstance(classOf[WorkflowConfigurationApi])
  }

  def configuration(pipelines: Map[String, Map[String, Any]]): WorkflowConfiguration = {
    val workflowConfigurationApi = api(pipelines)
    Await.result(WorkflowConfiguration.from(workflowConfigurationApi)(workflowConfigurationApi.executionContext), 10.seconds)
  }
}
