package com.sonyericsson.ams;

/** SKELETON stand-in */
public class ApplicationManager {
    public static ApplicationManager getApplicationManager() { return new ApplicationManager(); }
    public Application[] getApplications(int kind) { return null; }
    public Application getApplication(String name, String vendor) { return null; }
    public Installer getInstaller(boolean silent) { return new Installer(); }
    public void deleteApplication(String name, String vendor) throws NoSuchApplicationException { }
}
