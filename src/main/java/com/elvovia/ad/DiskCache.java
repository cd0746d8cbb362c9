/*
 * Stores ad responses and their media as flat files in one directory under the app's files
 * directory, pairing each data file with an empty companion whose name adds "_SUCCESS"; a file
 * counts as present only when both exist. Per-ad files are named from the ad's ots, and shared
 * resources from a "resource." prefix plus their id, so several ads can point at one shared file.
 * Every save goes through write, which writes the data and then the marker, and every load goes
 * through read, which checks the marker first and deletes a half-written file. loadAllMetadata
 * rebuilds the ad list by scanning the directory and clears out files it cannot use.
 * makeCacheDirectoryIfNotExists must run before saving, because FileOutputStream does not create
 * missing parent directories and write would then return STORAGE_ERROR.
 */
package com.elvovia.ad;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

//　広告やメタデータのファイル保存
class DiskCache {

	/**
	 * Directory name, resolved against Context.getFilesDir() in getCacheDir.
	 */
	private static String CACHE_FILE_DIR = "com.elvovia.ad";
	/**
	 * Used both to build metadata file names and to recognise them by endsWith during the scan in
	 * loadAllMetadata.
	 */
	private static String RESPONSE_FILE_SUFFIX = "response.json";
	private static String SUCCESS_FILE_SUFFIX = "_SUCCESS";
	/**
	 * Lets loadAllMetadata tell shared resources apart from per-ad files, which it would otherwise
	 * treat as orphans.
	 */
	private static String SHARED_RESOURCE_FILE_PREFIX = "resource.";
	private static String SCORER_FILE_NAME = "scorer.json";

	private final Context ctx;
	private final AdResponseParser adResponseParser;
	
	private static final String TAG = DiskCache.class.toString();
	
	/**
	 * For ots "abc" this gives "abc.response.json".
	 */
	private static String getResponseFileName(String ots) {
		return ots + "." + RESPONSE_FILE_SUFFIX;
	}
	
	/**
	 * Adds the dot only when missing: ("abc", "mp4") and ("abc", ".mp4") both give "abc.mp4".
	 */
	private static String getResourceFileName(String ots, String extension) {
		if (!extension.startsWith(".")) {
			extension = "." + extension;
		}
		return ots + extension;
	}
	
	/**
	 * ("x1", "png") gives "resource.x1.png"; the name depends on the id, not on any ad's ots.
	 */
	private static String getSharedResourceFileName(String sharedResourceId, String extension) {
		if (!extension.startsWith(".")) {
			extension = "." + extension;
		}
		return SHARED_RESOURCE_FILE_PREFIX + sharedResourceId + extension;
	}

	public DiskCache(Context ctx, AdResponseParser adResponseParser) {
		this.ctx = ctx;
		this.adResponseParser = adResponseParser;
	}
	
	// 必要であればキャッシュディレクトリを作成する。
	public IOResult<Void> makeCacheDirectoryIfNotExists() {
		File dir = getCacheDir();
		// When the directory already exists nothing is changed; otherwise failure to create it, or
		// to make it readable and writable for all users (ownerOnly false), is reported as
		// STORAGE_ERROR.
		if (!dir.exists() && (!dir.mkdirs() || !dir.setReadable(true, false) || !dir.setWritable(true, false))) {
			return IOResult.errorOf(FiveAdListener.ErrorCode.STORAGE_ERROR);
		} else {
			return IOResult.valueOf(null);
		}
	}

	// すべてのリソースがキャッシュに存在しているか否かを返す。
	// すべて存在しているかどうかの判定には、*_SUCCESS があることが使われる。
	public boolean existsAllResourcesFor(Ad ad) {
		// The movie is required, so ad.movie must be non-null; optional parts are checked only
		// when present.
		if (!existsResource(ad.ots, ad.movie.extension)) {
			return false;
		}
		if (ad.image != null && !existsResource(ad.ots, ad.image.extension)) {
			return false;
		}
		if (ad.config != null && ad.config.post != null && ad.config.post.html != null) {
			for (Map.Entry<String, AdResource> entry : ad.config.post.html.sharedResourceMap.entrySet()) {
				String sharedResourceId = entry.getKey();
				AdResource sharedResource = entry.getValue();
				if (!existsSharedResource(sharedResourceId, sharedResource.extension)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Replaces each map value in place with the freshly loaded resource via setValue; on the first
	 * failure it returns, leaving earlier entries already replaced and later ones untouched.
	 */
	private IOResult<Void> loadResourceMap(Map<String, AdResource> resourceMap) {
		for (Map.Entry<String, AdResource> entry : resourceMap.entrySet()) {
			String sharedResourceId = entry.getKey();
			AdResource sharedResource = entry.getValue();
			IOResult<AdResource> resourceReadResult = loadSharedResource(sharedResourceId, sharedResource.extension);
			if (!resourceReadResult.isSuccess()) {
				return IOResult.errorOf(resourceReadResult.getErrorCode());
			} else {
				entry.setValue(resourceReadResult.getValue());
			}
		}
		return IOResult.valueOf(null);
		
	}

	// すべてのリソースをキャッシュから取得する。
	public IOResult<Void> loadAllResources(Ad ad) {
		IOResult<AdResource> movieResourceReadResult = loadResource(ad.ots, ad.movie.extension);
		if (!movieResourceReadResult.isSuccess()) {
			return IOResult.errorOf(movieResourceReadResult.getErrorCode());
		}
		// The caller's movie object is swapped for the new one, whose bytes are then dropped, so
		// the ad keeps only the movie's localPath, extension and isTotal.
		ad.movie = movieResourceReadResult.getValue();
		ad.movie.bytes = null;
		if (ad.image != null) {
			IOResult<AdResource> imageResourceReadResult = loadResource(ad.ots, ad.image.extension);
			if (!imageResourceReadResult.isSuccess()) {
				return IOResult.errorOf(imageResourceReadResult.getErrorCode());
			}
			ad.image = imageResourceReadResult.getValue();
		}
		// Shared HTML resources and pop resources are loaded the same way; either failure stops
		// the load with the ad partly updated.
		if (ad.config != null && ad.config.post != null && ad.config.post.html != null) {
			IOResult<Void> sharedResourceReadResult = loadResourceMap(ad.config.post.html.sharedResourceMap);
			if (!sharedResourceReadResult.isSuccess()) {
				return sharedResourceReadResult;
			}
		}
		if (ad.config != null && ad.config.pop != null) {
			IOResult<Void> sharedResourceReadResult = loadResourceMap(ad.config.pop.resourceMap);
			if (!sharedResourceReadResult.isSuccess()) {
				return sharedResourceReadResult;
			}
		}
		return IOResult.valueOf(null);
	}
	
	// ファイルをデータとして読み込む。
	public IOResult<AdResource> loadResource(String ots, String extension) {
		String adResourceFileName = getResourceFileName(ots, extension);
		// A new AdResource is built rather than the caller's being updated; isTotal is set true
		// because the whole file was read.
		AdResource adResource = new AdResource();
		IOResult<byte[]> adResourceBytesReadResult = read(adResourceFileName);
		if (!adResourceBytesReadResult.isSuccess()) {
			return IOResult.errorOf(adResourceBytesReadResult.getErrorCode());
		} else {
			adResource.bytes = adResourceBytesReadResult.getValue();
			adResource.localPath = getCacheFile(adResourceFileName).getPath();
			adResource.extension = extension;
			adResource.isTotal = true;
			return IOResult.valueOf(adResource);
		}
	}

	// data をファイルとして保存する
	public IOResult<Void> saveResource(String ots, AdResource adResource) {
		String adResourceFileName = getResourceFileName(ots, adResource.extension);
		IOResult<Void> adResourceByteSaveResult = write(adResource.bytes, adResourceFileName);
		if (!adResourceByteSaveResult.isSuccess()) {
			return IOResult.errorOf(adResourceByteSaveResult.getErrorCode());
		} else {
			// localPath is filled in on the caller's resource only after both data and marker were
			// written.
			adResource.localPath = getCacheFile(adResourceFileName).getPath();
			return IOResult.valueOf(null);
		}
	}

	// *_SUCCESS がキャッシュにあるかを判定して返す。
	public boolean existsResource(String ots, String extension) {
		String filename = getResourceFileName(ots, extension);
		// True only when the data file and its "_SUCCESS" marker both exist.
		return exists(filename);
	}

	public IOResult<Void> saveSharedResource(String sharedResourceId, AdResource sharedResource) {
		String sharedResourceFileName = getSharedResourceFileName(sharedResourceId, sharedResource.extension);
		IOResult<Void> sharedResourceByteSaveResult = write(sharedResource.bytes, sharedResourceFileName);
		if (!sharedResourceByteSaveResult.isSuccess()) {
			return IOResult.errorOf(sharedResourceByteSaveResult.getErrorCode());
		} else {
			sharedResource.localPath = getCacheFile(sharedResourceFileName).getPath();
			return IOResult.valueOf(null);
		}
	}

	public IOResult<AdResource> loadSharedResource(String sharedResourceId, String extension) {
		String sharedResourceFileName = getSharedResourceFileName(sharedResourceId, extension);
		AdResource sharedResource = new AdResource();
		IOResult<byte[]> sharedResourceBytesReadResult = read(sharedResourceFileName);
		if (!sharedResourceBytesReadResult.isSuccess()) {
			return IOResult.errorOf(sharedResourceBytesReadResult.getErrorCode());
		} else {
			sharedResource.bytes = sharedResourceBytesReadResult.getValue();
			sharedResource.extension = extension;
			sharedResource.localPath = getCacheFile(sharedResourceFileName).getPath();
			sharedResource.isTotal = true;
			return IOResult.valueOf(sharedResource);
		}
	}

	public boolean existsSharedResource(String sharedResourceId, String extension) {
		String sharedResourceFileName = getSharedResourceFileName(sharedResourceId, extension);
		return exists(sharedResourceFileName);
	}

	// メタデータをファイルとして保存する
	// IOException -> error:STORAGE
	public IOResult<Void> saveMetadata(Ad ad) {
		// Encoded with the platform default charset, matching the new String(bytes) decode in
		// loadAllMetadata.
		byte[] bytes = ad.jsonString.getBytes();
		String fileName = getResponseFileName(ad.ots);
		return write(bytes, fileName);
	}

	// すべてのメタデータをファイルから取得する
	public AdResponse loadAllMetadata() {
		AdResponse resp = new AdResponse();
		resp.ads = new ArrayList<Ad>();
		File[] files = getCacheDir().listFiles();
		// listFiles returns null if the directory is missing or cannot be listed: no ads then.
		if (files == null) {
			return resp;
		}
		for (File file : files) {
			String name = file.getName();
			if (name.endsWith(RESPONSE_FILE_SUFFIX)) {
				IOResult<byte[]> readResult = read(name);
				if (!readResult.isSuccess()) {
					Log.d(TAG, "failed to read response file: " + name + ", errorCode = " + readResult.getErrorCode());
					// Deleting removes both the file and its marker, so a broken response is not
					// retried on the next scan.
					delete(name);
				} else {
					try {
						Ad ad = adResponseParser.parseAdString(new String(readResult.getValue()));
						resp.ads.add(ad);
					} catch (JSONException e) {
						Log.d(TAG, Log.getStackTraceString(e));
						// A response that fails to parse is removed the same way as one that fails
						// to read.
						delete(name);
					}
				}
			} else if (name.endsWith(SUCCESS_FILE_SUFFIX) || name.startsWith(SHARED_RESOURCE_FILE_PREFIX)) {
				// nothing to do
			} else {
				// Remaining names are per-ad resources of the form ots.extension; for "abc.mp4"
				// the ots is "abc" and the check looks for "abc.response.json" with its marker.
				int index = name.indexOf('.');
				String ots = name.substring(0, index);
				// 同じ名前の response.json がない .mp4 などのリソースファイルは削除する（想定外ケア）
				if (!exists(getResponseFileName(ots))) {
					delete(name);
				}
			}
		}
		return resp;
	}

	// ファイルからメタデータを消す
	public void deleteMetadata(Ad ad) {
		// Only the response file goes; the ad's resource files then have no response, so the next
		// loadAllMetadata scan deletes them.
		delete(getResponseFileName(ad.ots));
	}
	
	public void deleteAd(Ad ad) {
		// Shared resources are left in place here.
		delete(getResponseFileName(ad.ots));
		delete(getResourceFileName(ad.ots, ad.movie.extension));
		if (ad.image != null) {
			delete(getResourceFileName(ad.ots, ad.image.extension));
		}
	}
	
	// bytes のデータを fileName に保存後、同名+"_SUCCESS"のファイルを保存する。
	// "_SUCCESS" のファイルの有無で保存が完了しているかを判定できる。
	private IOResult<Void> write(byte[] bytes, String fileName) {
		// The marker is created only after the data write returned, so an exception part-way
		// leaves no marker and read treats the file as missing. An existing file of the same name
		// is overwritten.
		FileOutputStream fileOutputStream = null;
		FileOutputStream fileSuccessOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(getCacheFile(fileName));
			fileOutputStream.write(bytes);
			fileSuccessOutputStream = new FileOutputStream(getCacheFile(fileName + SUCCESS_FILE_SUFFIX));
			fileSuccessOutputStream.write(new byte[0]);
			return IOResult.valueOf(null);
		} catch (IOException exception) {
			Log.d(TAG, Log.getStackTraceString(exception));
			return IOResult.errorOf(FiveAdListener.ErrorCode.STORAGE_ERROR);
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (fileSuccessOutputStream != null) {
					fileSuccessOutputStream.close();
				}
			} catch (IOException exception) {
				Log.d(TAG, Log.getStackTraceString(exception));
				// Returning from finally replaces the success value, so a failed close turns the
				// whole call into STORAGE_ERROR.
				return IOResult.errorOf(FiveAdListener.ErrorCode.STORAGE_ERROR);
			}
		}
	}

	// fileName と同名+"_SUCCESS"のファイルが存在しない場合、
	// または読み取りに失敗した場合は STORAGE_ERROR を返す。
	private IOResult<byte[]> read(String fileName) {
		FileInputStream fileInputStream = null;
		try {
			if (!exists(fileName)) {
				// success ファイルが存在しない場合、成功していなかったファイルなので削除する。
				delete(fileName);
				throw new IOException("file is not saved properly.");
			}

			fileInputStream = new FileInputStream(getCacheFile(fileName));
			// The buffer is sized from the file's channel size at open time, cast to int.
			byte[] bytes = new byte[(int)fileInputStream.getChannel().size()];
			fileInputStream.read(bytes);
			return IOResult.valueOf(bytes);
		} catch (IOException exception) {
			Log.d(TAG, Log.getStackTraceString(exception));
			return IOResult.errorOf(FiveAdListener.ErrorCode.STORAGE_ERROR);
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException exception) {
				Log.d(TAG, Log.getStackTraceString(exception));
				return IOResult.errorOf(FiveAdListener.ErrorCode.STORAGE_ERROR);
			}
		}
	}

	private void delete(String fileName) {
		// The marker is removed first, so even if the data file then survives, exists already
		// reports it as absent. Return values of File.delete are ignored, so missing files are no
		// error.
		File fileSuccess = getCacheFile(fileName + SUCCESS_FILE_SUFFIX);
		fileSuccess.delete();
		File file = getCacheFile(fileName);
		file.delete();
	}

	private boolean exists(String fileName) {
		File successFile = getCacheFile(fileName + SUCCESS_FILE_SUFFIX);
		File file = getCacheFile(fileName);
		return successFile.exists() && file.exists();
	}

	private File getCacheDir() {
		// Rebuilt on every call; nothing is cached.
		return new File(ctx.getFilesDir(), CACHE_FILE_DIR);
	}
	
	private File getCacheFile(String fileName) {
		return new File(getCacheDir(), fileName);
	}
}
