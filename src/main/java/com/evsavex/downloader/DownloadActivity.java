/*
 * Makes sure a game's expansion archives are present and checked before it launches the game
 * activity named by a subclass, which also supplies the package list, download type, license key,
 * salt and background. onCreate asks for storage permission, and initializeDownload then picks a
 * route. If SharedPreferences record finished and validated files, the game starts at once.
 * Otherwise Internal copies archives from assets, External runs ExternalDownloaderService with a
 * result receiver, and Default starts the expansion downloader service. Finished downloads reach
 * validateZipFiles, whose background task checks CRCs, extracts entries under getDataDir, records
 * success and starts the game. All progress goes through onDownloadProgress to the arc progress
 * view, with speeds smoothed by SMOOTHING_FACTOR.
 */
package com.evsavex.downloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsavex.sanitarium.R;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Implements IDownloaderClient for the downloader library's service callbacks and
 * ExternalResultReceiver.Receiver for the External service, so both routes drive the same state
 * and progress handlers.
 */
public abstract class DownloadActivity extends Activity implements IDownloaderClient, ExternalResultReceiver.Receiver {

    /**
     * SharedPreferences file and keys holding the last main and patch versions recorded as
     * downloaded and whether the archives passed validation; isDownloadFinished compares the
     * stored versions with getDownloadPackages, so a package with a new version forces a fresh
     * download.
     */
    protected static final String DownPrefFile = "DownPrefFile";
    protected static final String DownPrefMainFileVersion = "DownPrefMainFileVersion";
    protected static final String DownPrefPatchFileVersion = "DownPrefPatchFileVersion";
    protected static final String DownPrefZipFilesValidated = "DownPrefZipFilesValidated";
    public static final String SERVER_URL = "http://files.example/download/%s/%d/%s";

    /**
     * Matched in onRequestPermissionsResult to find the answer to the storage request made in
     * onCreate.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1;
    /**
     * When true, initializeDownload treats the download as finished, and the Default validation
     * only checks that each file exists with the right size, without extracting it.
     */
    private static final boolean SKIP_DOWNLOAD = false;
    /**
     * Weight of the newest sample in the exponential moving average of speed; for example, an
     * average of 100 bytes/ms and a sample of 300 give 0.005*300 + 0.995*100 = 101.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    private ArcProgress mPB;
    private TextView mStatusText;
    private TextView mInfoText;

    /**
     * Created in initializeDownloadUI and null until then, which is why onStart and onStop check
     * it before connecting or disconnecting.
     */
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the downloader service, set once the service connects in onServiceConnected.
     */
    private IDownloaderService mRemoteService;

    /**
     * Last state shown; setState uses it to skip redundant text updates.
     */
    private int mState;
    /**
     * Set by onDestroy and polled after every chunk of the extraction loop, which then stops and
     * reports failure.
     */
    private boolean mCancelValidation;
    /**
     * While false, onKeyDown swallows the back key.
     */
    private boolean mStatePaused;
    /**
     * Makes validateZipFiles run at most once per initializeDownload call; initializeDownload
     * clears it and validateZipFiles sets it after starting its task.
     */
    private boolean downloadCompleted;

    //=========================================================
    //EXTERNAL
    //=========================================================
    private int extPackageId = 0;
    /**
     * Size of the file the External service is currently sending, and the bytes not yet reported;
     * both reset on each STATUS_STARTED.
     */
    private long extTotalBytes;
    private long extRemainingBytes;
    /**
     * Smoothed External transfer speed; zero means no sample yet, so the next sample is taken as
     * is.
     */
    private float extAverageCopySpeed;
    /**
     * One progress object reused and updated in place by every STATUS_RUNNING message for the
     * current file.
     */
    private DownloadProgressInfo extProgressInfo;


    /**
     * Activity class that startGame launches once the files are ready.
     */
    public abstract Class getActivityClass();

    /**
     * Selects how the archives are obtained and where they are looked for: Default, Internal or
     * External.
     */
    public abstract DownloadType getDownloadType();

    /**
     * Packages to obtain; isMain marks the main archive, and every other package is treated as a
     * patch.
     */
    public abstract DownloadPackage[] getDownloadPackages();

    /**
     * Used only for the Default type, where onCreate hands it to DefaultDownloaderService with the
     * salt.
     */
    public abstract String getLicenseKey();

    public abstract byte[] getLicenseSalt();

    public abstract int getBackgroundResource();

    /**
     * Updates the status text only when the state really changes; the text comes from the
     * library's mapping of state to string resource.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    private void setPausedState(boolean paused) {
        mStatePaused = paused;
    }

    /**
     * Name of the first main package: Default builds the store name
     * "main.<version>.<package>.obb", so version 3 of com.x gives "main.3.com.x.obb", while other
     * types use the package's own file name; the result is empty when no package is main.
     */
    public final String getObbMainFile(Context context) {
        String result = "";

        for (DownloadPackage dlPackage : getDownloadPackages()) {
            if (dlPackage.isMain()) {
                switch (getDownloadType()) {
                    case Default:
                        result = String.format(Locale.ENGLISH, "main.%d.%s.obb", dlPackage.getFileVersion(), context.getPackageName());
                        break;
                    default:
                        result = dlPackage.getFileName();
                        break;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Same as getObbMainFile but for the first package that is not main; empty when every package
     * is main.
     */
    public final String getObbPatchFile(Context context) {
        String result = "";

        for (DownloadPackage dlPackage : getDownloadPackages()) {
            if (!dlPackage.isMain()) {
                switch (getDownloadType()) {
                    case Default:
                        result = String.format(Locale.ENGLISH, "patch.%d.%s.obb", dlPackage.getFileVersion(), context.getPackageName());
                        break;
                    default:
                        result = dlPackage.getFileName();
                        break;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Checks that each expansion file with a non-zero version exists and has the expected size.
     *
     * @return true if all expansion files are present
     */
    boolean expansionFilesDelivered() {
        // External files are looked up in getObbDir by their package file name; Internal falls
        // into the default branch, which uses the library's expansion naming and size check.
        // Packages with version 0 are skipped.
        switch (getDownloadType()) {
            case External:
                for (DownloadPackage dlPackage : getDownloadPackages()) {
                    if (dlPackage.getFileVersion() != 0) {
                        String fileName = getObbDir().toString() + "/" + dlPackage.getFileName();
                        File file = new File(fileName);
                        if (!file.exists() || file.length() != dlPackage.getFileSize()) {
                            return false;
                        }
                    }
                }
                break;
            default:
                for (DownloadPackage dlPackage : getDownloadPackages()) {
                    if (dlPackage.getFileVersion() != 0) {
                        String fileName = Helpers.getExpansionAPKFileName(this, dlPackage.isMain(), dlPackage.getFileVersion());
                        if (!Helpers.doesFileExist(this, fileName, dlPackage.getFileSize(), false)) {
                            return false;
                        }
                    }
                }
                break;
        }
        return true;
    }

    void validateZipFiles() {
        //We only want to validate each file once
        if (downloadCompleted) {
            return;
        }
        // An External archive is recorded as downloaded only once it validates, so a bad one is fetched again
        if (getDownloadType() != DownloadType.External) {
            // Recording the versions before validation means a relaunch after an interrupted
            // validation finds the download finished but not validated, so it validates again
            // instead of downloading.
            markDownloadAsFinished();
        }

        // doInBackground runs on a worker thread; onProgressUpdate and onPostExecute run on the UI
        // thread, so publishProgress from the helper methods reaches onDownloadProgress safely.
        AsyncTask<Object, DownloadProgressInfo, Boolean> loadTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
            @Override
            protected void onPreExecute() {
                mPB.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                boolean result = true;
                // External extracts each archive from the obb dir and deletes it; Internal first
                // copies each archive from assets, extracting and deleting those that need it;
                // Default checks the downloaded file's size and extracts it where it is. Every
                // branch skips packages with version 0.
                switch (getDownloadType()) {
                    case External:
                        for (DownloadPackage dlPackage : getDownloadPackages()) {
                            if (dlPackage.getFileVersion() != 0 && dlPackage.needsExtraction()) {
                                File packageFile = new File(getObbDir(), dlPackage.getFileName());
                                // The archive is deleted only after a successful extraction; a
                                // failure keeps it and ends the whole task with false.
                                result = extractZipFile(packageFile.getPath());
                                if (!result) {
                                    return false;
                                } else {
                                    packageFile.delete();
                                }
                            }
                        }
                        break;
                    case Internal:
                        for (DownloadPackage dlPackage : getDownloadPackages()) {
                            if (dlPackage.getFileVersion() != 0) {
                                File packageFile = new File(getObbDir(), dlPackage.getFileName());
                                if (dlPackage.needsExtraction()) {
                                    // The asset copied is the one with the same name as the
                                    // package file, written into the obb dir.
                                    if (!copyZipFileFromAssets(packageFile)) {
                                        return false;
                                    } else {
                                        result = extractZipFile(packageFile.getPath());
                                        if (!result) {
                                            return false;
                                        } else {
                                            packageFile.delete();
                                        }
                                    }
                                } else {
                                    if (!copyZipFileFromAssets(packageFile)) {
                                        return false;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        for (DownloadPackage dlPackage : getDownloadPackages()) {
                            if (dlPackage.getFileVersion() != 0 && dlPackage.needsExtraction()) {
                                String fileName = Helpers.getExpansionAPKFileName(DownloadActivity.this, dlPackage.isMain(), dlPackage.getFileVersion());
                                // A missing file or a size mismatch fails validation before any
                                // extraction starts.
                                result = Helpers.doesFileExist(DownloadActivity.this, fileName, dlPackage.getFileSize(), false);
                                if (!result) {
                                    return false;
                                }
                                if (!SKIP_DOWNLOAD) {
                                    // Turns the bare expansion name into its full path in the
                                    // expansion directory.
                                    fileName = Helpers.generateSaveFileName(DownloadActivity.this, fileName);
                                    result = extractZipFile(fileName);
                                    if (!result) {
                                        return false;
                                    }
                                }
                            }
                        }
                        break;
                }
                // Stays true when no package needed work, so an empty or all-version-0 list
                // validates at once.
                return result;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo[] values) {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On success, versions and the validated flag are stored before the game starts
                // and this activity finishes. On failure, only the failure text is shown, and
                // downloadCompleted stays set, so no retry happens until initializeDownload runs
                // again.
                if (result) {
                    markDownloadAsFinished();
                    markZipFilesAsValidated(true);
                    startGame();
                } else {
                    mPB.setVisibility(View.VISIBLE);
                    mStatusText.setText(R.string.text_validation_failed);
                }
                super.onPostExecute(result);
            }

            /**
             * @param fileName full pathname of zip file to extract.
             *                 Output: /Android/data/&lt;package&gt;/files/&lt;entry path&gt;
             * @return true if unzipping is success, false otherwise
             */
            protected boolean extractZipFile(String fileName) {
                // Entries are read in chunks of at most 32 KiB.
                byte[] buf = new byte[32768];
                // This runs on the worker thread, so the status text is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatusText.setText(R.string.text_verifying_download);
                    }
                });
                try {
                    String dataDir = getDataDir(DownloadActivity.this);
                    // The canonical form of the target folder is what each entry's resolved path
                    // is compared against below.
                    String canonicalDataDir = new File(dataDir).getCanonicalPath();

                    ZipResourceFile zrf = new ZipResourceFile(fileName);
                    ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();

                    // First calculate the total compressed size
                    long totalCompressedLength = 0;

                    for (ZipResourceFile.ZipEntryRO entry : entries) {
                        // Progress is measured in compressed bytes; for entries of 1000 and 3000
                        // compressed bytes the total is 4000.
                        totalCompressedLength += entry.mCompressedLength;
                    }

                    // Init values for averaging unzipping speed
                    long totalBytesRemaining = totalCompressedLength;
                    float averageVerifySpeed = 0;
                    long lastVerifyTime = SystemClock.uptimeMillis();
                    long currentVerifyTime = SystemClock.uptimeMillis();

                    entryLoop:
                    for (ZipResourceFile.ZipEntryRO entry : entries) {
                        // Entries whose CRC field is -1 are skipped entirely: nothing is read,
                        // written or checked.
                        if (-1 != entry.mCRC32) {
                            long length = entry.mUncompressedLength;
                            CRC32 crc = new CRC32();
                            DataInputStream dis = null;
                            DataOutputStream dos = null;

                            try {
                                dis = new DataInputStream(zrf.getInputStream(entry.mFileName));

                                String name = entry.mFileName;
                                // The entry's parent path is added to dataDir, which ends in '/';
                                // "res/img/a.png" gives folder dataDir+"res/img" and file
                                // dataDir+"res/img/a.png", while a name with no '/' goes straight
                                // into dataDir.
                                int index = name.lastIndexOf('/');
                                String dirName = dataDir;
                                if (index != -1) {
                                    dirName += name.substring(0, index);
                                }
                                String fileToCreate = dataDir + name;
                                File dirFileToCreate = new File(dirName);
                                File fileToCreateFile = new File(fileToCreate);
                                String canonicalFileToCreate = fileToCreateFile.getCanonicalPath();
                                // The resolved path must be the data folder itself or lie inside
                                // it; a name such as "../x" that resolves elsewhere throws, and
                                // the IOException handler below turns that into a failed
                                // validation.
                                if (!canonicalFileToCreate.equals(canonicalDataDir)
                                        && !canonicalFileToCreate.startsWith(canonicalDataDir + File.separator)) {
                                    throw new IOException("Zip entry outside of target directory: " + name);
                                }
                                Log.d("LVLDL", String.format("Copying file '%s'...", fileToCreate));
                                // Creates the entry's parent folders; its result is ignored, and a
                                // failure shows up later when the file is created or opened.
                                dirFileToCreate.mkdirs();

                                // A directory entry like "res/" resolves to the folder mkdirs just
                                // made, so no output stream is opened; its bytes are still read
                                // for the CRC with dos null, and the folder gets an empty
                                // ".nomedia" file.
                                if (!fileToCreateFile.isDirectory()) {
                                    // Replace any existing file
                                    if (fileToCreateFile.exists()) {
                                        fileToCreateFile.delete();
                                    }
                                    fileToCreateFile.createNewFile();

                                    // Initialize the OutputStream
                                    dos = new DataOutputStream(new FileOutputStream(fileToCreateFile));
                                } else {
                                    // This is a directory. Add an empty ".nomedia" in this directory and create it.
                                    File dotNoMedia = new File(dirName + "/.nomedia");

                                    if (!dotNoMedia.exists()) {
                                        dotNoMedia.createNewFile();
                                    }
                                }

                                // Restarting the clock here keeps the time spent opening the file
                                // out of the first speed sample.
                                lastVerifyTime = SystemClock.uptimeMillis();
                                // The whole entry's compressed size counts as done before it is
                                // read, so progress jumps per entry; with the 4000-byte example,
                                // starting the first entry shows 1000 of 4000.
                                totalBytesRemaining -= entry.mCompressedLength;

                                do {
                                    // An entry ends when its uncompressed length is used up; a
                                    // zero-length entry reaches this check at once, with a CRC of
                                    // 0.
                                    if (0 >= length) {
                                        // Entry fully read: a CRC mismatch fails the validation, else go on with the next entry
                                        if (crc.getValue() != entry.mCRC32) {
                                            Log.e("LVLDL", "CRC does not match for entry: " + entry.mFileName
                                                    + " in file: " + entry.getZipFileName());
                                            return false;
                                        }
                                        continue entryLoop;
                                    }

                                    // Chunk size is the smaller of the bytes left and the buffer;
                                    // 70000 bytes read as 32768, 32768 and 4464.
                                    int seek = (int) (length > buf.length ? buf.length : length);

                                    int actual = 0;
                                    int bytesread;

                                    // readFully fills the chunk; on EOFException the loop keeps
                                    // reading until the chunk is full or the stream returns -1.
                                    try {
                                        dis.readFully(buf, 0, seek);
                                    } catch (EOFException e) {
                                        while (actual < seek) {
                                            bytesread = dis.read(buf, actual, seek - actual);
                                            if (bytesread < 0) {
                                                break;
                                            }
                                            actual += bytesread;
                                        }
                                    }

                                    // The CRC covers the uncompressed bytes and is compared with
                                    // the entry's stored CRC when the length reaches zero.
                                    crc.update(buf, 0, seek);
                                    if (dos != null) {
                                        dos.write(buf, 0, seek);
                                    }
                                    length -= seek;
                                    currentVerifyTime = SystemClock.uptimeMillis();
                                    // Speed is bytes per millisecond, and samples under 1 ms are
                                    // skipped so the division never uses zero; 500000 bytes
                                    // remaining at 250 bytes/ms gives a 2000 ms estimate.
                                    long timePassed = currentVerifyTime - lastVerifyTime;
                                    if (timePassed > 0) {
                                        float currentSpeedSample = (float) seek / (float) timePassed;
                                        if (0 != averageVerifySpeed) {
                                            averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                        } else {
                                            averageVerifySpeed = currentSpeedSample;
                                        }
                                        long timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                        this.publishProgress(new DownloadProgressInfo(totalCompressedLength, totalCompressedLength - totalBytesRemaining, timeRemaining, averageVerifySpeed));
                                    }
                                    lastVerifyTime = currentVerifyTime;
                                } while (!mCancelValidation);

                                // Cancelled before the entry was fully read
                                return false;

                            } finally {
                                // Runs on every exit from the entry, including the CRC failure
                                // return and the jump to the next entry, so no stream stays open.
                                if (null != dis) {
                                    dis.close();
                                }
                                if (null != dos) {
                                    dos.close();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any I/O error, including an entry resolving outside the data folder, fails
                    // the whole validation.
                    e.printStackTrace();
                    return false;
                }

                // Reached only after every entry was read to its end and its CRC matched.
                return true;
            }

            // Copies the asset named like the target file into that file with a 256 KiB buffer,
            // publishing smoothed progress; returns false on any exception.
            protected boolean copyZipFileFromAssets(File file) {
                byte[] buf = new byte[256 * 1024];
                InputStream in = null;
                FileOutputStream outputStream = null;
                boolean result = true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatusText.setText(R.string.text_copying_files);
                    }
                });
                try {
                    in = getAssets().open(file.getName());
                    outputStream = new FileOutputStream(file);

                    // Init values for averaging copying speed
                    long totalBytesRemaining = in.available();
                    final long totalBytes = totalBytesRemaining;
                    float averageCopySpeed = 0;
                    long lastCopyTime = SystemClock.uptimeMillis();
                    long currentCopyTime = SystemClock.uptimeMillis();

                    int length;
                    // The loop ends when read returns -1 at the end of the asset, and also on 0.
                    while ((length = in.read(buf)) > 0) {
                        outputStream.write(buf, 0, length);
                        totalBytesRemaining -= length;
                        currentCopyTime = SystemClock.uptimeMillis();
                        long timePassed = currentCopyTime - lastCopyTime;
                        if (timePassed > 0) {
                            float currentSpeedSample = (float) length / (float) timePassed;
                            if (0 != averageCopySpeed) {
                                averageCopySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageCopySpeed;
                            } else {
                                averageCopySpeed = currentSpeedSample;
                            }
                            long timeRemaining = (long) (totalBytesRemaining / averageCopySpeed);
                            this.publishProgress(new DownloadProgressInfo(totalBytes, totalBytes - totalBytesRemaining, timeRemaining, averageCopySpeed));
                        }
                        lastCopyTime = currentCopyTime;
                    }
                } catch (Exception ex) {
                    result = false;
                    ex.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return result;
            }
        };

        // The argument is ignored by doInBackground; the task only needs to start.
        loadTask.execute(new Object());
        // Set right after the task starts, so a second completion callback during validation
        // returns early.
        downloadCompleted = true;
    }

    /**
     * Connects the downloader client stub and sets up the download screen views
     */
    private void initializeDownloadUI() {
        // The stub is bound to DefaultDownloaderService and connected for every download type. The
        // views are looked up here, so mPB and the text fields stay null until this has run, and
        // the state and progress handlers depend on it.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DefaultDownloaderService.class);

        mDownloaderClientStub.connect(this);
        setContentView(R.layout.dl);

        // Setting the background is wrapped so a missing layout or resource cannot stop the rest
        // of the screen setup.
        try {
            LinearLayout bgLayout = (LinearLayout)findViewById(R.id.bgLayout);
            bgLayout.setBackgroundResource(getBackgroundResource());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPB = (ArcProgress) findViewById(R.id.progressBar);
        mStatusText = (TextView) findViewById(R.id.statusText);
        mInfoText = (TextView) findViewById(R.id.infoText);
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                // Counts as granted only if the first result is granted; an empty result array, as
                // when the request is cancelled, counts as denied.
                initializeDownload((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                break;
        }
    }

    /**
     * Clears downloadCompleted so a new validation can run, then chooses a route from the
     * permission, the stored versions and the validated flag.
     */
    public void initializeDownload(boolean permissionGranted) {
        downloadCompleted = false;

        if (!permissionGranted) {
            initializeDownloadUI();
            // No storage permission state
            onDownloadStateChanged(20);
        } else if (SKIP_DOWNLOAD || isDownloadFinished()) {
            // With versions already recorded, a validated install starts the game without showing
            // any screen; otherwise the files are validated again.
            if (isZipFilesValidated()) {
                startGame();
            } else {
                initializeDownloadUI();
                validateZipFiles();
            }
        } else {
            initializeDownloadUI();
            // Clearing the flag first means an interrupted download or validation never leaves a
            // stale true behind.
            markZipFilesAsValidated(false);

            switch (getDownloadType()) {
                case External:
                    // The Handler is created on the main thread, so onReceiveResult is called
                    // there and may touch views.
                    ExternalResultReceiver receiver = new ExternalResultReceiver(new Handler());
                    receiver.setReceiver(this);

                    Intent intent = new Intent(Intent.ACTION_SYNC, null, this, ExternalDownloaderService.class);
                    intent.putExtra("receiver", receiver);
                    intent.putExtra("packages", getDownloadPackages());
                    startService(intent);
                    break;
                case Internal:
                    // Internal archives ship in the app's assets, so nothing is downloaded and
                    // validation copies them directly.
                    validateZipFiles();
                    break;
                default:
                    /*
                    * Creates an intent that will start the main activity when the user taps the notification
                    * while the download is in progress.
                    */
                    Intent launchIntent = getIntent();
                    // The notification reopens this same activity class with the launch intent's
                    // action and categories; CLEAR_TOP brings back an existing instance instead of
                    // stacking a new one.
                    Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
                    intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            intentToLaunchThisActivityFromNotification.addCategory(category);
                        }
                    }

                    //Start the download service if needed, with the notification intent
                    try {
                        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
                        // The library decides whether a download is needed, and progress and
                        // completion then arrive through the stub's callbacks.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                        DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, DefaultDownloaderService.class);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Cannot find the package name! Check your manifest and get help!
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Prevent screen from sleeping
        WindowManager.LayoutParams params = super.getWindow().getAttributes();
        // Keeps the screen on and turns it on while this activity is shown, so long downloads and
        // extraction are not interrupted by sleep.
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        getWindow().setAttributes(params);

        // The key and salt are stored on the service class before any download can start, since
        // only the Default route uses that service for licensing.
        if (getDownloadType() == DownloadType.Default) {
            DefaultDownloaderService.setPublicKey(getLicenseKey());
            DefaultDownloaderService.setSALT(getLicenseSalt());
        }

        // When permission is missing, the answer arrives in onRequestPermissionsResult, which
        // calls initializeDownload with the result.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            initializeDownload(true);
        }
    }

    @Override
    protected void onStart() {
        // The stub is null when the game started directly or before the download screen was set
        // up.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Trap the back button
        return (!mStatePaused && keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // onClientUpdated gives the service this client's messenger so it can send state and
        // progress back.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        setState(newState);
        boolean showDashboard = true;
        boolean paused;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                break;

            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                break;

            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                break;

            // A pause by request keeps showDashboard at its initial true, unlike the
            // cellular-permission pauses.
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                //Start validation when downloading is complete
                validateZipFiles();
                return;

            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            // 20 is the value initializeDownload sends when storage permission was denied.
            case 20: // no storage permission
                paused = true;
                showDashboard = false;
                break;
            default:
                paused = true;
                showDashboard = true;
                break;
        }

        // Visibility is only changed when it differs from the current one.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mPB.getVisibility() != newDashboardVisibility) {
            mPB.setVisibility(newDashboardVisibility);
        }

        setPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Percentage with long arithmetic; 75000 of 300000 bytes gives 75000*100/300000 = 25.
        mPB.setProgress((int) (progress.mOverallProgress * 100L / progress.mOverallTotal));
        mPB.setBottomText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }

    @Override
    protected void onDestroy() {
        // Setting the flag makes a running extraction return false at its next chunk.
        mCancelValidation = true;
        super.onDestroy();
    }

    /**
     * Builds the external storage root plus "/Android/data/<package>/files/"; the trailing slash
     * lets extraction append entry names directly.
     */
    protected static String getDataDir(Context context) {
        String EXT_DIR = "/Android/data/";
        String FILES_DIR = "/files/";

        return Environment.getExternalStorageDirectory().getPath() + EXT_DIR
                + context.getPackageName() + FILES_DIR;
    }

    /**
     * Stores each package's version under the main or patch key; every non-main package writes the
     * same patch key, so the last one wins. commit writes synchronously before returning.
     */
    protected void markDownloadAsFinished() {
        SharedPreferences preferences = getSharedPreferences(DownPrefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        for (DownloadPackage dlPackage : getDownloadPackages()) {
            if (dlPackage.isMain()) {
                editor.putInt(DownPrefMainFileVersion, dlPackage.getFileVersion());
            } else {
                editor.putInt(DownPrefPatchFileVersion, dlPackage.getFileVersion());
            }
        }
        editor.commit();
    }

    /**
     * True only when every package's version matches the stored one; a missing key reads as 0, so
     * a version-0 package matches from the start, and an empty package list gives true.
     */
    protected boolean isDownloadFinished() {
        SharedPreferences preferences = getSharedPreferences(DownPrefFile, Context.MODE_PRIVATE);
        boolean result = true;
        for (DownloadPackage dlPackage : getDownloadPackages()) {
            if (dlPackage.isMain()) {
                result &= preferences.getInt(DownPrefMainFileVersion, 0) == dlPackage.getFileVersion();
            } else {
                result &= preferences.getInt(DownPrefPatchFileVersion, 0) == dlPackage.getFileVersion();
            }
        }
        return result;
    }

    protected void markZipFilesAsValidated(boolean value) {
        SharedPreferences preferences = getSharedPreferences(DownPrefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(DownPrefZipFilesValidated, value);
        editor.commit();
    }

    protected boolean isZipFilesValidated() {
        SharedPreferences preferences = getSharedPreferences(DownPrefFile, Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install is never treated as validated.
        return preferences.getBoolean(DownPrefZipFilesValidated, false);
    }

    /**
     * Passes the main and patch file names to the game; either may be empty when no such package
     * exists.
     */
    protected void startGame() {
        Intent gameIntent = new Intent(this, getActivityClass());
        gameIntent.putExtra("MAIN_FILE", getObbMainFile(this));
        gameIntent.putExtra("PATCH_FILE", getObbPatchFile(this));
        startActivity(gameIntent);

        //Prevent go back to updater activity
        finish();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Each code is sent by ExternalDownloaderService; an error is only logged, leaving the
        // screen in its current state.
        switch (resultCode) {
            // Error
            case ExternalDownloaderService.STATUS_ERROR:
                Log.d("LVLDL", "STATUS_ERROR");
                break;
            // Started
            case ExternalDownloaderService.STATUS_STARTED:
                Log.d("LVLDL", "STATUS_STARTED");

                //Retrieve the file Size in bytes and set the current Progress to 0
                extTotalBytes = resultData.getLong("size");
                extRemainingBytes = extTotalBytes;
                extAverageCopySpeed = 0;

                // extPackageId counts files started so far; the second of three shows "2/3".
                mInfoText.setText(String.format("%d/%d", ++extPackageId, getDownloadPackages().length));

                //Initial update of values
                extProgressInfo = new DownloadProgressInfo(extRemainingBytes, 0, 0, extAverageCopySpeed);
                onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
                break;

            // Running
            case ExternalDownloaderService.STATUS_RUNNING:
                // The service reports bytes sent since its last message and the time taken; the
                // speed sample is length/time, and the estimate is the remaining bytes divided by
                // the smoothed speed.
                int length = resultData.getInt("length");
                long time = resultData.getLong("time");
                extRemainingBytes -= length;
                float currentSpeedSample = (float) length / (float) time;
                if (0 != extAverageCopySpeed) {
                    extAverageCopySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * extAverageCopySpeed;
                } else {
                    extAverageCopySpeed = currentSpeedSample;
                }
                long timeRemaining = (long) (extRemainingBytes / extAverageCopySpeed);

                //Update the progress values and refresh the progress bar
                extProgressInfo.mOverallProgress = extTotalBytes - extRemainingBytes;
                extProgressInfo.mTimeRemaining = timeRemaining;
                extProgressInfo.mCurrentSpeed = extAverageCopySpeed;
                onDownloadProgress(extProgressInfo);
                break;

            //Finished: update download state and validate Zip files
            case ExternalDownloaderService.STATUS_FINISHED:
                Log.d("LVLDL", "STATUS_FINISHED");
                // Completion goes through the normal state handler, which starts validateZipFiles;
                // for External only a successful extraction records the versions.
                mInfoText.setText("");
                onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
                break;
        }
    }
}
