package com.solrefen.primus.jce.file;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Pipes input stream with additional non-blocking reading failures checks.
 *
 */
public class PipedInputStreamWithFutures extends PipedInputStream implements ExceptionProvider {
  /**
   * The size of the pipe's circular input buffer.
   */
  public static final int UNDERLYING_DEFAULT_PIPE_SIZE = 1024;
  /**
   * Pending output futures; the pipe can encounter exceptions from parallel futures
   * which may cause blocking.
   */
  private final Queue<Future<?>> futures = new ConcurrentLinkedQueue<>();

  /**
   * Constructs a PipedInputStream so that it is connected to the piped output stream src and uses the given pipe size.
   *
   * @param src The connecting piped output stream.
   * @param pipeSize The size of the pipe's buffer.
   * @throws IOException if an I/O error occurs.
   */
  public PipedInputStreamWithFutures(final PipedOutputStream src, final int pipeSize) throws IOException {
    // This also connects the pipe to src. The pipe size must be positive, as PipedInputStream
    // requires.
    super(src, pipeSize);
  }

  /**
   * Add a pending future operation.
   *
   * @param future The future for the pending operation which may fail and block the pipe reader forever.
   */
  public void addFuture(final Future<?> future) {
    // Futures are never removed, so every completed future is checked again on each later check.
    boolean ok = this.futures.add(future);
    if (!ok) {
      throw new IllegalStateException("adding pipe future failed");
    }
  }

  /**
   * Checks for pending exceptions.
   *
   * @throws ExecutionException if the output function had an exception.
   * @throws InterruptedException if the output function was interrupted.
   */
  public void checkForExceptions() throws ExecutionException, InterruptedException {
    // The iteration is weakly consistent, so futures added concurrently may or may not be seen.
    // Only finished futures are checked, so get does not block; it rethrows the task's failure, or
    // CancellationException for a cancelled task.
    for (Future<?> f : futures) {
      if (f.isDone()) {
        f.get();
      }
    }
  }

  /**
   * Checks for pending exceptions.
   *
   * @throws IOException on any exception.
   */
  private void checkForExceptions2() throws IOException {
    try {
      checkForExceptions();
    } catch (ExecutionException | InterruptedException e) {
      throw new IOException(e);
    }
  }

  /**
   * Checks for pending exceptions.
   *
   * @throws RuntimeException on any exception.
   */
  private void checkForExceptions3() {
    try {
      checkForExceptions();
    } catch (ExecutionException | InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads and returns the next byte from the pipe, with first checking for exceptions.
   *
   * @throws IOException if the pipe is broken or an exception from the future occurred
   */
  @Override
  public int read() throws IOException {
    // The check runs before super.read can block, so a writer that has already failed is reported
    // instead of leaving the reader waiting. A writer that fails after the read has started
    // blocking is not seen here.
    checkForExceptions2();
    return super.read();
  }

  @Override
  public void checkExceptions() {
    // checkExceptions declares no checked exceptions, so failures are wrapped in a
    // RuntimeException.
    checkForExceptions3();
  }

}
