/*
 * Holds one call recording's metadata, including its database id, file path and folder, lookup
 * key, date, durations, a numeric state and several type codes, and derives display values from
 * it. The name, date text and match list are computed lazily and cached on the instance.
 * resolveNameInto fills displayName and the duration fields once through ContactUtils,
 * getFormattedDate keeps its first result, and loadMatchingEntries keeps the list read from
 * CallDatabase. The toggle and changeState methods move state between integer codes that
 * isPlayable, isPaused and isCompleted test. Static helpers load scaled contact photos into a
 * process-wide cache and list a contact's phone numbers through the contacts provider.
 */
package com.solsalia.callrecordercore;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import app.calls.support.CallDateHeaders;
import app.calls.support.DisplayUtils;
import app.calls.support.ContactUtils;
import app.calls.support.PermissionUtils;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecordingEntry {
    /**
     * A two-level cache shared by every instance: the dp height used by loadContactPhoto maps to a
     * map from the number argument to its scaled Bitmap. No shown method removes entries.
     */
    private static Map bitmapCache = new HashMap();
    /**
     * Set only by setRanking; loadMatchingEntries passes it to the database query as 1 or 0.
     */
    private boolean isRanked = false;
    /**
     * Guards resolveNameInto so the contact lookup runs at most once per instance; markResolved
     * sets it without any lookup.
     */
    private boolean isResolved;
    /**
     * Null for entries built with the constructor that takes no Context. loadMatchingEntries and
     * the empty-key branch of resolveNameInto use this field, not a Context argument.
     */
    private Context context = null;
    private Date date;
    private Integer ranking = -1;
    private String displayName;
    private String lookupKey;
    private int id;
    private String title;
    private String path;
    private String label;
    private String formattedDuration;
    private int kind;
    private int nameType = 0;
    /**
     * Passed to ServiceUtil.formatDuration by getStatusText.
     */
    private int statusCode = -1;
    private String note = "";
    private String extraInfo = "";
    private String groupKey = null;
    private long durationMs;
    private int state;
    private String folder;
    private String lookupId;
    private int callDirection;
    private int sourceType = -1;
    private int typeCode = 0;
    /**
     * Result of loadMatchingEntries; null means it is not loaded yet.
     */
    private List cachedList;
    // -2 means not computed yet
    private long cachedDateKey = -2L;
    /**
     * Empty means not formatted yet. Once getFormattedDate stores non-empty text, every later call
     * returns it, whatever bAppendTime or Context is passed.
     */
    private String formattedDate = "";

    /**
     * Leaves formattedDuration null and durationMs 0 until resolveNameInto or the setters fill
     * them.
     */
    public RecordingEntry(Context context, int id, String title, String path, String lookupKey, long dateMillis, int kind, int nameType, int statusCode, String extraInfo, String groupKey, int state, String folder, String lookupId, int callDirection, int sourceType, int typeCode) {
        this.context = context;
        this.id = id;
        this.title = title;
        this.path = path;
        this.date = new Date(dateMillis);
        this.kind = kind;
        this.lookupKey = lookupKey;
        this.nameType = nameType;
        this.statusCode = statusCode;
        this.extraInfo = extraInfo;
        this.groupKey = groupKey;
        this.isResolved = false;
        this.state = state;
        this.folder = folder;
        this.lookupId = lookupId;
        this.label = "";
        this.callDirection = callDirection;
        this.sourceType = sourceType;
        this.typeCode = typeCode;
    }

    /**
     * Builds an entry with no Context and id -1, so equals falls back to lookupId and path. kind
     * is fixed at 1, and label stays null, while the other two constructors set it to an empty
     * string.
     */
    public RecordingEntry(String title, String path, String lookupKey, long dateMillis, int nameType, int statusCode, String extraInfo, String groupKey, int state, String folder, String lookupId, int callDirection, int sourceType, int typeCode) {
        this.id = -1;
        this.title = title;
        this.path = path;
        this.date = new Date(dateMillis);
        this.kind = 1;
        this.lookupKey = lookupKey;
        this.nameType = nameType;
        this.statusCode = statusCode;
        this.extraInfo = extraInfo;
        this.groupKey = groupKey;
        this.isResolved = false;
        this.state = state;
        this.folder = folder;
        this.lookupId = lookupId;
        this.callDirection = callDirection;
        this.sourceType = sourceType;
        this.typeCode = typeCode;
    }

    /**
     * Takes formatted and raw durations directly but no groupKey, sourceType or typeCode, so those
     * keep their defaults of null, -1 and 0.
     */
    public RecordingEntry(Context context, int id, String title, String path, String lookupKey, long dateMillis, int kind, String formattedDuration, long durationMs, int nameType, int statusCode, String extraInfo, int state, String folder, String lookupId, int callDirection) {
        this.context = context;
        this.id = id;
        this.title = title;
        this.path = path;
        this.date = new Date(dateMillis);
        this.kind = kind;
        this.lookupKey = lookupKey;
        this.nameType = nameType;
        this.statusCode = statusCode;
        this.extraInfo = extraInfo;
        this.isResolved = false;
        this.state = state;
        this.folder = folder;
        this.lookupId = lookupId;
        this.label = "";
        this.formattedDuration = formattedDuration;
        this.durationMs = durationMs;
        this.callDirection = callDirection;
    }

    /**
     * Folder prefix for the keys built by getCacheKey.
     */
    public static String getMetadataFolder() {
        return "/.metadata";
    }

    public boolean isPlayable() {
        // The playable codes are 0, 2, 3, 5, 6, 9, 10 and 11; codes 1, 4, 7 and 8 are not.
        return state == 0 || state == 11 || state == 2 || state == 3 || state == 5 || state == 6 || state == 9 || state == 10;
    }

    /**
     * Only the codes listed in each switch change; any other state stays as it is. With isSkipping
     * true, 1 and 8 both become 2 and 4 becomes 5. With it false, 0 and 3 become 6, 2 becomes 1, 5
     * becomes 4, and 6, 9 and 10 keep their value.
     */
    public void toggleStateSkip(boolean isSkipping) {
        if (isSkipping) {
            switch (state) {
                case 1:
                    state = 2;
                    break;
                case 4:
                    state = 5;
                    break;
                case 8:
                    state = 2;
                    break;
            }
        } else {
            switch (state) {
                case 0:
                    state = 6;
                    break;
                case 2:
                    state = 1;
                    break;
                case 3:
                    state = 6;
                    break;
                case 5:
                    state = 4;
                    break;
                case 6:
                    state = 6;
                    break;
                case 9:
                    state = 9;
                    break;
                case 10:
                    state = 10;
                    break;
            }
        }
    }

    /**
     * Moves 2 and 5 to 0 and 8 to 6; every other state is unchanged.
     */
    public void toggleStateOff() {
        if (state == 2 || state == 5) {
            state = 0;
        } else if (state == 8) {
            state = 6;
        }
    }

    public boolean isIncoming() {
        return getCallDirection() == 1;
    }

    /**
     * Holding moves 0 and 2 to 5, 1 to 4 and 6 to 7; releasing moves 4 to 1 and 5 to 2. The pair
     * is not a round trip for every code: holding state 0 gives 5, and releasing that gives 2, not
     * 0.
     */
    public void toggleStateHold(boolean isOnHold) {
        if (isOnHold) {
            switch (state) {
                case 0:
                    state = 5;
                    break;
                case 1:
                    state = 4;
                    break;
                case 2:
                    state = 5;
                    break;
                case 6:
                    state = 7;
                    break;
            }
        } else {
            switch (state) {
                case 4:
                    state = 1;
                    break;
                case 5:
                    state = 2;
                    break;
            }
        }
    }

    public boolean isKindOne() {
        return getKind() == 1;
    }

    public boolean isStateThree() {
        return getState() == 3;
    }

    public static boolean isKindThree(int kind) {
        return kind == 3;
    }

    public boolean isFlagOne() {
        return getTypeCode() == 1;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isSourceThree() {
        return getSourceType() == 3;
    }

    public boolean isSourceTwo() {
        return getSourceType() == 2;
    }

    /**
     * Takes the last segment after splitting on '/': "/Rec/calls/a.m4a" gives "a.m4a".
     */
    public String getFileName() {
        String[] tokens = path.split("/");
        return tokens[tokens.length - 1];
    }

    public int getId() {
        return id;
    }

    /**
     * The recording's name (the Name column).
     */
    public String getName() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Formats the numeric status code through ServiceUtil.formatDuration rather than returning
     * stored text.
     */
    public String getStatusText() {
        return ServiceUtil.formatDuration(statusCode);
    }

    public int getNameType() {
        return nameType;
    }

    public boolean isRanked() {
        return isRanked;
    }

    public boolean isResolved() {
        return isResolved;
    }

    public void markResolved() {
        this.isResolved = true;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Codes 4 and 5; both also count as completed in isCompleted.
     */
    public boolean isPaused() {
        return state == 4 || state == 5;
    }

    public boolean isCompleted() {
        // Codes 1, 2, 4, 5 and 8; of these, 2 and 5 also count as playable.
        return state == 1 ||
                state == 2 ||
                state == 4 ||
                state == 5 ||
                state == 8;
    }

    /**
     * With isLastInGroup true, 0 and 3 become 2 and 6 becomes 7. With it false, 1, 2 and 4 become
     * 7, 3 and 5 become 0, and 7 and 8 become 6. Unlisted codes, such as 9, 10 and 11, stay
     * unchanged.
     */
    public void changeState(boolean isLastInGroup) {
        if (isLastInGroup) {
            switch (state) {
                case 0:
                    state = 2;
                    break;
                case 3:
                    state = 2;
                    break;
                case 6:
                    state = 7;
                    break;
            }
        } else {
            switch (state) {
                case 1:
                    state = 7;
                    break;
                case 2:
                    state = 7;
                    break;
                case 3:
                    state = 0;
                    break;
                case 4:
                    state = 7;
                    break;
                case 5:
                    state = 0;
                    break;
                case 7:
                    state = 6;
                    break;
                case 8:
                    state = 6;
                    break;
            }
        }
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public void setLabel(String contactName) {
        this.label = contactName;
    }

    public String getContactName() {
        return label;
    }

    private static boolean isDialCode(String lookupKey) {
        if (lookupKey == null)
            return false;
        // The outer class is a union of digits, '#', '*' and '+', so every character of the key
        // must be one of those. "+1#2" matches and "12a" does not, while an empty key matches
        // because of the star.
        return lookupKey.matches("[[0-9][#][*][+]]*");
    }

    /**
     * getDisplayName already falls back to the lookup key, so contactName is empty only when that
     * key is null or empty. A null key is not a dial code and yields
     * ServiceUtil.getRecordingLabel, while an empty key passes isDialCode and is returned as is.
     * The first call mutates entry through resolveDisplayNameFor and does nothing once the entry
     * is resolved.
     */
    public static String resolveDisplayName(Context context, RecordingEntry entry) {
        entry.resolveDisplayNameFor(context);
        String contactName = entry.getDisplayName();
        String number = entry.getLookupKey();
        int nameType = entry.getNameType();

        if (contactName == null || contactName.equals("")) {
            if (!isDialCode(number)) {
                return ServiceUtil.getRecordingLabel(context, entry, nameType);
            } else {
                contactName = number;
            }
        }
        return contactName;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    /**
     * Copies only folder and lookupId from other; path, id and the remaining fields stay as they
     * were.
     */
    public void copyFolderAndLookup(RecordingEntry other) {
        this.folder = other.getFolder();
        this.lookupId = other.getLookupId();
    }

    public double square(int number) {
        return Math.pow(number, 2);
    }

    public String formatNumber(String pattern, double value) {
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        return myFormatter.format(value);
    }

    /**
     * Uses binary units. 512 gives "512Bytes", 1536 gives 1.5 cut to "1KB", and 1572864 gives
     * "1.5MB" through the #.## pattern. A size of 1 GiB or more matches no branch and returns the
     * empty string.
     */
    public String formatSize(long size) {
        String hrSize = "";
        if (size < 1024)
            hrSize = size + "Bytes";
        else if (size < (1024 * 1024)) {
            double m = size / 1024.0;
            hrSize = (int) m + "KB";
        } else if (size < (1024 * 1024 * 1024)) {
            // square returns a double, so this divides in floating point and keeps the fraction
            // for the pattern.
            double m = size / square(1024);
            hrSize = formatNumber("#.##", m) + "MB";
        }
        return hrSize;
    }

    /**
     * Each byte becomes unpadded lowercase hex, so bytes below 16 give one digit. getCacheKey
     * passes only decimal digits, which always give two.
     */
    private String toHex(String arg) {
        byte[] bytes = arg.getBytes();
        StringBuilder hex = new StringBuilder();
        for (int x = 0; x < bytes.length; x++) {
            int b = bytes[x] & 255;
            hex.append(Integer.toHexString(b));
        }
        return hex.toString();
    }

    private String getTimeString() {
        long ms = date.getTime();
        return String.valueOf(ms);
    }

    public int getCallDirection() {
        return callDirection;
    }

    /**
     * The kk pattern counts hours from 1 to 24, so five past midnight prints as "24:05"; the date
     * part follows the default locale's short style.
     */
    public String getDateTimeString() {
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(date) + "  "
                + new SimpleDateFormat("kk:mm").format(date.getTime());
    }

    /**
     * Hex-encodes the decimal millisecond timestamp: a time of 17 ms becomes "3137" and the key
     * "/.metadata/3137". Two entries with the same millisecond get the same key.
     */
    public String getCacheKey() {
        String hex = getTimeString();
        String jsonEntry = toHex(hex);
        return getMetadataFolder() + "/" + jsonEntry;
    }

    public String getPath() {
        return path;
    }

    /**
     * Keeps the last two segments: "/sdcard/Rec/a.m4a" gives "/Rec/a.m4a". The path needs at least
     * one '/'; otherwise the index -1 throws ArrayIndexOutOfBoundsException, and the same holds
     * for getFolderName.
     */
    public String getShortPath() {
        String[] tokens = path.split("/");
        return String.format("/%s/%s", tokens[tokens.length - 2], tokens[tokens.length - 1]);
    }

    public String getFolderName() {
        String[] tokens = path.split("/");
        return tokens[tokens.length - 2];
    }

    /**
     * Works on folder, not path: "sdcard/Rec/calls" gives "/sdcard/Rec". The folder must contain a
     * '/', because lastIndexOf would return -1 and substring(0, -1) throws.
     */
    public String getParentPath() {
        int lastIdx = folder.lastIndexOf("/");
        String folderPath = folder.substring(0, lastIdx);
        if (!folderPath.startsWith("/"))
            folderPath = "/" + folderPath;
        return folderPath;
    }

    public String getExtension() {
        // With no '.', lastIdx is -1 and the whole path is returned.
        int lastIdx = path.lastIndexOf('.');
        return path.substring(lastIdx + 1);
    }

    public String getBaseName() {
        String[] tokens = path.split("/");
        String fileName = tokens[tokens.length - 1];
        // The file name must contain a '.', or substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        return fileName;
    }

    public String getMimeType() {
        String extension = getExtension();
        String key = "audio";
        // equalsIgnoreCase makes "3gp" and "3GP" both map to video. The extension keeps its case,
        // so "a.3GP" yields "video/3GP" and "a.m4a" yields "audio/m4a".
        if (extension.equalsIgnoreCase("3GP".toLowerCase()))
            key = "video";
        return String.format("%s/%s", key, extension);
    }

    public String getFormattedSize() {
        File file = new File(path);
        return formatSize(file.length());
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns the cached display date; a relative form is used for recent calls
     * on wide screens when the app language matches the device language.
     */
    public String getFormattedDate(Context context, boolean bAppendTime) {
        // The offset is computed here unless setCachedDateKey already stored a value other than
        // -2; the branch below allows relative text only for 0 or -1.
        if (cachedDateKey == -2) {
            cachedDateKey = CallDateHeaders.relativeDayOffset(date.getTime(), 6, context);
        }
        if (!formattedDate.isEmpty()) {
            return formattedDate;
        }
        Locale locale = CallSettings.locale;
        String text = "";
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        String systemLanguage = "";
        if (locale != null)
            systemLanguage = locale.getLanguage();
        String dateLanguage = Locale.getDefault().getLanguage();
        String systemCountry = "";
        String dateCountry = "";

        // Both sides are cut to the first two letters of a language code. A null
        // CallSettings.locale leaves systemCountry empty, which differs from any two-letter device
        // language and forces the absolute form.
        if (systemLanguage.length() >= 2) {
            try {
                systemCountry = locale.getLanguage().substring(0, 2);
            } catch (StringIndexOutOfBoundsException e) {
            }
        } else
            systemCountry = "";

        if (dateLanguage.length() >= 2) {
            try {
                dateCountry = Locale.getDefault().getLanguage().substring(0, 2);
            } catch (StringIndexOutOfBoundsException e) {
            }
        } else
            dateCountry = "";

        boolean bSmallScreen = false;
        // The width is in pixels; 320 px or less counts as small, but a width of 0 does not.
        if (width <= 320 && width != 0)
            bSmallScreen = true;
        long cachedTime = cachedDateKey;
        // The absolute time is used unless all three hold: the offset is 0 or -1, the screen is
        // wider than 320 px, and both language prefixes agree. With offset 0, width 1080 and "en"
        // on both sides, the result is relative. If CallSettings.locale is "de", the result is
        // "kk:mm" instead, or the short date, two spaces and the time when bAppendTime is set.
        if ((0l != cachedTime && -1l != cachedTime) || bSmallScreen || !systemCountry.equals(dateCountry)) {
            String prefix = "";
            if (bAppendTime)
                prefix = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
            SimpleDateFormat hourFormat = new SimpleDateFormat("kk:mm");
            long bookmarkDate = date.getTime();
            text = hourFormat.format(bookmarkDate);
            if (bAppendTime) {
                text = prefix + "  " + text;
            }
        } else {
            String bookmarkTime = (String)DateUtils.getRelativeDateTimeString(
            		context,
                    date.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,       // step by minute
                    DateUtils.WEEK_IN_MILLIS,   // relative form for up to a week
                    0);

            text = bookmarkTime;
        }

        formattedDate = text;

        return formattedDate;
    }

    public void setCachedDateKey(long cachedDateKey) {
        this.cachedDateKey = cachedDateKey;
    }

    public long getCachedDateKey() {
        return cachedDateKey;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public String getFormattedDuration() {
        return formattedDuration;
    }

    public void setFormattedDuration(String formattedDuration) {
        this.formattedDuration = formattedDuration;
    }

    @Override
    public boolean equals(Object other) {
        try {
            RecordingEntry entry = (RecordingEntry) other;

            // When both ids are set, the id alone decides, even if paths differ; an id of -1 on
            // either side moves on to lookupId and then path.
            if (getId() != -1 && entry.getId() != -1)
                if (getId() == entry.getId())
                    return true;
                else
                    return false;
            // lookupId counts only when both are non-null and non-empty, so two empty ids do not
            // make entries equal.
            if(getLookupId() != null && entry.getLookupId() != null &&
                    getLookupId().length() != 0 &&
                    entry.getLookupId().length() != 0 &&
                    getLookupId().equals(entry.getLookupId()) )
                return true;
            if (getPath().equals(entry.getPath()))
                return true;
            return false;
        } catch (Exception e) {
            // Reached when other is null or not a RecordingEntry, or when this path is null. The
            // result then falls back to Object identity, so a null argument gives false.
            Log.e("RecordingEntry", "Failed to compare ids.", e);
            return super.equals(other);
        }
    }

    /**
     * Runs the contact lookup at most once, returning early and leaving isResolved false when
     * lookupKey, context or its resources are null. On a match, ContactUtils fills the two
     * builders that become formattedDuration and durationMs. With no match, displayName comes from
     * lookupCache keyed by lookupKey, from ServiceUtil.getRecordingLabel with the field context
     * when the key is empty, or is left empty, and the duration fields are reset to "" and -1.
     */
    public void resolveNameInto(Context context, Map lookupCache) {
        String voicemail;

        if(this.lookupKey == null) return;
        if(isResolved == true) return;
        if(context == null) return;

        StringBuilder builderOne = new StringBuilder();
        StringBuilder builderTwo = new StringBuilder();
        if(context.getResources() == null) return;

        // The result must be non-null, since its length is read next.
        displayName = ContactUtils.lookupContactByNumber(context, this.lookupKey, builderOne, builderTwo);

        if (displayName.length() == 0) {
            if (lookupCache != null && lookupCache.containsKey(lookupKey))
                displayName = (String) lookupCache.get(lookupKey);
            else if (lookupKey.length() == 0) {
                voicemail = ServiceUtil.getRecordingLabel(this.context, this, nameType);
                displayName = voicemail;
            } else
                displayName = "";
            formattedDuration = "";
            durationMs = -1;
        } else {
            formattedDuration = builderOne.toString();
            // builderTwo must hold a decimal long here, or parseLong throws NumberFormatException.
            durationMs = Long.parseLong(builderTwo.toString());
        }
        isResolved = true;
    }

    public void resolveDisplayNameFor(Context context) {
        resolveNameInto(context, null);
    }

    /**
     * Runs the same lookup as resolveNameInto but caches nothing and changes no field, discarding
     * the two extra outputs.
     */
    public String getLookupDisplayName(Context context) {
        return ContactUtils.lookupContactByNumber(context, this.lookupKey, new StringBuilder(), new StringBuilder());
    }

    /**
     * The cached match list is kept, so a list loaded before ranking is still returned afterwards.
     */
    public void setRanking(int rankValue) {
        isRanked = true;
        this.ranking = rankValue;
    }

    public Integer getRanking() {
        return ranking;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        // Falls back to lookupKey, so before resolution, or after an empty lookup, this returns
        // the raw key.
        if (displayName == null || displayName.equals("")) {
            return lookupKey;
        } else
            return displayName;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getLookupId() {
        return lookupId;
    }

    public void setLookupId(String lookupId) {
        this.lookupId = lookupId;
    }

    public List getCachedList() {
        return cachedList;
    }

    public void setCachedList(List matchList) {
        this.cachedList = matchList;
    }

    Uri buildUri(String fileName) {
        Uri.Builder resultBuilder = new Uri.Builder();
        resultBuilder.path(fileName);
        return resultBuilder.build();
    }

    /**
     * Returns the cached list when present. Otherwise it opens CallDatabase read-only, queries by
     * id with isRanked as 1 or 0, and closes the database in finally even if the query throws. A
     * null result is stored as null, so the next call queries again.
     */
    public List loadMatchingEntries() {
        List bookmarkList = getCachedList();
        if (bookmarkList != null) {
            return bookmarkList;
        }
        CallDatabase istore = new CallDatabase(context);
        istore.openReadable();
        try {
            bookmarkList = istore.getBookmarks(id, isRanked() == true ? 1 : 0);
        } finally {
            istore.closeDb();
        }
        setCachedList(bookmarkList);
        return bookmarkList;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public static Bitmap getContactPhoto(String number, final Context context, int height) {
        return getContactPhotoCached(number, context, height, true);
    }

    public static Bitmap getContactPhotoCached(String number, final Context context, int height, boolean cache) {
        return loadContactPhoto(number, context, height, cache, false);
    }

    /**
     * Height codes 0 to 3 map to 54, 68, 200 and 36 dp, and any other value is used as dp
     * directly. The checks run in order, but no mapped value equals a later code, so each height
     * is mapped once. number is used as a contact lookup key appended to
     * Contacts.CONTENT_LOOKUP_URI.
     */
    public static Bitmap loadContactPhoto(String number, final Context context, int height, boolean cache, boolean rounded) {
        Bitmap contactBitmap = null;
        if (height == 0)
            height = 54;
        if (height == 1)
            height = 68;
        if (height == 2)
            height = 200;
        if (height == 3)
            height = 36;
        // The cache is keyed only by mapped height and number. A bitmap stored by a rounded call
        // is therefore returned to a later non-rounded call with the same arguments, and the
        // reverse.
        if (!bitmapCache.containsKey(height))
            bitmapCache.put(height, new HashMap());
        Map cacheMap = (Map) bitmapCache.get(height);
        if (cacheMap.containsKey(number))
            contactBitmap = (Bitmap) cacheMap.get(number);
        else {
            try {
                ContentResolver resolver = context.getContentResolver();
                InputStream is = Contacts.openContactPhotoInputStream(resolver, Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, number));
                // A missing photo stream returns null with nothing cached, so the provider is
                // queried again next time.
                if (is == null)
                    return null;
                contactBitmap = BitmapFactory.decodeStream(is);
                Resources resources = context.getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
                // Scales width and height independently to a square of px by px. For example, 54
                // dp at density 2 is 108 px, so a 96x72 photo gets factors 1.125 and 1.5 and ends
                // up 108x108.
                float scaleWidth = px / contactBitmap.getWidth();
                float scaleHeight = px / contactBitmap.getHeight();
                // CREATE A MATRIX FOR THE MANIPULATION
                Matrix matrix = new Matrix();
                // RESIZE THE BIT MAP
                matrix.postScale(scaleWidth, scaleHeight);
                // RECREATE THE NEW BITMAP
                Bitmap resizedBitmap = Bitmap.createBitmap(contactBitmap, 0, 0, contactBitmap.getWidth(), contactBitmap.getHeight(), matrix, true);
                if (rounded)
                    contactBitmap = DisplayUtils.getRoundedBitmap(resizedBitmap);
                else contactBitmap = resizedBitmap;
                // With cache false, the bitmap is returned but not stored, though cacheMap for
                // this height was already created above.
                if (cache)
                    cacheMap.put(number, contactBitmap);
                return contactBitmap;
            } catch (Exception e) {
                // Any failure, including a decode that returns null and then fails at getWidth, is
                // logged and yields null without caching.
                e.printStackTrace();
            }
            return null;
        }
        return contactBitmap;
    }

    public static Bitmap getRoundedContactPhoto(String number, final Context context, int height) {
        return loadContactPhoto(number, context, height, true, true);
    }

    public static Bitmap getRoundedContactPhotoCached(String number, final Context context, int height, boolean cache) {
        return loadContactPhoto(number, context, height, cache, true);
    }


    /**
     * Returns null for a null or empty id. Without contacts permission, or when the phone lookup
     * finds no contact, it returns a one-item list holding searchId, and a null cursor gives an
     * empty list. Otherwise the lookup key found is passed to ContactUtils.getPhoneNumbers.
     */
    public static ArrayList getContactNumbers(Context context, String searchId) {
        if (searchId == null)
            return null;
        if (searchId.length() == 0)
            return null;
        if (!PermissionUtils.hasContactsPermission(context)) {
            ArrayList<String> contacts = new ArrayList<String>();
            contacts.add(searchId);
            return contacts;
        }

        ContentResolver contentResolver = context.getContentResolver();

        Cursor phones = contentResolver.query(
        		Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(searchId)),
                new String[]{PhoneLookup.NUMBER, PhoneLookup.LOOKUP_KEY},
                null,
                null,
                null
        );

        if (phones == null)
            return new ArrayList<String>();

        try {
            String searchKey = "";
            // Only the first matching row is used, even if several contacts match the number.
            if (phones.moveToNext())
                searchKey = phones.getString(phones.getColumnIndexOrThrow(PhoneLookup.LOOKUP_KEY));
            else
                searchKey = "";
            if (searchKey.isEmpty()) {
                ArrayList<String> contacts = new ArrayList<String>();
                contacts.add(searchId);
                return contacts;
            } else return ContactUtils.getPhoneNumbers(context, searchKey, false);
        } finally {
            // Closes the cursor on both return paths of the try.
            phones.close();
        }

    }

}
