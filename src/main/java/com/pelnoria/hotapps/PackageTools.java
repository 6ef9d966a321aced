/*
 * Handles installed-package queries and a per-package PNG icon cache for the hot list screens.
 * Icons live in an icons folder under the app's external cache folder when external storage is
 * mounted, otherwise under internal files. downloadIcon fills the cache from the icon server and
 * getIconBitmap decodes from it, both refusing paths that escape the icons folder. Other helpers
 * list installed packages, look up app labels, save installed apps' own icons and clear leftover
 * internal icons.
 */
package com.pelnoria.hotapps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class PackageTools {
	private static final String LOG_TAG = "PackageTools";
	private Context context;
	
	public PackageTools(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the package's unlocalized label, else its label resource read through a context for
	 * that package, else the package name itself, which is also the result when the package is not
	 * installed.
	 */
	public String getPackageTitle(String packageName) {
		String appName = packageName;
		PackageManager pm = context.getPackageManager();  	
		
		try
		{
			PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
			Context otherContext = context.createPackageContext(packageName, 0);
			
			if (pkgInfo.applicationInfo.nonLocalizedLabel != null)
					appName = (String) pkgInfo.applicationInfo.nonLocalizedLabel;
			else 
			{
					int resId = pkgInfo.applicationInfo.labelRes;
					if(resId != 0)
					{
						appName = otherContext.getString(resId);
					}
			}
		    
		}catch(NameNotFoundException e){
		};
		
		return appName;
	}
	
	/**
	 * Writes the installed app's icon as PNG; an icon that is not a BitmapDrawable fails the cast
	 * and is logged by the general catch, as are write failures.
	 */
	private void saveIcon(String packageName) {
        String filename = getIconsPath() + "/" + packageName + ".png";
        
        try {
    		BitmapDrawable appIcon = (BitmapDrawable) context.getPackageManager().getApplicationIcon(packageName);
    		Bitmap bitImage = appIcon.getBitmap();
        	
            FileOutputStream out = new FileOutputStream(filename);
            try {
                bitImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
	}
	
	/**
	 * Creates the icons folder on demand, so callers can write into the returned path at once.
	 */
	private String getIconsPath() {
        String path = getBasePath() + "/icons";
        File dir = new File(path);
        if(!dir.exists()) {
        	dir.mkdirs();
        }
        return path;
    }
    
    private String getBasePath() {
    	String fileBasePath;
	    // The mount state is checked on every call, so the cache can move between external and
	    // internal storage while the app runs.
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        File extPath = Environment.getExternalStorageDirectory();
	        File cacheDir = new File(extPath.getAbsolutePath() +  "/Android/data/com.pelnoria.hotapps/cache");
	        if (!cacheDir.exists()) {
	                cacheDir.mkdirs();
	        }
	        fileBasePath = cacheDir.getAbsolutePath();
	       	createNoMediaFile(fileBasePath);
	    } else {
	        File filesDir = context.getFilesDir();
	        if(!filesDir.exists()) {
	        	filesDir.mkdirs();
	        }
	        fileBasePath = filesDir.getAbsolutePath();
	    }
	    return fileBasePath;
    }
    
    /**
     * A .nomedia file tells the media scanner to skip this folder, keeping cached icons out of
     * galleries.
     */
    private void createNoMediaFile(String fileBasePath) {
        String filename = fileBasePath + "/.nomedia";
        File file = new File(filename);
        if(!file.exists()) {
	        try {
	            FileOutputStream out = new FileOutputStream(filename);
	            out.flush();
	            out.close();
	        } catch (FileNotFoundException e) {
	            Log.e(LOG_TAG, e.toString());
	        } catch (IOException e) {
	        	 Log.e(LOG_TAG, e.toString());
			}
        }
    }
	
    /**
     * Acts only when external storage is mounted, because the live cache is then external and
     * internal icons are leftovers; files are deleted on a new thread and the folder itself is
     * kept.
     */
    public static void deleteInternalCache(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File internalFilesPath = context.getFilesDir();
			File iconPath = new File(internalFilesPath + "/" + "icons");
			if (iconPath.exists()) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
				        String[] children = iconPath.list();
				        for (int i = 0; i < children.length; i++) {
				            File cacheFile = new File(iconPath.getAbsoluteFile(), children[i]);
				            cacheFile.delete();
				        }
					}
				}).start();
			}
		}
	}

    public void dumpIcons(Context context) {
    	PackageManager pm = context.getPackageManager();  	
		List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
	    	
		for (int i = 0; i < packageInfoList.size(); i++){
			PackageInfo packageInfo = packageInfoList.get(i);
			saveIcon(packageInfo.packageName);
		}
	}

	/**
	 * Linear scan over every installed package; installedPackages builds a set for repeated
	 * lookups.
	 */
	public static boolean installed(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();  	
		List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
	    	
		for (int i = 0; i < packageInfoList.size(); i++){
			PackageInfo packageInfo = packageInfoList.get(i);
			if(packageInfo.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
	
	public HashSet<String> installedPackages() {
		HashSet<String> packageHash = new HashSet<String>();
		PackageManager pm = context.getPackageManager();  	
		List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
	    	
		for (int i = 0; i < packageInfoList.size(); i++) {
			PackageInfo packageInfo = packageInfoList.get(i);
			packageHash.add(packageInfo.packageName);
		}
		return packageHash;
	}

	/**
	 * Downloads a package's icon only when no file for it exists yet, so a cached icon is never
	 * refreshed here. The path check skips package names that would resolve outside the icons
	 * folder. Any failure is printed and leaves the item without an icon.
	 */
	public void downloadIcon(HttpClient httpClient, String packageName) {
		String iconsPath = getIconsPath();
		String filename = iconsPath + "/" + packageName + ".png";
        File iconFile = new File(filename);
        if (!isInDirectory(iconsPath, iconFile)) {
        	return;
        }

        boolean fileExists = iconFile.exists();
        try {
        	if (!fileExists) {
	        	String uri = "http://icons.example/icon/" + packageName + ".png";
	        	HttpGet httpGet = new HttpGet(uri);
				
				HttpResponse response = httpClient.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
			        if (entity != null) {
			        	FileOutputStream fos = new FileOutputStream(filename);
			        	try {
				        	BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				        	bufHttpEntity.writeTo(fos);
				        	while (bufHttpEntity.isStreaming()) {
				        		bufHttpEntity.writeTo(fos);
				        	}
			        	} finally {
			        		fos.close();
			        	}
			        }
			        logFileDetails(filename);
				} else {
					// Reading the unused body frees the chunk's single connection for the next icon.
					EntityUtils.consume(response.getEntity());
				}
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A file that fails to decode is deleted, so the next downloadIcon call fetches it again; a
	 * missing file or a rejected path yields null.
	 */
	public Bitmap getIconBitmap(String packageName) {
		String iconsPath = getIconsPath();
		String filename = iconsPath + "/" + packageName + ".png";
        logFileDetails(filename);

        File iconFile = new File(filename);
        Bitmap bitmap = null;
        if (!isInDirectory(iconsPath, iconFile)) {
        	return bitmap;
        }
        if(iconFile.exists()) {
        	bitmap = BitmapFactory.decodeFile(filename);
        	if (bitmap == null)	{
        		iconFile.delete();
        	}
        }
		
		return bitmap;
	}

	private void logFileDetails(String filename) {
	}

	/**
	 * Compares canonical paths and requires the file to sit strictly inside dirPath. For base
	 * /c/icons, "a.png" passes, while a package name "../x" resolves to /c/x.png and fails; an
	 * IOException also fails.
	 */
	private boolean isInDirectory(String dirPath, File file) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			Log.e(LOG_TAG, e.toString());
			return false;
		}
	}
}
