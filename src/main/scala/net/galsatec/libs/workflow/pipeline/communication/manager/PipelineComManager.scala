/*
 * Bundles a message distributor and a workflow element loader, supplied at construction, and
 * returns each unchanged through the PipelineComManagerApi accessors.
 */
package net.galsatec.libs.workflow.pipeline.communication.manager

import net.galsatec.libs.workflow.core.messagedistributor.MessageDistributorApi
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.WFElementLoaderApi

class PipelineComManager(messageDistributorApi: MessageDistributorApi, elementLoaderApi: WFElementLoaderApi) extends PipelineComManagerApi {
  /**
   * Returns the constructor argument itself, so every caller shares one distributor.
   */
  override def messageDistributor: MessageDistributorApi = messageDistributorApi
  override def elementLoader: WFElementLoaderApi = elementLoaderApi
}
