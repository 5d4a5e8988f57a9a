/*
 * Declares a message type with no fields that mixes in the NotSerializable marker trait.
 */
package net.galsatec.libs.workflow.pipeline.communication.manager

import net.galsatec.libs.workflow.utils.NotSerializable

case class BuildGraph() extends NotSerializable
