package net.galsatec.libs.workflow.core.configuration

import net.galsatec.libs.cluster.messages.WorkerTypeOrder
import net.galsatec.libs.cluster.utils.Logging
import net.galsatec.libs.workflow.utils.NotSerializable
import play.api.libs.json.{JsObject, Json}

import scala.util.Try

/**
  * Contain all the necessary information that the com-actor can transmit to the pipeline agent
  * once deployed. That will allow the PipelineAgent to reference part of the execution of the workflow too
  * @param json - Json used to instantiate the attributes
  */
abstract class WorkerTypeOrderConfig(json: JsObject) extends NotSerializable {
  /**
   * .as throws if the key is missing or not a string, so construction fails outright rather than
   * producing a partial config.
   */
  val workflowId: String = (json \ "workflow_id").as[String]

  // Information about the current step (whatever the type)
  val stepId: String = (json \ "step_id").as[String]
  val stepName: String = (json \ "step_name").as[String]

  def toJson: JsObject = {
    Json.obj(
      "workflow_id" -> workflowId,
      "step_id" -> stepId,
      "step_name" -> stepName
    )
  }
}

final case class PipelineStepInfo(json: JsObject) extends WorkerTypeOrderConfig(json) {
  // Identifier of the manager which created the ComActor
  val managerId: String = (json \ "manager_id").as[String]

  override def toJson: JsObject = {
    // On duplicate keys the right-hand object wins.
    super.toJson ++ Json.obj(
      "manager_id" -> managerId
    )
  }
}

object PipelineStepInfo {
  def fromWorkerTypeOrder(workerTypeOrder: WorkerTypeOrder): Try[PipelineStepInfo] = Try{
    // Json.parse throws on malformed text and .as[JsObject] throws on a non-object; the Try turns
    // both, and any missing field, into a Failure.
    val json = Json.parse(workerTypeOrder.metadata).as[JsObject]
    PipelineStepInfo(json)
  }

  /**
    * Simply generate the metadata required for the PipelineStepInfo from the other required information
    */
  def toWorkerTypeOrderMetadata(workflowId: String, managerId: String, step: Step): JsObject = {
    // Keys must match those read by WorkerTypeOrderConfig and PipelineStepInfo, or parsing back
    // through fromWorkerTypeOrder fails.
    Json.obj(
      "workflow_id" -> workflowId,
      "manager_id" -> managerId,
      "step_id" -> step.id,
      "step_name" -> step.name
    )
  }
}

/**
  * Used by the manager & the ComActor which transmit their data, but not used by the final pipeline agent
  * Contain all the necessary information that the manager & the com-actor can transmit to the pipeline agent
  * once deployed. That will allow the pipeline agent to communicate with the manager & the next/previous step
  * @param json - Json used to instantiate the attributes
  */
abstract class PipelineComInfo(json: JsObject) extends WorkerTypeOrderConfig(json) {
  /**
   * Required, so metadata without "type", such as PipelineStepInfo's, cannot be read as a
   * PipelineComInfo.
   */
  val tpe: String = (json \ "type").as[String]
  // Identifier of the next step, if any
  val nextStepId: Option[String] = (json \ "next_step_id").asOpt[String]
  val nextStepName: Option[String] = (json \ "next_step_name").asOpt[String]

  // Identifier of the previous step, if any
  val previousStepId: Option[String] = (json \ "previous_step_id").asOpt[String]
  val previousStepName: Option[String] = (json \ "previous_step_name").asOpt[String]

  override def toJson: JsObject = {
    val rawJson = super.toJson ++ Json.obj("type" -> tpe)

    // A side is written only when both its id and name are present, and next wins, so previous
    // fields are dropped whenever next ones exist.
    if (nextStepId.isDefined && nextStepName.isDefined) {
      rawJson ++ Json.obj(
        "next_step_id" -> nextStepId,
        "next_step_name" -> nextStepName
      )
    } else if (previousStepId.isDefined && previousStepName.isDefined) {
      rawJson ++ Json.obj(
        "previous_step_id" -> previousStepId,
        "previous_step_name" -> previousStepName
      )
    } else {
      rawJson
    }
  }
}

object PipelineComInfo extends Logging {
  val COM_SINK = "output"
  val COM_SOURCE = "input"
  val COM_MANAGER = "manager"

  def fromWorkerTypeOrder(workerTypeOrder: WorkerTypeOrder): Try[PipelineComInfo] = Try{
    val json = Json.parse(workerTypeOrder.metadata).as[JsObject]
    // Only the key's presence decides here: com metadata always carries manager_id and manager
    // metadata never does, so a null managerId passed to the com builder is read back as a
    // ManagerInfo.
    if(json.keys.contains("manager_id")){
      ComActorInfo(json)
    }else {
      ManagerInfo(json)
    }
  }

  /**
    * Simply generate the metadata required for the manager from the other required information
    */
  def toManagerWorkerTypeOrderMetadata(workflowId: String, step: Step): JsObject = {
    // The manager has neither a manager id nor a previous / next step
    toWorkerTypeOrderMetadata(workflowId, None, step, None, tpe=COM_MANAGER)
  }

  /**
    * Simply generate the metadata required for the com-agent from the other required information
    */
  def toComWorkerTypeOrderMetadata(workflowId: String, managerId: String, step: Step, previousOrNextStep: Option[Step], tpe: String): JsObject = {
    // Option(null) is None, so a null managerId omits manager_id entirely.
    toWorkerTypeOrderMetadata(workflowId, Option(managerId), step, previousOrNextStep, tpe=tpe)
  }

  private def toWorkerTypeOrderMetadata(workflowId: String, managerId: Option[String], step: Step, previousOrNextStep: Option[Step], tpe: String): JsObject = {
    val rawJson = Json.obj(
      "workflow_id" -> workflowId,
      "step_id" -> step.id,
      "step_name" -> step.name,
      "type" -> tpe
    ) ++ managerId.map(id => Json.obj("manager_id" -> id)).getOrElse(Json.obj())

    // With no other step, any tpe, even an unknown one, yields rawJson unchanged. The throws below
    // are not wrapped in Try and reach the caller.
    previousOrNextStep.map{ otherStep =>
      if(tpe == COM_SINK){
        rawJson ++ Json.obj(
          "next_step_id" -> otherStep.id,
          "next_step_name" -> otherStep.name
        )
      }else if(tpe == COM_SOURCE){
        rawJson ++ Json.obj(
          "previous_step_id" -> otherStep.id,
          "previous_step_name" -> otherStep.name
        )
      }else if(tpe == COM_MANAGER){
        throw new Exception("Creation of a communication protocol manager with previousOrNextStep not None, this should not happen!")
      }else{
        throw new Exception("Unkown step type...")
      }
    }.getOrElse(rawJson)

  }
}

final case class ManagerInfo(json: JsObject) extends PipelineComInfo(json)

final case class ComActorInfo(json: JsObject) extends PipelineComInfo(json){
  // Identifier of the manager which created the ComActor
  val managerId: Option[String] = (json \ "manager_id").asOpt[String]

  override def toJson: JsObject = super.toJson ++ managerId.map(id => Json.obj("manager_id" -> id)).getOrElse(Json.obj())
}

/**
  * Remote information for a worker needed by an implementation of the engine
  */
class EngineActorOrder(json: JsObject) extends NotSerializable {
  val componentName: String = (json \ "component_name").as[String]
  val packageName: String = (json \ "package_name").as[String]

  def toJson: JsObject = {
    Json.obj(
      "component_name" -> componentName,
      "package_name" -> packageName
    )
  }
}

/**
  * Information on how we should start a WorkflowInstanceActor
  */
class WorkflowInstanceActorOrder(json: JsObject) extends NotSerializable {
  val componentName: String = (json \ "component_name").as[String]
  val packageName: String = (json \ "package_name").as[String]
  val workflowId: String = (json \ "workflow_id").as[String]

  def toJson: JsObject = {
    Json.obj(
      "component_name" -> componentName,
      "package_name" -> packageName,
      "workflow_id" -> workflowId
    )
  }
}
