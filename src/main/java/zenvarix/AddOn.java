package zenvarix;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zenvarix.launcher.Launcher;
import zenvarix.patcher.PatchStatus;
import zenvarix.util.FileUtil;
import zenvarix.util.Util;

import uk.co.moviestorm.msdb.domain.user.Licence;
import uk.co.moviestorm.msdb.domain.user.LicenceConditions;
import uk.co.moviestorm.msdb.domain.user.PublisherLicence;
import uk.co.moviestorm.msdb.exceptions.DatabaseException;
import uk.co.moviestorm.msdb.exceptions.FactoryException;
import uk.co.moviestorm.msdb.services.user.UserService;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;

/**
 * Information on an AddOn. We read this from the AddOn folder and use it when producing the UI.
 */

public class AddOn implements Comparable<AddOn> {

    /**
     * The various states in which the AddOn can be. Note that we order them so that we can sort.
     */
    public static enum Status {
        LICENCED, 
        EXPIRED, 
        PREVIEW, 
        DOWNLOADING, 
        INSTALLED,
        UNKNOWN
    }

    public String productID;
    public String name;
    public String blurb;
    public String homeUrl;
    public LicenceConditions licenceConditions;
    
    private Status status;
    boolean licenced = false;
    
    /**
     * Say whether this add on has a valid licence.
     * @return true if it's licenced and not expired
     */
    public boolean hasValidLicence() {
    	return this.licenced;
    }
    
    /**
     * The status of the AddOn.
     * @return AddOn status
     */
    public Status getStatus() {
        return this.status;
    }
    public void setStatus(Status status) {
        this.status = status;
    }

    private AddOn(String name, Status status) {
        this.productID = name;
        this.status = status;
    }
    
    private static Map<String,AddOn> addOns = new HashMap<String, AddOn>();
    
    /**
     * Get a particular AddOn by name, or make a new one if does not exist.
     *  
     * @param name
     * @return
     */
    public static AddOn getAddOn(String name) {
        AddOn addOn = addOns.get(name);
        if(addOn==null) {
            addOn = new AddOn(name, AddOn.Status.UNKNOWN);
            addOns.put(name,addOn);
        }
        return addOn;
    }
    
    /**
     * Update the AddOn info from a directory and return it.
     * 
     * @param folder
     * @return
     */
    public static AddOn getAddOn(File folder) {
        AddOn addOn = getAddOn(folder.getName());
        File props = new File(folder,".properties");
        if(props.exists()) {
            try {
                Properties properties = new Properties();
                FileInputStream in = new FileInputStream(props);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
                addOn.name = properties.getProperty("name");
                addOn.blurb = properties.getProperty("blurb");
                addOn.homeUrl = properties.getProperty("url");
            }
            catch(IOException ex) {
                Platform.log.println("No properties for " + folder);
            }
        }
        return addOn;
    }
    
    public static Collection<AddOn> getAddOns() {
        return addOns.values();
    }
    
    public String getName() {
        return name != null ? name : productID;
    }
    
    public int compareTo(AddOn that) {
        int cmp1 = this.getStatus().compareTo(that.getStatus());
        return cmp1!=0 ? cmp1 : this.productID.compareTo(that.productID);
    }
    
    public File getDir() {
        return getStatus()==Status.INSTALLED ? new File(ADDON_FOLDER, productID) : new File(PREVIEW_FOLDER, productID);
    }
    public File getThumb() {
        return new File(getDir(),"thumbnail.jpg");
    }
    
    public String getBlurb() {
        return blurb;
    }
    
    public String getFriendlyName() {
        return name != null ? name : productID;
    }
    public String getHomeUrl() {
        return homeUrl;
    }
    
    public boolean hasExpired() {
        return licenceConditions!=null && licenceConditions.getExpiryDate().before(new Date());
    }
    public boolean expiredAfter(Date date) {
        return hasExpired() && licenceConditions!=null && licenceConditions.getExpiryDate().after(date);
    }
    
    public void setEnabled(boolean enabled) {
        Util.setMoviestormProperty(
                String.format("addon.%s.%s.enabled", "ZenvaRix", this.productID),
                Boolean.toString(enabled));
    }
    
    public void uninstall() {
        FileUtil.deleteDir(this.getDir());
        addOns.remove(this.productID);
        Launcher.instance.saveStatus(productID, Launcher.Status.NO);
        try {
			PatchStatus.removeAddOn(productID);
		} catch (IOException e) {
			Platform.log.printf("Failed to remove addon from patch status: %s\n", e.getMessage());
		}
    }

    private static File ADDON_FOLDER = new File("AddOn");
    private static File PREVIEW_FOLDER = new File("Previews");
    private static String ADDON_INFO = ".AddOn";
    private static File licenseFolder = Platform.getHomeFile(".licenses");
    
    public static boolean anyExpiredSinceLastLogin() {
        if(Platform.getLastStartup()==null) return false; // for first startup let's not bother
        for(AddOn addon : getAddOns()) {
            if(addon.expiredAfter(Platform.getLastStartup())) return true;
        } 
        return false;
    }
    
    public static boolean anyExpired() {
        for(AddOn addon : getAddOns()) {
            if(addon.hasExpired()) return true;
        } 
        return false;
    }
    
    /**
     * Scan for the list of available add ons.
     * 
     * @throws FactoryException
     * @throws DatabaseException
     */
    public static void scanAddOns() throws FactoryException, DatabaseException {

        Launcher.timeSoFar("scanAddOns begin");
        
        addOns.clear();
        if(PREVIEW_FOLDER.exists()) {
            for(File addon : PREVIEW_FOLDER.listFiles(FileUtil.isDirectoryFilter)) {
                getAddOn(addon).setStatus(Status.PREVIEW);
            }            
        }
        
        Launcher.timeSoFar("scanAddOns got AddOns");

        String username = Platform.getUser().getName();

        /*
         * Write a copy of each licence for each addon to the licence folder.
         */
        
        try {
            UserService userService = UserServiceFactory.getInstance().getService();
            List<Licence> licences = userService.getLicences(Platform.getUser());
            licenseFolder.mkdirs();
            
            
            Launcher.timeSoFar("scanAddOns licenses fetched");            
            
            for(Licence licence : licences) {
                AddOn addOn = getAddOn(licence.getProductId());
                            
                Platform.log.printf("License for %s\n", addOn.productID);
                
                // By default set the Add On status to Licensed
                addOn.setStatus(Status.LICENCED);
                addOn.licenced = true;
                addOn.licenceConditions = licence.getLicenceConditions();
                if(addOn.licenceConditions!=null && addOn.licenceConditions.hasExpired()) {
                	addOn.setStatus(Status.EXPIRED);
                	addOn.licenced = false;
                }
                // Prefix the filename with the publisher name
                File licenceFile = new File(licenseFolder, username+"-"+licence.getPublisher().getName()+"-"+licence.getProductId() +".lic");
                FileOutputStream out = new FileOutputStream(licenceFile);
                try {
                    out.write(licence.getSecureLicenceObject());
                }
                finally {
                    out.close();
                }
            }
            
            // Store the publisher licence object, if the user has one.
            fetchPublisherLicenceFile();
            
        } catch(Throwable X) {
            Platform.log.println("Problem encountered when fetching licenses:");
            X.printStackTrace(Platform.log);
        }
        
        Launcher.timeSoFar("scanAddOns done licenses");
        
        // and finally fill in the install addons
        if(ADDON_FOLDER.exists()) {
            for(File addon : ADDON_FOLDER.listFiles(FileUtil.isDirectoryFilter)) {
                String name = addon.getName();
                if(new File(addon,ADDON_INFO).exists() &&
                    !name.equalsIgnoreCase("Base01") &&
                        !name.equalsIgnoreCase("CORE")) {
                            getAddOn(addon).setStatus(Status.INSTALLED);
                }
            }
        }
        
        Launcher.timeSoFar("scanAddOns end");
    }

	public static void fetchPublisherLicenceFile() throws FactoryException,
			DatabaseException, IOException {
		File f = Platform.getHomeFile(".licenses/" + Platform.getUser().getName() + ".publisher");
		if(f.exists()) {
			return;			
		}
		
		UserService userService = UserServiceFactory.getInstance().getService();
		PublisherLicence l = userService.getPublisherLicence(Platform.getUser());
		if(l==null) return;
		
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
		try {
			out.write(l.getSecureLicenceObject());
		}
		finally {
			out.close();
		}
	}

}
