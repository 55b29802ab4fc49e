package cz.oblelio.crypto.ext.host.command

import scala.reflect.ClassTag

import magnolia1.*

object Command extends PlatformSpecific.X509CertificateCodecs:
  
  // Monadic sequencing: appends the value held in paramM to the array held in accM

  def constructMonadicAnonfun41[F[_], A](m: Monadic[F])(accM: F[Array[A]], paramM: F[A])(using ClassTag[A]): F[Array[A]] =
    // The accumulator is bound first and the parameter is mapped inside it, so values land in call
    // order. The ClassTag lets ++ build an Array[A], and each step copies acc.
    m.flatMap(accM) { (acc: Array[A]) =>
      (m.map(paramM) { (x: A) => acc ++ List(x) })
    }

  // Either sequencing: collects every error, or appends the value when both sides succeed
  def constructEitherAnonfun43[E, A](x1: Either[List[E], Array[A]], x2: Either[E, A])(using ClassTag[A]): Either[List[E], Array[A]] =
    (x1, x2) match
      // When both sides have failed, the new error goes after the ones already collected, so
      // errors keep argument order. For example, Left(List(e1)) with Left(e2) gives Left(List(e1,
      // e2)).
      case (Left(errs), Left(err)) => Left(errs ++ List(err))
      // Each append copies the whole array, so collecting n values this way costs about n squared
      // element copies.
      case (Right(acc), Right(param)) => Right(acc ++ Array(param))
      // This case must follow the two above, or a second error would be lost. Once the accumulator
      // has failed, a later successful value is ignored.
      case (errs @ Left(_), _) => errs
      // The first failure drops every value collected so far: Right(Array(1, 2)) with Left(e)
      // gives Left(List(e)).
      case (_, Left(err)) => Left(List(err))

  /**
   * Same steps as constructMonadicAnonfun41 above.
   */
  def constructMonadicAnonfun43[F[_], A](m: Monadic[F])(accM: F[Array[A]], paramM: F[A])(using ClassTag[A]): F[Array[A]] =
    m.flatMap(accM) { (acc: Array[A]) =>
      (m.map(paramM) { (x: A) => acc ++ List(x) })
    }

  def constructEitherAnonfun45[E, A](x1: Either[List[E], Array[A]], x2: Either[E, A])(using ClassTag[A]): Either[List[E], Array[A]] =
    (x1, x2) match
      case (Left(errs), Left(err)) => Left(errs ++ List(err))
      case (Right(acc), Right(param)) => Right(acc ++ Array(param))
      case (errs @ Left(_), _) => errs
      case (_, Left(err)) => Left(List(err))

  def constructMonadicAnonfun45[F[_], A](m: Monadic[F])(accM: F[Array[A]], paramM: F[A])(using ClassTag[A]): F[Array[A]] =
    m.flatMap(accM) { (acc: Array[A]) =>
      (m.map(paramM) { (x: A) => acc ++ List(x) })
    }

  def constructEitherAnonfun47[E, A](x1: Either[List[E], Array[A]], x2: Either[E, A])(using ClassTag[A]): Either[List[E], Array[A]] =
    (x1, x2) match
      case (Left(errs), Left(err)) => Left(errs ++ List(err))
      case (Right(acc), Right(param)) => Right(acc ++ Array(param))
      case (errs @ Left(_), _) => errs
      case (_, Left(err)) => Left(List(err))

  def constructMonadicAnonfun47[F[_], A](m: Monadic[F])(accM: F[Array[A]], paramM: F[A])(using ClassTag[A]): F[Array[A]] =
    m.flatMap(accM) { (acc: Array[A]) =>
      (m.map(paramM) { (x: A) => acc ++ List(x) })
    }

  def constructEitherAnonfun49[E, A](x1: Either[List[E], Array[A]], x2: Either[E, A])(using ClassTag[A]): Either[List[E], Array[A]] =
    (x1, x2) match
      case (Left(errs), Left(err)) => Left(errs ++ List(err))
      case (Right(acc), Right(param)) => Right(acc ++ Array(param))
      case (errs @ Left(_), _) => errs
      case (_, Left(err)) => Left(List(err))

  def constructMonadicAnonfun49[F[_], A](m: Monadic[F])(accM: F[Array[A]], paramM: F[A])(using ClassTag[A]): F[Array[A]] =
    m.flatMap(accM) { (acc: Array[A]) =>
      (m.map(paramM) { (x: A) => acc ++ List(x) })
    }

  def constructEitherAnonfun51[E, A](x1: Either[List[E], Array[A]], x2: Either[E, A])(using ClassTag[A]): Either[List[E], Array[A]] =
    (x1, x2) match
      case (Left(errs), Left(err)) => Left(errs ++ List(err))
      case (Right(acc), Right(param)) => Right(acc ++ Array(param))
      case (errs @ Left(_), _) => errs
      case (_, Left(err)) => Left(List(err))

  def constructMonadicAnonfun51[F[_], A](m: Monadic[F])(accM: F[Array[A]], paramM: F[A])(using ClassTag[A]): F[Array[A]] =
    m.flatMap(accM) { (acc: Array[A]) =>
      (m.map(paramM) { (x: A) => acc ++ List(x) })
    }

  def constructEitherAnonfun53[E, A](x1: Either[List[E], Array[A]], x2: Either[E, A])(using ClassTag[A]): Either[List[E], Array[A]] =
    (x1, x2) match
      case (Left(errs), Left(err)) => Left(errs ++ List(err))
      case (Right(acc), Right(param)) => Right(acc ++ Array(param))
      case (errs @ Left(_), _) => errs
      case (_, Left(err)) => Left(List(err))

  def constructMonadicAnonfun53[F[_], A](m: Monadic[F])(accM: F[Array[A]], paramM: F[A])(using ClassTag[A]): F[Array[A]] =
    m.flatMap(accM) { (acc: Array[A]) =>
      (m.map(paramM) { (x: A) => acc ++ List(x) })
    }

  def constructEitherAnonfun55[E, A](x1: Either[List[E], Array[A]], x2: Either[E, A])(using ClassTag[A]): Either[List[E], Array[A]] =
    (x1, x2) match
      case (Left(errs), Left(err)) => Left(errs ++ List(err))
      case (Right(acc), Right(param)) => Right(acc ++ Array(param))
      case (errs @ Left(_), _) => errs
      case (_, Left(err)) => Left(List(err))

  def constructMonadicAnonfun55[F[_], A](m: Monadic[F])(accM: F[Array[A]], paramM: F[A])(using ClassTag[A]): F[Array[A]] =
    m.flatMap(accM) { (acc: Array[A]) =>
      (m.map(paramM) { (x: A) => acc ++ List(x) })
    }
end Command
