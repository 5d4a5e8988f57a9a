/*
 * Declares a field-less message that passes 11 to its PriorityStashedMessage parent and mixes in
 * the NotSerializable marker.
 */
package net.galsatec.libs.workflow.core.configuration

import net.galsatec.libs.cluster.utils.PriorityStashedMessage
import net.galsatec.libs.workflow.utils.NotSerializable

case class PostStart() extends PriorityStashedMessage(11) with NotSerializable
