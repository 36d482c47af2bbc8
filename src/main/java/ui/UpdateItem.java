package ui;

/**
 * One version of the update list.
 */
public class UpdateItem {
  private static final String RUNNING = UpdateItem.class.getPackage().getImplementationVersion();
  int version;
  String name;
  String description;
  String url;

  /**
   * @param version the version number
   * @param name its name
   * @param description what it brings
   * @param url where its jar is downloaded from
   */
  public UpdateItem(int version, String name, String description, String url) {
    this.version = version;
    this.name = name;
    this.description = description;
    this.url = url;
  }

  /**
   * @return the version of the running jar, 0 when not run from a jar
   */
  private static int running() {
    return RUNNING == null ? 0 : Integer.parseInt(RUNNING);
  }

  /**
   * @return whether this version is older than the running one
   */
  public boolean isOlder() {
    return version < running();
  }

  /**
   * @return whether this version is the running one
   */
  public boolean same() {
    return version == running();
  }
}
