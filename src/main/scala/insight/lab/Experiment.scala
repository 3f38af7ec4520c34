package insight.lab

/**
 * Experiment definition.
 *
 * @param id experiment id
 * @param gaDimensionIndex Google Analytics custom dimension index
 * @param configs bucket configurations
 */
case class Experiment(id: String, gaDimensionIndex: Int, configs: Seq[BucketConfig]) {
  val buckets = {
    // calculate bucket ranges
    configs.foldLeft((0d, Seq.empty[Bucket])) { case ((bottom, acc), config) =>
      // Shares stack into consecutive half-open ranges, e.g. 0.34, 0.33, 0.33 give [0, 0.34),
      // [0.34, 0.67), [0.67, 1).
      val top = bottom + config.share
      (top, acc :+ Bucket(config.id, bottom, top))
    }._2
  }

  // the randomization function
  def assign() = {
    val rand = util.Random.nextDouble()
    // If shares sum below 1, a draw past the last top throws.
    buckets.find(bucket => rand >= bucket.bottom && rand < bucket.top).getOrElse(
      throw new RuntimeException(f"No bucket found for experiment $id, rand = $rand"))
  }
}

case class BucketConfig(id: String, share: Double)
case class Bucket(id: String, bottom: Double, top: Double)
