/*
 * Holds the app's storage paths as static state and performs file chores on them.
 * makeApplicationDirectory must run first. It records whether external storage is mounted and
 * creates .data and .data/image_cache under the app's external files directory. It then sets
 * applicationDirectory, which the copy, free-space, first-launch and cache-cleanup helpers build
 * their paths from. copyAssets and getFreeStorageBytes give up when that path is empty.
 * makeMediaDirectory separately picks a public picture folder. Paths are stored with a trailing
 * separator, so callers append bare file names.
 */
package jp.co.jalmelin.nigaoe;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FileHelper {
	private static String applicationDirectory;
	private static String mediaDirectory;
	/**
	 * Stored as the strings "0" and "1" rather than a boolean; it is only ever set to "1".
	 */
	private static String externalStorageAvailable = "0";
	
	public static String getApplicationDirectory(){
		return applicationDirectory;
	}
	
	/**
	 * Returns the same path as getApplicationDirectory; the cache lives in its image_cache
	 * subfolder.
	 */
	public static String getCacheDirectory(){
		return applicationDirectory;
	}
	
	public static String getMediaDirectory(){
		return mediaDirectory;
	}
	
	public static String getExternalStorageAvailable(){
		return externalStorageAvailable;
	}
	
	public static String makeApplicationDirectory(){
		// Check status
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalStorageAvailable = "1";
		}
		
		// Get storage
		File base = Nigaoe.getActivity().getExternalFilesDir(null);
		// No external files directory, for example when storage is unavailable, leaves the path
		// empty.
		if (base == null){
			applicationDirectory = "";
			return applicationDirectory;
		}
		String baseDir =  base.getAbsolutePath();
		
		// Create folders
		File folder = new File(baseDir + File.separator + ".data");
		File sub_folder = new File(baseDir + File.separator + ".data/image_cache");
		boolean success = true;
		if(!folder.exists()){
			success = folder.mkdirs();
		}
		if(!sub_folder.exists()){
			// The subfolder result is not checked, so only the .data folder decides success.
			sub_folder.mkdirs();
		}
		// For example, a base directory of <base> yields <base>/.data/ with a trailing separator.
		applicationDirectory = success ? folder.getAbsolutePath() + File.separator : "";
		
		return applicationDirectory;
	}

	
	/**
	 * Tries Pictures, then DCIM, then a decoppa subfolder of DCIM, keeping the first that exists
	 * or can be created. The DCIM step counts only a fresh mkdirs, so an existing DCIM falls
	 * through to the subfolder. If all three fail, the path is empty.
	 */
	public static void makeMediaDirectory(){
		// Get storage
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		boolean success = folder.exists() || folder.mkdirs();
		if(!success){
			// Try DCIM
			folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			success = folder.mkdirs();
		}
		if(!success){
			// Try a sub folder of DCIM
			folder = new File(folder, "decoppa");
			if(folder.exists()){
				success = true;
			}
			else {
				success = folder.mkdirs();
			}
		}
		mediaDirectory = success ? folder.getAbsolutePath() + File.separator : "";
	}
	
	/**
	 * Copies each asset in the SD or HD asset folder whose name contains .data into
	 * applicationDirectory as name + ".copy". Returns false on an empty directory, an unreadable
	 * list, too little space or any IO error, possibly after some files were already copied.
	 */
	public static boolean copyAssets(boolean is_sd) {
		if (applicationDirectory == ""){
			return false;
		}

		String dirname;
		dirname = "HD";
		if (is_sd) {
			dirname = "SD";
		}

		String[] files;
		try {
			files = Nigaoe.getAssetManager().list(dirname);
		} catch (IOException e) {
			return false;
		}
		for (String filename : files) {
			if(filename.contains(".data")) {
				String output_filename = filename + ".copy";

				try {
					InputStream in = Nigaoe.getAssetManager().open(dirname + "/" + filename);

					// Check existing file
					File file = new File(applicationDirectory + output_filename);
					boolean needtocopy = true;
					if(file.exists()){
						// Check existing size
						int from_length = in.available();
						long length = file.length();
						if(from_length == length){
							needtocopy = false;
							in.close();
						}
					}

					if(needtocopy){
						// Check space
						if(in.available() > FileHelper.getFreeStorageBytes()){
							Log.e("NIGAOE", "Not enough storage space" + in.available() + "Bytes required.");
							in.close();
							return false;
						}

						// Create
						OutputStream out = new FileOutputStream(applicationDirectory + output_filename);
						copyFile(in, out);
						in.close();
						out.flush();
						out.close();
					}

				} catch(IOException e) {
					return false;
				}                
			}
		}
		return true;
	}

	/**
	 * Keeps the 100 most recently modified cache entries and deletes the rest, oldest first. With
	 * 130 files, the 30 oldest are removed; with 100 or fewer, nothing is. Failed deletes are
	 * ignored.
	 */
	public static void deleteOldImageCache() {
		File image_cache_dir = new File(FileHelper.getCacheDirectory() + "/image_cache");
		File[] files = image_cache_dir.listFiles();
		if (files == null){
			return;
		}

		// Orders files by last modification time, oldest first
		class Pair implements Comparable {
			public long t;
			public File f;
			public Pair(File file) {
				f = file;
				// The timestamp is read once per file, so it cannot change while the sort runs.
				t = file.lastModified();
			}
			public int compareTo(Object o) {
				long u = ((Pair) o).t;
				// An explicit three-way comparison avoids overflowing an int when two long
				// timestamps are subtracted.
				return t < u ? -1 : t == u ? 0 : 1;
			}
		}

		Pair[] pairs = new Pair[files.length];

		for (int i = 0; i < files.length; i++)
			pairs[i] = new Pair(files[i]);                        

		Arrays.sort(pairs);

		if (files.length > 100) {
			int delete_count = files.length - 100;
			for (int i = 0; i < delete_count; ++i) {
				files[i] = pairs[i].f;
				files[i].delete();
			}
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. Neither stream is closed here; the caller
	 * closes both.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	public static long getFreeStorageBytes(){
		// Check valid directory
		if (applicationDirectory == ""){
			return 0;
		}

		File f = new File(applicationDirectory);
		StatFs stat = new StatFs(f.getPath());
		// Casting to long before multiplying keeps large volumes from overflowing. For example,
		// 4096-byte blocks × 1,000,000 blocks = 4,096,000,000, which is beyond the int range.
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}


	public static boolean isFirstLaunch(){
		// Check whether the .first file exists
		File check_file = new File(applicationDirectory + ".first");
		// flagFirstLaunched creates the marker, so this returns true on every launch after that
		// call.
		return check_file.exists();
	}


	public static void flagFirstLaunched(){
		// Create .first file if not exist
		File check_file = new File(applicationDirectory + ".first");
		if(!check_file.exists()){
			try {
				// A failed create is swallowed, and isFirstLaunch then keeps returning false.
				check_file.createNewFile();
			}catch(IOException e){
			}
		}
	}

}
