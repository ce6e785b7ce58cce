package com.ixtenix.talkingfriends;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.view.SurfaceView;

import com.ixtenix.engine.b.ProcessorConfig;
import com.ixtenix.share.avi.AviData;
import com.facebook.Session;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.talkingfriends.gui.SplashView;
import com.ixtenix.talkingfriends.variants.AppSettings;
import com.ixtenix.talkingfriends.variants.PlayVariant;

/**
 * The application: holds what the whole game shares (the main activity, the audio format, the
 * asset and output files, the variant's settings). Most members are static, as their callers
 * use them.
 */
public class TalkingFriendsApplication extends Application {

	/** Sounds are stored at 16 kHz; frameSize is the down-sampling step applied to them. */
	public static int sampleRate = 16000;
	public static int frameSize = 1;
	public static int minBufferSize = 4096;
	public static boolean isFirstRun;
	public static boolean isOffline = false;
	public static String videoBaseName = "TalkingPierre";
	public static String screenSize = "320x480";
	public static int screenWidth = 320;
	public static int screenHeight = 480;

	/** Keys and secrets are not part of this source; they stay empty placeholders. */
	public static String title = "";
	public static String metaKeywords = "talking,pierre,parrot";
	public static String apiSecret = "";
	public static String saltPrefix = "";
	public static String googleClientId = "";
	public static String googleClientSecret = "";

	private static TalkingFriendsApplication instance;
	private static MainProxy mainProxy;
	private static AppSettings settings;
	private static HttpClient httpClient;
	private static boolean superstarMode;
	private static final RecordingHolder recordingHolder = new RecordingHolder();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (min > 0) {
			minBufferSize = Math.max(min, minBufferSize);
		}
		// Until the assets are copied out (the ".sd" marker), they are read from the package.
		isFirstRun = !new File(getAssetsDirectory(), ".sd").exists();
	}

	public static TalkingFriendsApplication getInstance() {
		return instance;
	}

	public static MainProxy getMainProxy() {
		return mainProxy;
	}

	public static void setMainProxy(MainProxy proxy) {
		mainProxy = proxy;
	}

	public static Activity getMainActivity() {
		return mainProxy;
	}

	/** No listing of the assets is cached ahead; AppUtils falls back to the files and assets. */
	public Map<String, List<String>> getAssetDirCache() {
		return null;
	}

	public static SurfaceView getSurfaceView() {
		return (SurfaceView) mainProxy.findViewById(AppResources.Id.surface);
	}

	public static SplashView getSplashView() {
		return (SplashView) mainProxy.findViewById(AppResources.Id.splashView);
	}

	// flags

	public static boolean isChildMode() {
		return mainProxy != null && mainProxy.getPrefs().getBoolean("childMode", false);
	}

	public static boolean isPortraitMode() {
		return true;
	}

	public static boolean isGameEnabled() {
		return true;
	}

	public static boolean isGameViewEnabled() {
		return false;
	}

	public static boolean isTraceEnabled() {
		return false;
	}

	public static boolean isPromoLimitDisabled() {
		return false;
	}

	public static void setSuperstarMode(boolean on) {
		superstarMode = on;
	}

	// audio

	public static int getSampleRate() {
		return sampleRate;
	}

	/** The rate of the recorded sound as the encoder reads it ("-ar"). */
	public static int getBufferSize() {
		return sampleRate / frameSize;
	}

	/** The character's voice: pitch raised, tempo kept. */
	public static ProcessorConfig getVoiceConfig() {
		return new ProcessorConfig(6, 15f);
	}

	// files

	public static File getAssetsDirectory() {
		return getAssetsDirectory(instance);
	}

	public static File getAssetsDirectory(Context context) {
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	public static AssetManager getAssetManager() {
		return instance.getAssets();
	}

	public static String getAppDataPath() {
		return instance.getApplicationInfo().dataDir + File.separator;
	}

	/** Names the design-size image, animations/<label>. */
	public static String getPackageLabel() {
		String name = instance.getPackageName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	private static File outputDir() {
		File dir = new File(getAssetsDirectory(), "video");
		dir.mkdirs();
		return dir;
	}

	/** The number of the current recording, which Recorder.startRecording counts on in "mp4seq". */
	private static int recordingNumber() {
		return instance.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("mp4seq", 0);
	}

	/**
	 * The shared video, the current recording's numbered file; imageMode gives the small 3GP form that
	 * MMS takes. A new recording deletes each of these names, so every recording is encoded afresh.
	 */
	public static File getVideoFile(boolean imageMode) {
		return imageMode ? new File(outputDir(), "video.3gp") : getNumberedVideoFile(recordingNumber());
	}

	public static File getVideoFile() {
		return getVideoFile(false);
	}

	/** The upload form of the video; hidden keeps it in the private cache. */
	public static File getMovieFile(boolean hidden) {
		return hidden ? new File(instance.getCacheDir(), "movie.mp4")
				: new File(outputDir(), videoBaseName + recordingNumber() + "-movie.mp4");
	}

	public static File getMovieFile() {
		return getMovieFile(false);
	}

	public static File getDefaultMovieFile() {
		return new File(outputDir(), videoBaseName + ".mp4");
	}

	public static File getNumberedVideoFile(int n) {
		return new File(outputDir(), videoBaseName + n + ".mp4");
	}

	public static File getMp3File() {
		return new File(outputDir(), videoBaseName + recordingNumber() + ".mp3");
	}

	// settings

	/**
	 * Moves a value that older versions kept in the "prefs" file into the data file of the same
	 * name, which is where it is read now.
	 */
	public static void migratePreference(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String value = prefs.getString(name, null);
		if (value == null) {
			return;
		}
		try {
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				out.write(value.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			prefs.edit().remove(name).commit();
		} catch (IOException e) {
		}
	}

	/** The settings of this build's variant (store, billing). */
	public static AppSettings getSettings() {
		loadSettings();
		return settings;
	}

	public static synchronized void loadSettings() {
		if (settings == null) {
			settings = new PlayVariant();
		}
	}

	/** The user agent is kept out of this source: the placeholder stays empty. */
	public static String loadSecret() {
		return "";
	}

	public static String getAppName() {
		return instance.getString(AppResources.String.app_name);
	}

	public static String getWebAppUrl() {
		return "http://" + instance.getPackageName();
	}

	public static void clearCachedData() {
		for (String name : new String[] { "gridData", "jsonResponse", "videoLists" }) {
			instance.deleteFile(name);
		}
		File[] cached = instance.getCacheDir().listFiles();
		if (cached != null) {
			for (File f : cached) {
				f.delete();
			}
		}
	}

	// services

	public static PushSettings getPushSettings() {
		return PushSettings.INSTANCE;
	}

	public static PushSettings getPushNotifications() {
		return PushSettings.INSTANCE;
	}

	public static RecordingHolder getRecordingHolder() {
		return recordingHolder;
	}

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), HttpHelper.createHttpParams());
		}
		return httpClient;
	}

	/** Tells the game's backend of an uploaded video, as an event of the tracker. */
	public static void uploadVideo(Activity activity, String target, String addonIds, String url, String response) {
		EventTracker tracker = mainProxy != null ? mainProxy.getEventTracker() : null;
		if (tracker != null) {
			tracker.logEvent("VideoUpload", target, url, addonIds);
		}
	}

	/** A screen of the game counts as an active analytics session while it is shown. */
	public static void startSessionTimer() {
		FlurryHelper.sessionLock.lock();
		try {
			FlurryHelper.activeSessions++;
		} finally {
			FlurryHelper.sessionLock.unlock();
		}
	}

	public static void stopSessionTimer() {
		FlurryHelper.sessionLock.lock();
		try {
			FlurryHelper.lastPauseTime = System.currentTimeMillis();
			FlurryHelper.activeSessions--;
		} finally {
			FlurryHelper.sessionLock.unlock();
		}
	}

	/** Push messages come through C2DM, which needs API 8. */
	public static final class PushSettings {
		static final PushSettings INSTANCE = new PushSettings();

		public boolean isAvailable() {
			return android.os.Build.VERSION.SDK_INT >= 8;
		}

		public boolean isSupported() {
			return isAvailable();
		}
	}

	/** Keeps the last recording that the share menu converted. */
	public static final class RecordingHolder {
		private AviData recording;

		public synchronized void setRecording(AviData data) {
			if (data != null) {
				recording = data;
			}
		}
	}

	public static final class FacebookSessionHelper {
		public static void closeSession(Activity activity) {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
		}
	}
}
