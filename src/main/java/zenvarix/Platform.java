package zenvarix;

import com.thoughtworks.xstream.XStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import zenvarix.util.Util;

import uk.co.moviestorm.msdb.domain.user.User;

/**
 * Basic utilities that deal with the moviestorm home folder.
 */
public class Platform {

	public static PrintStream log = System.err;
	public static File logFile;
	
    public static void setLogFile(File file, boolean append) throws IOException {
        logFile = file;
        logFile.getParentFile().mkdirs();
        // Writes to the file and stderr, keeping the last few writes for toString()
        log = new PrintStream(new FileOutputStream(file, append) {
            int BUF_SIZE = 15;
            String[] buffer = new String[BUF_SIZE];
            int bufferIndex = 0;
            
            @Override
            public void write(byte[] text, int offset, int length) throws IOException {
                super.write(text, offset, length);                
                System.err.write(text, offset, length);
                buffer[bufferIndex] = new String(text, offset, length);
                bufferIndex = (bufferIndex+1) % BUF_SIZE;
                buffer[bufferIndex] = "";
            }
            
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                for(int i=0; i< buffer.length; i++) {
                    builder.append(buffer[(i+bufferIndex)%BUF_SIZE]);
                }
                return builder.toString();
            }
        });
    }
    
    public static final String PROPERTIES_FILE = "machinimascope.properties";
    public static final String TOUCH_FILE = ".startup";
    
    public static final boolean KEEP_LOGIN_BY_DEFAULT = false;
	
    private static Date lastStartup = new Date(0);
    public static String lastUsername = "";
    
	/**
	 * Return the home user's moviestorm folder.
	 * 
	 * @return directory File
	 */
	public static File getHomeDir() {
	    String definedLocation = System.getenv("MOVIESTORM_PROFILE");
	    if(definedLocation!=null) {
	        File f = new File(definedLocation);
	        if(f.exists()) return f;
	    }
		return new File((String)System.getProperties().get("user.home"), "Moviestorm");
	}
	
	
	/**
	 * Get a file from the cache folder in the home dir.
	 * @param name
	 * @return
	 */
	public static File getCacheFile(String name) {
	    return new File(getCacheDir(), name);
	}
	
	public static File getCacheDir() {
	    File cacheDir = getHomeFile(".cache");
	    cacheDir.mkdirs();
	    return cacheDir;
	}
	
    /**
     * Return a file in the user folder.
     * 
     * @param file
     * @return
     */
    public static File getHomeFile(String file) {
        return new File(getHomeDir(), file);
    }
    
	public static String getDefaultUserName() {
		return (String)System.getProperties().get("user.name");
	}
	
	private static User user;

	public static synchronized User getUser() {
	    return getUser(false);
	}
	
	public static synchronized User getUser(boolean keepLogin) {
	    
	    if(!loginAttempted) {
	        loginAttempted = true;
	        loadUser();
	        
    	    File touchFile = getCacheFile(TOUCH_FILE);
    	    if(touchFile.exists()) {
    	        lastStartup = new Date(touchFile.lastModified());
    	        touchFile.setLastModified(System.currentTimeMillis());
    	    }
    	    else {
    	        try {
                    touchFile.createNewFile();
                } catch (IOException X) {
                    // never mind
                }
    	    }
    		
    		if(user!=null) {
    			if(user.isKeepLogin() || keepLogin) return user;
    		}
    		File userFile = getCacheFile(USER_FILE_CACHE);

    		Calendar earliestLogin = new GregorianCalendar();
    		earliestLogin.add(Calendar.DAY_OF_YEAR, -14);
    		if(earliestLogin.getTime().after(new Date(userFile.lastModified()))) {
    			logout();
    		}
	    }
		return user;
	}

	public static Date getLastStartup() {
	    getUser(); // for side effects
	    return lastStartup;
	}
	
	   
	private static void loadUser() {
        
        File userCache = getCacheFile(USER_FILE_CACHE);
        
        try {
			DataInputStream in = new DataInputStream(new FileInputStream(userCache));
			try {
				int len1 = in.readInt();
				byte[] sig = new byte[len1];
				in.read(sig);
				
				int len2 = in.readInt();
				byte[] xml = new byte[len2];
				in.read(xml);
				
				user = (User)new XStream().fromXML(new String(xml, "UTF-8"));
				lastUsername = user.getName();

				// A user who is not a subscriber is invalidated to force a new login.
				if(!user.isSubscriber()) {
				    user = null;
				}
				else if(user.isTrial()) {
				    String existing = Util.reverse(Preferences.systemNodeForPackage(Platform.class).get("user7",null));
				    if(existing==null) {
				        Preferences.systemNodeForPackage(Platform.class).put(
				        		"user7",
				        		Util.reverse(user.getName()));
				    }
				    else if(!existing.equals(user.getName())) {
				        user = null; // trial user
				    }
				}
			}
			finally {
				in.close();
			}
		} catch (Exception X) {
			X.printStackTrace(log);
		}
		
	}
	
	public static User saveUser(User user) {
	    Platform.user = null;
		try {
			byte[] sig = user.getSignedObjectSig();
			String xml = user.getSignedObjectXML();

	        File f = getCacheFile(USER_FILE_CACHE);
	        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
	        
	        try {
	        	out.writeInt(sig.length);
	        	out.write(sig);
	        	
	        	byte[] contents = xml.getBytes("UTF-8");
	        	out.writeInt(contents.length);
	        	out.write(contents);
	        }
	        finally {
	        	out.close();
	        }
	        
	        Platform.user = user;
	        return Platform.user;
		} catch (IOException X) {
			X.printStackTrace(log);
			return null;
		}
	}

	
	public static void logout() {
        user = null;
        getCacheFile(USER_FILE_CACHE).delete();
	}
	
	public static boolean isModder() {
		File f = getHomeFile(".licenses/" + user.getName() + ".publisher");
		return f.exists();
	}

    private static boolean loginAttempted = false; 
    private static final String USER_FILE_CACHE = "user.xmls";
}
