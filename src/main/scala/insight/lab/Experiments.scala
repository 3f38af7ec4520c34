package insight.lab

/**
 * Experiments store.
 *
 */
object Experiments {

  // test experiment
  val TestExp = Experiment("cancer_landing-09.16", 1, Seq(
    BucketConfig("control", 0.34),
    BucketConfig("A", 0.33),
    BucketConfig("B", 0.33)
  ))

  /**
   * List of active experiments
   */
  val Active: Seq[Experiment] = Seq(TestExp)
  /**
   * Helper map of active experiments by id
   */
  val ActiveMap = Active.map(e => e.id -> e).toMap
  /**
   * Ids of active experiments, for membership checks when the experiment itself is not needed.
   */
  val ActiveIds = Active.map(_.id).toSet

  // runtime version of active experiment collection
  val ActiveVersion = Active.hashCode()
}
