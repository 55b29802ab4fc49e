/*
 * Converts between strings and length-prefixed byte frames, both ways. encodeMessage builds a
 * single frame, and outTransducer turns every string in a chunk into a frame. inTransducer runs a
 * small state machine kept in a Ref, so frames split across chunks are put back together. It emits
 * each finished string once its last byte arrives.
 */
package cz.oblelio.crypto.ext.host.command.chrome

import zio.stream.ZPipeline
import zio.{Chunk, Ref, ZIO}

import java.nio.{ByteBuffer, ByteOrder}

object ChromeEncoding {

  // Native messaging frame: 4-byte length in native byte order followed by the UTF-8 payload
  def encodeMessage(str: String): Array[Byte] = {
    val bytes = str.getBytes("UTF-8")
    val buffer = ByteBuffer.allocate(4)
    // For "hi" this gives four length bytes holding 2, then the two payload bytes, six bytes in
    // all.
    val length = buffer.order(ByteOrder.nativeOrder()).putInt(bytes.length).array()
    length ++ bytes
  }

  def outTransducer: ZPipeline[Any, Throwable, String, Byte] = {
    ZPipeline.mapChunks[String, Byte](a => a.flatMap(s => encodeMessage(s)))
  }

  def inTransducer: ZPipeline[Any, Throwable, Byte, String ] = {

    // acc holds strings decoded but not yet emitted; next eats some input and returns the unread
    // rest; empty clears acc but keeps partial progress.
    sealed trait State {
      val acc: Chunk[String]
      def empty: State
      def next(i: Chunk[Byte]): (State, Chunk[Byte])
    }

    case class WaitingForMessage(acc: Chunk[String]) extends State {
      def next(i: Chunk[Byte]): (State, Chunk[Byte]) = {
        // A chunk of only 3 bytes goes to ReadingLength, which waits for the fourth.
        if (i.size >= 4) {
          val (length, rest) = i.splitAt(4)
          ReadingValue(length, acc) -> rest
        } else {
          ReadingLength(i, acc) -> Chunk.empty
        }
      }

      def empty: State = WaitingForMessage(Chunk.empty)
    }

    case class ReadingLength(length: Chunk[Byte], override val acc: Chunk[String]) extends State {
      override def next(i: Chunk[Byte]): (State, Chunk[Byte]) = {
        if (i.size >= 4 - length.length) {
          val (l, rest) = i.splitAt(4 - length.length)
          ReadingValue(length ++ l, acc) -> rest
        } else {
          ReadingLength(length ++ i, acc) -> Chunk.empty
        }
      }

      override def empty: State = ReadingLength(length, Chunk.empty)
    }

    case class ReadingValue(length: Int, message: Chunk[Byte], override val acc: Chunk[String]) extends State {
      override def next(i: Chunk[Byte]): (State, Chunk[Byte]) = {
        // For length 5 with 2 bytes held and a 10-byte chunk, 3 bytes finish the message and 7 are
        // left for the next frame.
        if (i.size >= length - message.size) {
          val (l, rest) = i.splitAt(length - message.size)
          val text = new String((message ++ l).toArray, "UTF-8")
          WaitingForMessage(acc :+ text) -> rest
        } else {
          ReadingValue(length, message ++ i, acc) -> Chunk.empty
        }
      }

      override def empty: State = ReadingValue(length, message, Chunk.empty)
    }

    object ReadingValue {
      def apply(length: Chunk[Byte], acc: Chunk[String]): ReadingValue = {
        // Reads the prefix in native byte order, matching encodeMessage.
        ReadingValue(ByteBuffer.wrap(length.toArray).order(ByteOrder.nativeOrder()).getInt, Chunk.empty, acc)
      }
    }

    ZPipeline.fromPush {
      Ref.make[State](WaitingForMessage(Chunk.empty)).map { buffer =>
        (p: Option[Chunk[Byte]]) =>
          (p match {
            // At end of input only finished strings are emitted; an unfinished frame yields
            // nothing.
            case None => buffer.modify(x => x.acc -> x.empty)
            case Some(bytes) =>
              buffer.modify { state =>
                def read(state: State, bytes: Chunk[Byte]): State = {
                  if (bytes.isEmpty) {
                    state
                  } else {
                    val (nextState, leftover) = state.next(bytes)
                    read(nextState, leftover)
                  }
                }

                val newState = read(state, bytes)
                // Resetting acc stops strings from being emitted twice on later pushes.
                newState.acc -> newState.empty
              }
          }).tap(_ => buffer.get.map(s => ZIO.logError(s.toString)))
      }
    }
  }
}
