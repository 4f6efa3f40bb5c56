package com.evsavex.sanitarium;

import com.evsavex.downloader.DownloadActivity;
import com.evsavex.downloader.DownloadPackage;
import com.evsavex.downloader.DownloadType;
import com.evsavex.sanitarium.util.GameProperties;

/**
 * The launcher screen: gets the game's data ready, then starts GameActivity.
 */
public class LauncherActivity extends DownloadActivity {
	// Size in bytes of assets/data.zip, the game's data
	private static final long DATA_FILE_SIZE = 250;

	@Override
	public Class getActivityClass() {
		return GameActivity.class;
	}

	@Override
	public DownloadType getDownloadType() {
		return DownloadType.valueOf(GameProperties.getInstance(this).getProperty(GameProperties.DOWNLOAD_TYPE));
	}

	@Override
	public DownloadPackage[] getDownloadPackages() {
		return new DownloadPackage[] { new DownloadPackage(true, 1, "data.zip", DATA_FILE_SIZE, true) };
	}

	// The publisher's licence key and salt are not part of the project: these placeholders are no key.
	@Override
	public String getLicenseKey() {
		return "";
	}

	@Override
	public byte[] getLicenseSalt() {
		return new byte[0];
	}

	@Override
	public int getBackgroundResource() {
		return R.drawable.background;
	}
}
