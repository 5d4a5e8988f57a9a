/*
 * Supplies ConfigurationMerge with three configuration filenames, listed in workflow, cluster,
 * election order.
 */
package net.galsatec.libs.workflow.core.configuration

import net.galsatec.libs.election.ConfigurationMerge

class WorkflowConfigurationMerge extends ConfigurationMerge {
  override val filenames: Seq[String] = Seq("application.workflow.conf", "application.cluster.conf", "application.election.conf")
}
