/*
 * Derives a 16-character temporary password from the machine's network hardware, exposed through a
 * layer behind a trait so another provider can be swapped in.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.Password
import zio.{UIO, ULayer, ZIO, ZLayer}

import scala.jdk.CollectionConverters.*

trait JceTempPasswordProvider {
  def getTempPassword() : UIO[Password]
}

object NetworkAddressTempPasswordProvider extends JceTempPasswordProvider {
  val layer : ULayer[JceTempPasswordProvider] = ZLayer.succeed(NetworkAddressTempPasswordProvider)
  
  // the random generator is seeded from the first hardware address, so the password is stable per machine
  override def getTempPassword() : UIO[Password] =
    // Takes the interface with the alphabetically first name among those with a hardware address;
    // if none exist or the lookup throws, fixed bytes are used instead, and the seed is the sum of
    // the signed byte values.
    ZIO.attempt(
      java.net.NetworkInterface.getNetworkInterfaces.asScala.toList
        .filter(_.getHardwareAddress != null)
        .sortBy(_.getName)
        .head
        .getHardwareAddress
    )
      .orElseSucceed("no usable info foudnd".getBytes)
      .flatMap(hw => zio.Random.setSeed(hw.map(_.toLong).sum))
      .flatMap(_ => zio.Random.nextString(16))
      .map(Password.apply)
}
