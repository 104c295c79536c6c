package model;

import android.graphics.Bitmap;

/**
 * One phone contact of DeviceContactsActivity; the photo stays null when the contact has none.
 */
public class DeviceContact {
    private long contactId;
    private String displayName = "";
    private String number = "";
    private Bitmap photo;

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
