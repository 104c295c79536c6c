/*
 * Static entry points forward to the single Helper held in helper; Helper's private constructor
 * allows no other instance. moveRecording is the main path. It builds the target path through
 * RecordingPathBuilder and moves the file with moveFile, which renames or else copies then
 * deletes. It then removes the old parent directory if that is left empty and updates the stored
 * path in CallDatabase. makeFilesReadable walks a directory tree and restores read and write
 * permission on unreadable entries.
 */
package app.calls.support;

import android.content.Context;
import android.util.Log;

import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.CallDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;

/**
 * File operations for moving/copying/deleting call recordings.
 */
public abstract class RecordingFileUtils {

    public static final Helper helper = new Helper();

    public static final void copyFile(File sourceLocation, File targetLocation) throws IOException {
        helper.copyFile(sourceLocation, targetLocation);
    }

    public static final void makeFilesReadable(String dirpath) {
        helper.makeFilesReadable(dirpath);
    }

    public static final void moveFile(File sourceLocation, File targetLocation) throws IOException {
        helper.moveFile(sourceLocation, targetLocation);
    }

    public static final void moveRecording(Context ctx, CallDatabase recordingsManager, RecordingEntry r) {
        helper.moveRecording(ctx, recordingsManager, r);
    }

    public static final class Helper {


        public void copyFile(File sourceLocation, File targetLocation) throws IOException
        {
            File parent_directory = targetLocation.getParentFile();
            // Missing parent directories of the target are created before the output stream opens
            // it.
            if (!parent_directory.exists())
                parent_directory.mkdirs();

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; each chunk written is at most
            // 1024 bytes.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }

        public void deleteEmptyParentDir(String path){
            File file = new File(path);

            File dir = file.getParentFile();

            if (dir != null && dir.exists()) {
                File files[];
                // listFiles returns null on an I/O error or when dir is not a directory, and then
                // nothing is deleted.
                files = dir.listFiles();
                // A directory holding only .nomedia counts as empty: the marker is deleted first,
                // and the directory only if that succeeded.
                if (files != null && files.length == 1 && files[0].getName().equals(".nomedia")) {
                    if (files[0].delete())
                        dir.delete();
                } else if (files != null && files.length == 0) {
                    dir.delete();
                }
            }
        }

        public void makeFilesReadable(String dirpath) {
            File rootDir = new File(dirpath);
            // The top-down walk yields rootDir itself as well as every file and subdirectory under
            // it.
            Iterator<File> list = FilesKt.walk(rootDir, FileWalkDirection.TOP_DOWN).iterator();

            while (list.hasNext()) {
                File file = list.next();
                if (!file.canRead()) {
                    // Entries that are already readable are left alone; the others get both read
                    // and write set.
                    RecordingFileUtils.helper.makeReadableWritable(file.getAbsolutePath());
                }
            }
        }

        public void makeReadableWritable(String filepath){
            File file = new File(filepath);
            file.setReadable(true);
            file.setWritable(true);
        }

        public void moveFile(File sourceLocation, File targetLocation) throws IOException
        {
            File parent_directory = targetLocation.getParentFile();
            if (!parent_directory.exists())
                parent_directory.mkdirs();

            // Will delete src and copy to target on file system
            if (!sourceLocation.renameTo(targetLocation)) {
                // but it's not always possible to rename.
                Log.d("SyncService", "Move failed copying");
                // The source is deleted only if the target exists after the copy, so a copy that
                // produces no file leaves the original in place.
                copyFile(sourceLocation, targetLocation);
                if (targetLocation.exists()) {
                    Log.d("SyncService", "File copied - Deleting original");
                    boolean deleted = sourceLocation.delete();
                    if( !deleted )
                        Log.d("SyncService", "Failed to delete original");
                }
            }
        }

        public void moveRecording(Context ctx, CallDatabase recordingsManager, RecordingEntry r) {
            // Only recordings with type code 0 are moved; all others are left untouched.
            if (r.getTypeCode() == 0) {
                String filename = r.getFileName();
                Date date = r.getDate();
                int extLoc = filename.lastIndexOf('.');
                // The suffix is everything after the last dot: "call.amr" gives extLoc 4 and
                // suffix "amr", while a name with no dot gives extLoc -1 and the whole name.
                String suffix = filename.substring(extLoc + 1);
                String oldfilepath = r.getPath();
                String newfilepath = RecordingPathBuilder.buildFilePath(ctx, r.getLookupKey(), r.getNameType(), suffix, date, r.isRanked(), false);

                if(r.isPlayable()) {
                    // The file is moved only when the recording is playable and both paths are
                    // non-empty; an IOException is logged and not rethrown.
                    if( oldfilepath.length() != 0 ) {
                        if( newfilepath.length() != 0 ) {
                            try {
                                File oldFile = new File( oldfilepath );
                                File newFile = new File( newfilepath );
                                moveFile( oldFile, newFile );
                                try{
                                    // A SecurityException while removing the old directory is
                                    // logged and does not undo the move.
                                    deleteEmptyParentDir( oldfilepath );
                                } catch (SecurityException e){
                                    Log.e("SyncService", "Failed to delete parent directory");
                                }
                            } catch (IOException e) {
                                Log.e("SyncService", "Failed to move file", e);
                            }
                        }
                    }
                }
                // After a failed move of a playable recording, the database keeps the old path
                // unless a file already exists at the new path.
                if((new File(newfilepath).exists()) || !r.isPlayable()) {
                    // change the path only if the destination file exists or the recording isn't playable
                    recordingsManager.updateFilePathAndLocation(oldfilepath, newfilepath, 2);
                }
            }
        }

        private Helper() {}
    }
}
