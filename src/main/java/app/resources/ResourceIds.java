/*
 * Holds four fixed int identifiers, assigned once in a static initializer and not changed
 * afterwards.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int android_voice_enabled;

    public static final int share_subject;

    public static final int shiled_lack_permission_message;

    public static final int shiled_lack_perms_title;

   static {

       android_voice_enabled = 2131886086;

       share_subject = 2131886664;

       shiled_lack_permission_message = 2131886676;

       shiled_lack_perms_title = 2131886677;
   }

}
