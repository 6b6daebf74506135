/*
 * Builds class-loader chains from archives in the install's lib folder and in each add-on's lib
 * folder, then starts the main application class through them by reflection. The scans turn
 * matching files into URLs that feed nested URLClassLoaders with an SjarClassLoader in the chain.
 */
package zenvarix.launcher;

import com.componio.jarcryp.SjarClassLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import zenvarix.AddOn;
import zenvarix.Platform;
import zenvarix.util.SystemSpecifics;

public class Loader {

	/**
	 * dir must be a readable directory, as File.listFiles returns null otherwise and reading its
	 * length throws NullPointerException. The suffix test is case-sensitive and URL order follows
	 * listFiles, which sets no order.
	 */
	static URL[] scanFolderForJars(File dir, final String ext) throws MalformedURLException {
		File[] jarFiles = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(ext);
			}
		});
		URL[] jarURLs = new URL[jarFiles.length];
		for (int n = 0; n < jarFiles.length; ++n) {
			jarURLs[n] = jarFiles[n].toURI().toURL();
		}
		return jarURLs;
	}
	
	/**
	 * Appends to the caller's list, so several folders can share one list.
	 */
	static void scanFolderForJars(File dir, final String ext, List<URL> urls) throws MalformedURLException {
		File[] jarFiles = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(ext);
			}
		});
		for (int n = 0; n < jarFiles.length; ++n) {
			urls.add(jarFiles[n].toURI().toURL());
		}
	}
	
	/**
	 * Ends every entry with ';': a.jar and b.sjar give "lib/a.jar;lib/b.sjar;" with the platform
	 * separator; an empty folder gives "".
	 */
	static String buildClassPathFromFolder(File dir) throws MalformedURLException {
		StringBuffer path = new StringBuffer();
		File[] jarFiles = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar") || name.endsWith(".sjar");
			}
		});
		for (int n = 0; n < jarFiles.length; ++n) {
			path.append(jarFiles[n] + ";");
		}
		return path.toString();
	}

	/**
	 * Only add-ons with a lib subfolder contribute, and only their .jar files.
	 */
	static void scanAddOnsForJars(List<URL> jars) throws MalformedURLException {
		for (AddOn addOn : AddOn.getAddOns()) {
			File libs = new File(addOn.getDir(), "lib");
			if (libs.exists()) {
				scanFolderForJars(libs, ".jar", jars);
			}
		}
	}
	
	static URL[] scanAddOnsForJars() throws MalformedURLException {
		ArrayList<URL> jars = new ArrayList<URL>();
		scanAddOnsForJars(jars);
		return jars.toArray(new URL[0]);
	}
	
	/**
	 * Appends dir to ClassLoader's private static usr_paths array, its cached native library
	 * search path, by swapping in a copy one longer; a dir already present returns early.
	 */
	public static void libraryPathAddDir(String dir) throws IOException {
        try {
          Field field = ClassLoader.class.getDeclaredField("usr_paths");
          field.setAccessible(true);
          String[] paths = (String[])field.get(null);
          for (int i = 0; i < paths.length; i++) {
          	if (dir.equals(paths[i])) {
          		return;
          	}
          }
          String[] tmp = new String[paths.length+1];
          System.arraycopy(paths,0,tmp,0,paths.length);
          tmp[paths.length] = dir;
          field.set(null,tmp);
        } catch (IllegalAccessException e) {
          throw new IOException("Failed to get permissions to set library path");
        } catch (NoSuchFieldException e) {
          throw new IOException("Failed to get field handle to set library path");
        }
	}

	
	// Calls mscope.Machinimascope.start() through a dedicated chain of class loaders.
	public static void loadMoviestormViaClassLoader(String nativeLib, String... args) {
		// Parents run context loader, .zip archives, .jar files, then the SjarClassLoader over
		// .sjar files, with add-on jars in its child. The main class comes from the
		// SjarClassLoader, so add-on jars are reached only through the context class loader set
		// below.
		try {
			File libDir = new File(Launcher.installDir, "lib");
			URLClassLoader zipLoader = URLClassLoader.newInstance(scanFolderForJars(libDir, ".zip"), Thread.currentThread().getContextClassLoader());
			URLClassLoader baseClassLoader = URLClassLoader.newInstance(scanFolderForJars(libDir, ".jar"), zipLoader);
			List<URL> libs = new ArrayList<URL>();
			scanFolderForJars(libDir, ".sjar", libs);
			SjarClassLoader secureClassLoader = SjarClassLoader.getInstance(baseClassLoader, libs.toArray(new URL[0]));
			URLClassLoader addOnsClassLoader = URLClassLoader.newInstance(scanAddOnsForJars(), secureClassLoader);
			Thread.currentThread().setContextClassLoader(addOnsClassLoader);
			Class mainClass = secureClassLoader.loadClass("mscope.Machinimascope");
			Method mainMethod = mainClass.getMethod("start", new Class[] {args.getClass()});
			// Wrapping args in an Object array passes it as the single String[] parameter instead
			// of spreading its elements as separate arguments.
			mainMethod.invoke(null, new Object[] {args});
		} catch (Exception e) {
			e.printStackTrace(Platform.log);
	    } finally {
	    	// Runs whether start returns or throws.
	    	Platform.log.close();
	    }
	}

	public static void loadMoviestorm() {
		if (SystemSpecifics.IS_WINDOWS) {
			loadMoviestormViaClassLoader("lib/native/win32");
		} else  {
			loadMoviestormViaClassLoader("lib/native/macosx");
		}
	}

	/**
	 * Same as loadMoviestorm, adding "-modders_workshop" to the arguments given to start.
	 */
	public static void loadModShop() {
        if (SystemSpecifics.IS_WINDOWS) {
            loadMoviestormViaClassLoader("lib/native/win32", "-modders_workshop");
        } else  {
            loadMoviestormViaClassLoader("lib/native/macosx", "-modders_workshop");
        }
	}

   /**
    * Here add-on jars sit between the .jar loader and the SjarClassLoader; loadClass tries the
    * SjarClassLoader first and falls back to the add-on loader on ClassNotFoundException.
    */
   static class AddOnClassLoader extends ClassLoader {
	  URLClassLoader zipLoader;	
	  URLClassLoader baseClassLoader;
	  URLClassLoader addOnsClassLoader;
	  SjarClassLoader secureClassLoader;

      AddOnClassLoader() throws MalformedURLException {
		File libDir = new File(Launcher.installDir, "lib");
		zipLoader = URLClassLoader.newInstance(scanFolderForJars(libDir, ".zip"), Thread.currentThread().getContextClassLoader());
		baseClassLoader = URLClassLoader.newInstance(scanFolderForJars(libDir, ".jar"), zipLoader);
		addOnsClassLoader = URLClassLoader.newInstance(scanAddOnsForJars(), baseClassLoader);
		secureClassLoader = SjarClassLoader.getInstance(addOnsClassLoader, scanFolderForJars(libDir, ".sjar"));
      }

      @Override
      public Class<?> loadClass(String name) throws ClassNotFoundException {
        System.err.printf("Class load %s\n", name);
        try {
          return secureClassLoader.loadClass(name);
        } catch (ClassNotFoundException e) {
          return addOnsClassLoader.loadClass(name);
        }
      }
    }
}
