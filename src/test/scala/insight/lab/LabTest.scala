/*
 * Tests the lab-assignment route end to end by running ExampleServer.route in memory, and checks
 * Lab and Experiment directly. The companion object holds one shared actor system and a visit
 * helper that sends a request with an optional "lab" cookie. Visit waits up to five seconds and
 * returns the TestExp bucket from the JSON body with any Set-Cookie value. The actor system is
 * terminated once, after all tests.
 */
package insight.lab

import akka.actor.ActorSystem
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.headers.{ `Set-Cookie`, Cookie, HttpCookie }
import akka.http.scaladsl.server.Route
import org.junit.Assert._
import org.junit.{ AfterClass, Test }
import scala.concurrent.Await
import scala.concurrent.duration._
import spray.json._
import spray.json.DefaultJsonProtocol._

object LabTest {
  implicit val system: ActorSystem = ActorSystem("lab-test")
  /**
   * Route.toFunction turns the route into a request-to-future function, so no port is bound.
   */
  val app = Route.toFunction(ExampleServer.route)
  val Exp = Experiments.TestExp.id
  val Version = s"version=${Experiments.ActiveVersion}"

  /** Returns the bucket in the body and the cookie set, if any. */
  def visit(query: String, cookie: String = null): (String, Option[HttpCookie]) = {
    val request = HttpRequest(uri = "http://example.com/" + query)
    // A null cookie sends no Cookie header, which models a first-time visitor.
    val response = Await.result(app(Option(cookie).fold(request)(c ⇒ request.addHeader(Cookie("lab", c)))), 5.seconds)
    val body = Await.result(response.entity.toStrict(5.seconds), 5.seconds).data.utf8String.parseJson
    val bucket = body.asJsObject.fields("buckets").asJsObject.fields(Exp).convertTo[String]
    (bucket, response.header[`Set-Cookie`].map(_.cookie))
  }

  @AfterClass def stop(): Unit = system.terminate()
}

class LabTest {
  import LabTest._

  @Test def newVisitorGetsCookie(): Unit = {
    // If no cookie comes back, this pattern throws a MatchError, so the test also requires one.
    val (bucket, Some(cookie)) = visit("")
    assertEquals("lab", cookie.name)
    assertEquals(Some(".example.com"), cookie.domain)
    assertEquals(Some("/"), cookie.path)
    assertEquals(Lab(Experiments.ActiveVersion, Map(Exp → bucket)), Lab(cookie))
    assertTrue(cookie.value.contains(Version))
  }

  @Test def returningVisitorKeepsBucket(): Unit =
    assertEquals(("A", None), visit("", s"$Exp=A&$Version"))

  @Test def staleCookieIsReplaced(): Unit = {
    // An older version such as 1, or a cookie with a version but no buckets, both lead to a new
    // cookie.
    assertTrue(visit("", s"$Exp=A&version=1")._2.isDefined)
    assertTrue(visit("", Version)._2.isDefined)
  }

  @Test def overridesApplyToOneRequest(): Unit = {
    val visits = (1 to 20).map(_ ⇒ visit(s"?$Exp=B"))
    assertEquals(Set("B"), visits.map(_._1).toSet)
    // The body always shows the query override B, but the stored cookies are expected to differ
    // from it.
    assertNotEquals(Set("B"), visits.map(v ⇒ Lab(v._2.get).buckets(Exp)).toSet)
    assertEquals(("B", None), visit(s"?$Exp=B", s"$Exp=A&$Version"))
    // The query value Z and the unrelated parameter leave the cookie's A in place.
    assertEquals(("A", None), visit(s"?$Exp=Z&other=B", s"$Exp=A&$Version"))
  }

  @Test def readsCookie(): Unit = {
    assertEquals(Lab(7, Map(Exp → "A")), Lab(HttpCookie("lab", s"$Exp=A&old=B&version=7")))
    // A version that does not parse, or no version at all, reads as -1.
    assertEquals(-1, Lab(HttpCookie("lab", "version=x")).version)
    assertEquals(-1, Lab(HttpCookie("lab", s"$Exp=A")).version)
  }

  @Test def answersBucketQuestions(): Unit = {
    val lab = Lab(1, Map(Exp → "A"))
    assertTrue(lab.on(Exp, "A"))
    assertFalse(lab.on(Exp, "B"))
    assertEquals(Some("A"), lab.bucket(Exp))
    assertEquals(Map(Exp → ("A", true)), lab.view)
    assertTrue(lab.isComplete)
    assertFalse(Lab(1, Map.empty).isComplete)
  }

  @Test def exportsJson(): Unit =
    assertEquals(s"""{"version":1,"buckets":{"$Exp":"A"},"dimensions":{"dimension1":"A"}}""".parseJson,
      Lab(1, Map(Exp → "A")).toJson)

  @Test def experimentSplitsByShare(): Unit = {
    val exp = Experiments.TestExp
    assertEquals(Seq(Bucket("control", 0, 0.34), Bucket("A", 0.34, 0.67), Bucket("B", 0.67, 1)), exp.buckets)
    assertTrue(Set("control", "A", "B").contains(exp.assign().id))
    // An experiment with no buckets cannot assign anything, so assign throws.
    val e = assertThrows(classOf[RuntimeException], () ⇒ Experiment("none", 2, Nil).assign())
    assertTrue(e.getMessage.startsWith("No bucket found for experiment none"))
  }
}
