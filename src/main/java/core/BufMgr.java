package core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The pieces of one media: piece i is bytes [i*P, (i+1)*P) with P = piece_size MiB, kept in the
 * media's file of the DiskMgr, which loses its ".part" when every piece is held.
 */
public class BufMgr {
  private final long pieceSize;
  private String url;
  private long length;
  private String type;
  private boolean[] held;
  private File complete;
  private File part;
  private RandomAccessFile file;

  /**
   * @param configuration gives piece_size
   */
  BufMgr(Configuration configuration) {
    pieceSize = configuration.getInteger(Configuration.PIECE_SIZE) * 1024L * 1024L;
  }

  /** @return whether the media's URL, length and type are known */
  public synchronized boolean isReady() {
    return held != null;
  }

  /**
   * Sets what the media is; a complete file of it in the media directory holds every piece.
   * @param url the media's URL
   * @param length its length in bytes
   * @param type its type
   * @param diskMgr the media directory
   */
  public synchronized void setMeta(String url, long length, String type, DiskMgr diskMgr) {
    this.url = url;
    this.length = length;
    this.type = type;
    complete = diskMgr.getFile(url);
    part = new File(complete.getPath() + DiskMgr.PART);
    boolean[] pieces = new boolean[(int) ((length + pieceSize - 1) / pieceSize)];
    try {
      if (complete.exists())
        Arrays.fill(pieces, true);
      else
        file = new RandomAccessFile(part, "rw");
      held = pieces;
    } catch (IOException e) {
      throw new IllegalStateException("Unable to open " + part, e);
    }
    notifyAll();
  }

  /** @return the media's URL */
  public synchronized String getURL() {
    return url;
  }

  /** @return the media's length in bytes */
  synchronized long getLength() {
    return length;
  }

  /** @return the media's type */
  synchronized String getContentType() {
    return type;
  }

  /** @return the number of pieces */
  public synchronized int getNumberPieces() {
    return held.length;
  }

  /** @return the bytes in piece i */
  synchronized int pieceLength(int i) {
    return (int) Math.min(pieceSize, length - i * pieceSize);
  }

  /** @return the first missing piece, -1 when complete */
  public synchronized int nextNeededNumber() {
    for (int i = 0; i < held.length; i++)
      if (!held[i])
        return i;
    return -1;
  }

  /**
   * Stores a piece; the last one makes the file complete.
   */
  synchronized void putPiece(int i, byte[] data) throws IOException {
    if (held[i])
      return;
    file.seek(i * pieceSize);
    file.write(data);
    held[i] = true;
    if (nextNeededNumber() == -1) {
      file.close();
      file = null;
      if (!part.renameTo(complete))
        throw new IOException("Unable to rename " + part);
    }
    notifyAll();
  }

  /**
   * @return piece i, or null when it is not held
   */
  synchronized byte[] getPiece(int i) throws IOException {
    if (held == null || i < 0 || i >= held.length || !held[i])
      return null;
    byte[] data = new byte[pieceLength(i)];
    RandomAccessFile in = file != null ? file : new RandomAccessFile(complete, "r");
    try {
      in.seek(i * pieceSize);
      in.readFully(data);
    } finally {
      if (in != file)
        in.close();
    }
    return data;
  }

  /**
   * Waits until the meta is set.
   * @return whether it was within the timeout
   */
  synchronized boolean waitReady(long timeoutMs) throws InterruptedException {
    return waitFor(this::isReady, timeoutMs);
  }

  /**
   * Waits for piece i.
   * @return the piece, or null when it did not arrive within the timeout
   */
  synchronized byte[] waitPiece(int i, long timeoutMs) throws InterruptedException, IOException {
    waitFor(() -> held[i], timeoutMs);
    return getPiece(i);
  }

  private boolean waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end)
      wait(Math.max(1, end - System.currentTimeMillis()));
    return done.getAsBoolean();
  }
}
