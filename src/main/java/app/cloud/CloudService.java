package app.cloud;

import android.app.ProgressDialog;

import com.solsalia.callrecordercore.Recording;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * CloudUtils treats getType() 0 as Dropbox and 1 as Google Drive, the same numbering
 * CloudServiceFactory stores.
 */
public interface CloudService {
	boolean canAutoLogin();

	void deleteRecording(Recording recording) throws CloudException;

	void download(Recording recording, File file, boolean overwrite, ProgressDialog progressDialog) throws CloudException, FileNotFoundException;

	List listRecordings() throws CloudException;

	void logout();

	boolean isAvailable();

	boolean isLoggedIn();

	boolean isSetUp();

	boolean hasCredentials();

	void disconnect();

	void reset();

	void connect();

	void syncRecordings(List list) throws CloudException;

	int getType();

	void uploadRecording(Recording recording) throws CloudException;

	void updateMetadata(Recording recording, Object obj) throws CloudException;
}
