package insight.lab

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import akka.http.scaladsl.server.Directives._

/**
 * Example web app that mounts the Lab.assign directive; port from the first argument, 8080 by default.
 */
object ExampleServer {
  val route = parameterMap { params ⇒ Lab.assign(params) { lab ⇒ complete(lab.toJson) } }

  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("lab-example")
    val port = args.headOption.fold(8080)(_.toInt)
    Http().newServerAt("127.0.0.1", port).bind(route)
    println(s"Listening on http://127.0.0.1:$port/")
  }
}
