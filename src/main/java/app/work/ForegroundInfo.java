/*
 * Immutable value that pairs a notification id, a Notification and a foreground service type, with
 * equality and hashing over all three.
 */
package app.work;

import android.app.Notification;

public final class ForegroundInfo
{
   private final int mForegroundServiceType;
   private final int mNotificationId;
   private final Notification mNotification;

   /**
    * Uses 0 as the foreground service type.
    */
   public ForegroundInfo(int notificationId, Notification notification) {
      this(notificationId, notification, 0);
   }

   public int getNotificationId() {
      return mNotificationId;
   }

   public Notification getNotification() {
      return mNotification;
   }

   public int getForegroundServiceType() {
      return mForegroundServiceType;
   }

   /**
    * Equal only when the other object is a ForegroundInfo with the same id and service type and an
    * equal notification.
    */
   public boolean equals(Object other)
   {
       boolean bool = false;
       if(this == other)
           bool = true;
       else
       if(other != null && ForegroundInfo.class == other.getClass())
       {
           ForegroundInfo foregroundinfo = (ForegroundInfo)other;
           if(mNotificationId == foregroundinfo.mNotificationId)
           {
               if(mForegroundServiceType != foregroundinfo.mForegroundServiceType)
                   bool = false;
               else
               if(!mNotification.equals(foregroundinfo.mNotification))
                   bool = false;
               else
                   bool = true;
           }
       }

       return bool;
   }

   public int hashCode()
   {
      // Example: id 5 and type 2 give i = 157, so the hash is 4867 plus the notification's hash.
      int i = ((31 * mNotificationId) + mForegroundServiceType);
      return ((31 * i) + mNotification.hashCode());
   }

   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("ForegroundInfo{");
      sb.append("mNotificationId=");
      sb.append(mNotificationId);
      sb.append(", mForegroundServiceType=");
      sb.append(mForegroundServiceType);
      sb.append(", mNotification=");
      sb.append(mNotification);
      sb.append('}');
      return sb.toString();
   }

   public ForegroundInfo(int notificationId, Notification notification, int foregroundServiceType)
   {
      mNotificationId = notificationId;
      mNotification = notification;
      mForegroundServiceType = foregroundServiceType;
   }
}
