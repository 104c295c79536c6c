/*
 * Holds a contact's key, id, name and phone number as a plain value object; the display name is
 * simply the name.
 */
package app.calls.support;

public class ContactInfoImpl implements ContactInfo {
  private String key;
  private long contactId;
  private String name;
  private String phoneNumber;
  
  public ContactInfoImpl(){
    key = "";
    contactId = 0;
    name = "";
    phoneNumber = "";
  }
  
  @Override
  public String getDisplayName() {
    return getName();
  }

  @Override
  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public long getId() {
    return contactId;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getPhoneNumber() {
    return phoneNumber;
  }

  /**
   * Unlike the no-argument constructor, which sets every string to "", this one leaves phoneNumber
   * null.
   */
  public ContactInfoImpl(String key, long contactId, String name){
    this.key = key;
    this.contactId = contactId;
    this.name = name;
  }
}
