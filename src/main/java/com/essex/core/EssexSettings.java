/*
 * Holds every setting in one JSON object, read from disk by the constructor. Each set writes the
 * whole object back to the file.
 */
package com.essex.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

/** The program's settings, kept as JSON in the app folder and saved on every change. */
public class EssexSettings {

    public JSONObject settingsJson = new JSONObject();
    private File file;

    public EssexSettings(File file){
        this.file = file;
        try {
            if(file.exists()){
                settingsJson = new JSONObject(Files.readString(file.toPath()));
            }
        } catch (Exception e) {
            EssexApp.logger.error("Can't read settings " + file.getPath() + ": " + EssexApp.getStackTrace(e));
        }
        // Writes the file at once, creating it on first run.
        save();
    }

    public String get(String key){
        // Gives null when the key is missing, and gives the text form of a value that isn't a
        // string.
        return settingsJson.optString(key, null);
    }

    public Boolean getBoolean(String key){
        // Gives null when the key is missing, and throws ClassCastException when the value isn't a
        // boolean.
        return (Boolean) settingsJson.opt(key);
    }

    public void set(String key, Object value){
        settingsJson.put(key, value);
        save();
    }

    /**
     * synchronized keeps two saves from writing the file at the same time.
     */
    public synchronized void save(){
        try {
            // Indented by 2 spaces.
            Files.writeString(file.toPath(), settingsJson.toString(2));
        } catch (IOException e) {
            EssexApp.logger.error("Can't save settings " + file.getPath() + ": " + EssexApp.getStackTrace(e));
        }
    }
}
