package util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Id of a media: the MD5 digest of its URL.
 */
public class FileId implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The all-zero id of messages about no media.
   */
  public static final FileId nullMedia = new FileId();

  private final byte[] id;

  /**
   * The all-zero id.
   */
  public FileId() {
    id = new byte[16];
  }

  /**
   * The id of the media at the given URL.
   * @param url the media URL
   */
  public FileId(String url) {
    try {
      id = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FileId && Arrays.equals(id, ((FileId) o).id);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(id);
  }

  /**
   * @return the id in hexadecimal
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (byte b : id)
      sb.append(String.format("%02x", b));
    return sb.toString();
  }
}
