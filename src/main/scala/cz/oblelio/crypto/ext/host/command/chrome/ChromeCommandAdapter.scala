package cz.oblelio.crypto.ext.host.command.chrome

import cz.oblelio.crypto.ext.host.command.Reply.ReplyId
import cz.oblelio.crypto.ext.host.command.{Command, CommandAdapter, ErrorReply, Quit, Reply}
import cz.oblelio.crypto.ext.host.{AppEnv, MainProcessor}
import zio.*
import zio.json.*
import zio.stream.*

class ChromeCommandAdapter[FR](fallback: MainProcessor[FR]) extends MainProcessor[AppEnv & FR] {

  def commandIn(in: ZStream[Any, Throwable, Byte]): ZStream[Any, Throwable, Either[String, Command]] =
    ChromeEncoding.inTransducer(in)
    .map(_.fromJson[Command])

  def replyOut[T](out: ZSink[Any, Throwable, Byte, Byte, T]): ZSink[Any, Throwable, Reply, Byte, T] =
    val channel =
      out.contramapChunks[String](_.flatMap(ChromeEncoding.encodeMessage))
    // Replies are turned into JSON first, then each string is encoded into bytes.
    channel.contramapChunks[Reply](_.map(_.toJson))

  def handleCommandInput(outQ: Queue[Reply])(input: Either[String, Command]): URIO[AppEnv, Unit] =
    input match {
      case Left(error) =>
        // Unreadable input has no command id, so "_" is used.
        outQ.offer(ErrorReply(ReplyId("_"), "Nečitelný příkaz: " + error, ErrorReply.Code.InvalidInput)).unit
      case Right(c: Command) =>
        for {
          // resurrect turns defects into failures, so any error becomes a failed reply instead of
          // killing the fiber.
          reply <- CommandAdapter.processCommand(c).resurrect.catchAll(t => ZIO.succeed(Reply.failed(c, t)))
          _ <- outQ.offer(reply)
          _ <- c match {
            // Shutting down outQ ends the reply stream and with it processCommands.
            case _: Quit => shutdownWhenTaken(outQ)
            case _       => ZIO.unit
          }
        } yield ()
    }

  /** Shuts outQ down once the replies already queued have been taken, so none of them is lost. */
  private def shutdownWhenTaken(outQ: Queue[Reply]): UIO[Unit] =
    (ZIO.yieldNow *> outQ.isEmpty).repeatUntil(identity) *> outQ.shutdown

  def processCommands[T](in: ZStream[Any, Throwable, Either[String, Command]],
                         out: ZSink[Any, Throwable, Reply, Byte, T],
                         outQ: Queue[Reply]): URIO[AppEnv, T] =
    (for {
      // Each command runs in its own fiber, so replies may leave in a different order than
      // commands arrived. When input ends and the commands read have been answered and their
      // replies taken, the queue is shut down, which ends the output stream.
      _ <- in.mapZIOParUnordered(Int.MaxValue)(handleCommandInput(outQ)).runDrain
        .flatMap(_ => shutdownWhenTaken(outQ)).fork
      result <- ZStream.fromQueue(outQ).run(out)
    } yield result).orDie
    
  override def runArgs(args: Chunk[String]): URIO[AppEnv & FR, Unit] = 
    // With no args, or a first arg starting with "chrome-extension", the host serves messages on
    // stdin/stdout; any other args go to the fallback.
    if args.isEmpty || args.head.startsWith("chrome-extension")
    then for {
      outQ <- Queue.unbounded[Reply]
      _ <- processCommands(commandIn(ZStream.fromInputStream(java.lang.System.in)),
          replyOut(ZSink.fromOutputStream(java.lang.System.out)),
          outQ)
    } yield ()
    else fallback.runArgs(args)

  
}
