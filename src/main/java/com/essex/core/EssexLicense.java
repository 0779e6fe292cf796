package com.essex.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client of the vendor's licence and update server over HTTP. The server's address is the
 * system property "essex.server" (default http://vendor.example). Only a key the server
 * accepts is stored and activates the program.
 */
public class EssexLicense {

    private static EssexLicense instance;

    private boolean activated = false;
    private String licenseKeyProp = "licenseKey";

    public static synchronized EssexLicense getInstance(){
        if(instance == null){
            instance = new EssexLicense();
        }
        return instance;
    }

    public boolean isActivated(){
        return activated;
    }

    /** Validates the stored key, if any, with the server. */
    public void checkValidate(){
        String key = getWorkingKey();
        if(key != null){
            activated = isAccepted("validate", key);
        }
    }

    public boolean doActivation(String key){
        if(!isAccepted("activate", key)){
            return false;
        }
        EssexApp.settings.set(licenseKeyProp, key);
        activated = true;
        return true;
    }

    public String getWorkingKey(){
        return EssexApp.settings.get(licenseKeyProp);
    }

    /** Asks the server for the latest version; fails when it can't be reached. */
    public String getLatestVersion() throws IOException {
        return request("/version?app=" + encode(EssexApp.appName)).getString("version");
    }

    private boolean isAccepted(String action, String key){
        try {
            return request("/license/" + action + "?app=" + encode(EssexApp.appName) + "&signature="
                    + encode(EssexApp.appSignature) + "&key=" + encode(key)).getBoolean("valid");
        } catch (Exception e) {
            EssexApp.logger.error("License " + action + " failed: " + EssexApp.getStackTrace(e));
            return false;
        }
    }

    private JSONObject request(String path) throws IOException {
        String server = System.getProperty("essex.server", "http://vendor.example");
        URLConnection connection = URI.create(server + path).toURL().openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new JSONTokener(in));
        }
    }

    private static String encode(String value){
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
