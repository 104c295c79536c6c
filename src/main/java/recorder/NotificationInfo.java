package recorder;

/**
 * What the recorder's foreground notification shows.
 */
public interface NotificationInfo {
    String getTitle();

    String getText();

    Integer getColor();

    /**
     * 0 means the service's own icon.
     */
    int getIcon();
}
