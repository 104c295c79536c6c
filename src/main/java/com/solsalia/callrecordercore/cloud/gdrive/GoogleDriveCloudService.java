/*
 * Stores call recordings on Google Drive. Each recording's audio goes into a per-recording folder
 * under one app folder, and its mapped properties become Drive file properties. The whole
 * recording list can also be written as one JSON file in Drive's hidden app-data space. Login
 * state, account name, folder ids and the config file id live in static fields mirrored to the
 * default SharedPreferences, so all instances share them and reload them lazily. initialize or
 * signIn must build the static driveService before any Drive call is made. Listing reads the JSON
 * file first and falls back to querying audio files page by page, while auth errors the user can
 * resolve raise the cloud-require-login setting and are wrapped in CloudException like other
 * failures.
 */
package com.solsalia.callrecordercore.cloud.gdrive;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.IOUtils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import app.cloud.CloudCallback;
import app.cloud.CloudException;
import app.cloud.CloudService;
import app.cloud.RecordingSerializer;

import mapping.PropertyMapper;

import org.json.simple.parser.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class GoogleDriveCloudService implements CloudService {

	/**
	 * Login flag shared by every instance: null until first read, then a copy of the
	 * gdrive-authenticated preference; isLoggedIn rereads the preference whenever it is null or
	 * false.
	 */
	public static Boolean authenticated = null;
	/**
	 * Replaced by buildDriveService, initCredentials and refreshCredential; the Drive client keeps
	 * whichever credential it was built with.
	 */
	private static GoogleAccountCredential credential = null;
	private static String accountName = null;
	/**
	 * Drive id of the top-level app folder, cached from the gdrive-dirs-app preference; null means
	 * createAppDirs has not run since the last logout.
	 */
	private static String appDirId = null;
	/**
	 * Drive id of the All subfolder inside the app folder; deleteRecording never collects this
	 * folder for trashing.
	 */
	private static String metadataDirId = null;
	/**
	 * Drive id of metadata.json in the app-data space; null makes uploadMetadata create the file
	 * instead of updating it.
	 */
	private static String configFileId = null;
	/**
	 * Every Drive call below dereferences this client without a null check, so initialize or
	 * signIn has to build it first.
	 */
	private static Drive driveService = null;
	/**
	 * OAuth scopes used by buildDriveService and refreshCredential; filled once in the
	 * constructor.
	 */
	private List scopes = null;

	private Context context = null;
	private PropertyMapper mapper = null;
	private RecordingSerializer metadataParser = null;
	/**
	 * Per-instance monitor for the lookup-then-create step in findOrCreateFolderIn, so two calls
	 * on the same instance cannot both miss the folder and both create it.
	 */
	private Object lock = new Object(); 
	private CallDatabase database = null;
	

	/**
	 * Sets up the three scopes, creates the mapper, serializer and database helpers, and reloads
	 * the stored login flag and account name into the static fields, which overwrites whatever
	 * another instance had cached there.
	 */
	public GoogleDriveCloudService(Context context) {
		this.context = context;
		scopes = new ArrayList();
		scopes.add("https://www.googleapis.com/auth/drive.file");
		scopes.add("email");
		// this scope is used for storing application metadata:
		scopes.add("https://www.googleapis.com/auth/drive.appdata");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		// Defaults to false when the preference was never written, so a fresh install counts as
		// logged out.
		authenticated = settings.getBoolean("gdrive-authenticated", false);
		accountName = settings.getString("gdrive-account-name", null);
		
		this.context = context;
		mapper = new PropertyMapper(context);
		metadataParser = new RecordingSerializer(this.context, 0);
		database = new CallDatabase(context);
	}

	/**
	 * Lazily fills the static account name from preferences; stays null if no name was ever saved.
	 */
	private String getAccountName() {
		if (accountName == null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			accountName = settings.getString("gdrive-account-name", null);
		}
		return accountName;
	}

	/**
	 * Unlike getAppDirId, this never creates folders on Drive, so it can return null, and
	 * deleteRecording then compares parent ids against null.
	 */
	private String getMetadataDirId() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (metadataDirId == null) {
			metadataDirId = settings.getString("gdrive-dirs-metadata", null);
		}
		return metadataDirId;
	}

	/**
	 * Resolves the app folder id from memory, then preferences, then by finding or creating the
	 * folders on Drive; createAppDirs stores the new id through saveDirIds, so the value returned
	 * afterwards is that id. Needs driveService and network when both caches are empty.
	 */
	private String getAppDirId() throws IOException {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (appDirId == null) {
			appDirId = settings.getString("gdrive-dirs-app", null);
		}
		if (appDirId == null) {
			Log.e("DriveCloudService", "GDrive application direcory is null");
			createAppDirs();
		}
		return appDirId;
	}

	/**
	 * Queries the app-data space only while nothing is cached, and persists an id it finds;
	 * returns null when no metadata.json exists, which readMetadata reports as a missing file and
	 * uploadMetadata treats as create.
	 */
	private String getConfigFileId() throws IOException {
		if (configFileId == null) {
			configFileId = findMetadataFile();
			if (configFileId != null) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("gdrive-file-config", configFileId);
				editor.commit();
			}
		}
		return configFileId;
	}

	/**
	 * Chooses the account in order: the last signed-in Google account, then the saved account
	 * name; returns null when neither exists, and initialize then clears the local login state.
	 */
	private Drive buildDriveService() {
		// Initialize credentials and service object.
		GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(context);
		credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), scopes);
		Account account = null;
		if (acct != null) {
			account = acct.getAccount();
		}
		if (account != null) {
			credential.setSelectedAccount(account);
		} else if (getAccountName() != null && accountName.length() > 0) {
			credential.setSelectedAccountName(accountName);
		} else {
			return null;
		}
		return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
				credential).setApplicationName("Call Recorder")
				.setRootUrl(getRootUrl())
				.build();
	}

	/**
	 * Drive's servers, or while the system property "gdrive.server" is set, the replacement server
	 * (stubs/servers) that runs and tests start.
	 */
	private static String getRootUrl() {
		return System.getProperty("gdrive.server", Drive.DEFAULT_ROOT_URL);
	}

	/**
	 * Fetches the file's metadata, then its media through openFileStream, which buffers the whole
	 * file in memory before it is copied; the caller owns outputStream and closes it.
	 */
	private File downloadFile(String fileId, OutputStream outputStream) throws IOException {
		Drive.Files.Get request = driveService.files().get(fileId);
		File driveFile = request.execute();
		IOUtils.copy(openFileStream(driveFile), outputStream);
		return driveFile;
	}

	/**
	 * Drive file properties hold string values, so each value is turned into its toString form; a
	 * null value makes that call throw NullPointerException.
	 */
	private HashMap toStringMap(Map map) {
		HashMap stringMap = new HashMap();
		for (Object key : map.keySet()) {
			stringMap.put(key, map.get(key).toString());
		}
		return stringMap;
	}

	/**
	 * Downloads metadata.json and parses it into recordings. Throws FileNotFoundException when no
	 * config file is known or when the folder id stored in it differs from the current app folder,
	 * and listRecordings reacts to that by scanning Drive instead.
	 */
	private List readMetadata() throws ParseException, IOException, JSONException {
		Log.d("GDriveCloudService", "Reading metadata file");

		String fileId = getConfigFileId();
		if (fileId == null) {
			Log.e("GDriveCloudService", "Config file not found");
			throw new FileNotFoundException("config.json");
		}

		Drive.Files.Get request = driveService.files().get(fileId);
		File driveFile = request.execute();
		InputStream inputStream = openFileStream(driveFile);
		RecordingSerializer.CloudListResult cloudList = metadataParser.readCloudList(inputStream);
		String dirId = getAppDirId();
		// For example, if the app folder was trashed and recreated, the file still carries the old
		// folder id and the list is rejected.
		if (!dirId.equals(cloudList.getRecDir())) {
			throw new FileNotFoundException("App dir mismatch");
		}
		return cloudList.getRecordings();
	}

	/**
	 * Marks the service logged out and needing a new login, then has the database repair the cloud
	 * states of its entries; closeDb sits in finally so the database is closed even when
	 * fixCloudState throws.
	 */
	private void clearLocalData() {
		setAuthenticated(false);
		CallSettings.setCloudRequireLogin(context, true);
		// A fresh helper, separate from the database field, opened and closed within this method.
		CallDatabase database = new CallDatabase(context);
		try {
			database.openWritable();
			database.fixCloudState();
		} finally {
			database.closeDb();
		}
	}
	
	/**
	 * commit writes synchronously, so the value is on disk before the method returns; passing null
	 * clears it, as logout does.
	 */
	private void saveAccountName(String accountName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gdrive-account-name", accountName);
		editor.commit();
	}

	/**
	 * Caches and persists the id of metadata.json; logout passes null to forget it so the next
	 * upload creates or finds the file again.
	 */
	private void saveConfigFileId(String folderId) {
		this.configFileId = folderId;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gdrive-file-config", configFileId);
		editor.commit();
	}

	/**
	 * Updates both static folder ids and their preferences together in one commit, keeping memory
	 * and storage in step.
	 */
	private void saveDirIds(String appdirId, String metadataDirId) {
		this.appDirId = appdirId;
		this.metadataDirId = metadataDirId;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gdrive-dirs-app", this.appDirId);
		editor.putString("gdrive-dirs-metadata", this.metadataDirId);
		editor.commit();
	}
	
	/**
	 * Moves the Drive item with this id, file or folder, to the trash by setting its trashed flag
	 * rather than deleting it permanently; despite the parameter name it takes a Drive id.
	 */
	private void trashFile(String cloudPath) throws IOException {
		File body = new File();
		body.setTrashed(true);
		Drive.Files.Update request = driveService.files().update(cloudPath, body);
		request.execute();
	}
	
	/**
	 * Writes the recording's file name, group key as description and mapped properties onto the
	 * Drive file whose id is kept in getFolder. When properties exist, the same body is first
	 * applied to the lookup id. The id returned by the final update is stored back with setFolder,
	 * and a missing file surfaces as a 404 GoogleJsonResponseException for updateMetadata to
	 * handle.
	 */
	private void pushRecordingMetadata(RecordingEntry recording) throws IOException {
		String cloudPath = recording.getFolder();
		Map metadata = mapper.buildProperties(recording);
		String comment = recording.getGroupKey();
		File fileInfo = new File();
		fileInfo.setName(recording.getFileName());
		fileInfo.setDescription(comment);
		if (!metadata.isEmpty()) {
			Map properties = toStringMap(metadata);
			fileInfo.setProperties(properties);
			Drive.Files.Update interimUpdate = driveService.files()
				.update(recording.getLookupId(), fileInfo);
			interimUpdate.execute();
		}
		Drive.Files.Update update_call = driveService.files()
		.update(cloudPath, fileInfo); 
		File file_update_result = update_call.execute();
		recording.setFolder(file_update_result.getId());
		
	}
	
	/**
	 * Serializes the full list together with the app folder id into memory, then either creates
	 * metadata.json in the app-data space or overwrites the content of the known file; a created
	 * file's id is saved so later calls update it in place.
	 */
	private void uploadMetadata(List recordings) throws IOException {
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		
		String dirId = getAppDirId();
		metadataParser.writeCloudList(bufferStream, dirId, recordings);

		bufferStream.close();
		ByteArrayInputStream inputStream = 
				new ByteArrayInputStream(bufferStream.toByteArray());
		String fileId = getConfigFileId();

		File metadata = new File();

		metadata.setName("metadata.json");
		// Parents are set only on creation, which places the new file in the hidden app-data
		// space.
		if (fileId == null) {
			metadata.setParents(Collections.singletonList("appDataFolder"));
		}
		
		// A null content type leaves the media type to the client library.
		InputStreamContent metadataContent = new InputStreamContent(null, inputStream);
		if (fileId == null) {
			// create file
			File file = driveService.files().create(metadata, metadataContent)
			.setFields("id").execute();
			saveConfigFileId(file.getId());
		} else {
			// update
			driveService.files().update(fileId, metadata, metadataContent).execute();
		}
	}

	/**
	 * Finds or creates the top-level Auto Call Recorder folder and its All child, then caches and
	 * persists both ids; existing untrashed folders with those names are reused, so calling it
	 * repeatedly does not add folders.
	 */
	private void createAppDirs() throws IOException {
		// Create 'Auto Call Recorder' directory on Google Drive
		String appDirId;
		String metadataDirId;
		appDirId = findOrCreateFolder("Auto Call Recorder");
		metadataDirId = findOrCreateFolderIn("All", appDirId);
		saveDirIds(appDirId, metadataDirId);
	}

	/**
	 * No parent constraint, so a matching folder anywhere in the user's visible drive is reused.
	 */
	private String findOrCreateFolder(String folderName) throws IOException {
		return findOrCreateFolderIn(folderName, null);
	}

	/**
	 * Returns the id of the first untrashed folder named folderName, limited to children of
	 * parentFolderId when one is given, or creates that folder. With several matches the first one
	 * in the list result wins.
	 */
	private String findOrCreateFolderIn(String folderName, String parentFolderId) throws IOException {
		synchronized (lock) {
			String query = "mimeType='application/vnd.google-apps.folder' "
					+ "and trashed=false and name='" + folderName + "'";
			if (parentFolderId != null) {
				query += " and '" + parentFolderId + "' in parents";
			}
			// The drive space excludes the hidden app-data space, so only user-visible folders are
			// matched.
			FileList result = driveService.files().list()
					.setQ(query)
					.setSpaces("drive")
					.execute();
			if (result != null && !result.getFiles().isEmpty()) {
				return result.getFiles().get(0).getId();
			}
			String createdFolderId;
			File folderInfo = new File();
			folderInfo.setName(folderName);
			// Every folder created here, the app folder included, gets this description.
			folderInfo.setDescription("Audio Recordings");
			folderInfo.setMimeType("application/vnd.google-apps.folder");
			if (parentFolderId != null) {
				folderInfo.setParents(Arrays.asList(parentFolderId)); 
			}
			File folder = driveService.files().create(folderInfo).execute();
			createdFolderId = folder.getId();
			return createdFolderId;
		}
	}
	
	/**
	 * Lists the folder's children and trashes the folder only when the list comes back empty; a
	 * 404 from the trash call means it is already gone and is ignored, while other HTTP errors
	 * propagate.
	 */
	private void deleteEmptyFolder(String cloudPath, String excludeFileId) throws IOException {
		FileList files_result = driveService.files().list().
				setQ("'" + cloudPath + "' in parents").execute();
		if (files_result.getFiles().isEmpty()) {
			try {
				trashFile(cloudPath);
			} catch (GoogleJsonResponseException e) {
				if (e.getStatusCode() != 404) {
					throw e;
				}
			}
		}
	}
	
	/**
	 * Builds a client only when the last signed-in account holds the drive.file scope, using that
	 * single scope; signIn then replaces it with buildDriveService, which carries all three
	 * scopes.
	 */
	private void initCredentials() {
		// Build the Drive service when the signed-in account has the drive.file scope
		if (GoogleSignIn.hasPermissions(GoogleSignIn
				.getLastSignedInAccount(context.getApplicationContext()), new Scope(
						"https://www.googleapis.com/auth/drive.file"))) {
			GoogleSignInAccount acct = GoogleSignIn
				.getLastSignedInAccount(context.getApplicationContext());
			Set scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
			credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), scopes);
			credential.setSelectedAccount(acct.getAccount());
			driveService = new Drive.Builder(new NetHttpTransport(),
					GsonFactory.getDefaultInstance(), credential)
					.setApplicationName("Call Recorder").setRootUrl(getRootUrl()).build();
		}
	}
	
	/**
	 * Searches only the app-data space; if duplicates exist, the first listed one is used and the
	 * rest are logged and left in place.
	 */
	private String findMetadataFile() throws IOException {
		FileList result = driveService.files().list()
				.setQ("name = 'metadata.json' and trashed=false")
				.setSpaces("appDataFolder")
				.setFields("nextPageToken, files(id, name)").setPageSize(10)
				.execute();
		if (result.getFiles().size() > 1) {
			Log.e("GDriveCloudService", "more than one meta file found");
		}
		if (!result.getFiles().isEmpty()) {
			File selectedFile = result.getFiles().get(0);
			return selectedFile.getId();
		}
		return null;
	}
	
	/**
	 * Matches by mime type and base name, limited to folderId when given; returns null when no
	 * untrashed match exists, which uploadRecording treats as needing an upload.
	 */
	private String findAudioFile(RecordingEntry recording, String folderId) throws IOException {
		String query = "mimeType='" + recording.getMimeType() + 
				"' and trashed=false and name='" + recording.getBaseName() + "'";
		if (folderId != null) {
			query += " and '" + folderId + "' in parents";
		}
		FileList result = driveService.files().list()
				.setQ(query)
				.execute();
		if (result != null && !result.getFiles().isEmpty()) {
			File selectedFile = result.getFiles().get(0);
			return selectedFile.getId();
		} else {
			return null;
		}
		
	}
	
	@Override
	public int getType() {
		return 1;
	}
	
	/**
	 * Reports true unconditionally; login state is checked through isLoggedIn and isAvailable
	 * instead.
	 */
	@Override
	public boolean isSetUp() {
		return true;
	}

	/**
	 * Synchronized so concurrent callers do not build the client twice. Runs only for a logged-in
	 * user who does not need a new login: builds driveService if absent and loads the cached ids
	 * from preferences. If no client could be built or no app folder id was ever stored,
	 * clearLocalData marks the login as lost.
	 */
	@Override
	public synchronized void initialize() {
		if (isLoggedIn() && !needsRelogin()) {
			if (driveService == null) {
				driveService = buildDriveService();
			}
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			if (appDirId == null) {
				appDirId = settings.getString("gdrive-dirs-app", null);
			}
			if (metadataDirId == null) {
				metadataDirId = settings.getString("gdrive-dirs-metadata", null);
			}
			if (configFileId == null) {
				configFileId = settings.getString("gdrive-file-config", null);
			}
			if (driveService == null || appDirId == null) {
				clearLocalData();
			}
		}
	}

	/**
	 * True for a logged-in user and also while only a new login is pending.
	 */
	@Override
	public boolean isAvailable() {
		// Check if user has already logged in
		if (isLoggedIn() || needsRelogin()) {
			// Already authenticated
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates missing parent directories and streams the Drive file whose id is in getFolder into
	 * destinationFile. With setSkippedState, it marks the recording skipped and saves its cloud
	 * info. I/O and argument errors become CloudException, and the progress dialog is dismissed in
	 * finally.
	 */
	@Override
	public void download(RecordingEntry recording, java.io.File destinationFile,
			boolean setSkippedState, ProgressDialog progressDialog)
			throws CloudException, FileNotFoundException {
		java.io.File parentDir = destinationFile.getParentFile();
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}
		// Opened before the try, so a destination that cannot be created throws
		// FileNotFoundException straight to the caller.
		OutputStream outputStream = new FileOutputStream(destinationFile);
		try {
			downloadFile(recording.getFolder(), outputStream);
			// Closed here so all bytes are flushed before the state change is saved; the second
			// close in finally covers the error paths.
			outputStream.close();
			if (setSkippedState) {
				recording.toggleStateSkip(true);
				database.openWritable();
				database.updateCloudInfo(recording);
				database.closeDb();
			}
		} catch (UserRecoverableAuthIOException e) {
			// UserRecoverableAuthIOException extends IOException, so it must be caught first; it
			// means the user has to sign in again.
			CallSettings.setCloudRequireLogin(context, true);
			throw new CloudException(e);
		} catch (IOException e) {
			throw new CloudException(e);
		} catch (IllegalArgumentException e) {
			throw new CloudException(e);
		} finally {
			try {
				outputStream.close();
			} catch (IOException closeError) {
				Log.e("GDriveCloudService", "Failed to close output file", closeError);
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public boolean needsRelogin() {
		return CallSettings.isCloudLoginRequired(context);
	}

	/**
	 * The context must be an Activity; the account picker's result comes back with request code 0.
	 */
	@Override
	public void startLogin() {
		// Start activity to select account
		Intent launch_intent = new Intent(this.context, GoogleAccountSelectActivity.class);
		((Activity) this.context).startActivityForResult(launch_intent, 0);
	}

	/**
	 * A cached true is trusted; null or false is reread from preferences on each call, so a login
	 * saved through another instance becomes visible.
	 */
	@Override
	public boolean isLoggedIn() {
		if (authenticated == null || !authenticated) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			authenticated = settings.getBoolean("gdrive-authenticated", false);
		}
		return authenticated;
	}

	/**
	 * Ensures the app folders exist, then pushes the metadata with up to two attempts. A 404
	 * clears the recording's stored folder id and saves that to the database before the retry,
	 * while any other HTTP error ends at once in CloudException. On success the recording is
	 * marked skipped if its audio is still on disk, then marked synced and released from hold.
	 */
	@Override
	public void updateMetadata(RecordingEntry recording) throws CloudException {
		try {
			createAppDirs();
			int retries = 2;
			boolean failed = true;
			// The counter is tested before it is decremented: attempt one sees 2 and leaves 1,
			// attempt two sees 1 and leaves 0, so a 404 on the second attempt meets retries < 1
			// and throws.
			while (failed && retries-- > 0) {
				try {
					pushRecordingMetadata(recording);
					failed = false;
				} catch (GoogleJsonResponseException e) {
					if (e.getStatusCode() != 404) {
						throw new CloudException(e);
					} else {
						recording.setFolder("");
						database.openWritable();
						database.updateCloudInfo(recording);
						database.closeDb();
						if (retries < 1) {
							throw new CloudException(e);
						}
					}
				}
			}
			// success
			if (new java.io.File(recording.getPath()).exists()) {
				// was downloaded
				recording.toggleStateSkip(true);
			}
			recording.changeState(true);
			recording.toggleStateHold(false);
		} catch (UserRecoverableAuthIOException e) {
			CallSettings.setCloudRequireLogin(context, true);
			throw new CloudException(e);
		} catch (IOException e) {
			throw new CloudException(e);
		} catch (Exception e) {
			throw new CloudException(e);
		}
	}

	/**
	 * Prefers the list in metadata.json. Any failure other than a recoverable auth error,
	 * including a missing file or a folder mismatch, falls back to scanning Drive for untrashed
	 * audio files whose names contain call_, 500 per page, following nextPageToken until none is
	 * returned. Files without properties, or whose properties the mapper rejects, are logged and
	 * skipped.
	 */
	@Override
	public List listRecordings() throws CloudException {
		List recordings = new ArrayList();
		Set cloudFolders = new HashSet();
		try {
			try {
				List recordingsMetdata = readMetadata();
				recordings = recordingsMetdata;
				Log.d("GDriveCloudService", "Got list using metadata file");
			} catch (UserRecoverableAuthIOException e) {
				Log.e("GDriveCloudService", "Ignore new serialization", e);
				CallSettings.setCloudRequireLogin(context, true);
				throw new CloudException(e);
			} catch (Exception e) {
				// Metadata file unusable: fall back to listing the audio files
				Log.e("GDriveCloudService", "Ignore new serialization", e);
				String nextPageToken = null;
				do {
					FileList result = driveService.files().list()
							.setQ(
									"name contains 'call_' "
											+ "and mimeType contains 'audio/' and "
											+ "trashed=false")
							.setSpaces("drive")
							.setFields("nextPageToken, "
									+ "files(id, name, description, properties, parents)")
							.setPageToken(nextPageToken).setPageSize(500)
							.execute();
					for (File file : result.getFiles()) {
						Log.i("GDriveCloudService", file.getName());
						Map properties = file.getProperties();
						if (properties == null) {
							Log.e("GDriveCloudService", String.format(
									"File with missing properties: %s (id=%s)",
									file.getName(), file.getId()));
							continue;
						}
						// Adds the Drive description to the property map under comment_body so the
						// mapper receives it with the other properties; this changes the map held
						// by the File object.
						properties.put("comment_body", file.getDescription());
						try {
							HashMap metadata = new HashMap();
							// The Drive file id travels to the mapper under metapath.
							metadata.put("metapath", file.getId());
							RecordingEntry recording = mapper.toRecording(
									properties, metadata);
							recordings.add(recording);
							List<String> parents = file.getParents();
							for (String parentId : parents) {
								cloudFolders.add(parentId);
							}

						} catch (IllegalArgumentException e2) {
							Log.e("GDriveCloudService", String.format(
									"File with missing properties: %s (id=%s)",
									file.getName(), file.getId()));
						}
					}
					nextPageToken = result.getNextPageToken();
				} while (nextPageToken != null);
			}
		} catch (UserRecoverableAuthIOException e) {
			CallSettings.setCloudRequireLogin(context, true);
			throw new CloudException(e);
		} catch (IOException e) {
			throw new CloudException(e);
		} catch (Exception e) {
			throw new CloudException(e);
		}
		return recordings;
	}

	/**
	 * Uploads the whole list as metadata.json first. Only after that succeeds is each recording
	 * marked synced, and also marked skipped if its audio still exists locally; a failed upload
	 * leaves every recording's state unchanged.
	 */
	@Override
	public void syncRecordings(List recordings) throws CloudException {
		try {
			uploadMetadata(recordings);
			for (Object o : recordings) {
				RecordingEntry recording = (RecordingEntry) o;
				if (new java.io.File(recording.getPath()).exists()) {
					recording.toggleStateSkip(true);
				}
				recording.changeState(true);
			}
		} catch (FileNotFoundException e) {
			throw new CloudException(e);
		} catch (UserRecoverableAuthIOException e) {
			CallSettings.setCloudRequireLogin(context, true);
			throw new CloudException(e);
		} catch (IOException e) {
			throw new CloudException(e);
		} catch (Exception e) {
			throw new CloudException(e);
		}
	}

	/**
	 * Works in two phases. First it reads the Drive file to remember its parent folders other than
	 * the All folder, then trashes the file, treating a 404 as already deleted. Second, it trashes
	 * each remembered parent that has no children left. Errors in either phase other than 404
	 * become CloudException.
	 */
	@Override
	public void deleteRecording(RecordingEntry recording) throws CloudException {
		List parentsToDelete = new ArrayList();
		
		try {
			Log.i("GDriveCloudService", "Get file info");
			File info = driveService.files().get(recording.getFolder()).execute();
			List<String> parents = info.getParents();
			if (parents != null) {
				for (String parentId : parents) {
					if (!parentId.equals(getMetadataDirId())) {
						parentsToDelete.add(parentId);
					}
				}
			}
			Log.i("GDriveCloudService", String.format("Delete file %s", recording.getPath()));
			trashFile(recording.getFolder());
		} catch (GoogleJsonResponseException e) {
			// When the first get fails with 404, no parents were collected, so the second phase
			// has nothing to do.
			if (e.getStatusCode() != 404) {
				Log.e("DriveCloudService", "Failed to delete audio file");
				throw new CloudException(e);
			} else { 
				Log.e("DriveCloudService", String.format(
						"Delete: Audio file not found (cloudPath='%s')", 
						recording.getFolder()));
			}
		} catch (UserRecoverableAuthIOException e) {
			CallSettings.setCloudRequireLogin(context, true);
			throw new CloudException(e);
		} catch (IOException e) {
			Log.e("DriveCloudService", "Failed to delete audio file");
			throw new CloudException(e);
		} catch (Exception e) {
			Log.e("DriveCloudService", "Failed to delete audio file");
			throw new CloudException(e);
		}
		try {
			for (Object o : parentsToDelete) {
				String parentId = (String) o;
				if (!parentId.equals(getMetadataDirId())) {
					deleteEmptyFolder(parentId, recording.getFolder());
				}
			}
		} catch (GoogleJsonResponseException e) {
			if (e.getStatusCode() != 404) {
				Log.e("DriveCloudService", "Failed to delete audio file");
				throw new CloudException(e);
			} else { 
				Log.i("DriveCloudService", "Delete: Folder not found");
			}
		} catch (UserRecoverableAuthIOException e) {
			CallSettings.setCloudRequireLogin(context, true);
			throw new CloudException(e);
		} catch (IOException e) {
			Log.e("DriveCloudService", "Failed to delete audio file");
			throw new CloudException(e);
		} catch (Exception e) {
			Log.e("DriveCloudService", "Failed to delete audio file");
			throw new CloudException(e);
		}
	}

	/**
	 * Reports false; sign-in is finished through signIn instead.
	 */
	@Override
	public boolean completeLogin() {
		return false;
	}
	
	/**
	 * Puts the audio into a subfolder of the app folder named by getFolderName. If a file with the
	 * same base name and type is already there, only its id is stored as lookup id, with no upload
	 * and no state change. Otherwise the file is created with name, description, type and mapped
	 * properties. Its id then becomes both lookup id and folder id, and the recording is marked
	 * synced and released from hold.
	 */
	@Override
	public void uploadRecording(RecordingEntry recording, Object info) throws CloudException {
		try {
			String recordingFolderId = findOrCreateFolderIn(recording.getFolderName(), getAppDirId());
			String audioFileId = findAudioFile(recording, recordingFolderId);
			java.io.File audioFile = 
					new java.io.File(ServiceUtil.expandSdcardPath(recording.getPath()));
			File fileInfo = new File();
			fileInfo.setName(recording.getFileName());
			fileInfo.setDescription(recording.getGroupKey());
			fileInfo.setMimeType(recording.getMimeType());
			ArrayList parents = new ArrayList<String>();
			parents.add(recordingFolderId);
			fileInfo.setParents(parents);
	
			// The content of the audio file.
			FileContent mediaContent = new FileContent(
					recording.getMimeType(), audioFile);
	
			List permissions = new ArrayList();
			fileInfo.setProperties(toStringMap(mapper.buildProperties(recording)));
	
			if (audioFileId != null && audioFileId.length() > 0) {
				recording.setLookupId(audioFileId);
			} else {
				File f = driveService.files().create(fileInfo, mediaContent).execute();
				// success. set ids
				recording.setLookupId(f.getId());
				recording.setFolder(f.getId());
				recording.changeState(true);
				recording.toggleStateHold(false);
			}
		} catch (FileNotFoundException e) {
			throw new CloudException(e);
		} catch (UserRecoverableAuthIOException e) {
			CallSettings.setCloudRequireLogin(context, true);
			Log.e("GDriveCloudService", "UserRecoverableAuthIOException: ", e);
			throw new CloudException(e);
		} catch (IOException e) {
			Log.e("GDriveCloudService", "IOException: ", e);
			throw new CloudException(e);
		} catch (Exception e) {
			Log.e("GDriveCloudService", "Unepected Exception: ", e);
			throw new CloudException(e);
		}
	}

	/**
	 * Replaces the shared credential with a fresh one for the same scopes and no selected account;
	 * driveService keeps the credential it was built with.
	 */
	GoogleAccountCredential refreshCredential() {
		credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), scopes);
        return credential;
	}
	
	/**
	 * Downloads the file's media completely into memory and returns it as a stream, so the whole
	 * file must fit in memory.
	 */
	protected InputStream openFileStream(File file) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();	
		driveService.files().get(file.getId()).executeMediaAndDownloadTo(byteArrayOutputStream);		
		return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
	}
	
	/**
	 * Signs out of the Google client and clears the account name, login flag, require-login flag
	 * and the stored folder and config ids, so the next sign-in looks them up again. signOut
	 * returns a Task, and the local state is cleared without waiting for it.
	 */
	@Override
	public void logout() {
		GoogleSignIn
			.getClient(this.context.getApplicationContext(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
		accountName = null;
		saveAccountName(null);
		setAuthenticated(false);
		CallSettings.setCloudRequireLogin(this.context, false);
		
		// clear local files ids
		saveDirIds(null, null);
        saveConfigFileId(null);
	}

	/**
	 * Entry point after the account picker. It remembers the email and builds the client, then on
	 * a new thread finds or creates the app folders to test access. Success marks the service
	 * authenticated and calls onFinished. A recoverable auth error clears the account name, calls
	 * onStarted and launches the consent intent with request code 1, while other I/O errors are
	 * reported through onFailed.
	 */
	void signIn(GoogleSignInAccount account, CloudCallback callback) {
		accountName = account.getEmail();
		initCredentials();
		// buildDriveService prefers the last signed-in account, so this client replaces the one
		// from initCredentials.
		driveService = buildDriveService();
		saveAccountName("");

		// Testing connection to the app directory
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					createAppDirs();
					setAuthenticated(true);

					if (callback != null) {
						callback.onFinished();
					}
				} catch (UserRecoverableAuthIOException e) {
					Log.e("DriveCloudService", "UserRecoverableAuthIOException: ", e);
					accountName = null;
					callback.onStarted();
					((Activity) context)
							.startActivityForResult(
									e.getIntent(), 1);
				} catch (IOException e) {
					Log.e("DriveCloudService", "IOException: ", e);
					if (callback != null) {
						callback.onFailed(e.getMessage());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Returns null when no Google account has signed in on this device.
	 */
	public GoogleSignInAccount getSignInAccount() {
		return GoogleSignIn.getLastSignedInAccount(context.getApplicationContext());
	}
	
	@Override
	public void disconnect() {
	}

	/**
	 * Persists the login flag and, in the same commit, writes cloud_require_login as false
	 * whatever value is passed, then updates the static flag.
	 */
	public void setAuthenticated(boolean authenticated) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("gdrive-authenticated", authenticated);
		editor.putBoolean("cloud_require_login", false);
		editor.commit();
		// Assigns the static field, so the change is seen by every instance.
		this.authenticated = authenticated;
	}
}
