package me.evlerio.hijriwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Qibla compass, opened from the home card. Shows the great-circle bearing from the stored location
 * to the Kaaba, and turns the pointer by that bearing less the device's heading, so it points to
 * the Qibla while the device lies flat.
 */
public class CompassActivity extends AppCompatActivity implements SensorEventListener {

    static final double KAABA_LATITUDE = 21.4225;
    static final double KAABA_LONGITUDE = 39.8262;

    private SensorManager sensorManager;
    private Sensor sensor;
    private ImageView pointer;
    private double qibla;

    // Initial great-circle bearing from the given point to the Kaaba, in degrees clockwise from
    // true north, 0 to 360.
    static double qiblaBearing(double latitude, double longitude) {
        double phi1 = Math.toRadians(latitude);
        double phi2 = Math.toRadians(KAABA_LATITUDE);
        double deltaLambda = Math.toRadians(KAABA_LONGITUDE - longitude);
        double y = Math.sin(deltaLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);

        SharedPreferences sunsetSettings = getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        qibla = qiblaBearing(PrefUtils.getDouble(sunsetSettings, "m_sunset_latitude", 0.0),
                PrefUtils.getDouble(sunsetSettings, "m_sunset_longitude", 0.0));

        pointer = findViewById(R.id.compass_pointer);
        pointer.setRotation((float) qibla);
        ((TextView) findViewById(R.id.compass_bearing)).setText(getString(R.string.sections_qibla_bearing, qibla));

        // The rotation vector gives the heading in any position; a lone magnetometer only while
        // the device lies flat.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        double heading;
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotation = new float[9];
            float[] orientation = new float[3];
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            SensorManager.getOrientation(rotation, orientation);
            heading = Math.toDegrees(orientation[0]);
        } else {
            // North lies along the field's horizontal part: x to the right, y to the top edge.
            heading = Math.toDegrees(Math.atan2(-event.values[0], event.values[1]));
        }
        pointer.setRotation((float) (((qibla - heading) % 360 + 360) % 360));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
