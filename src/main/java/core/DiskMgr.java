package core;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import util.FileId;

/**
 * The media directory: each media is stored under its URL-encoded URL, with ".part" until it is
 * complete.
 */
public class DiskMgr {
  /** Ending of a media file that is not complete yet. */
  static final String PART = ".part";

  private final File dir;

  /**
   * @param configuration gives media_directory, which is made when missing
   */
  public DiskMgr(Configuration configuration) {
    dir = new File(configuration.getString(Configuration.MEDIA_DIRECTORY));
    dir.mkdirs();
  }

  /**
   * @param url a media URL
   * @return its complete file (which may not exist)
   */
  File getFile(String url) {
    return new File(dir, URLEncoder.encode(url, StandardCharsets.UTF_8));
  }

  /**
   * @return the ids of the complete media files
   */
  public FileId[] getPreloaded() {
    Vector<FileId> ids = new Vector<FileId>();
    String[] names = dir.list();
    if (names != null)
      for (String name : names)
        if (!name.endsWith(PART))
          ids.add(new FileId(URLDecoder.decode(name, StandardCharsets.UTF_8)));
    return ids.toArray(new FileId[0]);
  }
}
