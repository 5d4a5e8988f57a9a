/*
 * Step state trait extending EngineRemoteMessage, unlike the EngineInternalMessage types here.
 */
package net.galsatec.libs.workflow.core

trait PipelineStepState extends EngineRemoteMessage
