package util;

import java.io.Serializable;
import java.util.UUID;

/**
 * Id of a peer in the network; a new one is random.
 */
public class PeerId implements Serializable {
  private static final long serialVersionUID = 1L;

  private final UUID id = UUID.randomUUID();

  @Override
  public String toString() {
    return id.toString();
  }
}
