// Stand-in for the cluster library's BasicLoadBalancerType (not served by any registry).
package net.galsatec.libs.cluster.balancing

import com.typesafe.config.Config
import net.galsatec.libs.cluster.messages.{ClusterInstance, InstanceType, LoadBalancerType}

import scala.util.Try

/**
  * A fixed quantity of instances, counted per instance type.
  */
@SerialVersionUID(0L)
case class BasicLoadBalancerType(quantity: Int, instanceType: InstanceType) extends LoadBalancerType

object BasicLoadBalancerType {
  val CONFIGURATION_KEY = "basic"

  /**
    * Reads the balancer keys of a step (its "quantity"); one instance per cluster by default.
    */
  def loadFromConfig(config: Config): BasicLoadBalancerType =
    BasicLoadBalancerType(Try(config.getInt("quantity")).getOrElse(1), ClusterInstance)
}
