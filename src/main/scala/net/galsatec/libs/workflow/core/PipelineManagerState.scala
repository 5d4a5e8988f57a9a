package net.galsatec.libs.workflow.core

/**
  * Various possible states between a PipelineManager and a ClusterManager
  */
trait PipelineManagerState
