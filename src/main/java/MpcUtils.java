/*
 * Locates the user's Desktop folder and, when a chosen result folder is that Desktop, redirects
 * output into a "Converted Files" subfolder, creating it if needed.
 */
import com.essex.core.EssexApp;

import java.io.File;

public class MpcUtils {

    public static String getUserDesktopFolder(){
        String osDesktop = System.getProperty("user.home") + File.separator + "Desktop";
        File path = new File(osDesktop);
        if(path.exists() && path.isDirectory()){
            return path.getAbsolutePath();
        }
        return null;
    }

    public static File getConvertedPath(File resultFolder){
        String osDesktop = getUserDesktopFolder();
        // If no Desktop directory exists, equals(null) is false and resultFolder is returned
        // unchanged.
        if(resultFolder.getAbsolutePath().equals(osDesktop)){
            EssexApp.logger.debug("Desktop as result folder detected, trying to save in Converted Files");
            File newPath = new File(osDesktop + File.separator + "Converted Files");
            // mkdir runs only when the folder is absent; if it fails, the original folder is kept.
            if((newPath.exists() && newPath.isDirectory()) || newPath.mkdir()){
                return newPath;
            } else {
                EssexApp.logger.error("Cannot create folder: "+ newPath.getPath());
            }
        }
        return resultFolder;
    }
    
}
