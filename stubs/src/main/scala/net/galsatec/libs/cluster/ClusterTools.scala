// Stand-in for the cluster library's ClusterTools (not served by any registry).
package net.galsatec.libs.cluster

import java.io.{PrintWriter, StringWriter}

import akka.actor.ActorRef

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
  * Helpers on futures and actors shared by the cluster library's users.
  */
object ClusterTools {
  /**
    * Runs f on each element, one after the other, each outcome kept as a Try.
    */
  def foldFutures[A, B](elements: Iterator[A], f: A => Future[B])(implicit ec: ExecutionContext): Future[Seq[Try[B]]] =
    elements.foldLeft(Future.successful(Vector.empty[Try[B]])) { (done, element) =>
      done.flatMap(results => futureToFutureTry(Future.fromTry(Try(f(element))).flatten).map(results :+ _))
    }

  def futureToFutureTry[T](future: Future[T])(implicit ec: ExecutionContext): Future[Try[T]] =
    future.map(Success(_): Try[T]).recover { case t => Failure(t) }

  /**
    * Both actors live in the same actor system, hence the same JVM.
    */
  def actorsFromSameJVM(first: ActorRef, second: ActorRef): Boolean = first.path.address == second.path.address

  def formatStacktrace(throwable: Throwable): String = {
    val writer = new StringWriter()
    throwable.printStackTrace(new PrintWriter(writer))
    writer.toString
  }
}
