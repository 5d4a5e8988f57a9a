package net.galsatec.libs.workflow.core

import javax.inject.Inject
import net.galsatec.libs.cluster.manager.{ComponentLeaderApi, PackageLeaderApi}
import net.galsatec.libs.workflow.core.configuration.WorkflowConfigurationApi

import scala.concurrent.{ExecutionContext, Future}

/**
  * Base "ComponentLeaderApi" for projects using the workflow system. You only have to define the "userPackageLeaders",
  * which will be all the PackageLeader instances needed by your Component. The PackageLeader of the WorkflowEngine is
  * only added to them if "isWorkflowEngineLeader" is set.
  */
abstract class WorkflowComponentLeader @Inject()(workflowEngineLeader: WorkflowEngineLeader,
                                                 workflowConfigurationApi: WorkflowConfigurationApi) extends ComponentLeaderApi {
  implicit val ec: ExecutionContext = workflowConfigurationApi.executionContext

  val isWorkflowEngineLeader: Boolean = false

  final override def packageLeaders(): Future[scala.Seq[PackageLeaderApi]] = {
    Future {
      // Until this runs COMPONENT stays null, so worker metadata built in setupWorkers would carry
      // a null component name.
      WorkflowComponentLeader.COMPONENT = componentName
      if(isWorkflowEngineLeader) {
        List(workflowEngineLeader)
      }
      else {
        List.empty
      }
    }.flatMap(raw => {
      userPackageLeaders().map(userLeaders => {
        // User leaders come first; the engine leader, when enabled, is appended last.
        userLeaders ++ raw
      })
    })
  }

  def userPackageLeaders(): Future[Seq[PackageLeaderApi]]
}

object WorkflowComponentLeader {
  /**
   * Shared by every instance, so the last leader to call packageLeaders wins.
   */
  var COMPONENT: String = _
}
