/*
 * Mutable model of one bookmark row. The ids, type and time are fixed; the comment and the two
 * flags can change. Both flags start false.
 */
package app.bookmarks;

/**
 * One bookmark of a recording: a time in milliseconds with an optional comment. recordingType is 1
 * for a clip and 0 for a recording.
 */
public class Bookmark {
    private int id;
    private int recordingId;
    private int recordingType;
    private long time;
    private String comment;
    /**
     * Both flags are in-memory state only; neither is a column of the bookmarks table.
     */
    private boolean lastAdded = false;
    private boolean deleted = false;

    public Bookmark(int id, int recordingId, int recordingType, long time, String comment) {
        this.id = id;
        this.recordingId = recordingId;
        this.recordingType = recordingType;
        this.time = time;
        this.comment = comment;
    }

    public int getId() {
        return id;
    }

    public int getRecordingId() {
        return recordingId;
    }

    public int getRecordingType() {
        return recordingType;
    }

    public long getTime() {
        return time;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The bookmark added last in the player, which its row marks.
     */
    public boolean isLastAdded() {
        return lastAdded;
    }

    public void setLastAdded(boolean lastAdded) {
        this.lastAdded = lastAdded;
    }

    /**
     * Marks the bookmark as removed once its row is deleted from the database.
     */
    public void delete() {
        deleted = true;
        // A deleted bookmark can no longer be the one marked as last added.
        lastAdded = false;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
