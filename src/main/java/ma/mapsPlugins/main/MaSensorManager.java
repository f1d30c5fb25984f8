package ma.mapsPlugins.main;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

// **************************************************************************
// Sight line (startSightLine / stopSightLine): the heading of the device,
// from the accelerometer and the magnetic field, is sent to JavaScript with
// the event onSightLine: the map object given by JavaScript with its
// "bearing" set (degrees clockwise from north, as the map camera takes it).
// **************************************************************************
public class MaSensorManager implements SensorEventListener {
    private static final String TAG = "MaSensorManager";

    private final MapsPlugin plugin;
    private final JSONObject mapObject;
    private final SensorManager sensorManager;
    private float[] gravity = null;
    private float[] geomagnetic = null;

    public MaSensorManager(MapsPlugin plugin, Activity activity, JSONObject mapObject) {
        this.plugin = plugin;
        this.mapObject = mapObject;
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        Log.d(TAG, "start()");
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        Log.d(TAG, "stop()");
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            gravity = event.values.clone();
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            geomagnetic = event.values.clone();
        if (gravity == null || geomagnetic == null)
            return;

        float[] rotation = new float[9];
        // false when the device is in free fall or the field is too close to gravity.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
            return;
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        long bearing = (Math.round(Math.toDegrees(orientation[0])) + 360) % 360;
        try {
            mapObject.put("bearing", bearing);
            plugin.fireEvent("onSightLine", mapObject);
        } catch (JSONException e) {
            Log.e(TAG, "onSensorChanged " + e.getMessage());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "onAccuracyChanged " + sensor.getName() + " " + accuracy);
    }
}
