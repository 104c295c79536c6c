package update;

import java.io.IOException;

import versioncheck.VersionCheckException;

/**
 * The edition's update state (AppConfig.getUpdateInfo); DefaultAppConfig has none.
 */
public interface UpdateInfo {
    boolean isUpdatePending();

    boolean shouldCheck();

    boolean isUpdateRequired() throws IOException, VersionCheckException;
}
