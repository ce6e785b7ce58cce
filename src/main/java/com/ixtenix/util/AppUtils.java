package com.ixtenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.funnetworks.util.BitmapDecoder;
import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class AppUtils {

	public static final String LOG_TAG = AppUtils.class.getName();

	public static final Random RANDOM = new Random();

	/**
	 * Copies the source file to the destination file, creating the
	 * destination file if it does not exist.
	 * 
	 * @param sourceFile
	 *            File to copy from
	 * @param destinationFile
	 *            File to copy to
	 * @throws IOException
	 */
	public static void copyFile(File sourceFile, File destinationFile)
			throws IOException {
		if (!destinationFile.exists()) {
			destinationFile.createNewFile();
		}
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destinationFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * Returns next available copy index
	 * 
	 * @param destinationFile
	 *            File for which a copy index is searched
	 * @return next available copy index, i.e if index 2 exists, returns 3
	 */
	public static int getNextCopyIndex(File destinationFile) {
		// Index 1 means the name itself is free. Otherwise the search tries name(2).ext,
		// name(3).ext and so on, and returns the first missing one. For example, if a.png and
		// a(2).png exist, the result is 3.
		int index = 1;
		if (destinationFile.exists()) {
			File destinationDir = destinationFile.getParentFile();
			if (destinationDir.exists()) {
				String destinationFileName = destinationFile.getName();
				// Expects a name containing a dot. The extension keeps its dot, so "a.png" splits
				// into "a" and ".png".
				int dotIndex = destinationFileName.lastIndexOf('.');
				String extension = destinationFileName
						.substring(dotIndex, destinationFileName.length());
				String name = destinationFileName.substring(0, dotIndex);
				File file;
				do {
					index++;
					file = new File(destinationDir, name + "(" + index + ")"
							+ extension);
				} while (file.exists());
			}
		}
		return index;
	}

	/**
	 * Get unique name, by appending next available index.
	 */
	public static File getUniqueFile(File file) {
		File destinationDir = file.getParentFile();
		String destinationFileName = file.getName();
		int index = getNextCopyIndex(file);
		// Builds the same name(index).ext pattern that getNextCopyIndex probes, so the returned
		// file is the one found free.
		if (index != 1) {
			int dotIndex = destinationFileName.lastIndexOf('.');
			String extension = destinationFileName.substring(dotIndex,
					destinationFileName.length());
			String name = destinationFileName.substring(0, dotIndex);
			name += "(" + index + ")";
			destinationFileName = name + extension;
			file = new File(destinationDir, destinationFileName);
		}
		// Only one directory level is created here.
		if (!destinationDir.exists()) {
			destinationDir.mkdir();
		}
		return file;
	}

	/**
	 * Lists the entries of a directory. The asset cache is tried first, then
	 * the directory under the given base file (with ".sd" suffixes removed and
	 * sorted), then the assets.
	 */
	public static String[] listAssetsAndFiles(File file,
			AssetManager assetManager, String assetSubPath, FilenameFilter filter) {
		String[] list;
		String subPath = assetSubPath;
		// The trailing slash is dropped so the same key works for the cache, the file system and
		// AssetManager.
		if (assetSubPath.endsWith("/")) {
			subPath = assetSubPath.substring(0, assetSubPath.length() - 1);
		}
		try {
			// Assets cache
			Map<String, List<String>> dirCache = TalkingFriendsApplication
					.getInstance().getAssetDirCache();
			if (dirCache != null) {
				List<String> cacheList = dirCache.get(subPath);
				if (cacheList != null) {
					if (filter == null) {
						list = cacheList.toArray(new String[0]);
					} else {
						List<String> filteredList = new ArrayList<String>(
								cacheList.size());
						for (String name : cacheList) {
							// The filter gets "." as its directory here and null in the asset
							// branch below, so filters should judge by name only.
							if (filter.accept(new File("."), name)) {
								filteredList.add(name);
							}
						}
						list = filteredList
								.toArray(new String[0]);
					}
					return list;
				}
			}
		} catch (Exception e) {
		}
		try {
			list = new File(file, subPath).list(filter);
		} catch (Exception e) {
			list = null;
		}
		if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				// Strips every ".sd" in each name so listed names match asset names; openStream
				// adds the suffix again when opening.
				list[i] = list[i].replace(".sd", "");
			}
			// Only the file-system result is sorted; cache and asset lists keep their own order.
			Arrays.sort(list);
		} else {
			try {
				list = assetManager.list(subPath);
				// An empty or missing asset directory ends in a RuntimeException, not an empty
				// array.
				if (list.length == 0) {
					throw new IOException("No assets for path: " + subPath);
				}
				if (filter != null) {
					List<String> filterList = new LinkedList<String>();
					for (int j = 0; j < list.length; j++) {
						if (filter.accept(null, list[j])) {
							filterList.add(list[j]);
						}
					}
					list = filterList.toArray(new String[0]);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return list;
	}

	/**
	 * Opens a stream for the given path. Depending on
	 * TalkingFriendsApplication.isFirstRun the assets or the files under the
	 * given base file are tried first.
	 * 
	 * @throws IOException
	 */
	public static InputStream openStream(File file,
			AssetManager assetManager, String assetSubPath) throws IOException {
		InputStream is = null;
		// On first run packaged assets win; later runs prefer the ".sd" file, then the plain file,
		// and use the asset only last. The last attempt's IOException goes to the caller.
		if (TalkingFriendsApplication.isFirstRun) {
		    is = openAssetFirst(file, assetManager, assetSubPath);
		} else {
		    // Collapses doubled separators that come from joining path parts.
		    String path = assetSubPath.replace("//", "/");
	        try {
	            is = new FileInputStream(new File(file, path + ".sd"));
	        } catch (Exception e) {
	            try {
	                is = new FileInputStream(new File(file, path));
	            } catch (Exception ex) {
	                is = assetManager.open(path);
	            }
	        }
		}
		return is;
	}
	
    private static InputStream openAssetFirst(File file,
            AssetManager assetManager, String assetSubPath) throws IOException {
        InputStream is = null;
        String path = assetSubPath.replace("//", "/");
        try {
            is = assetManager.open(path);
        } catch (Exception e) {
            try {
                is = new FileInputStream(new File(file, path + ".sd"));
            } catch (Exception ex) {
                is = new FileInputStream(new File(file, path));
            }
        }
        return is;
    }

	/**
	 * Checks if WiFi or Mobile Network are available
	 * 
	 * @param context
	 *            Any context.
	 * @return true if WiFi or Mobile Network are available.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		// A connection that is still being set up counts as available.
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * Hashes a string with SHA-1 and returns the digest as a hex string.
	 * 
	 * @param key
	 *            String to be hashed
	 * @return digest SHA-1 hex digest, or an empty string on failure
	 */
	public static String sha1Hex(String key) {
		String digest;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			// ISO-8859-1 encodes each char as exactly one byte, so key.length() equals the byte
			// count here; chars outside that set become '?' before hashing.
			md.update(key.getBytes("iso-8859-1"), 0, key.length());
			byte[] digestBytes = md.digest();
			StringBuilder hexValue = new StringBuilder();
			for (int i = 0; i < digestBytes.length; i++) {
				// Each byte gives two hex digits, high nibble first, then the inner loop redoes
				// the same mapping for the low nibble. For example 0xAF gives "af", so the 20-byte
				// SHA-1 digest gives 40 characters.
				int val = digestBytes[i] & 0xf0;
				val = val >>> 4;

				for (int j = 0; j < 2; j++) {
					if (val >= 0 && val <= 9) {
						hexValue.append((char) ('0' + val));
					} else {
						hexValue.append((char) ('a' + val - 10));

					}

					val = digestBytes[i] & 0x0f;
				}
			}
			digest = hexValue.toString();
		} catch (Exception e) {
			// Callers get "" instead of an exception on any failure, so an empty result must be
			// checked for.
			digest = "";
		}
		return digest;
	}

	/**
	 * Gets Network Id.
	 * 
	 * @param context
	 *            Any application context
	 * @return Network Id
	 */
	public static String getNetworkId(Context context) {
		return ThreadUtil.getNetworkId(context);
	}

	/**
	 * Gets Network Info.
	 * 
	 * @param context
	 *            Any application context
	 * @param useSdCard
	 *            Not used
	 * @return Network info
	 */
	public static String getNetworkInfo(Context context, boolean useSdCard) {

		// useSdCard is ignored; false is always passed on.
		return ThreadUtil.getNetworkInfo(context, false);
	}

	/**
	 * Gets Network Token.
	 * 
	 * @param context
	 *            Any application context
	 * @return Network Token
	 */
	public static String getNetworkToken(Context context) {
		return ThreadUtil.getNetworkToken(context);
	}

	/**
	 * Checks whether device is rooted or not.
	 * 
	 * @return true is device is rooted, false otherwise
	 */
	public static boolean isDeviceRooted() {
		File superUserX = new File("/system/bin/su");
		File superUserY = new File("/system/xbin/su");
		// Only these two su locations are checked.
		return superUserX.exists() || superUserY.exists();
	}

	public static boolean fileExists(String path) {
		return fileExistsOptionalBase(path, false);
	}

	public static boolean fileExistsOptionalBase(String path, boolean appBase) {
		if (appBase) {
			// Plain concatenation, so either the data path ends with a separator or path starts
			// with one.
			path = TalkingFriendsApplication.getAppDataPath() + path;
		}
		return new File(path).exists();
	}

	/**
	 * Downloads bitmap.
	 * 
	 * @param urlPath
	 *            Path to download bitmap from
	 * @param saveFilePath
	 *            Path where to save downloaded bitmap
	 * @param maxWidth
	 *            Desired Bitmap width
	 * @param maxHeight
	 *            Desired Bitmap height
	 * @return decoded Bitmap
	 */
	public static Bitmap downloadBitmap(String urlPath, String saveFilePath,
			int maxWidth, int maxHeight) throws Exception {
		Bitmap result = null;

		HttpResponse httpResponse = HttpHelper.executeGet(urlPath);
		// A null response returns null without throwing.
		if (httpResponse != null) {
			// Only 404 throws; other status codes go on to read and decode the body.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				throw new HttpException(httpResponse.getStatusLine()
						.getReasonPhrase());
			}

			HttpEntity entity = httpResponse.getEntity();
			InputStream is = entity.getContent();

			File saveFile = new File(saveFilePath);
			// If the parent directory can't be made, the body is never read and null is returned.
			if (saveFile.getParentFile().exists()
					|| saveFile.getParentFile().mkdirs()) {
				try {

					byte[] b = new byte[1024];

					FileOutputStream os = new FileOutputStream(saveFilePath);

					// The body is copied to the file and to memory in one pass, because the
					// network stream can be read only once; decoding then uses the in-memory copy.
					ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(
							b.length);

					int readBytes = is.read(b);
					while (readBytes > 0) {
						os.write(b, 0, readBytes);
						byteOutputStream.write(b, 0, readBytes);
						readBytes = is.read(b);
					}

					is.close();

					os.flush();
					os.close();

					byteOutputStream.flush();
					byteOutputStream.close();

					ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
							byteOutputStream.toByteArray());

					result = BitmapDecoder.decodeSampledStream(byteInputStream,
							null, maxWidth, maxHeight);

					byteInputStream.close();

				} catch (Exception e) {
					throw new Exception(new StringBuilder("Error - URL: '").append(urlPath)
							.append("'").toString(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Checks if SD Card is mounted.
	 * 
	 * @return true if SD Card is mounted, false otherwise
	 */
	public static boolean isSdCardMounted() {
		boolean isSdCardMounted = false;
		String sdStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			isSdCardMounted = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStatus)) {
			// Read-only mount is not treated as mounted
		}
		return isSdCardMounted;
	}

	/**
	 * Shows an unavailable SD Card toast message.
	 */
	public static void showSdCardMissingToast(Activity activity) {
		Toast.makeText(activity,
				activity.getString(AppResources.String.sd_card_missing), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Shows a dialog message on the UI thread. Useful for showing messages from
	 * worker threads.
	 * 
	 * @param activity
	 *            The activity on which UI thread the message will be shown.
	 * @param message
	 *            The message to show.
	 */
	public static void showMessageOnUiThread(final Activity activity,
			final String message) {
		// Can be called from a worker thread; the dialog is built on the activity's UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMessageDialog(activity, message);
			}
		});
	}

	/**
	 * Shows a message to the user using a dialog. This method is useful when
	 * showing short informative messages to the user.
	 * 
	 * @param activity
	 *            The activity that creates the returned dialog.
	 * @param message
	 *            The message to show.
	 */
	public static AlertDialog showMessageDialog(Activity activity,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setNeutralButton(AppResources.String.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder.show();
	}

	/**
	 * Converts byte array to Hex string.
	 * 
	 * @param bytes
	 *            Bytes to be converted
	 * @return Hex string
	 */
	public static String toHex(byte[] bytes) {
		Formatter formatter = new Formatter();
		for (byte b : bytes) {
			// Formatter prints a negative byte as its unsigned value, so (byte) -1 gives "ff",
			// always two digits.
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}
	
	public static boolean isAnimationActive(AnimatingThread thread) {
        // A null or stopped thread counts as inactive whatever its playing flag says.
        return thread != null && !thread.stopped ? thread.playing : false;
    }
}
