/*
 * Gives each request a bucket for every active experiment and keeps those choices in a cookie,
 * written as a query string with an extra version key. The assign directive reuses the cookie only
 * when it covers every active experiment and carries the active version. Otherwise it draws fresh
 * buckets and sets a new cookie. Request parameters then override buckets for this request only.
 */
package insight.lab

import spray.json._
import scala.util.Try
import akka.http.scaladsl.server.{ Directive, Directives, Directive1, RequestContext }
import akka.http.scaladsl.model.DateTime
import akka.http.scaladsl.model.Uri.Query
import akka.http.scaladsl.model.headers.HttpCookie

object Lab extends Directives {
  val CookieName = "lab"
  val Version = "version"

  def assign(params: Map[String, String]): Directive1[Lab] =
    Directive[Tuple1[Lab]] { inner ⇒
      ctx ⇒
        val assignments = ctx.request.cookies
          .find(_.name == CookieName)
          .map(c ⇒ Lab(c.toCookie))
          .filter(a ⇒ a.isComplete && a.version == Experiments.ActiveVersion)

        val route = assignments match {
          case Some(a) ⇒
            inner(Tuple1(a.withOverrides(params)))
          case None ⇒
            val buckets = Experiments.Active.map(exp ⇒ exp.id → exp.assign().id).toMap
            val a = Lab(Experiments.ActiveVersion, buckets)
            // The cookie is built from the lab before overrides, so overrides are never saved.
            setCookie(mkCookie(a, ctx)) { inner(Tuple1(a.withOverrides(params))) }
        }
        route(ctx)

    }

  private def mkCookie(a: Lab, ctx: RequestContext): HttpCookie =
    HttpCookie(
      name = CookieName,
      value = Query(a.buckets ++ Map(Version → a.version.toString)).toString,
      expires = Some(DateTime.MaxValue),
      domain = Some("." + ctx.request.uri.authority.host),
      path = Some("/"))

  def apply(cookie: HttpCookie): Lab = {
    val query = Query(cookie.value)

    //parse the version
    val version = for {
      vStr ← query.get(Version)
      vInt ← Try(Integer.parseInt(vStr)).toOption
    } yield vInt

    //parse the buckets, ensure all are active experiments
    val buckets = query.toMap.filter { case (k, v) ⇒ Experiments.ActiveIds.contains(k) }

    //craft lab
    Lab(version.getOrElse(-1), buckets)
  }

}

case class Lab(version: Int, buckets: Map[String, String]) {
  def on(exp: String, bucket: String): Boolean = buckets.get(exp).contains(bucket)
  def bucket(exp: String): Option[String] = buckets.get(exp)
  def withOverrides(overrides: Map[String, String]) = {
    // An override is kept only when its key is an active experiment and its value is one of that
    // experiment's bucket ids.
    val validOverrides = overrides.filter { case (k, v) ⇒ Experiments.ActiveMap.get(k).exists(_.buckets.map(_.id).toSet.contains(v)) }
    this.copy(buckets = this.buckets ++ validOverrides)
  }

  lazy val view: Map[String, (String, Boolean)] =
    buckets.mapValues(v ⇒ (v, true))

  def isComplete: Boolean =
    Experiments.ActiveIds.forall { id ⇒ this.buckets.contains(id) }

  def toJson: JsValue = {
    val dims = buckets map {
      case (id, bk) ⇒
        // Every bucket key must be an active experiment id, since ActiveMap(id) fails otherwise.
        val exp = Experiments.ActiveMap(id)
        val gaKey = s"dimension${exp.gaDimensionIndex}"
        gaKey → JsString(bk)
    }

    JsObject(
      "version" → JsNumber(version),
      "buckets" → JsObject(buckets.mapValues(JsString(_))),
      "dimensions" → JsObject(dims))
  }
}
