package ma.mapsPlugins.background;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

// SKELETON: to be written for real
public class BackgroundLocationService extends Service {
    public class LocalBinder extends Binder {
        public BackgroundLocationService getServerInstance() { return BackgroundLocationService.this; }
    }
    @Override public IBinder onBind(Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
