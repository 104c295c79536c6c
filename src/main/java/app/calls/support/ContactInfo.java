package app.calls.support;

/**
 * Read-only contact data; ContactInfoImpl returns its name as the display name.
 */
public interface ContactInfo {

  /**
   * Returns a readable name for display in simple UI, where additional
   * information not required.
   */
  public String getDisplayName();

  public String getKey();

  public long getId();

  public String getName();

  public String getPhoneNumber();
}
