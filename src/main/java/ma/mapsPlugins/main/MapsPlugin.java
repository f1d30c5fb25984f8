/*
 * Receives named actions from the JavaScript side through execute and answers each through its
 * CallbackContext, either at once, on the UI thread for dialogs and activity launches, or on
 * Cordova's thread pool for file and network work. Track recording, preferences, map-file
 * maintenance, GPX export, permissions and text-to-speech are handed to helper objects that
 * initialize creates or that are built on first use. The static activity field lets the static
 * logging helpers reach a Context. Work that leaves the app, such as document pickers, the SMS
 * chooser and permission prompts, comes back through onActivityResult or
 * onRequestPermissionResult, which answer a stored callback or call fireEvent to run
 * mapsPlugin.fireEvent in the web view. Long jobs send progress as kept-alive plugin results whose
 * second array element is 1, and then a final array whose second element is 0.
 */
package ma.mapsPlugins.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ma.mapsPlugins.MyApp;
import ma.mapsPlugins.background.LocationBroadcastReceiver;
import ma.mapsPlugins.background.LocationServiceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsPlugin extends CordovaPlugin implements View.OnClickListener {

	/**
	 * JavaScript object on which fireEvent calls fireEvent(name, payload). Every event sent to the
	 * web view goes through this name, so the JavaScript side must define an object with it.
	 */
	public static final String JS_NAMESPACE = "mapsPlugin";
	private static final String TAG = "MapsPlugin";
	/**
	 * Request code passed with permission requests. onRequestPermissionResult builds and fires the
	 * onRequestPermission event only for this code.
	 */
	private static final int REQUEST_PERMISSIONS = 23445;
	private static int INITIAL_ORIENTATION = -1;
	/**
	 * Request codes that let onActivityResult tell the two GPX save flows apart: the folder picker
	 * used from Android Q on and the create-document picker used before Q.
	 */
	private static final int REQUEST_SAVE_GPX_FROM_Q = 23441;
	private static final int REQUEST_SAVE_GPX_BEFORE_Q = 1535;
	/**
	 * In-memory log filled by NoWriteError and pasted into the bug report email when no debug file
	 * exists. It stops growing once it reaches 300000 characters.
	 */
	public static String BufferBugReport = "";
	/**
	 * Static so that static helpers such as WriteDebug and copyFile's logging can reach the
	 * activity without a plugin instance. It is set in initialize, and WriteDebug returns early
	 * while it is still null.
	 */
	private static Activity activity;
	private static final String SCHEME = "package";
	/**
	 * Extra keys and the component for the legacy installed-app-details screen. showAppDetail uses
	 * them only below Android O and picks the key by API level.
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	private static final String APP_PKG_NAME_22 = "pkg";
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

    /**
     * WriteDebug writes only when one of these flags is true. isBeta starts true and is not
     * reassigned in this class, while isDebug is switched by the setDebug action.
     */
    private static boolean isBeta = true;
    private static boolean isDebug = false;
    /**
     * Guards the power-saving uninstall prompt so that it is shown at most once per plugin
     * instance.
     */
    private boolean tryToUninstallPowersavingDone = false;
    /**
     * Lets copyFile log the details of only its first IOException. transfertFiles clears it at the
     * start of each transfer, so each transfer logs at most one detailed failure.
     */
    static private boolean isPrintedError = false;


	/**
	 * Listener stored by the OnQuotaReach action and reused by the static OnQuotaReach method. It
	 * is static because that method has no plugin instance to read from.
	 */
	private static CallbackContext callbackQuotaReach = null;
	/**
	 * Pending callbacks for the file chooser and the SMS chooser. onActivityResult answers them
	 * later, when the user returns from the chooser.
	 */
	private CallbackContext callbackSelectFile = null;
	private CallbackContext callbackSMS_SENT = null;
    private static oAuth oAuth;

    private MaSensorManager maSensorManager = null;

    private MapsLocation mapsLocation = null;
	private MapsFusedLocation mapsFusedLocation = null;

	/**
	 * Selects which location helper initialize builds. With the value false, only mapsLocation is
	 * created and mapsFusedLocation stays null.
	 */
	private boolean useFusedLocation = false;
	private boolean isInitialized = false;
	/**
	 * Created lazily by the first action that needs it (startTracking, moveToBackground,
	 * moveToForeground or the task-list actions) and reused after that.
	 */
	private LocationServiceManager serviceManager;
	private String info = "s:";

    /**
     * Data string of the launching intent. initialize replaces it with a resolved file name or a
     * cached GPX file URI when it can, and the openedFilesOnLoad action returns it to JavaScript.
     */
    private String opendedFileorLatLngOnLoad = null;

	private StorageMaps storageMaps = null; // variable contains all storage Maps
											// methods.
	private CurrentTrack currentTrack = null;

	/**
	 * Speech helper created on first use by the speak action, playBeep or speak, then shared by
	 * all of them.
	 */
	private Speak speak = null;
	private LocationBroadcastReceiver locationBroadcastReceiver;
	/**
	 * Request codes for the file chooser and the SMS chooser. onActivityResult handles
	 * PICK_FILE_REQUEST and READ_REQUEST_CODE the same way, and only while a chooser callback is
	 * pending.
	 */
	private static final int PICK_FILE_REQUEST = 275672;
	private static final int SEND_SMS_REQUEST = 275675;

	private static final int READ_REQUEST_CODE = 42;

	/**
	 *
	 * Logs the stack trace of the exception and returns it as text.
	 *
	 **/
	static String getError(Exception e) {
		String details = "";

		// Each stack frame becomes a line such as E(0):pkg.Cls.run(Cls.java:10), which is both
		// logged and appended, so the returned text matches what was logged. The exception message
		// is logged last but is not part of the returned text. Any failure while formatting is
		// swallowed, and the text built so far is returned.
		try {
			StackTraceElement[] lst_tracestack = e.getStackTrace();
			String[] lst_error = new String[lst_tracestack.length];

			for (int i = 0; i < lst_tracestack.length; i++) {
				lst_error[i] = "E(" + i + "):" + lst_tracestack[i].toString()
						+ "\n";
				WriteError(lst_error[i]);
				details = details + lst_error[i];
			}
			WriteError(e.getMessage());
		} catch (Exception E) {

		}

		return details;
	}

    /**
     * Always logs the message to logcat. In debug or beta mode it also appends the message, with a
     * timestamp, to MA-debug-<title>.txt in the app's external files directory, so each title gets
     * its own file. File errors are only logged.
     */
    public static void WriteDebug(String title, String message){
        if(!isDebug && !isBeta) return;
        try {
            Log.d(TAG + "." + "WriteDebug" + title,message);
            // Before initialize has stored the activity there is no Context, so only the logcat
            // line is produced.
            if (activity == null)
                return;
            Context context = activity.getBaseContext();
            File root = context.getExternalFilesDir(null);
            String root_path = root.getAbsolutePath();

            String fileErrorDebug = root_path + File.separator
                    + "MA-debug-"+title+".txt";

            // Append mode keeps earlier entries across calls, and the writer is closed after its
            // single line.
            FileWriter writer = new FileWriter(fileErrorDebug, true);

            writer.write(CurrentTrack.dateFileAtNow() + ": " + message + "\n");
            writer.close();

        } catch (Exception e) {
            Log.e(TAG, "Exception WriteDebug: " + e.getMessage());
        }


    }

	/**
	 * Opens an email composer with the device serial in the subject and a diagnostic body, then
	 * answers 1. Any failure answers 0 through success rather than through error, so the caller
	 * always gets a number.
	 */
	private void sendBugReport(CallbackContext callbackContext) {
		try {
			Context context = activity.getBaseContext();
			File root = context.getExternalFilesDir(null);
			String root_path = root.getAbsolutePath();
			root = null;

			String fileNameDebug = root_path + File.separator
					+ "MA-debug.txt";

            String serial = new MASerial(cordova).getSerial();
            Log.d(TAG,"sendBugReport serial  = " + serial);

			File debugFile = new File(fileNameDebug);
			// When MA-debug.txt exists, its text is sent as it is. Otherwise the body starts with
			// timestamped lines for the app version and the SDK level, followed by the in-memory
			// BufferBugReport.
			String fileContent = (debugFile.exists())?CurrentTrack
					.getFileTextContent(debugFile): CurrentTrack.dateFileAtNow() + ": version : " + MyApp.VERSION_NAME() + "\n" +
                    CurrentTrack.dateFileAtNow() + ": Build.VERSION : " + Build.VERSION.SDK_INT + "\n"  +
                    "\n" + BufferBugReport;

			// ACTION_SENDTO with a mailto URI limits the choice to apps that handle email.
			Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", "support@bugreport.example", null));
			sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Bug report: " + serial);
			sendEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendEmail.putExtra(Intent.EXTRA_TEXT, fileContent);
			activity.startActivity(sendEmail);
			callbackContext.success(1);
		} catch (Exception e) {
			Log.e(TAG, "Exception: sendReport " + e.getMessage());
			callbackContext.success(0);
		}
	}

	public static void NoWriteError(String message) {
		/*
		 * Logs the message and keeps it in the buffer used by the bug report.
		 */
		Log.d(TAG, message);
		// The length is checked before appending, so the buffer can end past 300000 characters by
		// one message. After that, messages still reach logcat but are no longer kept for the
		// report.
		if (BufferBugReport.length() < 300000){
            BufferBugReport = BufferBugReport + CurrentTrack.dateFileAtNow() + ": "+message + '\n';
        }
	}

	/**
	 * The WriteError overloads only log at warning level. Nothing is written to a file, unlike
	 * WriteDebug.
	 */
	public static void WriteError(String error) {
		Log.w(TAG, error);
	}

    public static void WriteError(String title,String error) {
        Log.w(title, error);
    }

	/**
	 * Prefixes EXCEPTION and the title so that these entries can be picked out in logcat.
	 */
	public static void WriteException(String title,String error) {
		WriteError("EXCEPTION: " + title + ": " + error);
	}

	/**
	 * This method logs information on how the application was started.
	 */
	private void WriteInfoIntent() {

		Intent intent = activity.getIntent();
		String action = intent.getAction();
		String scheme = intent.getScheme();

		WriteError("InfoIntent: action: " + action + " scheme:" + scheme);
		Uri intentData = intent.getData();
		if (intentData != null)
			WriteError("InfoIntent: uri: " + intentData.getPath() + " host: "
					+ intentData.getHost());
		else
			WriteError("InfoIntent: uri: " + "NULL ");

		// Only VIEW intents get a second, scheme-specific line. The content and file schemes log
		// their data string and MIME type, http logs a short marker, and ftp is recognised but
		// logs nothing.
		if (action.compareTo("android.intent.action.VIEW") == 0) {
			if (scheme.compareTo("content") == 0) {
				String uri = intent.getDataString();
				String mime = intent.getType();
				WriteError("InfoIntent: Content intent detected: " + action
						+ " : " + uri + " : " + mime + " : ");

			} else if (scheme.compareTo("file") == 0) {
				String uri = intent.getDataString();
				String mime = intent.getType();
				WriteError("InfoIntent: File intent detected: " + action + " : "
						+ uri + " : " + mime + " : ");
			} else if (scheme.compareTo("http") == 0) {
				WriteError("InfoIntent: http" + scheme);
			} else if (scheme.compareTo("ftp") == 0) {
			}
		}
	}

	/**
	 * Any failure, such as the power service being unavailable, is reported as not being in
	 * power-save mode.
	 */
	private boolean isPowerSaveMode() {
		try {
			return ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressLint("NewApi")
	private void batterySetting(int once) {
		try {
			Context context = MapsPlugin.activity;

			// From Android M on, an app that is not yet exempt from battery optimisation opens the
			// system request for its own package. When the app is already exempt, the settings
			// intent is prepared and logged, but no activity is started here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent();
				String packageName = context.getPackageName();
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				if (pm.isIgnoringBatteryOptimizations(packageName)) {
					intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					WriteError(TAG,"ALREADY optimized");
				}else {
					WriteError(TAG,"NOT optimized");
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + packageName));
					MapsPlugin.activity.startActivity(intent);
				}
				WriteError(TAG, " batterySetting() start Activity ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
			}
			// Runs whether or not the app is exempt. It returns at once below Android N.
			displayBatteryParameters();
			Log.d(TAG, "batterySetting done()");

		} catch (Exception e) {
			Log.e(TAG, getError(e));
		}
	}

	@SuppressLint("NewApi")
	private void displayBatteryParameters(){
		try {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
			Context context = MapsPlugin.activity;
            BatteryOptimizationUtil battery = new BatteryOptimizationUtil(context);
            // BatteryOptimizationUtil supplies the settings intent. A null intent means no
            // matching screen was found, and nothing more is done.
            Intent data = battery.getResolveableIntent();
			if (data == null) {
                WriteError(TAG,"battery no componentName found");
				return;
			}
			SharedPreferences prefs = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);

			// The skipProtectedAppCheck flag in the ProtectedApps preferences lets this screen
			// open only the first time. commit writes the flag synchronously before the activity
			// starts, so the flag stays set even if the launch throws.
			boolean skipCheck = prefs.getBoolean("skipProtectedAppCheck", false);
			if (skipCheck){
				// nothing to do.
			}else {
				prefs.edit().putBoolean("skipProtectedAppCheck", true).commit();
                WriteError(TAG,"Save status opened accept choice");
                context.startActivity(data);
			}

		} catch (Exception e) {
			Log.e(TAG, getError(e));
		}
	}

	/**
	 * Called default constructor cordova plugin.
	 */
	public void initialize(final CordovaInterface cordova, CordovaWebView webView) {

		// The base class is initialised first so that the cordova and webView fields are set
		// before the helpers below use them.
		super.initialize(cordova, webView);
        try {
            // Stored in the static field that the static helpers and every runOnUiThread call in
            // execute depend on, so actions expect initialize to have run first.
            activity = cordova.getActivity();

            oAuth = new oAuth(cordova, this.webView);

            if (useFusedLocation) {
                mapsFusedLocation = new MapsFusedLocation(activity);
            } else {
                mapsLocation = new MapsLocation(cordova, webView);
            }
            // The receiver listens for the app-specific broadcast <package>.LOCATION_ACTION.
            // onDestroy unregisters it.
            locationBroadcastReceiver = new LocationBroadcastReceiver(cordova, webView);

            Log.d(TAG, "Register Receiver " + this.cordova.getContext().getPackageName() + ".LOCATION_ACTION");

            this.cordova.getContext().registerReceiver(locationBroadcastReceiver,
                    new IntentFilter(this.cordova.getContext().getPackageName() + ".LOCATION_ACTION"));

            // StorageMaps is created and initialised once here, then shared by the storage, quota,
            // cache, listing and transfer actions.
            storageMaps = new StorageMaps(activity);
            storageMaps.initialize();

            WriteError(TAG, "applicationPath=" + storageMaps.getApplicationPath());
            currentTrack = new CurrentTrack(cordova.getContext());

            // Initial Open Intent file on load activity
            Uri intentData = activity.getIntent().getData();
            info += activity.getIntent().getDataString();
            mapsLocation.registerEventsButtonLocation();
            this.opendedFileorLatLngOnLoad = activity.getIntent().getDataString();
            WriteError(TAG, " initial opendedFileorLatLngOnLoad="
                    + opendedFileorLatLngOnLoad);
            // A content URI from the launching intent is resolved in two steps. PathUtil first
            // tries to turn it into a file name; failing that, the document is read as GPX text
            // and copied into the cache.
            if (opendedFileorLatLngOnLoad != null
                    && opendedFileorLatLngOnLoad.startsWith("content:")) {
                WriteError(TAG,
                        " startwith opendedFileorLatLngOnLoad="
                                + opendedFileorLatLngOnLoad);
                String filenameFromUri = PathUtil
                        .getFileNameFromAPI29(
                                activity.getApplicationContext(),
                                Uri.parse(opendedFileorLatLngOnLoad));

                if (filenameFromUri != null) {
                    opendedFileorLatLngOnLoad = filenameFromUri;
                    WriteError(
                            TAG,
                            "changed(1) opendedFileorLatLngOnLoad="
                                    + opendedFileorLatLngOnLoad);
                } else {
                    String gpxContentFromUri = currentTrack
                            .getGPXContentByUri(opendedFileorLatLngOnLoad);
                    if (gpxContentFromUri != null) {
                        // The cache name comes from a random number that is floored, multiplied by
                        // 10 and concatenated as a double. A draw of 0.1234 gives 1234.0 × 10,
                        // which produces import-12340.0.
                        String filenameGPX = "import-"
                                + (Math.floor(Math.random() * 10000) * 10);
                        File gpxFile = PathUtil.WriteGPXInCache(activity
                                        .getApplicationContext(), filenameGPX,
                                gpxContentFromUri);

                        // The cached copy replaces the original value only if the file was written
                        // and its content, with trailing whitespace removed, ends with the closing
                        // gpx tag. Otherwise the original content URI string stays in place.
                        if (gpxFile.exists()
                                && gpxContentFromUri.replaceAll("\\s+$", "")
                                .endsWith("</gpx>")) {
                            opendedFileorLatLngOnLoad = String.valueOf(Uri
                                    .fromFile(gpxFile));
                            WriteError(
                                    TAG,
                                    "changed(2) opendedFileorLatLngOnLoad="
                                            + opendedFileorLatLngOnLoad);

                        }
                    }
                }
            }
            WriteInfoIntent();
        } catch (Exception e) {
            Log.e(TAG,String.valueOf(e.getMessage()));
        }
		// Set outside the try block, so it becomes true even when setup threw. The default alert
		// title shows this flag.
		this.isInitialized = true;
	}

	/**
	 * Unninstall battery successful management from Nokia HMD (pre-installed
	 * application from system).
	 */
	private void unninstallNokiaApplicationPowersaving() {
        try {

            // The flag is set before any check, so a second call returns at once even when the
            // first call found nothing.
            if(tryToUninstallPowersavingDone) return;
            tryToUninstallPowersavingDone = true;

            // Devices whose manufacturer string contains neither of the two tested names only log
            // the manufacturer and return.
            if (!Build.MANUFACTURER.toLowerCase().contains("nokia") && !Build.MANUFACTURER.toLowerCase().contains("hmd")) {
                WriteError(TAG + " unninstallNokiaApplicationPowersaving:",Build.MANUFACTURER);
                return;
            }
            List < ApplicationInfo > packages;
            final Activity activity = MapsPlugin.activity;
            PackageManager pm;
            pm = MapsPlugin.activity.getPackageManager();
            packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // Scans every installed application and logs the ones that do not match. For the first
            // package whose lower-cased name has the tested prefix, it shows a light-themed
            // dialog, and the loop stops after that dialog.
            for (final ApplicationInfo packageInfo: packages) {
                if (packageInfo.packageName.toLowerCase().startsWith("com.evenwell.power")) {

                    WriteError(TAG + " unninstallNokiaApplicationPowersaving:"," UNINSTALL : " + packageInfo.packageName);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsPlugin.activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                    builder.setTitle("Incompatibillité de fonctionnnement");
                    builder.setIcon(getIconResId());
                    builder.setMessage("Pour vous permettre d'utiliser MA Randonnée avec la fonction d'enregistrement de votre parcours, vous devez déinstaller l'application suivante");
                    builder.setCancelable(true);
                    // Confirming launches the system uninstall screen for that package. The log
                    // line records only that the screen was launched, not whether the package was
                    // removed.
                    builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {

                            Uri packageUri = Uri.parse("package:" + packageInfo.packageName);
                            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,packageUri);
                            activity.startActivity(uninstallIntent);
                            WriteError(TAG + " unninstallNokiaApplicationPowersaving:"," UNINSTALLED");

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    break;
                }else {
                    WriteError(TAG + " unninstallNokiaApplicationPowersaving:","Installed package :" + packageInfo.packageName);
                }
            }
        } catch (Exception e) {
            WriteError(TAG + " unninstallNokiaApplicationPowersaving:" + e.getMessage());
        }
	}

	private void showToast(String message) {

		// Uses the base context and a long duration. The showToast action answers 1 right after
		// show, without waiting for the toast to disappear.
		Context context = activity.getBaseContext();

		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * Dispatches one JavaScript action by name. Returning true only means the action was
	 * recognised; results arrive through callbackContext, often later from the UI thread or the
	 * thread pool. Unknown names answer an error and return false. An exception thrown on this
	 * thread logs the stack and answers Exception:<action>.
	 */
	@SuppressLint("NewApi")
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

        String message, title;
        try {
            //WRITE:WriteError not display to decrease trace to on other action
            if(!action.equals("WriteError")) WriteError(TAG + " execute:" + action);

            if (action.equals("alert")) {
                /*
                dialog.setTitle("ATTENTION") : style = THEME_DEVICE_DEFAULT_DARK
                dialog.setTitle() : style = THEME_DEVICE_DEFAULT_LIGHT
                 */

                String defaultTitle = "Alert By MA(" + isInitialized + ") ";


                message = "";
                // Argument 0 is the message and an optional, non-null argument 1 is the title.
                // Without a title, the default one shows whether initialize completed.
                if (args.length() > 0)
                    message += args.getString(0);
                if (args.length() > 1 && !args.isNull(1))
                    title = args.getString(1);
                else
                    title = defaultTitle;

                final String alertMessage = message;
                final String alertTitle = title;
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showAlert(alertMessage, alertTitle, false, false, callbackContext);
                    }
                });
                return true;
            }else if (action.equals("launchActivity")) {
                // Argument 0 is looked up as a package name. The callback gets 1 when the app was
                // launched, -1 when a store app was opened instead, and 0 after the web store page
                // fallback.
                final String activityname = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        callbackContext.success(launchNewActivity(cordova.getContext(),activityname));
                    }
                });
                return true;
            }else if (action.equals("batterySetting")) {
                final int once = args.getInt(0);
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        batterySetting(once);
                    }
                });
                return true;
            } else if (action.equals("isPowerSaveMode")) {
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isPowerSaveMode())
                            callbackContext.success(1);
                        else
                            callbackContext.success(0);
                    }
                });
                return true;
            } else if (action.equals("stopSightLine")) {
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (maSensorManager != null) {
                            maSensorManager.stop();
                        }
                    }
                });

                return true;
            } else if (action.equals("startSightLine")) {
                JSONObject map_object = args.getJSONObject(0);
                // Each start builds a new MaSensorManager and replaces the field, so stopSightLine
                // reaches only the most recent instance.
                maSensorManager = new MaSensorManager(this, activity, map_object);

                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        maSensorManager.start();
                    }
                });
                return true;
            } else if (action.equals("sendBugReport")) {
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        sendBugReport(callbackContext);
                    }
                });
                return true;
            } else if (action.equals("beep")) {
                final JSONObject opt = args.getJSONObject(0);
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        playBeep(opt, callbackContext);
                    }
                });
                return true;

            } else if (action.equals("moveToBackground")) {
                // The service manager is created on the calling thread before the UI-thread task
                // is posted, so the runnable always finds a non-null instance.
                if (serviceManager == null)
                    serviceManager = new LocationServiceManager(activity, webView);
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        serviceManager.moveToBackground();
                    }
                });
                return true;
            } else if (action.equals("moveToForeground")) {
                if (serviceManager == null)
                    serviceManager = new LocationServiceManager(activity, webView);
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        serviceManager.moveToForeground();
                    }
                });
                return true;

            } else if (action.equals("excludeFromTaskList") || action.equals("includeFromTaskList")) {
                if (serviceManager == null){
                    serviceManager = new LocationServiceManager(activity, webView);
                }
                serviceManager.excludeFromTaskList(action.equals("excludeFromTaskList"));
                return true;
            } else if (action.equals("startTracking")) {
                // The steps run in this order: removeCrash is called, the speech options from
                // argument 0 are saved, the screen is locked to its current orientation and that
                // orientation is remembered, an empty point is added, and then the location
                // service starts with the speech flag.
                currentTrack.removeCrash();
                Boolean followSpeech = false;

                JSONObject object = args.getJSONObject(0);
                followSpeech = currentTrack.SaveFollowSpeechFile(object);

                // OrientationStart is stored as 2 for landscape and 1 for portrait.
                // setKeepOrientation reads it back, with portrait as the default.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    setPreference("OrientationStart", 2);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    setPreference("OrientationStart", 1);
                }

				/*
				 * Adds an empty point to the track before the tracking service
				 * starts.
				 */
                currentTrack.AddPointEmpty();

                if (serviceManager == null)
                    serviceManager = new LocationServiceManager(activity, webView);

                serviceManager.start(followSpeech);

                callbackContext.success();
                return true;
            } else if (action.equals("stopTracking")) {
                // createCrash is called first. Then the orientation lock is released and the
                // service is stopped, if one was ever created. The callback succeeds even when no
                // service existed.
                currentTrack.createCrash();
                // restore orientation Auto
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                if (serviceManager != null)
                    serviceManager.stop();
                callbackContext.success();
                return true;
            } else if (action.equals("restorePortraitOrientation")) {
                Log.d(TAG, "restorePortraitOrientation()");
                // Runs on the thread pool and sets the orientation back to unspecified, so the
                // orientation is no longer fixed by the app.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {

                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        callbackContext.success();
                    }
                });
                return true;
            } else if (action.equals("setPortraitOrientation")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                callbackContext.success();
                return true;
            } else if (action.equals("setKeepOrientation")) {
                if (getPreference("OrientationStart", 1) == 1)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                callbackContext.success();
                return true;

            } else if (action.equals("saveSpeechPoint")) {
                final JSONObject o = args.getJSONObject(0);

                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        currentTrack.saveSpeechTestPoint(o);
                        callbackContext.success();
                    }
                });
                return true;
            } else if (action.equals("setSpeechTrack")) {
                // Only the value 1 turns speech on for the track; any other integer turns it off.
                // This action never answers the callback.
                int value = args.getInt(0);
                if (value == 1) {
                    CurrentTrack.setSpeechTrack(true);
                } else {
                    CurrentTrack.setSpeechTrack(false);
                }
                return true;
            } else if (action.equals("getJSONByUri")) {
                final String uri = args.getJSONObject(0).getString("uri");
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        MaHttpClient maHttpClient = new MaHttpClient();
                        maHttpClient.getJSONByUri(uri, callbackContext);
                    }
                });
                return true;
            } else if (action.equals("cacheClear")) {
                Log.d(TAG, "cacheClear");
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        cacheClear(callbackContext);
                    }
                });
                return true;
            } else if (action.equals("sendMESSAGE")) {
                // A missing message or title key becomes an empty string. The share chooser is
                // started from the thread pool, and the callback succeeds as soon as the chooser
                // is requested.
                JSONObject jsonParams = args.getJSONObject(0);
                if (jsonParams.has("message"))
                    message = jsonParams.getString("message");
                else
                    message = "";
                if (jsonParams.has("title"))
                    title = jsonParams.getString("title");
                else
                    title = "";

                final String finalMessage = message;
                final String finalTitle = title;
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, finalTitle);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, finalMessage);
                        cordova.getContext().startActivity(Intent.createChooser(sendIntent, "Sending..."));
                        callbackContext.success();
                    }
                });
                return true;
            } else if (action.equals("SaveContentUriToGPX")) {
                String contentUri = args.getString(0);
                String filename = args.getString(1);
                // Argument 0 is a content URI string and argument 1 the target file name. The
                // callback receives whatever CurrentTrack returns.
                callbackContext.success(currentTrack.SaveContentUriToGPX(contentUri, filename));
                return true;
            } else if (action.equals("CurrentTrackContent")) {
                callbackContext.success(currentTrack.getContent());
                return true;
            } else if (action.equals("setPreference")) {
                // Argument 0 is the key and argument 1 an integer value. The callback receives 1
                // after saving, or 0 when the stored JSON cannot be parsed.
                callbackContext.success(setPreference(args.getString(0), args.getInt(1)));
                return true;
            } else if (action.equals("getPreferences")) {
                callbackContext.success(getPreferences());
                return true;
            } else if (action.equals("getPreferredLanguage")) {
                Log.d(TAG, "Locale.getDefault() " + Locale.getDefault().toString());
                // Only the start of the default locale string is compared, so fr_CA gives fr. Any
                // locale other than fr, es, it or de falls back to en, while the full locale and
                // the country are sent unchanged.
                String language = "en";
                if (Locale.getDefault().toString().startsWith("fr")) language = "fr";
                else if (Locale.getDefault().toString().startsWith("es")) language = "es";
                else if (Locale.getDefault().toString().startsWith("it")) language = "it";
                else if (Locale.getDefault().toString().startsWith("de")) language = "de";

                JSONObject result = new JSONObject();

                result.put("lang", language);
                result.put("locale", Locale.getDefault().toString());
                result.put("country", Locale.getDefault().getCountry());
                callbackContext.success(result);

                return true;
            } else if (action.equals("exportFile")) {
                final JSONObject o = args.getJSONObject(0);
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            Log.d(TAG, "exportFile o.type = " + o.get("type"));
                            if (o.get("type").equals("file")) {
                                Log.d(TAG, "exportFile checkpermission ");
                                // Below Android 13, a missing storage permission triggers a full
                                // permission request. The callback then resolves with the string
                                // permissionsRequired instead of an error, so the caller can retry
                                // after the onRequestPermission event.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(cordova.getContext(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    RequirePermissions(null,false);
                                    Log.d(TAG, "exportFile return permissionsRequired ");
                                    callbackContext.success("permissionsRequired");
                                    return;
                                }
                            }

                            String uriString = o.getString("uri");
                            Log.d(TAG, "exportFile filename = " + uriString);
                            Uri filenameuri = Uri.parse(uriString);
                            Log.d(TAG, "exportFile file = " + filenameuri.getPath());
                            Log.d(TAG, "exportFile exist = " + new File(filenameuri.getPath()).exists());

                            // The uri must map to an existing local path. A URI whose path has no
                            // file on disk answers an error.
                            File filename = new File(filenameuri.getPath());
                            if (!filename.exists()) {
                                callbackContext.error("File doesnot exist!");
                                return;
                            }

                            // The export target is recorded before branching. The mail type
                            // attaches the file at once and fires onSaveSaveGPX with the original
                            // options; other types open the save picker, whose outcome arrives
                            // later as an event from onActivityResult.
                            CurrentTrack.setFinalPathToExport(filenameuri,filename.getName());

                            if (o.get("type").equals("mail")) {
                                sendEmail(filename.getPath());
                                MapsPlugin.this.fireEvent("onSaveSaveGPX",o);

                            }else
                                createIntentSaveGPX(filenameuri.getPath());

                            callbackContext.success(uriString);

                        } catch (JSONException e) {
                            Log.d(TAG, "exportFile JSON incorrect");
                        }
                    }
                });
                return true;
            }else if (action.equals("chooseZipFile")) {
                // Each ZIP action builds its own BackupZip, so this class shares no backup state
                // between calls.
                BackupZip backupZip = new BackupZip(cordova.getContext(),cordova,this);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        backupZip.chooseZIPFile();
                    }
                });
                return true;
            }else if (action.equals("stopProcessZip")) {
                BackupZip backupZip = new BackupZip(cordova.getContext(),cordova,this);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        backupZip.stopProcess();
                    }
                });
                return true;
            }else if (action.equals("exportBackupZip")) {
                final JSONObject o = args.getJSONObject(0);
                BackupZip backupZip = new BackupZip(cordova.getContext(),cordova,this);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            Log.d(TAG, "exportFile o.type = " + o.get("type"));

                            if (o.get("type").equals("file")) {
                                Log.d(TAG, "exportFile checkpermission ");
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(cordova.getContext(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    RequirePermissions(null,false);
                                    Log.d(TAG, "exportFile return permissionsRequired ");
                                    callbackContext.success("permissionsRequired");
                                    return;
                                }
                            }

                            // The callback resolves with ok as soon as the archive exists, before
                            // it is shared or saved. Later outcomes are reported through events or
                            // the save flow, and a null archive answers the error Backup is
                            // aborted.
                            File tmpfile = backupZip.backupMyGPXs();
                            if(tmpfile == null){
                                callbackContext.error("Backup is aborted!");
                                return;
                            }
                            callbackContext.success("ok");

                            Log.d(TAG, "exportFile file = " + tmpfile.getPath());
                            Log.d(TAG, "exportFile exist = " + new File(tmpfile.getPath()).exists());

                            // setFinalPathToExport gives the final file name, which becomes the
                            // share subject for the mail type. Other types open the ZIP save flow
                            // instead.
                            String filenameFinal = BackupZip.setFinalPathToExport(Uri.parse(tmpfile.getPath()),tmpfile.getName());

                            if (o.get("type").equals("mail")) {
                                sendDrive(tmpfile.getPath(),filenameFinal);
                                MapsPlugin.this.fireEvent("onSaveSaveZip",new JSONObject().put("name",""));
                            }else{
                                backupZip.createIntentSaveZIP();
                            }

                        } catch (JSONException e) {
                            Log.d(TAG, "exportFile JSON incorrect");
                        }
                    }
                });
                return true;
            }else if (action.equals("TrackEditorSave")) {
                final JSONObject o = args.getJSONObject(0);
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Log.d(TAG, "TrackEditorSave o.type = " + o.get("type"));
                            // A selectPlaceTrackFilename value of 1 means the user picks where to
                            // save. The storage permission check applies only in that case, and a
                            // null save result resolves with an empty string.
                            boolean startIntent = o.getInt("selectPlaceTrackFilename") == 1;
                            if (o.get("type").equals("file")) {
                                Log.d(TAG, "TrackEditorSave checkpermission ");

                                if (startIntent && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                        && ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    RequirePermissions(null,false);
                                    Log.d(TAG, "TrackEditorSave return permissionsRequired ");
                                    callbackContext.success("permissionsRequired");
                                    return;
                                }
                            }
                            JSONObject result = currentTrack.TrackEditorSave(o);
                            if (result == null) {
                                Log.d(TAG, "TrackEditorSave file is NULL");
                                callbackContext.success("");
                                return;
                            }

                            String uriString = result.getString("uri");

                            // The mail type sends the saved file and fires onSaveSaveGPX.
                            // Otherwise the picker opens when it was requested; if not,
                            // onSaveSaveGPX fires at once with the save result.
                            if (o.get("type").equals("mail")) {
                                sendEmail(uriString);
                                MapsPlugin.this.fireEvent("onSaveSaveGPX",result);
                                callbackContext.success(uriString);

                            }else {
                                if (startIntent)
                                    createIntentSaveGPX(uriString);
                                else
                                    MapsPlugin.this.fireEvent("onSaveSaveGPX",result);

                                callbackContext.success(uriString);
                            }

                        } catch (JSONException e) {
                            Log.d(TAG, "TrackEditorSave JSON incorrect");
                        }
                    }
                });
                return true;
            } else if (action.equals("CurrentTrackClose")) {
                // The arguments are the name, 1 to save on the device, and a description. The
                // track is closed before the permission check, so a permissionsRequired answer
                // comes after the track has already been closed.
                String name = args.getString(0);
                boolean saveOnDevice = false;
                if (args.getInt(1) == 1)
                    saveOnDevice = true;
                String description = args.getString(2);
                String finalpath = currentTrack.Close(name, saveOnDevice,
                        description);
                if (saveOnDevice) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            && ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        RequirePermissions(null,false);
                        Log.d(TAG, "TrackEditorSave return permissionsRequired ");
                        callbackContext.success("permissionsRequired");
                        return true;
                    }
                    // The save picker receives the track name, not finalpath. Only its base name
                    // with a .gpx suffix is used, as the proposed title before Android Q.
                    if (finalpath != null)
                        createIntentSaveGPX(name);
                    else
                        Log.d(TAG, "CurrentTrackClose file is NULL");
                } else {
                    // Without saving on the device, onSaveSaveGPX fires with finalpath as its uri.
                    // In both branches the callback then receives finalpath, which can be null.
                    if (finalpath != null) {
                        JSONObject options = new JSONObject();
                        options.put("uri", finalpath);
                        MapsPlugin.this.fireEvent("onSaveSaveGPX", options);
                    } else
                        Log.d(TAG, "CurrentTrackClose(2) file is NULL");

                }

                callbackContext.success(finalpath);
                return true;
            } else if (action.equals("CurrentTrackRemove")) {

                if (currentTrack.Remove())
                    callbackContext.success(1);
                else
                    callbackContext.success(0);
                return true;
            } else if (action.equals("review")) {
                final int forced = args.getInt(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        Review();
                        callbackContext.success(1);
                    }
                });
                return true;
            } else if (action.equals("watchPosition")) {

                Log.d(TAG, "onLocationChanged watchPosition");
                // When neither location helper was created, the action returns true without
                // answering the callback.
                if (mapsLocation == null && mapsFusedLocation == null)
                    return true;

                Log.d(TAG, "onLocationChanged watchPosition start");
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (useFusedLocation) {
                            if (mapsFusedLocation != null)
                                mapsFusedLocation.start(callbackContext);
                            callbackContext.error("Location permissions has not been setted");

                        } else {
                            // A false result from start is reported as the error about location
                            // permissions not being set.
                            if (mapsLocation != null && !mapsLocation.start(callbackContext))
                                callbackContext.error("Location permissions has not been setted");
                        }
                    }
                });
                return true;
            } else if (action.equals("clearWatch")) {
                Log.d(TAG, "onLocationChanged clearWatch");
                // The callback answers 1 at once, whether or not a helper existed, and before the
                // stop runs on the UI thread.
                if (mapsLocation != null || mapsFusedLocation != null) {
                    MapsPlugin.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "onLocationChanged clearWatch start");
                            if (useFusedLocation) {
                                if (mapsFusedLocation != null)
                                    mapsFusedLocation.stop();
                            } else {
                                if (mapsLocation != null)
                                    mapsLocation.stop();
                            }
                        }
                    });
                }
                callbackContext.success(1);
                return true;
            } else if (action.equals("isLocationEnabled")) {

                // Without the platform location helper, location is reported as enabled.
                if (mapsLocation == null) {
                    callbackContext.success(1);
                    return true;
                }
                Boolean result = mapsLocation.isLocationEnabled();
                if (result)
                    callbackContext.success(1);
                else{
                    callbackContext.success(0);
                }
                return true;
            } else if (action.equals("CurrentTrackExist")) {
                if (currentTrack.Exist())
                    callbackContext.success(1);
                else
                    callbackContext.success(0);
                return true;
            } else if (action.equals("CurrentTrackAddPoint")) {
                // An empty argument array skips this block and leaves execute through the final
                // return false without using the callback.
                if (args.length() > 0) {
                    JSONObject o = args.getJSONObject(0);
                    if (currentTrack.AddPoint(o))
                        callbackContext.success();
                    else
                        callbackContext.error("Exception: CurrentTrackAddPoint");
                    return true;
                }
            } else if (action.equals("getExternalStorage")) {

                getExternalStorage(callbackContext);

                return true;
            } else if (action.equals("setKeepScreenOn")) {
                _setKeepScreenOn(true);
                callbackContext.success();
                return true;
            } else if (action.equals("resetKeepScreenOn")) {
                _setKeepScreenOn(false);
                callbackContext.success();
                return true;
            } else if (action.equals("showToast")) {
                String msg = args.getString(0);
                showToast(msg);
                callbackContext.success(1);
                return true;
            } else if (action.equals("WriteDebug")) {
                // Logs through WriteError under the tag JS DEBUG followed by argument 0, and never
                // answers the callback. It does not write the per-title file that WriteDebug
                // writes.
                WriteError("JS DEBUG" + args.getString(0), args.getString(1));
                return true;
            } else if (action.equals("WriteError")) {

                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            // Two arguments are joined with a comma. A JSON error while reading
                            // them leaves the callback unanswered.
                            if (args.length() > 1)
                                WriteError("JS " + args.getString(0) + "," + args.getString(1));
                            else
                                WriteError("JS " + args.getString(0));

                            callbackContext.success(1);
                        } catch (JSONException e) {

                        }
                    }
                });
                return true;
            } else if (action.equals("getConsumedQuotaByMap")) {
                String nameDB = args.getString(0);
                // Argument 0 names the map database, and StorageMaps supplies its consumed quota.
                callbackContext.success(storageMaps.getConsumedQuotaByMap(nameDB));
            } else if (action.equals("setConsumedQuotaByMap")) {
                String name = args.getString(0);
                int value = args.getInt(1);
                // Answers 1 when StorageMaps accepted the new value, and 0 otherwise.
                if (storageMaps.setConsumedQuotaByMap(name, value)) {
                    callbackContext.success(1);
                } else {
                    callbackContext.success(0);
                }
            } else if (action.equals("openedFilesOnLoad")) {
                JSONObject result = new JSONObject();
                // Returns the value prepared in initialize under the url key. org.json drops a key
                // whose value is null, so the object is empty when nothing was opened.
                result.put("url", opendedFileorLatLngOnLoad);
                callbackContext.success(result);
                return true;
            } else if (action.equals("showAppDetail")) {
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showAppDetail(cordova.getContext());
                        callbackContext.success(1);
                    }
                });
                return true;
            } else if (action.equals("jsonMessage")) {
                if (args.length() > 0) {
                    JSONObject jsonParams = args.getJSONObject(0);

                    // The title is used only when it is present and not null; the message is used
                    // whenever its key exists. YesNo and cancelButton count only when equal to 1,
                    // and showAlert turns them into button labels.
                    if (!jsonParams.isNull("title"))
                        title = jsonParams.getString("title");
                    else
                        title = "";

                    if (jsonParams.has("message"))
                        message = jsonParams.getString("message");
                    else
                        message = "";

                    boolean YesNo = jsonParams.has("YesNo")
                            && (jsonParams.getInt("YesNo") == 1);

                    boolean hasCancelButton = (!jsonParams
                            .isNull("cancelButton") && (jsonParams
                            .getInt("cancelButton") == 1));
                    showAlert(message, title, hasCancelButton, YesNo,
                            callbackContext);

                    return true;
                }
            } else if (action.equals("sendSMS")) {

                // Missing keys become empty strings. The title becomes the chooser title, and the
                // callback stays pending until onActivityResult.
                JSONObject jsonParams = args.getJSONObject(0);

                if (jsonParams.has("message"))
                    message = jsonParams.getString("message");
                else
                    message = "";

                if (jsonParams.has("title"))
                    title = jsonParams.getString("title");
                else
                    title = "";

                final String finalmessage = message;
                final String finaltitle = title;

                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        sendSMS(finalmessage, finaltitle, null, callbackContext);
                    }
                });

                return true;
            } else if (action.equals("chooseFile")) {
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        chooseFile(callbackContext);
                    }
                });

                return true;

            } else if (action.equals("speak")) {

                // A missing or null text makes the action do nothing, and the rate defaults to 1.
                // This action never answers the callback.
                if (speak == null) {
                    speak = new Speak(cordova.getContext());
                }
                JSONObject json = args.getJSONObject(0);
                if (!json.isNull("text")) {
                    String text = json.getString("text");
                    double rate = 1;
                    if (!json.isNull("rate"))
                        rate = json.getDouble("rate");

                    final String finaltext = text;
                    final double finalrate = rate;
                    MapsPlugin.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            speak.speak(finaltext, finalrate);
                        }
                    });
                }
                return true;
            } else if (action.equals("checkPermissions")
                    || action.equals("hasPermissions")) {
                Log.d(TAG, action + " " + args.getInt(0));
                final int type = args.getInt(0);
                // checkPermissions both reports and asks for what is missing, while hasPermissions
                // only reports. Type 1 checks location; any other value checks storage.
                final boolean require = action.equals("checkPermissions");
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Permission states are reported as 200 (granted) or 403 (denied)
                        if (type == 1) {
                            JSONObject result = new JSONObject();
                            Log.d(TAG, action + " ACCESS_FINE_LOCATION ");
                            int location_permission = 403;
                            if (ContextCompat.checkSelfPermission(cordova
                                    .getContext(),
                                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                location_permission = 403;
                            } else {
                                location_permission = 200;
                            }

                            int location_background_permission = 403;
                            // Background location is a separate permission only above Android P,
                            // so older versions count it as granted.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                if (ContextCompat.checkSelfPermission(
                                        cordova.getContext(),
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    location_background_permission = 403;
                                } else {
                                    location_background_permission = 200;
                                }
                            } else {
                                // No separate background permission on old versions of SDK
                                location_background_permission = 200;
                            }
                            try {
                                result.put("location_background_permission", location_background_permission);
                                result.put("location_permission", location_permission);
                            } catch (JSONException e) {
                            }

                            // The result object is sent in both branches. The difference is that
                            // checkPermissions then asks for location permissions when fine
                            // location is missing, or when background location is missing above
                            // Android P.
                            if (location_permission == 200
                                    && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                                    || location_background_permission == 200)) {
                                callbackContext.success(result);
                            } else {
                                callbackContext.success(result);
                                if (require)
                                    RequirePermissions(null, true);
                            }
                        } else {
                            Log.d(TAG, action + " WRITE_EXTERNAL_STORAGE ");
                            // Storage reports 200 from Android 13 on, because
                            // WRITE_EXTERNAL_STORAGE is not checked there. Below 13 it reports 200
                            // or 403 from the current grant.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(cordova.getContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                callbackContext.success(403);
                                if(require) RequirePermissions(null,false);
                            } else {
                                callbackContext.success(200);
                            }
                        }
                    }
                });

                return true;
            } else if (action.equals("OnQuotaReach")) {
                // The callback is only stored here. Later quota reports reuse it with
                // keepCallback, and each new call replaces the previous listener.
                callbackQuotaReach = callbackContext;
                return true;
            } else if (action.equals("stopAction")) {
                // Creates a marker file with the given name in the external files directory.
                // deleteFiles watches for the name cacheMaps to stop early. The callback gets 1 on
                // success, and 0 for an empty name or an IO error.
                final String filename = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        callbackContext.success(stopAction(filename));
                    }
                });
                return true;
            } else if (action.equals("deleteFiles")) {
                // Argument 0 is a file-type prefix, or all to delete every file.
                final String ftype_thread = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        deleteFiles(ftype_thread, callbackContext);
                    }
                });
                return true;
            } else if (action.equals("getSerial")) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        callbackContext.success(new MASerial(cordova).getSerial());
                    }
                });
                return true;
            } else if (action.equals("transfertFiles")) {
                // Argument 0 selects the target storage status, which is passed to StorageMaps
                // both for the destination path and, on success, as the new status.
                final int status_thread = args.getInt(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        transfertFiles(status_thread, callbackContext);
                    }
                });
                return true;
            } else if (action.equals("getGPXContent")) {

                final String filename = args.getString(0);

                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        // The callback gets the GPX text, or null when the URI cannot be read.
                        // Only the length is logged.
                        String arr = currentTrack.getGPXContentByUri(filename);
                        Log.d(TAG, "getGPXContentByUri  => " + (arr == null ? null : arr.length()));

                        callbackContext.success(arr);
                    }
                });
                return true;
            } else if (action.equals("getDataImageFromFile")) {
                String filename = args.getString(0);
                // The file is read on the thread pool. The callback gets a data URI string, or
                // null when the read fails.
                final File file = new File(filename);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        String dataimage = getDataImageFromFile(file);
                        callbackContext.success(dataimage);
                    }
                });
                return true;
            } else if (action.equals("getWaypointsCurrentTrackFile")) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        JSONArray arr = currentTrack
                                .getWaypointsCurrentTrackFile();
                        Log.d(TAG, "getWaypointsCurrentTrackFile  => "
                                + arr.length());

                        callbackContext.success(arr);
                    }
                });
                return true;
            } else if (action.equals("startoAuth")) {
                // The static oAuth instance set in initialize is copied into a final local so the
                // UI-thread runnable can use it.
                final oAuth o = oAuth;
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "Is signed startoAuth() " + o.isSignedIn());
                        o.getGoogleAccount();
                    }
                });
                return true;
            } else if (action.equals("synchronizeGDrive")) {
                // Argument 0 says whether local files are removed. Synchronisation runs only for a
                // signed-in account, and this action never answers the callback; signOut behaves
                // the same way.
                Boolean removeLocalFiles = args.getBoolean(0);
                final oAuth o = oAuth;
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "Is signed synchronizeGDrive() "
                                + o.isSignedIn());
                        if (o.isSignedIn()) {
                            Log.d(TAG,
                                    "synchronizeGDrive() removeLocalFiles => "
                                            + String.valueOf(removeLocalFiles));
                            o.synchronizeGDrive(removeLocalFiles);
                        }
                    }
                });
                return true;
            } else if (action.equals("signOut")) {
                final oAuth o = oAuth;
                final Boolean cleanGdrive = args.getBoolean(0);
                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "Is signed signout()" + o.isSignedIn());
                        if (o.isSignedIn()) {
                            o.signOut(cleanGdrive);
                        }
                    }
                });
                return true;
            } else if (action.equals("isSigned")) {
                final oAuth o = oAuth;

                MapsPlugin.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "Is signed signout()" + o.isSignedIn());
                        if (o.isSignedIn())
                            callbackContext.success(1);
                        else
                            callbackContext.success(0);

                    }
                });
                return true;
            } else if (action.equals("saveWaypointsCurrentTrackFile")) {
                final JSONArray json = args.getJSONArray(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        Boolean result = currentTrack
                                .saveWaypointsCurrentTrackFile(json);
                        Log.d(TAG, "saveWaypointsCurrentTrackFile  => "
                                + result);

                        // The boolean from CurrentTrack is turned into 1 or 0 for the callback.
                        int valueResult = 0;
                        if (result)
                            valueResult = 1;
                        else
                            valueResult = 0;
                        callbackContext.success(valueResult);
                    }
                });
                return true;
            } else if (action.equals("getDataImageFromFiles")) {

                JSONArray imageFiles = args.getJSONArray(0);

                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        getDataImageFromFiles(imageFiles, callbackContext);
                    }
                });

                return true;
            } else if (action.equals("getInfoFiles")) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        getInfoFiles(callbackContext);
                    }
                });

                return true;
            }else if (action.equals("setDebug")) {
                // Only the exact string true enables debug output. Any other string, including
                // TRUE, disables it.
                String debugFlag = args.getString(0);
                if(debugFlag.equals("true"))
                    isDebug = true;
                else
                    isDebug = false;

                return true;
            }else {
                WriteError("MapsPlugin execute: No action not found ");
                callbackContext.error("No action not found !!!");
                return false;
            }
        } catch (Exception e) {
            // Only exceptions thrown on this thread reach this handler. Exceptions inside posted
            // runnables are handled, or lost, inside those runnables.
            Log.e(TAG,"Error on " + action);
            Log.e(TAG,String.valueOf(e.getMessage()));
            Log.e(TAG, getError(e));
            callbackContext.error("Exception:" + action);
        }
        return false;
    }

	/**
	 * Deletes a file named relative to the app's external files directory and returns 1 if it
	 * existed. A null, empty or absent name returns 0. deleteFiles uses it to clear the cacheMaps
	 * marker before starting.
	 */
	private int removeAction(String filename) {
		if (filename != null && !filename.equals("")) {
			File file = new File(this.cordova.getContext()
					.getExternalFilesDir(null)
					+ File.separator + filename);
			if (file.exists()) {
				file.delete();
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Tests for the same kind of marker file as removeAction. A null or empty name counts as
	 * absent.
	 */
	private boolean existAction(String filename) {
		if (filename != null && !filename.equals("")) {
			return new File(this.cordova.getContext()
					.getExternalFilesDir(null)
					+ File.separator + filename).exists();
		}

		return false;
	}

	private int stopAction(String filename) {
		try {
			if (filename != null && !filename.equals("")) {
				File file = new File(this.cordova.getContext()
						.getExternalFilesDir(null)
						+ File.separator + filename);
				// createNewFile leaves an existing marker as it is, so calling this twice still
				// answers 1.
				file.createNewFile();
				return 1;
			}

		} catch (IOException e) {
			Log.e(TAG, "could not create file in stopAction(" + filename + ")");
		}

		return 0;
	}

	/**
	 * All preferences live as one JSON string under the key pref_location_mode, in the preferences
	 * file of the same name. The value is merged into that object, which starts from the built-in
	 * defaults when nothing is stored, and written back with apply, so the disk write happens
	 * asynchronously. For example, setting speech_sensibility to 20 on a fresh install stores the
	 * defaults with speech_sensibility set to 20.
	 */
	private int setPreference(String config_key, int value) {
		try {
			SharedPreferences settings = activity.getSharedPreferences("pref_location_mode", Context.MODE_PRIVATE);
			String config_str = settings
					.getString("pref_location_mode",
                            "{\"fused\": 0,\"speech_suspend\":0,\"speech_reload\":0,\"speech_mode_test\": 0,\"speech_only_beep\":0,\"speech_sensibility\":15}");

			JSONObject config = new JSONObject(config_str);

			if (config != null) {
				if (config.has(config_key))
					config.remove(config_key);
				config.put(config_key, value);

				SharedPreferences.Editor editor = settings.edit();
				// toString(3) stores the JSON indented by three spaces. Readers parse the text, so
				// the layout has no effect on the values.
				editor.putString("pref_location_mode", config.toString(3));
				editor.apply();
				Log.d(TAG, "setPreference config saved " + config.toString(3));


			}
		} catch (JSONException e) {
			Log.e(TAG, "Exception " + e.getStackTrace());
			return 0;
		}
		return 1;
	}

	/**
	 * Reads one integer key from the same JSON object. A missing key, a non-integer value or
	 * unparsable text returns defautValue. For example, OrientationStart is not among the
	 * defaults, so before startTracking stores it the caller's default is returned.
	 */
	private int getPreference(String config_key, int defautValue) {

		try {

			SharedPreferences settings = activity.getSharedPreferences("pref_location_mode", Context.MODE_PRIVATE);
			String config_str = settings
					.getString("pref_location_mode",
                            "{\"fused\": 0,\"speech_suspend\":0,\"speech_reload\":0,\"speech_mode_test\": 0,\"speech_only_beep\":0,\"speech_sensibility\":15}");
			JSONObject config = new JSONObject(config_str);

			if (config != null) {
				if (config.has(config_key))
					return config.getInt(config_key);

			}
		} catch (JSONException e) {
			Log.e(TAG, "Exception getPreference " + e.getStackTrace());
		}
		return defautValue;

	}

	/**
	 * Returns the stored JSON re-serialised without indentation, the defaults when nothing is
	 * stored, and the same default text if parsing fails.
	 */
	private String getPreferences() {

		try {

			SharedPreferences settings = activity.getSharedPreferences("pref_location_mode", Context.MODE_PRIVATE);
			String config_str = settings
					.getString("pref_location_mode",
                            "{\"fused\": 0,\"speech_suspend\":0,\"speech_reload\":0,\"speech_mode_test\": 0,\"speech_only_beep\":0,\"speech_sensibility\":15}");
			Log.d(TAG, "config_str " + config_str);
			JSONObject config = new JSONObject(config_str);

			return config.toString();

		} catch (JSONException e) {
			Log.e(TAG, "Exception " + e.getStackTrace());
		}
		return "{\"fused\": 0,\"speech_suspend\":0,\"speech_reload\":0,\"speech_mode_test\": 0,\"speech_only_beep\":0,\"speech_sensibility\":15}";

	}

	/**
	 * Streams one result per file, in order. Every entry except the last is sent with keepCallback
	 * so the JavaScript callback stays registered, and the last entry closes it with success. Each
	 * result holds the file name and its data URI, which is null when the file is unreadable. An
	 * empty array sends nothing, and a JSON error is logged without answering.
	 */
	public void getDataImageFromFiles(JSONArray imageFiles,
			CallbackContext callbackContext) {

		try {
			for (int i = 0; i < imageFiles.length(); i++) {
				String filename = (String) imageFiles.get(i);
				File imageFile = new File(filename);
				String base64byte = getDataImageFromFile(imageFile);

				JSONObject tmp = new JSONObject();
				tmp.put("image", filename);
				tmp.put("data", base64byte);

				if (i < imageFiles.length() - 1) {
					PluginResult pluginresult = new PluginResult(
							PluginResult.Status.OK, tmp);
					pluginresult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginresult);
				} else {
					callbackContext.success(tmp);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "getDataImageFromFiles JSON Exception "
					+ e.getMessage());
		}

	}

	/**
	 * Reads the whole file into a buffer sized from its length and returns it Base64-encoded
	 * behind a JPEG data-URI prefix, which has a space after the comma, whatever the real image
	 * type is. A single read call fills the buffer. Any exception, such as a missing file, returns
	 * null. Base64.DEFAULT inserts line breaks into the encoded text.
	 */
	public static String getDataImageFromFile(File imageFile) {
		try {
			FileInputStream fis = new FileInputStream(imageFile);
			byte[] buf = new byte[(int) imageFile.length()];
			fis.read(buf);
			fis.close();
			return "data:image/jpeg;base64, "
					+ Base64.encodeToString(buf, Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		}

	}

    /*
    Send Email with attached GPX file.
     */
	public void sendEmail(String attachmentFile)
	{
		try {
            Log.d(TAG,"sendEmail with attachmentFile " + attachmentFile);

            String fr_body = "Vous trouverez en attachement le fichier GPX créé par \"{APPNAME}\" disponible sur le play store à https://play.google.com/store/apps/details?id={PACKAGENAME} . ";
            String en_body = "Please, see in attachment the GPX file created by \"{APPNAME}\" available https://play.google.com/store/apps/details?id={PACKAGENAME} .";
            String es_body = "Verá en el archivo adjunto el archivo GPX creado por \"{APPNAME}\" disponible aquí https://play.google.com/store/apps/details?id={PACKAGENAME} . ";

            String fr_subject = "GPX en attachement créé par \"{APPNAME}\"";
            String en_subject = "GPX File in attachment created by \"{APPNAME}\"";
            String es_subject = "Archivo GPX creado por \"{APPNAME}\"";

            // Body and subject are chosen by locale prefix, with fr and es each having their own
            // text and English used otherwise. {APPNAME} and {PACKAGENAME} are then replaced in
            // both.
            String body = en_body;
            String subject = en_subject;
            if(Locale.getDefault().toString().startsWith("fr")){
                body = fr_body;
                subject = fr_subject;
            }else if(Locale.getDefault().toString().startsWith("es")){
                body = es_body;
                subject = es_subject;
            }

            String appName = MyApp.app_name();
            body = body.replace("{APPNAME}", appName);
            subject = subject.replace("{APPNAME}", appName);
            String packagename = cordova.getContext().getPackageName();
            body = body.replace("{PACKAGENAME}", packagename);
            subject = subject.replace("{PACKAGENAME}", packagename);

            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND, null);
                emailIntent.setType("plain/text");
                String[] to = {};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                File file = new File(attachmentFile);
                Uri uri = Uri.fromFile(file);
                if (uri != null) {
                    Log.d(TAG, "sendEmail try to attachmentFile " + attachmentFile);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                Log.d(TAG, "sendEmail DONE 1");
            }else{

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String[] to = {};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                // Above Lollipop, the attachment is first copied into the app's internal files
                // directory under its own name and shared through FileProvider with the
                // <package>.fileprovider authority, so that directory must be declared for that
                // authority. The read grant flag lets the receiving app open the content URI.
                File file = new File(cordova.getContext().getFilesDir() + File.separator + new File(attachmentFile).getName());
                Log.d(TAG,"sendEmail sourceFile " + new File(attachmentFile));
                Log.d(TAG,"sendEmail newFile " + file);
                MapsPlugin.copyFile(new File(attachmentFile),file);

                Uri data = FileProvider.getUriForFile(cordova.getContext(), cordova.getContext().getPackageName() + ".fileprovider", file);
                Log.d(TAG,"sendEmail sendEmail to uri " + data);
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,data );
                emailIntent.setType("message/rfc822");
                activity.startActivity(Intent.createChooser(emailIntent, "Sending email..."));
                Log.d(TAG, "sendEmail DONE 2");
            }
		}catch (Exception e){
            WriteError(TAG,"Exception sendEmail "+  e.getMessage());
			// Any failure is logged and shown in a long toast. Callers are not told, and
			// exportFile answers success regardless.
			Toast.makeText(cordova.getContext(), "Request failed try again: " , Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shares a file using filenameFinal, after placeholder replacement, as the subject. It takes
	 * the same copy-then-FileProvider route as sendEmail, and on Lollipop and older it returns
	 * without sharing anything.
	 */
	public void sendDrive(String attachmentFile,String filenameFinal)
	{
		try {
            Log.d(TAG,"sendDrive with attachmentFile " + attachmentFile);

            String body = filenameFinal;

            String appName = MyApp.app_name();
            body = body.replace("{APPNAME}", appName);
            String packagename = cordova.getContext().getPackageName();
            body = body.replace("{PACKAGENAME}", packagename);

            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                return;
            }else{

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, body);
                File file = new File(cordova.getContext().getFilesDir() + File.separator + new File(attachmentFile).getName());
                Log.d(TAG,"sendDrive sourceFile " + new File(attachmentFile));
                Log.d(TAG,"sendDrive newFile " + file);
                MapsPlugin.copyFile(new File(attachmentFile),file);

                Uri data = FileProvider.getUriForFile(cordova.getContext(), cordova.getContext().getPackageName() + ".fileprovider", file);
                Log.d(TAG,"sendDrive to uri " + data);
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,data );
                emailIntent.setType("message/rfc822");
                activity.startActivity(Intent.createChooser(emailIntent, "Sending email..."));
                Log.d(TAG, "sendDrive DONE 2");
            }
		}catch (Exception e){
            WriteError(TAG,"Exception sendDrive "+  e.getMessage());
			Toast.makeText(cordova.getContext(), "Request failed try again: " , Toast.LENGTH_LONG).show();
		}
	}



	/*
	 * Call Android sendSMS Activity
	 */
	public void sendSMS(String message, String title, Uri fileZipping,
			CallbackContext callbackContext) {

		Log.d("mapsPlugin", "SMS:" + message);
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setType("vnd.android-dir/mms-sms");
		// The smsto URI without a number leaves the recipient empty, and sms_body pre-fills the
		// text. An optional stream extra attaches the given URI.
		sendIntent.setData(Uri.parse("smsto:"));
		sendIntent.putExtra("sms_body", message);
		if (fileZipping != null)
			sendIntent.putExtra(Intent.EXTRA_STREAM, fileZipping);
		Intent chooserIntent = Intent.createChooser(sendIntent, title);
		// The result owner and the callback are set before the chooser starts. onActivityResult
		// answers success under SEND_SMS_REQUEST whatever the result code is.
		this.cordova.setActivityResultCallback(this);
		this.callbackSMS_SENT = callbackContext;
		this.cordova.startActivityForResult(this,
				chooserIntent, SEND_SMS_REQUEST);
	}

	/**
	 * Builds the dialog shared by the alert and jsonMessage actions. The title ATTENTION selects
	 * the dark device theme; any other title selects the light one. The positive button reads Yes
	 * only when both YesNo and a cancel button are requested, which also makes the dialog
	 * non-cancelable; otherwise it reads OK. The negative button appears only with hasCancelButton
	 * and reads No or Cancel. The buttons answer OK or CANCEL, while dismissing by back or an
	 * outside touch answers nothing.
	 */
	private void showAlert(String message, String title,
			boolean hasCancelButton, boolean YesNo,
                            final CallbackContext callbackContext) {
		AlertDialog.Builder builder;

		if (title.equals("ATTENTION")) {
			builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		} else {
			builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}

		builder.setTitle(title);
		builder.setIcon(getIconResId());
		builder.setMessage(message);
		int indexOfYesButton = android.R.string.ok;

		if (YesNo && hasCancelButton) {
			indexOfYesButton = android.R.string.yes;
			builder.setCancelable(false);
		}

		builder.setPositiveButton(indexOfYesButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        if(callbackContext != null){
                            callbackContext.success("OK");
                        }
						dialog.dismiss();
					}
				});
		if (hasCancelButton)
			builder.setNegativeButton(
					YesNo ? android.R.string.no : android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
                            if(callbackContext != null){
                                callbackContext.success("CANCEL");
                            }
							dialog.dismiss();
						}
					});

		builder.show();
	}

	/**
	 * Get the icon resource ID.
	 *
	 */
	private int getIconResId() {
		// The lookup order is screen.png and then icon in mipmap, followed by the same two names
		// in drawable. A result of 0 means no resource was found, and the dialogs then show no
		// icon.
		Context context = activity.getApplicationContext();
		Resources res = context.getResources();
		String pkgName = context.getPackageName();
		int resId;

		resId = getIconResId(res, "screen.png", "mipmap", pkgName);
		if (resId == 0) {
			resId = getIconResId(res, "screen.png", "drawable", pkgName);
		}
		return resId;
	}

	/**
	 * Get the icon resource ID.
	 *
	 */
	private int getIconResId(Resources res, String name, String type,
			String pkgName) {
		int resId;
		resId = res.getIdentifier(name, type, pkgName);

		if (resId == 0) {
			resId = res.getIdentifier("icon", type, pkgName);
		}

		return resId;
	}

	// Populate an infoFiles JSONArray wainting for get Files
	public void getInfoFiles(final CallbackContext callbackContext) {
		// Sums the sizes and counts of the files in the current map storage directory, grouped by
		// the part of the name before the first dash. Progress goes out on the UI thread as
		// [detail, 1] with keepCallback. The final answer is [summary, 0] with totalspace, nitem,
		// size and the per-type details and nbFiles objects.
		try {
			String storageMapsCurrent = storageMaps.getStorageMapsCurrent();
			Log.d(TAG, "StorageMapsCurrent " + storageMapsCurrent);

			File sd = new File(storageMapsCurrent);
			JSONArray infoFiles = new JSONArray();
			JSONObject json = new JSONObject();
			infoFiles.put(json);
			infoFiles.put(0);

			final JSONObject details = new JSONObject();
			final JSONObject nbFiles = new JSONObject();
			json.put("totalspace", sd.getTotalSpace());
			json.put("details", details);
			json.put("nbFiles", nbFiles);

			File[] files = sd.listFiles();
			// A missing or unreadable directory answers at once, with zero items and size.
			if (files == null) {
				json.put("nitem", 0);
				json.put("size", 0);
				callbackContext.success(infoFiles);
				return;
			}

			Log.d(TAG, "file length:" + files.length);

			long size = 0;
			// percent is a step, not a percentage. With 500 files it is 10, so progress is sent
			// for files 0, 10, 20 and so on; with fewer than 100 files the step is 1 and every
			// file reports.
			int percent = files.length / 50;
			if (percent < 1)
				percent = 1;

			long sizefile = 0;

			for (int i = 0; i < files.length; i++) {
				sizefile = files[i].length();
				size += sizefile;

				// A type needs at least two characters before the dash. tiles-1.db gives tiles,
				// while a-1.db, or a name without a dash, counts as other.
				int n = files[i].getName().indexOf('-');
				String ftype = "other";
				if (n > 1)
					ftype = files[i].getName().substring(0, n);

				if (nbFiles.isNull(ftype))
					nbFiles.put(ftype, 0);

				// sizefile becomes the running total for this type. That total is stored in
				// details and sent in the progress entry.
				if (!details.isNull(ftype))
					sizefile += details.getLong(ftype);

				nbFiles.put(ftype, nbFiles.getLong(ftype) + 1);
				details.put(ftype, sizefile);


				if ((i % percent) == 0) {

					// Values are copied into final locals because the loop variables keep changing
					// while the runnable waits for the UI thread.
					final long nitem_thread = files.length;
					final long size_thread = size;
					final long sizefile_thread = sizefile;
					final String ftype_thread = ftype;

					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								PluginResult dataResult;

                                JSONArray infoFilesArray = new JSONArray();
                                JSONObject infoFilesDetail = new JSONObject();

                                infoFilesDetail.put(ftype_thread,
                                    sizefile_thread);
                                infoFilesDetail.put("nitem", nitem_thread);
                                infoFilesDetail.put("size", size_thread);
                                infoFilesDetail.put("nbFiles",
                                    nbFiles.getLong(ftype_thread));
                                infoFilesDetail.put("type", ftype_thread);
                                infoFilesArray.put(infoFilesDetail);
                                infoFilesArray.put(1);

                                dataResult = new PluginResult(
                                    PluginResult.Status.OK, infoFilesArray);

								dataResult.setKeepCallback(true);
								callbackContext.sendPluginResult(dataResult);

							} catch (Exception e) {
                                Log.d(TAG,getError(e));
							}
						}
					});

				}
			}
			json.put("nitem", files.length);
			json.put("size", size);
			callbackContext.success(infoFiles);

		} catch (Exception e) {
			callbackContext.error("Exception:" + getError(e));
		}
	}

	/*
	 * Delete the map files of the given type ("all" for every type).
	 */
	public void deleteFiles(String ftype, final CallbackContext callbackContext) {

		try {

			String storageMapsCurrent = storageMaps.getStorageMapsCurrent();
			// Clearing the cacheMaps marker first means that only a stop request made after this
			// call can abort the deletion.
			removeAction("cacheMaps");
			File sd = new File(storageMapsCurrent);
			JSONArray deleteInfo = new JSONArray();
			JSONObject json = new JSONObject();

			deleteInfo.put(json);
			deleteInfo.put(0);

			json.put("totalspace", sd.getTotalSpace());
			json.put("ftype", ftype);

			File[] files = sd.listFiles();

			if (files == null) {
				json.put("nitem", 0);
				json.put("status", 0);
				callbackContext.success(deleteInfo);

				JSONArray arr = new JSONArray();
				arr.put(100);
				arr.put(1);

				callbackContext.success(arr);
				return;
			}

			long nitem = 0;
			long callbackTime = System.currentTimeMillis();
			int n = 0;
			for (int i = 0; i < files.length; i++) {
				n = files[i].getName().indexOf('-');
				String type = "other";
				if (n > 1)
					type = files[i].getName().substring(0, n);

				// Types follow the same prefix rule as getInfoFiles, and all matches every file.
				if (ftype.equals("all") || ftype.equals(type)) {
					files[i].delete();
					nitem++;
				}

				// Progress is limited to one message per second and reports i*100/length, so file
				// 250 of 1000 reports 25.
				if ((System.currentTimeMillis() - callbackTime) > 1000) {
					callbackTime = System.currentTimeMillis();
					JSONArray arr = new JSONArray();
					arr.put(i * 100 / files.length);
					arr.put(1);

					PluginResult dataResult = new PluginResult(
							PluginResult.Status.OK, arr);

					dataResult.setKeepCallback(true);
					callbackContext.sendPluginResult(dataResult);
				}

				// The marker is checked after each file. When it is found, the callback answers
				// with the summary as it stands, which has totalspace and ftype but no nitem or
				// status.
				if (existAction("cacheMaps")) {
					Log.d(TAG, "deleteFiles ABORTED " + deleteInfo.toString());
					callbackContext.success(deleteInfo);
					return;
				}

			}

			// A final progress of 100 is sent before the summary, which carries the deleted count
			// and status 1.
			JSONArray arr = new JSONArray();
			arr.put(100);
			arr.put(1);
			PluginResult dataResult = new PluginResult(PluginResult.Status.OK,
					arr);
			dataResult.setKeepCallback(true);
			callbackContext.sendPluginResult(dataResult);

			json.put("nitem", nitem);
			json.put("status", 1);
			callbackContext.success(deleteInfo);
			Log.d(TAG, "deleteFiles DONE " + deleteInfo.toString());
		} catch (Exception e) {

			callbackContext.error("Exception:" + getError(e));
		}

	}

	/**
	 * Sends the database name to the stored listener with keepCallback, so it can report again. It
	 * does nothing until JavaScript has registered through the OnQuotaReach action.
	 */
	public static void OnQuotaReach(String nameDB, String colE) {
		try {
			if (callbackQuotaReach == null)
				return;

			PluginResult dataResult = new PluginResult(PluginResult.Status.OK,
					nameDB);
			dataResult.setKeepCallback(true);
			callbackQuotaReach.sendPluginResult(dataResult);
		} catch (Exception e) {
			Log.d(TAG, "Exception:" + getError(e));
		}

	}

	/**
	 * Asks the Play Core review library for a review flow and, when that request succeeds,
	 * launches it over the activity. The outcomes are only logged, and the review action answers 1
	 * without waiting for them.
	 */
	private void Review() {
		Log.d(TAG, "Review started ");
		final ReviewManager manager = ReviewManagerFactory
				.create(cordova.getContext());
		com.google.android.play.core.tasks.Task<ReviewInfo> request = manager
				.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				// We can get the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();
				Log.d(TAG, "Reviewinfo success " + reviewInfo);

				Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
				flow.addOnCompleteListener(task2 -> {
					// The flow has finished; only the outcome is logged.
					Log.d(TAG, "Review completed, successful = "
							+ task2.isSuccessful());
				}).addOnSuccessListener((result)->{
                    Log.d(TAG, "Review success ");
                }).addOnFailureListener((e)->{
                    Log.d(TAG, "Review failure ");
                });
			} else {
				Log.d(TAG, "Review failed ");
			}
		});
	}


    /**
     * Convenience overload that never takes the background-location-only path.
     */
    public void RequirePermissions(final CallbackContext callbackContext, Boolean location_only){
        RequirePermissions(callbackContext,location_only,false);
    }

	/**
	 * Makes sure the app's permissions are requested. It answers 1 when everything is already
	 * granted, and 2 after a request has been sent; 2 does not mean the request was granted. Grant
	 * results come back through onRequestPermissionResult.
	 */
	public void RequirePermissions(final CallbackContext callbackContext, Boolean location_only,Boolean backgroundlocation) {

        String[] permissions = null;
        Log.d(TAG, "RequirePermissions step 1");
        Context context = activity.getApplicationContext();

        // The early exit needs internet, network state, fine and coarse location and, below
        // Android 13, storage. It never applies when location_only is true, so a location-only
        // call always sends a request.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                && !location_only
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {

            Log.d(TAG, "RequirePermissions step 7");
            if (callbackContext != null)
                callbackContext.success(1);
            return;
        }


        Log.d(TAG, "RequirePermissions step 3");

        Log.d(TAG, "RequirePermissions step 4");
        // Each SDK branch replaces the list instead of extending it, so on Android Q and later
        // only the last list is used.
        permissions = new String[]{

                Manifest.permission.MANAGE_DOCUMENTS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "RequirePermissions for API26 ");
            permissions = new String[]{
                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                    Manifest.permission.MANAGE_DOCUMENTS,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.INSTANT_APP_FOREGROUND_SERVICE,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.USE_FULL_SCREEN_INTENT};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG, "RequirePermissions for Q or greater");
            permissions = new String[]{
                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                    Manifest.permission.MANAGE_DOCUMENTS,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.USE_FULL_SCREEN_INTENT,
                    Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Manifest.permission.POST_NOTIFICATIONS};
        }

        // Storage is appended below Android 13 unless location_only is set. For example, on
        // Android 12 with location_only false, the Q list gains WRITE_EXTERNAL_STORAGE as its last
        // entry.
        if(!location_only && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            String[] withStorage = Arrays.copyOf(permissions, permissions.length + 1);
            withStorage[permissions.length] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            permissions = withStorage;
        }

        // With backgroundlocation on Android O or later, only background location is requested,
        // and only if it is missing; the assembled list is not used. This request goes straight to
        // the activity instead of through Cordova.
        if (backgroundlocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "TRY TO USE " + Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                Log.d(TAG, "TRY TO USE shouldShowRequestPermissionRationale");
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        REQUEST_PERMISSIONS);
            }

        } else {
            cordova.requestPermissions(this, REQUEST_PERMISSIONS, permissions);
        }
        Log.d(TAG, "RequirePermissions step 6");
        if (callbackContext != null)
            callbackContext.success(2);
    }

    // Handle the result of the permission request
    @Override
    public void onRequestPermissionResult(int requestCode,
            String[] permissions, int[] grantResults) throws JSONException {
        Log.d(TAG, "onRequestPermissionsResult " + requestCode);

        // Ignores grantResults and re-reads the current grant states, then fires
        // onRequestPermission with location_permission, stockage_permission and
        // location_background_permission, each as 200 or 403. Up to Android P the background state
        // copies the foreground one, so a granted fine location reports 200 for both. Storage
        // reports 200 from Android 13 on.
        if (requestCode == REQUEST_PERMISSIONS) {
            // Permission states are reported as 200 (granted) or 403 (denied)
            JSONObject obj = new JSONObject();
            int location_permission = 403;

            if (ContextCompat.checkSelfPermission(cordova.getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                location_permission = 403;
            } else {
                location_permission = 200;
            }

            int location_background_permission = 403;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(cordova.getContext(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    location_background_permission = 403;
                } else {
                    location_background_permission = 200;
                }
            } else {
                // Holds in old version of SDK
                location_background_permission = location_permission;
            }
            int stockage_permission = 403;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU  || ContextCompat.checkSelfPermission(cordova.getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                stockage_permission = 200;
            }

            obj.put("location_permission", location_permission);
            obj.put("stockage_permission", stockage_permission);
            obj.put("location_background_permission",
                    location_background_permission);

            this.fireEvent("onRequestPermission", obj);
        }
    }

	public void cacheClear(final CallbackContext callbackContext) {
		Log.d(TAG, "cacheClear start");
		JSONObject objError = new JSONObject();
		try {
			Log.d(TAG, "cacheClear " + this.storageMaps.getApplicationPath());
			// The cache directory is found as a sibling of the application path, through a ..
			// segment.
			File dir = new File(this.storageMaps.getApplicationPath()
					+ File.separator + ".." + File.separator + "cache");
			File[] files = dir.listFiles();
			// status stays 0 for an empty directory and becomes 1 once an entry is handled without
			// a failure. Any failed delete sets it to 2, and later entries cannot undo that.
			// Status 2 is reported as 0, so two files where the second cannot be deleted answer
			// status 0.
			int status = 0;

			for (File f : files) {
				if (!f.isDirectory()) {
					if (!(f.delete()))
						status = 2;
					Log.d(TAG, "cacheClear " + f.getAbsolutePath());
				} else
					for (File f2 : f.listFiles()) {
						if (!f2.isDirectory()) {
							if (!(f2.delete()))
								status = 2;
							Log.d(TAG, "cacheClear " + f2.getAbsolutePath());
						}
					}
				if (!(status == 2))
					status = 1;

			}
			Log.d(TAG, "cacheClear status " + status);

			objError.put("status", (status == 2) ? 0 : status);

			callbackContext.success(objError);

		} catch (Exception e) {
			// On an exception, the callback gets an error object with status 0 and the exception
			// message.
			try {
				objError.put("status", 0);
				objError.put("message", e.getMessage().toString());
				Log.d(TAG, "cacheClear message " + e.getMessage().toString());
			} catch (Exception ex) {

			}
			callbackContext.error(objError);
		}

		Log.d(TAG, "cacheClear done ");
	}

	public void playBeep(JSONObject o, final CallbackContext callbackContext) {

		// Uses the Speak instance shared with the speak actions, creating it on first use. The
		// callback answers 1 when one is given.
		if (speak == null) {
			speak = new Speak(cordova.getContext());
		}

		speak.playBeep(o);

		if (callbackContext != null)
			callbackContext.success(1);
	}

	public void speak(String text) {
		if (speak == null) {
			speak = new Speak(cordova.getContext());
		}
		speak.speak(text);
	}

	public void _setKeepScreenOn(boolean value) {
		Log.d(TAG, "setKeepScreenOn " + value);
		// Sets the flag on the web view's own view, so it applies only while that view is shown.
		this.webView.getView().setKeepScreenOn(value);
	}

	public void chooseFile(CallbackContext callbackContext) {

        // Accepts any MIME type and offers only openable documents on the device.
        Intent inte = new Intent(Intent.ACTION_GET_CONTENT);
        inte.setType("*/*");
        String[] mimeTypes = { "application/gpx+xml",
                "application/gpx",
                "application/xml",
                "text/xml", "text/*", "application/atom+xml",
                "application/rss+xml",
                "application/*xml",
                "*/*" };

        inte.addCategory(Intent.CATEGORY_OPENABLE);
        inte.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent intent = Intent.createChooser(inte, "Select File");

        // From Android Q on, the chooser intent carries read, write and persistable grant flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        }

        this.cordova.startActivityForResult(this, intent,
                PICK_FILE_REQUEST);

        inte.setClassName("ma.mapsPlugins.main",
                "ma.mapsPlugins.main.MapsPlugin");

		// The callback stored here is answered in onActivityResult under PICK_FILE_REQUEST and
		// cleared there afterwards.
		this.cordova.setActivityResultCallback(this);
		callbackSelectFile = callbackContext;
		Log.d(TAG, "chooseFile PICK_FILE_REQUEST");
	}

	/**
	 * Called when the activity is to be shut down. Stop listener.
	 */
	public void onDestroy() {
		Log.e(TAG, TAG + " onDestroy()");
		WriteError(TAG, "MapsPlugin onDestroy()");

		// Unregisters the receiver registered in initialize and clears the reference.
		// mapsLocation.destroy then expects the platform location helper that initialize created.
		if (this.locationBroadcastReceiver != null)
			cordova.getContext().unregisterReceiver(locationBroadcastReceiver);

		this.locationBroadcastReceiver = null;
		this.mapsLocation.destroy();

		super.onDestroy();
	}

	/**
	 * Called when the system is about to start resuming a previous activity.
	 *
	 * @param multitasking
	 *            Flag indicating if multitasking is turned on for app
	 */
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
	}

	/* Opens a system picker to choose where the GPX file is saved */
	private Intent createIntentSaveGPX(String filename) {

		// The result owner is set before launching, so the result comes back to this plugin. Any
		// trailing .gpx is removed and added back once, so both track and track.gpx give
		// track.gpx, and only the base name is kept. From Android Q on, the user picks a folder on
		// primary storage with persistable grants, and the name is not used; before Q, a
		// create-document picker proposes the name as its title.
		this.cordova.setActivityResultCallback(this);
		File fileFilename = new File(filename.replaceAll(".gpx$", "") + ".gpx");

		filename = fileFilename.getName();

		Log.d(TAG, "createIntentSaveGPX "+ filename);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            StorageManager sm = (StorageManager)cordova.getContext().getSystemService( Context.STORAGE_SERVICE );

            Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            this.cordova.startActivityForResult(this,
                    intent, REQUEST_SAVE_GPX_FROM_Q);
            return intent;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/gpx+xml");
		intent.putExtra(Intent.EXTRA_TITLE, filename);

		this.cordova.startActivityForResult(this, intent,
				REQUEST_SAVE_GPX_BEFORE_Q);

        return intent;
    }

	/**
	 * Fires event
	 *
	 * @param eventName
	 *            name of the event passed to the JavaScript fireEvent.
	 */
	public void fireEvent(String eventName, JSONObject o) {
		try {
			// Builds mapsPlugin.fireEvent('<name>',<json>); from the object's JSON text, or null
			// when o is null, and loads it as a javascript: URL on the UI thread. The event name
			// is inserted without escaping, so it must not contain a single quote. Failures are
			// swallowed, and nothing runs when the web view is null.
			String strEvent = String.format("%s.fireEvent('%s',%s);",
					JS_NAMESPACE, eventName, o);
			final CordovaWebView webView = this.webView;
			final String js = strEvent;

			if (webView != null)
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:" + js);
					}
				});
		} catch (Exception e) {

		}
	}

	public int launchNewActivity(Context context, String classNameActivity) {

		// classNameActivity is looked up as a package name. An installed package is launched in a
		// new task and returns 1. Otherwise a market: URI opens a store app and returns -1, and
		// when no app handles that URI, the https store page opens and 0 is returned.
		Intent intent = null;

		// CUPCAKE is API level 3, so this check holds on any device that can run the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
			intent = context.getPackageManager().getLaunchIntentForPackage(
                    classNameActivity);
        }

		if (intent == null) {
			try {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("market://details?id="
                        + classNameActivity));
				context.startActivity(intent);
				return -1;
			} catch (ActivityNotFoundException anfe) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://play.google.com/store/apps/details?id="
                                + classNameActivity)));
				return 0;
			}

		} else {

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return 1;
		}
	}

	/**
	 * Show the application's detail Settings.
	 *
	 * @param context
	 *            the context
	 */
	public void showAppDetail(Context context) {
		Log.d(TAG, "showAppDetail()");

		String packageName = context.getPackageName();
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;

		// From Android O on, this only asks for background location through RequirePermissions.
		// Below O, it opens the legacy app-details component, passing the package under the pkg
		// key on Froyo and under the longer key otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// DO IT THE NEW API WAY
			RequirePermissions(null, true, true);
		} else {
			// DO IT THE OLD WAY
			String pkgKey = apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22
					: APP_PKG_NAME_21;
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME,
					APP_DETAILS_CLASS_NAME);
			intent.putExtra(pkgKey, packageName);
			context.startActivity(intent);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Context context = cordova.getContext();

		try {
			Log.d(TAG, "onActivityResult requestCode=" + requestCode
					+ " resultCode=" + resultCode);

			// The two GPX save flows behave the same way. A chosen location goes to CurrentTrack,
			// and the final URI it returns is fired as onSaveSaveGPX; a null URI fires
			// onErrorSaveGPX with a null payload. A cancel fires onCancelSaveGPX with the result
			// code. Other result codes, and a missing URI, fire nothing.
			if (requestCode == REQUEST_SAVE_GPX_FROM_Q) {

				if (resultCode == Activity.RESULT_OK) {
					Uri uriFilename = data.getData();
					Log.d(TAG, "onActivityResult REQUEST_SAVE_GPX_FROM_Q " + uriFilename);

                    if(uriFilename == null) return;

                    Uri finalUri = CurrentTrack.saveGPXEveryWhereFromQ(context, uriFilename);

					if (finalUri != null) {
						Log.d(TAG,"onActivityResult REQUEST_SAVE_GPX_FROM_Q finalUri " + finalUri.toString());
						JSONObject options = new JSONObject();
						options.put("uri", finalUri.toString());
						this.fireEvent("onSaveSaveGPX", options);
					} else {
						this.fireEvent("onErrorSaveGPX", null);
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					JSONObject errorJSON = new JSONObject();
					errorJSON.put("resultCode", resultCode);
					this.fireEvent("onCancelSaveGPX", errorJSON);
				}
				return;
			}

			if (requestCode == REQUEST_SAVE_GPX_BEFORE_Q) {
				if (resultCode == Activity.RESULT_OK) {
					Uri uriFilename = data.getData();
					Log.d(TAG, "onActivityResult REQUEST_SAVE_GPX_BEFORE_Q " + uriFilename);

					if(uriFilename == null) return;

					Uri finalUri = CurrentTrack.saveGPXEveryWhereBeforeQ(context, uriFilename);

					if (finalUri != null) {
						Log.d(TAG,"onActivityResult REQUEST_SAVE_GPX_BEFORE_Q finalUri " + finalUri.toString());
						JSONObject options = new JSONObject();
						options.put("uri", finalUri.toString());
						this.fireEvent("onSaveSaveGPX", options);
					} else {
						this.fireEvent("onErrorSaveGPX", null);
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Log.d(TAG,"onActivityResult REQUEST_SAVE_GPX_BEFORE_Q RESULT_CANCELED ");
				    JSONObject errorJSON = new JSONObject();
					errorJSON.put("resultCode", resultCode);
					this.fireEvent("onCancelSaveGPX", errorJSON);
				}
				return;
			}

			// The stored SMS callback gets success whatever the result code is.
			if (requestCode == SEND_SMS_REQUEST) {
			    WriteError(TAG, "GET onActivityResult SMS requestCode=" + requestCode + " resultCode=" + resultCode);
				callbackSMS_SENT.success();
				return;
			}

			// File picks are handled only while a chooser callback is pending. The answer starts
			// with filename set to the data string and data set to the URI string. When the
			// resolver finds a name, filename is replaced with it and path is added with the same
			// value.
			if ((requestCode == PICK_FILE_REQUEST || requestCode == READ_REQUEST_CODE) && callbackSelectFile != null) {

			    JSONObject msg=null;
                Uri filename=null;

                WriteError(TAG, "GET onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
				if (resultCode == Activity.RESULT_OK) {

					filename = data.getData();

					WriteError(TAG,  "GET uri = " + filename);
					WriteError(TAG,  "GET mimeType = " + cordova.getContext().getContentResolver().getType(filename));

					String pathToFile = data.getDataString();
					WriteError(TAG, "pathToFile=" + pathToFile);

					if (filename != null) {
						msg = new JSONObject();
						msg.put("filename", pathToFile);
						msg.put("data", filename.toString());
					    // Below Android M the pick is rejected by throwing, and the outer catch
					    // only logs that exception.
					    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					        throw new Exception("PICK_FILE_REQUEST COULD NOT MANAGE OLD VERSION !!!!");
                        WriteError(TAG," PICK_FILE_REQUEST BUILD >= 23 ");


						try{
							// Try get file name
							String fullpath = PathUtil.getFileNameFromAPI29(activity.getApplicationContext(), filename);
							if(msg.has("filename")){
								msg.remove("filename");
								msg.put("filename",fullpath);
								msg.put("path",fullpath);
							}
						}catch (Exception e){
							WriteError(TAG,"Exception on PICK_FILE_REQUEST: " + e.getMessage());
						}
					}
				}

				if (resultCode == Activity.RESULT_OK && msg != null) {
					Log.d(TAG," SELECT_FILE " + msg.toString(3));

					callbackSelectFile.success(msg);
				} else if (resultCode == Activity.RESULT_OK) {
					WriteError("SELECT_FILE:File uri was null");
					Log.d(TAG,"SELECT_FILE:File uri was null");
					callbackSelectFile.error("File uri was null");
				} else if (resultCode == Activity.RESULT_CANCELED) {
					WriteError("SELECT_FILE:cancelled");
					this.fireEvent("cancelledChooseFile", new JSONObject());
				} else {
					WriteError("SELECT_FILE: Unexpected error "+ resultCode);
					callbackSelectFile.error(resultCode);
				}
				this.callbackSelectFile = null;
			}
		} catch (Exception e) {
			WriteError(TAG,getError(e));
		}
	}

	public void getExternalStorage(final CallbackContext callbackContext) {
		try {
			String secondaryStorage = System.getenv("SECONDARY_STORAGE");
			WriteError("secondaryStorage:" + secondaryStorage);

			JSONObject result = new JSONObject();
			result.put("secondaryStorage", secondaryStorage);
			// The environment values get a trailing ? appended, so an unset variable arrives as
			// the text null?.
			result.put("extStorage", System.getenv("EXTERNAL_STORAGE") + "?");

			result.put("getStorageMapsCurrent",
					storageMaps.getStorageMapsCurrent());
			result.put("isSavedOnSDCard", storageMaps.isSaveOnCard());
			result.put("withExterneSDCard", storageMaps.existSDCard());

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
                result.put("isAtLeastQVersion",1);
			else
                result.put("isAtLeastQVersion",0);
			result.put("externalSDCardStorage",System.getenv("EXTERNAL_SDCARD_STORAGE") + "?");

			callbackContext.success(result);
		} catch (Exception e) {

			// An exception is only logged, and the callback stays unanswered.
			WriteError("StorageEnvironnement Exception:" + e.getMessage());
		}

	}

	/**
	 * Copies a whole file through channels, creating the destination if needed; the output stream
	 * truncates any existing content. It returns true only after transferFrom completes and false
	 * on any exception, and it closes both channels in finally. Only the first IOException since
	 * isPrintedError was last cleared is logged in detail, while other exceptions are logged every
	 * time.
	 */
	public static boolean copyFile(File sourceFile, File destFile) {
		FileChannel source = null;
		FileChannel destination = null;
		Boolean state = false;
		try {
			if (!destFile.exists()) {
				destFile.createNewFile();}

			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());

			state = true;
		} catch (IOException e) {
			if(!isPrintedError) {
                WriteError("copyFile sourceFile:" + sourceFile.getAbsolutePath());
                WriteError("copyFile destFile:" + destFile.getAbsolutePath());
                WriteError("copyFile IOException:" + e.getMessage());
                isPrintedError = true;
            }
		} catch (Exception e) {
            WriteError("copyFile Exception:" + e.getMessage());
		}finally {
				try {
					if(source != null) source.close();
					if(destination != null) destination.close();
				}catch (Exception e){

				}
		}

		return state;
	}

	public void transfertFiles(int status, final CallbackContext callbackContext) {

		try {
            isPrintedError = false;
            // Moves the files from the current map directory to the storage chosen by status. It
            // copies them, switches StorageMaps to the new status only when fewer than 5% of the
            // copies failed, and then deletes the sources that were copied.
            String storageMapsCurrent = storageMaps.getStorageMapsCurrent();

			File sourceDIR = new File(storageMapsCurrent);
			String destPath = storageMaps.getStorageMapsCurrent(status);

			JSONArray deleteInfo = new JSONArray();
			JSONObject json = new JSONObject();
			deleteInfo.put(json);
			deleteInfo.put(0);

			// An empty destination path means the target storage is absent; equal paths mean there
			// is nothing to move. Both cases end further down with status 0.
			if (destPath.equals("")) {
				json.put("SDCard_status", "not present");
			} else {
				json.put("SDCard_status", "mounted");
				if (storageMapsCurrent.equals(destPath))
					json.put("SDCard_status", "same directory");

			}

			File[] files = sourceDIR.listFiles();

			final JSONArray arr = new JSONArray();
			// A first progress message of 0 is sent before any work and keeps the callback alive
			// for later messages.
			arr.put(0);
			arr.put(1);
			PluginResult dataResult = new PluginResult(PluginResult.Status.OK,
					arr);
			dataResult.setKeepCallback(true);
			callbackContext.sendPluginResult(dataResult);

			int i = 0;
			long totalsize = 0;

			for (i = 0; i < files.length; i++) {
				totalsize += files[i].length();
			}

			File checkFreeSpace = new File(destPath);

			if(checkFreeSpace.exists() == false) checkFreeSpace.mkdirs();

			long freespace = checkFreeSpace.getFreeSpace();
			// A free-space reading of 0 skips the check. Otherwise the files plus a 200000000-byte
			// margin must fit: 1500000000 bytes free and 1400000000 bytes to copy leave
			// -100000000, so missing_space is set and status 0 is returned.
			if (freespace != 0 && freespace - totalsize - 200000000 < 0) {
				json.put("missing_space", 1);
				files = null;
			}

			if (files == null || destPath.equals("")
					|| storageMapsCurrent.equals(destPath)) {
				json.put("status", 0);
				callbackContext.success(deleteInfo);
				return;
			}

			// percent is a step of one hundredth of the file count, and n counts the progress
			// messages sent, so n approximates a percentage. With 1000 files, a message goes out
			// every 10 files carrying 0, 1, 2 and so on.
			int percent = files.length / 100;
			if (percent < 1)
				percent = 1;

			long nberror = 0;
			int n = 0;

			for (i = 0; i < files.length; i++) {

				File target = new File(destPath + File.separator
                        + files[i].getName());

				if (!copyFile(files[i], target)) {
					nberror++;
					// A failed copy nulls its entry, so the deletion loop keeps that source file.
					files[i] = null;	// kept in the source: not copied
				}

				if ((i % percent) == 0) {
					final int step_thread = n;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {

								JSONArray xarr = new JSONArray();
								xarr.put(step_thread);
								xarr.put(1);

								PluginResult dataResult = new PluginResult(
										PluginResult.Status.OK, xarr);

								dataResult.setKeepCallback(true);
								callbackContext.sendPluginResult(dataResult);

							} catch (Exception e) {
							}
						}
					});

					n++;
				}
			}

			JSONArray xarr = new JSONArray();
			xarr.put(100);
			xarr.put(1);



			PluginResult dataResult2 = new PluginResult(PluginResult.Status.OK,
					xarr);
			dataResult2.setKeepCallback(true);
			callbackContext.sendPluginResult(dataResult2);

			// OK if less than 5% of errors
			if (nberror == 0 || (double) nberror / (double) files.length < 0.05) {
                // With 100 files, 4 failures give 0.04 and switch the storage, while 5 failures
                // give 0.05 and leave status 0.
                this.storageMaps.setStorageMapsStatus(status);
				json.put("status", 1);
			} else {
				json.put("status", 0);
			}
			json.put("error", nberror);

			// Sources that were copied are deleted whether or not the storage status changed.
			for (i = 0; i < files.length; i++) {


				try {
					if (files[i] != null) files[i].delete();
				} catch (Exception ignored) {

				}
			}
			callbackContext.success(deleteInfo);

		} catch (Exception e) {
			callbackContext.error("Exception:" + getError(e));
		}

	}

	@Override
	public void onClick(View view) {
	}

}
