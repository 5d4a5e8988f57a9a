package net.galsatec.libs.workflow.core

/**
  * Identifies a workflow instance running on a given host.
  */
case class RemoteWorkflowInstance(hostname: String, id: String) {
  /**
    * We do not consider the id of the instance for now, only the hostname is compared.
    */
  override def equals(that: Any): Boolean = {
    that match {
      case that: RemoteWorkflowInstance => that.canEqual(this) && this.hostname == that.hostname
      case _ => false
    }
  }

  /**
   * equals compares the hostnames, so instances on one hostname are equal whatever their ids.
   */
  override def hashCode(): Int = {
    hostname.hashCode
  }
}
