package cz.oblelio.crypto.ext.host

import zio.*

trait MainProcessor[R] {

  /** Run action specified by cli args */
  def runArgs(args: Chunk[String]): URIO[R, Unit]

}
