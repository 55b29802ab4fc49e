/*
 * Writes an error naming the first argument to stderr; write failures become defects.
 */
package cz.oblelio.crypto.ext.host

import zio.{Chunk, Console, URIO}

object FailProcessor extends MainProcessor[Any] {

  override def runArgs(args: Chunk[String]): URIO[Any, Unit] =
    Console.printLineError(f"neznámý příkaz ${args.head}").orDie

}
