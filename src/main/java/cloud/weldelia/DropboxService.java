/*
 * Stores call recordings and their metadata in Dropbox through the v2 SDK: it uploads audio files,
 * per-recording metadata files and an aggregate metadata list, and it lists, downloads and deletes
 * them. Credentials live in the default shared preferences. They are either an OAuth credential
 * saved as JSON under "dropbox-credential" or a legacy token under "dropbox_auth_key", and
 * CallSettings' legacy flag picks which. The client field stays null until initialize,
 * completeLogin (legacy) or saveCredential fetches one from DropboxClientFactory. Each public
 * transfer method calls checkCredentialExpired first and saveRefreshedCredential after success,
 * and the two share the credentialExpired flag. SDK and I/O failures are wrapped in
 * CloudException.
 */
package cloud.weldelia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.cloud.CloudException;
import app.cloud.CloudService;
import app.cloud.RecordingSerializer;

import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.RecordingEntry;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderError;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteError;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.InvalidAccessTokenException;

import org.json.simple.parser.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class DropboxService implements CloudService {

    private static final String TAG = "DropboxService";

    private Context context;
    /**
     * Null until initClient or saveCredential assigns it, and every remote call dereferences it,
     * so one of them must run first.
     */
    private DbxClientV2 client;
    /**
     * Legacy token only. It is reloaded from preferences by loadAuthToken, isLoggedIn and
     * completeLogin, and logout clears it.
     */
    private String authKey;
    private SharedPreferences prefs;
    private MetadataStore metadataStore;
    
    /**
     * Set by checkCredentialExpired before a remote call and cleared by saveRefreshedCredential
     * after the call succeeds. It can only become true in OAuth mode.
     */
    private boolean credentialExpired = false;
    private RecordingSerializer serializer;
    /**
     * Local call database, opened, updated and closed inside download when skipUpdate is set.
     */
    private CallDatabase recordings;

    /**
     * Builds only the local helpers. No client exists yet, so initialize must be called before any
     * remote method.
     */
    public DropboxService(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.metadataStore = new MetadataStore(context);
        this.serializer = new RecordingSerializer(context);
        this.recordings = new CallDatabase(context);

    }

    /**
     * Runs only when the call began with a near-expiry OAuth credential. It stores the factory's
     * current credential text, so the next loadCredential parses that one and not the old one. The
     * flag is cleared even when the factory returns null.
     */
    private void saveRefreshedCredential() {
        if (usesOAuthCredential() && credentialExpired) {
            DbxCredential credential = DropboxClientFactory.getCurrentCredential();
            if (credential != null) {
                final Date expiry = new Date(credential.getExpiresAt());
                Log.d(TAG, String.format("==== Update Cred ====\nExpr: %s\nabout to expire:%s", expiry, credential.aboutToExpire()));
                prefs.edit().putString("dropbox-credential", credential.toString()).apply();
            }
            credentialExpired = false;
        }
    }

    /**
     * Serializes the whole uploads list in memory and uploads it to saved.meta in the metadata
     * folder with OVERWRITE, so each sync replaces the previous list. readMetadata reads the same
     * path.
     */
    private void writeMetadata(List uploads) throws IOException, DbxException {
        //Write metadata to temporary location
        ByteArrayOutputStream metaOut = new ByteArrayOutputStream();
        serializer.writeCloudList(metaOut, null, uploads);
        metaOut.close();

        ByteArrayInputStream metaIn = new ByteArrayInputStream(metaOut.toByteArray());
        final String metapath = RecordingEntry.getMetadataFolder() + "/saved.meta";

        //Make sure the directory exists
        createFolder(String.format(RecordingEntry.getMetadataFolder()));

        //Upload the file to cloud storage
        FileMetadata metaMetadata = client.files().uploadBuilder(metapath)
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(metaIn);
    }

    /**
     * Clears the flag first so a stale true from a failed earlier call cannot trigger a save. In
     * OAuth mode it expects a stored credential and asks the SDK whether it is about to expire.
     */
    private void checkCredentialExpired() {
        credentialExpired = false;
        if (usesOAuthCredential()) {
            DbxCredential credential = getCredential();
            credentialExpired = credential.aboutToExpire();
            if (credentialExpired) {
                final Date expiry = new Date(credential.getExpiresAt());
                Log.d(TAG, String.format("==== Expired Cred ====\nExpr: %s\nabout to expire:%s", expiry, credential.aboutToExpire()));
            }
        }
    }

    /**
     * Deletes the folder only if the first listing page has no entries. deleteRecording calls it
     * on the recording's parent path after removing the files.
     */
    private void removeEmptyFolder(String path) throws DbxException {
        ListFolderResult res = client.files().listFolder(path);
        if (res.getEntries().size() == 0) {
            client.files().deleteV2(path);
        }
    }

    /**
     * In OAuth mode it returns the stored credential's JSON text; if none is stored, it falls back
     * to the finished auth flow's credential and persists it. In legacy mode it returns the stored
     * key.
     */
    private String loadAuthToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (usesOAuthCredential()) {
            String usp = prefs.getString("dropbox-credential", null);
            if (usp == null) {
                DbxCredential credential = Auth.getDbxCredential();
                if (credential == null) return null;

                prefs.edit().putString("dropbox-credential", credential.toString()).apply();

                usp = credential.toString();
            }
            return usp;

        } else {
            authKey = prefs.getString("dropbox_auth_key", null);
            if (authKey != null) {
                // Rewrites the key with an empty secret. isLoggedIn's legacy check counts a login
                // only when the secret is empty.
                prefs.edit().putString("dropbox_auth_key", authKey).putString("dropbox_auth_secret", null).commit();
            }
            return authKey;
        }
    }

    private DbxCredential getCredential() {
        return loadCredential(false);
    }

    /**
     * fetchNew=false only reads preferences and returns null when nothing is stored.
     * fetchNew=true, as used by completeLogin, takes the credential from the just-finished auth
     * flow and persists it when present. Unparseable stored JSON becomes an IllegalStateException,
     * and legacy mode always yields null.
     */
    private DbxCredential loadCredential(boolean fetchNew) {
        if (usesOAuthCredential()) {

            String accessToken = prefs.getString("dropbox-credential", null);
            if (accessToken == null) {
                if (fetchNew) {
                    DbxCredential stateCred = Auth.getDbxCredential();
                    if (stateCred != null) {
                        prefs.edit().putString("dropbox-credential", stateCred.toString()).apply();
                    }
                    return stateCred;
                }
                return null;
            }

            try {
                return DbxCredential.Reader.readFully(accessToken);
            } catch (JsonReadException ex) {
                throw new IllegalStateException("Credential data corrupted: " + ex.getMessage());
            }
        } else {
            return null;
        }
    }

    /**
     * startLogin and logout both reset the legacy flag to false, so OAuth mode is the state after
     * either of them.
     */
    private boolean usesOAuthCredential() {
        return !CallSettings.isDropboxLegacyAuth(context);
    }

    /**
     * Downloads saved.meta whole into memory and deserializes the recording list. A missing file
     * surfaces as an exception, which listRecordings treats as the cue to scan the folder instead.
     */
    private List readMetadata() throws ParseException, IOException, JSONException, DbxException {
        Log.d(TAG, "Reading metadata file");
        final String metapath = RecordingEntry.getMetadataFolder() + "/saved.meta";

        ByteArrayOutputStream metaOut = new ByteArrayOutputStream();
        client.files().download(metapath).download(metaOut);
        metaOut.close();

        ByteArrayInputStream metaIn = new ByteArrayInputStream(metaOut.toByteArray());
        return serializer.readCloudList(metaIn).getRecordings();
    }
    
    /**
     * The FileOutputStream is opened before the try, so a FileNotFoundException propagates
     * unwrapped. Inside, the stream is closed in a finally before metadata is used, and pdx is
     * dismissed on both success and failure.
     */
    @Override
    public void download(RecordingEntry recording, File dst,
                         boolean skipUpdate, ProgressDialog pdx)
            throws CloudException, FileNotFoundException {
        final File parent = dst.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream osf = new FileOutputStream(dst);

        try {
            checkCredentialExpired();
            FileMetadata metadata;
            try {
                // getFolder holds the remote path that uploadRecording stored from the upload
                // result's lowercased path.
                metadata = client.files().downloadBuilder(recording.getFolder()).download(osf);
            } finally {
                try {
                    osf.close();
                } catch (IOException closeEx) {
                    Log.e(TAG, "Failed to close file output stream");
                }
            }
            Log.i("AutoCallRecorderLog", "The file's rev is: " + metadata.getRev());

            // With skipUpdate, the skip state is persisted to the database right away, so the
            // recording keeps it beyond this object.
            if (skipUpdate) {
                recording.toggleStateSkip(true);
                recordings.openWritable();
                recordings.updateCloudInfo(recording);
                recordings.closeDb();
            }

            saveRefreshedCredential();
        } catch (InvalidAccessTokenException ex) {
                // Flags a required re-login, so needsRelogin and isAvailable report it until login
                // or logout clears it.
                CallSettings.setCloudRequireLogin(context, true);
                throw new CloudException(ex);
        } catch (DbxException ex) {
            throw new CloudException(ex);
        } catch (IOException ex) {
            throw new CloudException(ex);
        } finally {
            if (pdx != null) {
                pdx.dismiss();
            }
        }
    }

    @Override
    public boolean needsRelogin() {
        return CallSettings.isCloudLoginRequired(context);
    }

    /**
     * The legacy flag is set to false just before the check, so the PKCE branch is the one taken.
     * completeLogin later collects the result through Auth.
     */
    @Override
    public void startLogin() {
        CallSettings.setDropboxLegacyAuth(context, false);
        if (usesOAuthCredential()) {
            Log.d(TAG, "Using SL Tokens");
            Auth.startOAuth2PKCE(context, "YOUR_DROPBOX_APP_KEY", DropboxClientFactory.getRequestConfig());
        } else {
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
        }
    }

    /**
     * OAuth mode is logged in exactly when a credential is stored. Legacy mode needs a non-empty
     * key and an empty or absent secret; for example key "abc" with secret null gives true, and
     * any secret present gives false.
     */
    @Override
    public boolean isLoggedIn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (usesOAuthCredential()) {
            return getCredential() != null;

        } else {
            final String key = prefs.getString("dropbox_auth_secret", null);
            authKey = prefs.getString("dropbox_auth_key", null);

            if (authKey != null && authKey.length() > 0 && (key == null || key.length() == 0)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void disconnect() {

    }

    /**
     * Writes one recording's metadata to memory, uploads it with OVERWRITE to the recording's
     * cache key, then records that path as the lookup id and updates the entry's states. The
     * states change only after the upload returns, so a failure leaves the entry untouched.
     */
    @Override
    public void updateMetadata(RecordingEntry recording) throws CloudException {
        try{
            checkCredentialExpired();

            ByteArrayOutputStream skipOut = new ByteArrayOutputStream();
            metadataStore.writeRecording(recording, skipOut);
            skipOut.close();

            ByteArrayInputStream metaIn = new ByteArrayInputStream(skipOut.toByteArray());
            // The cache key is both the upload path and the lookup id kept on the recording.
            // deleteRecording later acts on that lookup id.
            final String metapath = recording.getCacheKey();

            //Make sure the directory exists
            createFolder(String.format(RecordingEntry.getMetadataFolder()));

            //Upload the file to cloud storage
            FileMetadata metaMetadata = client.files().uploadBuilder(metapath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(metaIn);

            recording.setLookupId(metapath);

            // Skip is marked only when the audio file still exists locally.
            if (new File(recording.getPath()).exists()) {
                recording.toggleStateSkip(true);
            }
            recording.changeState(true);
            recording.toggleStateHold(false);

            saveRefreshedCredential();
        } catch (InvalidAccessTokenException ex) {
            logInvalidToken();
            throw new CloudException(ex);
        } catch (DbxException ex) {
            throw new CloudException(ex);
        } catch (FileNotFoundException ex) {
            throw new CloudException(ex);
        } catch (IOException ex) {
            throw new CloudException(ex);
        } catch (JSONException ex) {
            throw new CloudException(ex);
        } catch (Exception ex) {
            throw new CloudException(ex);
        }
    }

    /**
     * Tries the aggregate saved.meta first and returns it directly. Any failure other than an
     * invalid token falls back to scanning the metadata folder page by page, parsing each file
     * into a recording. checkCredentialExpired runs outside the try, so its exceptions are not
     * wrapped.
     */
    @Override
    public List listRecordings() throws CloudException {
        List recordings = new ArrayList();
        checkCredentialExpired();
        try {
            try {
                final List items = readMetadata();
                // An early return here means the statements after the fallback run only when the
                // folder scan was used.
                recordings = items;
                saveRefreshedCredential();
                return recordings;

            } catch (InvalidAccessTokenException ex) {
                Log.e(TAG, "DropboxException", ex);
                logInvalidToken();
                // Thrown from the inner catch, so the outer catches do not handle it a second
                // time.
                throw new CloudException(ex);

            } catch (Exception ex) {
                // Ignore new serialization location & read directory contents
                Log.e(TAG, "Ignore new serialization", ex);
                Log.d(TAG, "Reading metadata directory");

                //Make sure the directory exists
                createFolder(String.format(RecordingEntry.getMetadataFolder()));

                // Only the first page comes from listFolder. Later pages come from
                // listFolderContinue with the previous cursor.
                ListFolderResult res = client.files().listFolder(RecordingEntry.getMetadataFolder());

                // Ends only when the server reports no more entries. Each page's entries are added
                // before the next page is fetched.
                while(true) {
                    final List matches = res.getEntries();
                    // Starts at 1 so the log reads, for example, "(1/3)" to "(3/3)" for three
                    // entries.
                    int matchNum = 1;
                    int matchCount = matches.size();

                    Log.d(TAG, String.format("%d matches", matchCount));

                    String metaPath;
                    ByteArrayInputStream metaIn;
                    ByteArrayOutputStream metaOut;
                    RecordingEntry recording;
                    Map params;

                    for(Iterator iterator = matches.iterator(); iterator.hasNext(); ++matchNum) {
                        Metadata match = (Metadata)iterator.next();

                        metaPath = match.getPathLower();
                        Log.d(TAG, String.format("Reading file %s (%d/%d)", metaPath, matchNum, matchCount));

                        // Each file is downloaded whole into memory, then read back by
                        // readRecording.
                        metaOut = new ByteArrayOutputStream();

                        FileMetadata metaMetadata = client.files().download(match.getPathLower()).download(metaOut);
                        metaOut.close();
                        metaIn = new ByteArrayInputStream(metaOut.toByteArray());

                        // Passes the entry's lowercased path and its downloaded byte size to
                        // readRecording along with the bytes.
                        params = new HashMap();
                        params.put("metapath", metaPath);
                        params.put("size", metaMetadata.getSize());
                        recording = metadataStore.readRecording(metaIn, params);

                        try {
                            metaIn.close();
                        } catch (IOException closeEx) {
                            Log.e(TAG, "Failed to close file input stream");
                        }

                        recordings.add(recording);
                    }

                    // hasMore false after the current page means every page has been read.
                    if (!res.getHasMore()) {
                        break;
                    } else {
                        Log.d(TAG, "More matches");
                        res = client.files().listFolderContinue(res.getCursor());
                    }
                }
            }

            saveRefreshedCredential();
            Log.d(TAG, "list() Done");
            return recordings;

        } catch (DbxException ex) {
            Log.e(TAG, "DropboxException", ex);
            throw new CloudException(ex);

        } catch (IOException ex) {
            Log.e(TAG, "IOException", ex);
            throw new CloudException(ex);

        } catch (ParseException ex) {
            Log.e(TAG, "ParseException", ex);
            throw new CloudException(ex);

        } catch (JSONException ex) {
            Log.e(TAG, "JSONException", ex);
            throw new CloudException(ex);
        }
    }

    
    /**
     * The aggregate list is uploaded first, and entries change state only after that upload
     * succeeds. A failure mid-loop cannot happen before the upload, because the loop only changes
     * in-memory state.
     */
    @Override
    public void syncRecordings(List uploads) throws CloudException {
        try {
            checkCredentialExpired();
            writeMetadata(uploads);

            for (Object obj : uploads) {
                RecordingEntry recording = (RecordingEntry)obj;
                // As in updateMetadata, skip is marked only when the local audio file exists.
                if (new File(recording.getPath()).exists()) {
                    recording.toggleStateSkip(true);
                }
                recording.changeState(true);
            }

            saveRefreshedCredential();

        } catch (InvalidAccessTokenException ex) {
            logInvalidToken();
            throw new CloudException(ex);
        } catch (DbxException ex) {
            throw new CloudException(ex);
        } catch (FileNotFoundException ex) {
            throw new CloudException(ex);
        } catch (IOException ex) {
            throw new CloudException(ex);
        } catch (Exception ex) {
            throw new CloudException(ex);
        }
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * Runs three deletions in order: the audio file, the metadata file at the lookup id, then the
     * parent folder if empty. A not-found path counts as already deleted, so rerunning after a
     * partial failure gets past the steps that finished. Any other error stops before the later
     * steps and skips saveRefreshedCredential.
     */
    @Override
    public void deleteRecording(RecordingEntry recording) throws CloudException {
        checkCredentialExpired();

        try {
            client.files().deleteV2(recording.getFolder());
        } catch (DeleteErrorException ex) {
            DeleteError dex = ex.errorValue;
            if (!dex.getPathLookupValue().isNotFound()) {
                throw new CloudException(ex);
            } else {
                Log.i(TAG, "Already deleted.");
            }
        } catch (InvalidAccessTokenException ex) {
            logInvalidToken();
            throw new CloudException(ex);
        } catch (DbxException ex) {
            throw new CloudException(ex);
        }

        // The lookup id is set by updateMetadata, so an empty one means no per-recording metadata
        // file was uploaded.
        if (!recording.getLookupId().isEmpty()) {

            try {
                client.files().deleteV2(recording.getLookupId());
            } catch (InvalidAccessTokenException ex) {
                logInvalidToken();
                throw new CloudException(ex);
            } catch (DeleteErrorException ex) {
                DeleteError dex = ex.errorValue;
                if (!dex.getPathLookupValue().isNotFound()) {
                    throw new CloudException(ex);
                } else {
                    Log.i(TAG, "Already deleted.");
                }

            } catch (DbxException ex) {
                throw new CloudException(ex);
            }
        } else {
            Log.e(TAG, "Ignore invalid cloud meta path");
        }

        // Runs last, so the parent folder is empty only after both files are gone.
        try {
            removeEmptyFolder(recording.getParentPath());
        } catch (DeleteErrorException ex) {
            DeleteError dex = ex.errorValue;
            if (!dex.getPathLookupValue().isNotFound()) {
                throw new CloudException(ex);
            } else {
                Log.i(TAG, "Already deleted.");
            }
        } catch (InvalidAccessTokenException ex) {
            logInvalidToken();
            throw new CloudException(ex);
        } catch (DbxException ex) {
            throw new CloudException(ex);
        }

        saveRefreshedCredential();
    }

    @Override
    public boolean isSetUp() {
        return true;
    }

    /**
     * In OAuth mode this only confirms and persists a credential, and the client is built later by
     * initClient. In legacy mode it stores the flow's token with an empty secret and rebuilds the
     * client with updateProvider=true.
     */
    @Override
    public boolean completeLogin() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (usesOAuthCredential()) {
            return loadCredential(true) != null;

        } else {

            authKey = prefs.getString("dropbox_auth_key", null);

            authKey = Auth.getOAuth2Token();
            if (authKey != null) {
                prefs.edit().putString("dropbox_auth_key", authKey).putString("dropbox_auth_secret", null).commit();
                initClient(true);
                return true;

            } else {
                return false;
            }
        }
    }

    /**
     * Uploads the locally expanded file to its short path, using the SDK's default write mode. The
     * returned lowercased path becomes the recording's folder, which download and deleteRecording
     * use later.
     */
    @Override
    public void uploadRecording(RecordingEntry recording, Object metapath) throws CloudException {
        try {
            checkCredentialExpired();

            File file = new File(ServiceUtil.expandSdcardPath(recording.getPath()));
            InputStream fin = new FileInputStream(file);

            // Upload new file

            final String destPath = recording.getShortPath();
            FileMetadata meta;
            try {
                meta = client.files().uploadBuilder(destPath).uploadAndFinish(fin);
            } finally {
                try {
                    fin.close();
                } catch (IOException closeEx) {
                    Log.e(TAG, "Failed to close file input stream");
                }
            }

            recording.setFolder(meta.getPathLower());

            saveRefreshedCredential();

        } catch (InvalidAccessTokenException ex) {
            logInvalidToken();
            throw new CloudException(ex);
        } catch (DbxException ex) {
            throw new CloudException(ex);
        } catch (FileNotFoundException ex) {
            throw new CloudException(ex);
        } catch (IOException ex) {
            throw new CloudException(ex);
        }
    }

    @Override
    public void initialize() {
        initClient(false);
    }

    /**
     * Also returns true when a re-login is flagged, so the service still counts as available while
     * it waits for the user to sign in again.
     */
    @Override
    public boolean isAvailable() {
        return isLoggedIn() || needsRelogin() != false;
    }

    /**
     * Clears the in-memory key and client, both CallSettings flags and both stored credential
     * forms. commit writes preferences synchronously, so isLoggedIn sees false immediately
     * afterwards.
     */
    @Override
    public void logout() {
        authKey = null;
        client = null;
        CallSettings.setCloudRequireLogin(context, false);
        CallSettings.setDropboxLegacyAuth(context, false);
        this.prefs.edit().remove("dropbox_auth_key").remove("dropbox-credential").commit();
    }

    /**
     * A conflict on the path means the folder already exists and is ignored. Other create errors
     * are rethrown, and an invalid token is only logged here.
     */
    public void createFolder(String path) throws DbxException {
        try {
            client.files().createFolderV2(path);

        } catch (InvalidAccessTokenException ex) {
            logInvalidToken();
        } catch (CreateFolderErrorException ex) {
            final CreateFolderError error = ex.errorValue;
            if (error.getPathValue().isConflict()) {
                Log.d(TAG, "Folder already exists");
            } else {
                throw ex;
            }
        }
    }

    /**
     * updateProvider selects whether the factory replaces its current token or credential or
     * initializes a new one. In OAuth mode with nothing stored, client keeps its previous value.
     */
    public void initClient(boolean updateProvider) {
        if (usesOAuthCredential()) {
            DbxCredential credential = loadCredential(false);
            if (credential != null) {
                saveCredential(credential, updateProvider);
            }
        } else {
            authKey = loadAuthToken();
            if (authKey != null && authKey.length() > 0) {
                if (updateProvider) {
                    DropboxClientFactory.updateToken(authKey);
                } else {
                    DropboxClientFactory.initToken(authKey);
                }

                try {
                    client = DropboxClientFactory.getClient();
                } catch (IllegalStateException ex) {
                    Log.i(TAG, "Not initialized");
                }
            }
        }
    }

    /**
     * push=true replaces the factory's credential and push=false initializes it. Either way client
     * is then taken from the factory, and a null credential changes nothing.
     */
    public void saveCredential(DbxCredential credential, boolean push) {
        if (credential != null) {
            if (push) {
                DropboxClientFactory.updateCredential(credential);
            } else {
                DropboxClientFactory.initCredential(credential);
            }
            client = DropboxClientFactory.getClient();
        }
    }

    public void logInvalidToken() {
        Log.d("DropboxService", "INVALID TOKEN");
    }
}
