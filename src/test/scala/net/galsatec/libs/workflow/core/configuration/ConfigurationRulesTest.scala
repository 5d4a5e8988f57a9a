/*
 * Checks the text forms the configuration uses with workers. These are the metadata written into a
 * WorkerTypeOrder and read back from it, the order and worker type ids built for a step and its
 * communication actors, and the config and raw name of an element. All checks use pipeline p,
 * which has a start event and one task t whose sink protocol is overridden to Other:Pkg:Protocol.
 */
package net.galsatec.libs.workflow.core.configuration

import net.galsatec.libs.cluster.messages.WorkerTypeOrder
import net.galsatec.libs.workflow.TestSupport._
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.{WFBlock, WFElement, WFElementMetadata}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.concurrent.DefaultFutures

/**
  * Rules of the configuration that the workers read: their metadata, their ids and the configuration of a step.
  */
class ConfigurationRulesTest {
  val workflowInfo: WorkflowInfo = configuration(Map("p" -> Map("workflow-content" -> simple(task("t", "Test:Pkg:Square",
    """<camunda:property name="communication-protocol.sink.name" value="Other:Pkg:Protocol"/>"""))))).pipelines.head
  val (start, t) = (workflowInfo.steps.find(_.id == "start").get, workflowInfo.steps.find(_.id == "t").get)

  /**
   * The order carries the metadata as JSON text; its second argument is null here.
   */
  def order(json: play.api.libs.json.JsObject) = WorkerTypeOrder(json.toString, null)

  @Test def metadataWrittenByTheHelpersIsReadBack(): Unit = {
    val stepInfo = PipelineStepInfo.fromWorkerTypeOrder(order(PipelineStepInfo.toWorkerTypeOrderMetadata("p", "m1", t))).get
    assertEquals(("p", "m1", "t", "Test:Pkg:Square"), (stepInfo.workflowId, stepInfo.managerId, stepInfo.stepId, stepInfo.stepName))

    // A source com actor between start and t. Its previousStepId is start, and since no next step
    // is given, nextStepId stays None.
    val comInfo = PipelineComInfo.fromWorkerTypeOrder(order(PipelineComInfo.toComWorkerTypeOrderMetadata("p", "m1", t, Some(start), PipelineComInfo.COM_SOURCE))).get
    // toJson writes back what was read, so it is read again as the same ComActorInfo
    for (read <- Seq(comInfo, PipelineComInfo.fromWorkerTypeOrder(order(comInfo.toJson)).get)) read match {
      case info: ComActorInfo => assertEquals((Some("m1"), Some("start"), None), (info.managerId, info.previousStepId, info.nextStepId))
      case other => fail(s"A com actor's metadata was read as $other")
    }
    assertTrue(PipelineComInfo.fromWorkerTypeOrder(order(PipelineComInfo.toManagerWorkerTypeOrderMetadata("p", t))).get.isInstanceOf[ManagerInfo])
    // Step metadata lacking manager_id is not valid com actor metadata, so reading it fails.
    assertTrue(PipelineComInfo.fromWorkerTypeOrder(order(PipelineStepInfo.toWorkerTypeOrderMetadata("p", "m1", t).-("manager_id"))).isFailure)

    // The manager kind and an unknown kind are both refused when writing com metadata.
    assertThrows(classOf[Exception], () => PipelineComInfo.toComWorkerTypeOrderMetadata("p", "m1", t, Some(start), PipelineComInfo.COM_MANAGER))
    assertThrows(classOf[Exception], () => PipelineComInfo.toComWorkerTypeOrderMetadata("p", "m1", t, Some(start), "other"))
  }

  @Test def orderIdsAndWorkerTypeIds(): Unit = {
    // The input side uses the default protocol, prefixed with the Test:Pkg part of the step name.
    // The output side uses the sink name set on t exactly as given.
    assertEquals(Some("Test:Pkg:Core.AkkaRemoteProtocol"), WorkflowInfo.workerTypeIdForInputCom(t, Some(start)))
    assertEquals(Some("Other:Pkg:Protocol"), WorkflowInfo.workerTypeIdForOutputCom(t, None))
    // Order ids join worker type, workflow, manager, previous->current step and side. A missing
    // neighbour is written as none, as in t->none.
    assertEquals("Test:Pkg:Core.AkkaRemoteProtocol/p/m1/start->t/input", WorkflowInfo.orderIdForInputCom("p", "m1", t, Some(start)))
    assertEquals("Other:Pkg:Protocol/p/m1/t->none/output", WorkflowInfo.orderIdForOutputCom("p", "m1", t, None))
    assertEquals("Test:Pkg:Core.CommunicationManager/p/t/manager", WorkflowInfo.orderIdForComManager("p", t))
    assertEquals("p/m1/t-Test:Pkg:Square", WorkflowInfo.orderIdForStep("p", "m1", t))
  }

  @Test def stepConfigurationAndElementNames(): Unit = {
    val workflowConfigurationApi = new DefaultWorkflowConfiguration(new WorkflowConfigurationMerge())(new DefaultFutures(system)) {
      def configOf(metadata: Map[String, String]) = elementConfig(metadata)
    }
    // Colons in keys become double underscores, so a:b gives a__b. The source protocol gets its
    // default, and the sink keeps the given name.
    val config = workflowConfigurationApi.configOf(Map("a:b" -> "1", "communication-protocol.sink.name" -> "Sink"))
    assertEquals(("1", "Core.AkkaRemoteProtocol", "Sink"),
      (config.getString("a__b"), config.getString("communication-protocol.source.name"), config.getString("communication-protocol.sink.name")))

    def block(name: Option[String], actorName: Option[String]) = WFBlock("b", name, actorName.map(WFElementMetadata.ACTOR_NAME -> _).toMap, WFElement.TASK, Nil, Nil)
    // rawElementName takes actor-name first. When actor-name is empty it gives None rather than
    // falling back, and it uses the name only when actor-name is absent.
    assertEquals(Some("A:B:C"), block(Some("name"), Some("A:B:C")).rawElementName)
    assertEquals(None, block(Some("name"), Some("")).rawElementName)
    assertEquals(Some("name"), block(Some("name"), None).rawElementName)
  }
}
