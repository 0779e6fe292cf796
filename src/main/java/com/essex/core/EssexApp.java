/*
 * Holds the program-wide state in statics: names and version, the logger, and the settings that
 * EssexLicense and EssexListView read through EssexApp.settings. init must run before anything
 * uses settings. appDetailName and appVersion should already be set, since init logs them. The
 * open helpers hand targets to the desktop's opener command for the current operating system.
 */
package com.essex.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class EssexApp {

    public static String appName;
    public static String appDetailName;
    public static String appVersion;
    public static String appSignature;
    public static String appWorkingFolder;
    public static String logPath;
    public static Logger logger = Logger.getLogger("EssexApp");
    public static EssexSettings settings;

    /** Makes the per-user app folder with its log file and settings file. */
    public static void init(String name){
        // A hidden folder named after the app in the user's home. The mkdirs result is ignored, so
        // an existing folder is fine.
        File folder = new File(System.getProperty("user.home"), "." + name);
        folder.mkdirs();
        logPath = new File(folder, name + ".log").getPath();
        // Clearing the appenders keeps a second init from writing each line twice.
        logger.removeAllAppenders();
        logger.setLevel(Level.DEBUG);
        try {
            // Each line gets the date, the level padded to 5 characters, the thread, and the
            // message.
            logger.addAppender(new FileAppender(new PatternLayout("%d %-5p [%t] %m%n"), logPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        settings = new EssexSettings(new File(folder, "settings.json"));
        logger.debug(appDetailName + " " + appVersion + " started");
    }

    public static String getJarWorkingFolder(){
        // Returns the folder that contains appWorkingFolder, or null if it has no parent.
        return new File(appWorkingFolder).getParent();
    }

    public static void systemOpenFile(File file){
        open(file.getAbsolutePath());
    }

    public static void openWebpage(String url){
        open(url);
    }

    public static void openEmailClient(String email){
        open("mailto:" + email);
    }

    /** Opens a file, folder or address with the desktop's own program for it. */
    private static void open(String target){
        // xdg-open is the default for systems other than Windows and Mac. Passing an argument
        // array runs the command directly, without a shell.
        String[] command = new String[]{"xdg-open", target};
        if(isWindows()){
            command = new String[]{"rundll32", "url.dll,FileProtocolHandler", target};
        }
        else if(System.getProperty("os.name").startsWith("Mac")){
            command = new String[]{"open", target};
        }
        try {
            // The opener is started but not waited for, so only a failure to start is logged.
            new ProcessBuilder(command).inheritIO().start();
        } catch (IOException e) {
            logger.error("Can't open " + target + ": " + getStackTrace(e));
        }
    }

    public static boolean isWindows(){
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static String getStackTrace(Throwable throwable){
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Compares dotted versions part by part as numbers: above zero when a is newer than b. */
    public static int compareVersions(String a, String b){
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            // A missing part counts as 0: "1.2" equals "1.2.0", and "1.10" is newer than "1.9"
            // because 10 > 9. A part that isn't a number throws NumberFormatException.
            int partA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int partB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if(partA != partB){
                return Integer.compare(partA, partB);
            }
        }
        return 0;
    }
}
