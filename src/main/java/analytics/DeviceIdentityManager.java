/*
 * Gives the app a stable per-install identifier, kept in an INSTALLATION file in internal storage
 * and mirrored to a file in external storage so that it can be recovered when the internal file is
 * gone. getDeviceId creates the internal file on first use, preferring a valid backup over a fresh
 * random UUID. It caches the result in a static field and rewrites the backup if that is missing.
 * Problems with the backup are swallowed; only internal-file errors surface, as a
 * RuntimeException.
 */
package analytics;

import android.os.Environment;
import android.util.Log;

import app.billing.FileUtils;
import app.billing.FlavorConfig;
import app.core.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceIdentityManager {
    /**
     * Thrown by getBackupFile when the backup directory can't be made; every caller ignores it.
     */
    static class BackupUnavailableException extends Exception { }

    private final AppContext context;
    /**
     * Static, so all instances share it; the first successful read fixes the ID for the rest of
     * the process.
     */
    private static String cachedId;

    public DeviceIdentityManager(AppContext context) {
        this.context = context;
    }

    private static void writeIdFile(File installationFile) throws IOException {
        String backupId = null;
        if (isExternalStorageMounted()) {
            // Try to get a backup ID
            File backupFile = null;
            try {
                backupFile = getBackupFile();
            } catch (BackupUnavailableException e) { }

            if (backupFile != null && backupFile.exists()) {
                try {
                    String text = FileUtils.readFile(backupFile).trim();
                    // 36 characters is the length of a UUID's standard text form, as produced at
                    // the next step; a backup of any other length is ignored.
                    if (text.length() == 36) {
                        backupId = text;
                    }
                } catch (Exception e) {}
            }
        }

        if (backupId == null) {
            backupId = UUID.randomUUID().toString();
        }

        // Either write the ID from the backup, or create a new ID
        try (FileOutputStream out = new FileOutputStream(installationFile)) {
            out.write(backupId.getBytes());
        }

        if (isExternalStorageMounted()) {
            // Mirror the ID to external storage
            writeBackupId(backupId);
        }
    }

    private static String getIdFileName() {
        // Demo builds use their own backup file name, so they keep a separate ID.
        return FlavorConfig.isDemoBuild ? "eid.dat" : "iid.dat";
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public synchronized String getDeviceId() {
        Log.e("DeviceIdentityManager", "getDeviceId");
        if (cachedId == null) {
            File installationFile = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installationFile.exists()) {
                    writeIdFile(installationFile);
                }
                // Read back from the file rather than taken from writeIdFile, so the value is the
                // same whether the file was just created or already existed.
                cachedId = readIdFile(installationFile);

                // Restore the backup if it is missing
                try {
                    if (isExternalStorageMounted() && !getBackupFile().exists()) {
                        writeBackupId(cachedId);
                    }
                } catch (BackupUnavailableException e) { }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        Log.e("DeviceIdentityManager", "getDeviceId:  SID: " + cachedId);
        return cachedId;
    }

    private static String readIdFile(File installation) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
            // The file is returned as is, without the trim that is applied to the backup.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        }
    }

    private static void writeBackupId(String backupId) {
        try (FileOutputStream out = new FileOutputStream(getBackupFile())) {
            out.write(backupId.getBytes());
        } catch (BackupUnavailableException e) {
        } catch (IOException e) {
        }
    }

    public static File getBackupFile() throws BackupUnavailableException {
        File backupDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "dorlero");

        // mkdirs returns false when the directory already exists, so isDirectory confirms that
        // case before failing.
        if (!backupDir.mkdirs() && !backupDir.isDirectory()) {
            throw new BackupUnavailableException();
        }

        return new File(backupDir, getIdFileName());
    }
}
