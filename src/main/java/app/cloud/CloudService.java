/*
 * Contract for a cloud backend. It covers the login lifecycle (start, complete, relogin check,
 * logout, disconnect), status checks and a numeric type, plus per-recording upload, download,
 * metadata update and deletion, listing and syncing. Remote failures are reported as
 * CloudException.
 */
package app.cloud;

import android.app.ProgressDialog;

import com.solsalia.callrecordercore.RecordingEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public interface CloudService {
	boolean needsRelogin();

	void updateMetadata(RecordingEntry recording) throws CloudException;

	void download(RecordingEntry recording, File file, boolean overwrite, ProgressDialog progressDialog) throws CloudException, FileNotFoundException;

	List listRecordings() throws CloudException;

	void startLogin();

	boolean isAvailable();

	boolean isLoggedIn();

	boolean isSetUp();

	boolean completeLogin();

	void disconnect() throws CloudException;

	void logout();

	void initialize();

	void syncRecordings(List list) throws CloudException;

	int getType();

	void deleteRecording(RecordingEntry recording) throws CloudException;

	void uploadRecording(RecordingEntry recording, Object obj) throws CloudException;
}
