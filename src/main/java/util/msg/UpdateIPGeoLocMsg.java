package util.msg;

import util.FileId;
import util.Peer;

/**
 * A peer tells its tracker where it is.
 */
public class UpdateIPGeoLocMsg extends Msg {
  private static final long serialVersionUID = 1L;

  private final String city;
  private final String region;
  private final String country;
  private final float latitude;
  private final float longitude;

  /**
   * @param peer the sender
   * @param media the media (none)
   * @param city the city
   * @param region the region, 2 characters
   * @param country the country, 2 characters
   * @param latitude the latitude
   * @param longitude the longitude
   */
  public UpdateIPGeoLocMsg(Peer peer, FileId media, String city, String region, String country,
                           float latitude, float longitude) {
    super(peer, media);
    this.city = city;
    this.region = region;
    this.country = country;
    this.latitude = latitude;
    this.longitude = longitude;
  }

  /** @return the city */
  public String getCity() {
    return city;
  }

  /** @return the region */
  public String getRegion() {
    return region;
  }

  /** @return the country */
  public String getCountry() {
    return country;
  }
}
