package zenvarix;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Boot strap the Moviestorm launcher.
 */

public class Boot {

    public static void main(String args[]){
        
        try {
            File rootDir = new File(".");
            File bootDir = new File(rootDir, "boot");
            bootDir.mkdirs();
            
            File[] libDirs = new File[] { new File(bootDir, "lib") };
            
            List<URL> jars = new ArrayList<URL>();
            List<URL> sjars = new ArrayList<URL>();
            List<URL> dlls = new ArrayList<URL>();
            
            // Only the jar/sjar files needed for the first run of the launcher are collected here.
            for(File libDir : libDirs) {
	            scanFolderForJars(libDir, ".zip", jars);
	            scanFolderForJars(libDir, ".jar", jars);
	            scanFolderForJars(libDir, ".sjar", sjars);
            }
    
            // The current context class loader is the parent, so classes loaded here
            // can inherit from classes it has already loaded.
            URLClassLoader baseClassLoader = 
                URLClassLoader.newInstance(
                 jars.toArray(new URL [] {}), 
                 Thread.currentThread().getContextClassLoader());
            
            
            // We need to set the context classloader so the thread knows that we are using
            // this ClassLoader now, instead of the default one
            Thread.currentThread().setContextClassLoader(baseClassLoader);
            
            Class mainClass = 
                Thread.currentThread().getContextClassLoader().loadClass("zenvarix.launcher.Launcher");
            
            Method mainMethod = mainClass.getMethod("main", args.getClass());         
            mainMethod.invoke(null, new Object[] {args});
            
        }
        catch(Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
    
    
    static void scanFolderForJars(
        File dir, final String ext, List<URL> urls) 
        throws 
            MalformedURLException {

        File [] jarFiles = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(ext);
            }
        });
        
        if (jarFiles != null) {
            for (int n = 0; n < jarFiles.length; n++) {
            	if(!jarFiles[n].getName().equals("swingx.jar")) {
            		urls.add(jarFiles[n].toURI().toURL());
            	}
            }
        }        
    }

}
