package ma.mapsPlugins.main;

import android.app.Activity;

// SKELETON: to be written for real
public class StorageMaps {
    public StorageMaps(Activity activity) { }
    public void initialize() { throw new UnsupportedOperationException("TODO"); }
    public String getApplicationPath() { throw new UnsupportedOperationException("TODO"); }
    public String getStorageMapsCurrent() { throw new UnsupportedOperationException("TODO"); }
    public String getStorageMapsCurrent(int status) { throw new UnsupportedOperationException("TODO"); }
    public void setStorageMapsStatus(int status) { throw new UnsupportedOperationException("TODO"); }
    public boolean isSaveOnCard() { throw new UnsupportedOperationException("TODO"); }
    public boolean existSDCard() { throw new UnsupportedOperationException("TODO"); }
    public int getConsumedQuotaByMap(String name) { throw new UnsupportedOperationException("TODO"); }
    public boolean setConsumedQuotaByMap(String name, int value) { throw new UnsupportedOperationException("TODO"); }
    public void delPreviousQuotaFiles(String name) { throw new UnsupportedOperationException("TODO"); }
}
