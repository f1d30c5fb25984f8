/*
 * Connects a Google account to a Cordova app and keeps local GPX tracks and PNG snapshots matched
 * with one home folder in the Drive app data folder. Sign-in either reuses the last account that
 * already holds the Drive scope, or starts the Google sign-in activity, whose result comes back
 * through onActivityResult; both paths build the shared static Drive client and report to
 * JavaScript through fireEvent. Local changes are appended as timestamped lines to a
 * "GoogleDriveTodo" file and replayed against Drive later. A full synchronization runs after a
 * successful replay, and its mode depends on the "synchronizedDone" preference. All Drive work is
 * queued on one single-thread executor, and clearing the static currentAccount on sign-out makes
 * running loops stop.
 */
package ma.mapsPlugins.main;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class oAuth extends CordovaPlugin {
  private static final String TAG = "oAuth";
  private CordovaInterface _cordova;
  private CordovaWebView _webView;
  /**
   * Number of files in the home folder, reported to JavaScript. _synchronizeGDrive resets it from
   * a fresh listing, each successful upload adds one, and each successful delete subtracts one but
   * never takes it below zero.
   */
  private static int nbFilesInGoogleDrive;

  /**
   * Rebuilt by signOut and by _getGoogleAccount when no account is available.
   * requestAuthentication and revokeAccess dereference it, so one of those builders must run
   * first.
   */
  private static GoogleSignInClient mGoogleSignInClient;
  /**
   * Cached Drive ID of the home folder, filled lazily by getHomeId. It stays null after a failed
   * lookup, so the next call tries again.
   */
  private String homeId = null;
  /**
   * A single worker thread runs the queued runnables one at a time, in the order they were
   * submitted, so a replay and a synchronization never touch Drive at the same moment.
   */
  private Executor mExceutor = Executors.newSingleThreadExecutor();
  /**
   * Static and shared by every instance. It stays null until createDriveService succeeds, and
   * every Drive call in this class goes through it.
   */
  private static Drive driveService=null;

  /**
   * Drive alias for the app's hidden data folder. It is used both as the parent of created folders
   * and as the space that listings search.
   */
  private static final String DRIVE_NAME = "appDataFolder";
  /**
   * Request code for the sign-in activity; onActivityResult ignores results that carry any other
   * code.
   */
  public static final int RC_SIGN_IN = 9001;

  /**
   * The only scope requested, both at sign-in and for the OAuth2 credential, so the client can
   * reach only the app data folder.
   */
  public static final String SCOPES = "https://www.googleapis.com/auth/drive.appdata";
  private static GoogleAccountCredential credential;
  /**
   * Set on each successful sign-in and cleared by signOut or a failed sign-in. The Drive loops
   * check it before each step and abort when it is null.
   */
  private static GoogleSignInAccount currentAccount=null;
  Context context=null;
  private AppCompatActivity activity;
  /**
   * Swallows every other cancel result. Trace: true, cancel → false with no event; cancel again →
   * event with status 2 and back to true. Any RESULT_OK also resets it to true.
   */
  private Boolean ignoreFirstCancel=true;

  /**
   * Captures the context and activity used later for file paths, shared preferences and the
   * UI-thread hop in fireEvent.
   */
  public oAuth(CordovaInterface cordova, CordovaWebView webView) {
    this._cordova = cordova;
    this._webView = webView;
    this.context = cordova.getContext();
    this.activity = cordova.getActivity();
  }

  /**
   * Asks Google Sign-In for its remembered account instead of reading currentAccount, so it can be
   * true before getGoogleAccount has run.
   */
  public boolean isSignedIn() {
    return GoogleSignIn.getLastSignedInAccount(this.context) != null;
  }

  public void signOut(Boolean cleanGdrive) {
    try {
      Log.d(TAG, "signOut()");
      if (cleanGdrive) {
        this.taskCleanGDrive();
      }
      // Builds the same options as the interactive sign-in, so the client that is signed out
      // matches the one that signed in.
      GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestScopes(new Scope(SCOPES))
        .build();
      mGoogleSignInClient = GoogleSignIn.getClient(this.context, gso);

      // Google sign out
      mGoogleSignInClient.signOut().addOnCompleteListener(
        new OnCompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {
            Log.d(TAG, "signOut() onComplete");
            JSONObject response = new JSONObject();
            try {
              response.put("status", 1);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            // The listener does not check the task outcome, so onAuthDisconnected carries status 1
            // even if the sign-out itself failed.
            fireEvent("onAuthDisconnected", response);
          }
        });
      // With false stored, the next _synchronizeGDrive runs the first-time branch: it uploads
      // local pairs that are missing from Drive instead of deleting them.
      android.content.SharedPreferences sharedPref = activity.getSharedPreferences("synchronizeGDrive", android.content.Context.MODE_PRIVATE);
      android.content.SharedPreferences.Editor editor = sharedPref.edit();
      editor.putBoolean("synchronizedDone", false);
      editor.apply();
      // Pending actions belonged to the account being signed out. They are dropped so they are not
      // replayed against the next account.
      this.deleteAllActionsInTodo();
      // Loops already running on the Drive thread see this null at their next check and return
      // false.
      currentAccount = null;
      // the home folder of the next account is looked up again
      this.homeId = null;
    } catch (Exception e){
      Log.e(TAG, "signOut() Exception:"+e.getMessage());

    }
  }


  /**
   * Stores the client in the static driveService. If the transport or builder throws, the stack
   * trace is printed and any earlier client is left in place.
   */
  private void createDriveService(GoogleAccountCredential credential) {
    Log.d(TAG, "createDriveService().");
    try {
      driveService = new com.google.api.services.drive.Drive.Builder(
        GoogleNetHttpTransport.newTrustedTransport(), new GsonFactory(),credential)
        .setApplicationName(ma.mapsPlugins.MyApp.APPLICATION_ID())
        // config.xml preference DriveRootUrl: the Drive server to use (absent: Google's)
        .setRootUrl(this._webView.getPreferences().getString("DriveRootUrl", Drive.DEFAULT_ROOT_URL))
        .build();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only queues the work and returns at once; the outcome arrives later as the onDriveSynchronized
   * event.
   */
  public void synchronizeGDrive(Boolean removeLocalFiles) {
    Log.d(TAG, "synchronizeGDrive("+removeLocalFiles+")");
    this.taskSynchronizeGDrive(removeLocalFiles);
  }

  /**
   * Creates a folder directly under appDataFolder and asks only for its id field. It returns null
   * on any error, which searchOrcreateMyHome turns into an exception.
   */
  private File createFolder(String shortname) {
    try {
      File folderInformation = new com.google.api.services.drive.model.File();

      folderInformation.setName(shortname);
      // MIME type of folder (says its a folder)
      folderInformation.setMimeType("application/vnd.google-apps.folder");
      List<String> folderParentID = new ArrayList<String>();

      folderParentID.add(DRIVE_NAME);
      folderInformation.setParents(folderParentID);

      File folder = driveService.files().create(folderInformation).setFields("id").execute();
      Log.d(TAG, "createFolder("+shortname+") done with ID: " + folder.getId());
      return folder;
    } catch (Exception e) {
      Log.d(TAG, "createFolder("+shortname+") Exception " + e.getMessage());
      return null;
    }
  }

  /**
   * Returns false only for an IOException. Drive v3 delete removes the file permanently instead of
   * moving it to the trash.
   */
  private Boolean deleteFile(String fileId) {
    try {
      Log.d(TAG, "deleteFile("+fileId+")");
      driveService.files().delete(fileId).execute();

    } catch (java.io.IOException e) {
      Log.d(TAG, "deleteFile("+fileId+"), Exception: "+e.getMessage());
      return false;
    }
    return true;
  }


  /**
   * Downloads the whole file into memory, then writes it under the external files directory at the
   * relative path shortname, for example "Tracks/walk1.gpx". The local modification time is copied
   * from Drive. Returns false on Drive or I/O errors.
   */
  private boolean getFile(com.google.api.services.drive.model.File file, String mimetype, String shortname) {
    Log.d(TAG, "getFile("+shortname+")");
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try {
      driveService.files().get(file.getId())
        .executeMediaAndDownloadTo(outputStream);

      java.io.File dest_file = new java.io.File(this.context.getExternalFilesDir(null) + java.io.File.separator + shortname);
      // Does nothing if the file already exists; the FileOutputStream below truncates it anyway.
      dest_file.createNewFile();
      try (java.io.FileOutputStream fos = new java.io.FileOutputStream( dest_file )) {
        fos.write(outputStream.toByteArray(), 0, outputStream.size());
      }
      // Copying Drive's modifiedTime keeps the local time equal to the remote one for files
      // created by a download.
      dest_file.setLastModified(file.getModifiedTime().getValue());
      Log.d(TAG, "getFile("+shortname+") done");
      return true;
    } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
      Log.d(TAG, "getFile("+shortname+") Exception: " + e.getMessage());
      System.err.println("Unable to export file: " + e.getDetails());
    } catch (java.io.IOException e) {
      Log.d(TAG, "getFile("+shortname+") IOException: " + e.getMessage());
      e.printStackTrace();
    }
    return false;
  }

  /**
   * shortname is a path relative to the external files directory. The Drive name keeps only its
   * last segment. It returns the created file, holding only its id, or null on any error.
   */
  private File pushFile( String shortname, String mimetype, List<String> folderParentID) {
    try {
      if (folderParentID==null) {
        // A null parent list becomes an empty one, and Drive then places the file at the root of
        // its space.
        folderParentID = Arrays.asList();
      }
      Log.d(TAG, "pushFile(" + shortname + ")");
      File fileMetadata = new File();
      // The greedy ".+" removes everything up to the last separator: "Tracks/walk1.gpx" becomes
      // "walk1.gpx".
      fileMetadata.setName(shortname.replaceAll(".+" + java.io.File.separator, ""));
      fileMetadata.setParents(folderParentID);
      File file = null;

      java.io.File root = this.context.getExternalFilesDir(null);
      java.io.File gpxfile = new java.io.File(root + java.io.File.separator + shortname);
      FileContent mediaContent = new FileContent(mimetype, gpxfile);
      // Drive keeps the local modification time, which a later delete action is compared with
      if (gpxfile.lastModified() > 0) {
        fileMetadata.setModifiedTime(new DateTime(gpxfile.lastModified()));
      }

      file = driveService.files().create(fileMetadata, mediaContent)
        .setFields("id").execute();
      Log.d(TAG, "pushFile(" + shortname + ") done with ID: " + file.getId());
      return file;
    }
    catch (Exception e) {
      Log.d(TAG, "pushFile(" + shortname + ") Exception " + e.getMessage());
      return null;
    }
  }

  /**
   * Follows nextPageToken until Drive returns none and gathers every page, searching only the app
   * data space. A null q lists everything. It returns null on any error, so callers can tell a
   * failed listing from an empty folder.
   */
  private java.util.List<com.google.api.services.drive.model.File> listFiles(String q){
    try{
      Log.d(TAG, "listFiles(" + q + ")");
        java.util.List<com.google.api.services.drive.model.File> result = new ArrayList<>();
        com.google.api.services.drive.Drive.Files.List request = null;
        String pageToken = null;

        do {
                    request = driveService.files().list()
                            .setSpaces(DRIVE_NAME)
                            .setFields("nextPageToken, files(id,name,createdTime,modifiedTime,originalFilename)")
                            .setPageToken(pageToken);
                    if (q!=null) {
                        request.setQ(q);
                    }
                    com.google.api.services.drive.model.FileList files = request.execute();

                    // Requesting only the id, name, time and filename fields keeps each page
                    // small. Callers use the name, id and modifiedTime.
                    result.addAll(files.getFiles());
                    pageToken = files.getNextPageToken();

            } while (pageToken != null);
      Log.d(TAG, "listFiles() done");
        return result;
    }
    catch(Exception e){
      Log.d(TAG, "listFiles() Exception " + e.getMessage());
        return null;
    }
  }

  // escapes a value placed between single quotes in a Drive query
  private static String escapeQueryValue(String value) {
    if (value == null) return null;
    // Backslashes are doubled first. Escaping quotes first would let this step double the
    // backslash just added. Example: O'Neil becomes O\'Neil.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * The folder name comes from MyApp.id(). A null result is not cached, so each later call retries
   * the Drive lookup.
   */
  private String getHomeId (){
    if (this.homeId==null) {
      this.homeId = this.searchOrcreateMyHome(ma.mapsPlugins.MyApp.id());
    }
    return this.homeId;
  }

  private synchronized void removeActionInTodo(String action, String filename) {
    try {
      java.io.File file = new java.io.File(this.context.getExternalFilesDir(null)+java.io.File.separator+"GoogleDriveTodo");
      if (!file.exists()) return;
      String content = ma.mapsPlugins.main.CurrentTrack.getFileTextContent(file);
      String[] todos = content.split("\n");
      content = "";
      for (String todo : todos) {
        // Line layout "<time>Z <action> <name>": the first token is the timestamp, for example
        // "<time>Z push walk1" gives "<time>Z", "push" and "walk1".
        String date = todo.replaceAll("^(\\S+).+", "$1");
        String act = todo.replaceAll("^\\S+\\s+(\\S+).+", "$1");
        String fname = todo.replaceAll("^\\S+\\s+\\S+\\s(.+)", "$1");
        if (act.equals(action) && date.equals(filename)) {
          continue;
        }
        content += todo+"\n";
      }
      // Opened with append false, so the file is replaced by the lines that were kept.
      FileWriter writer = new FileWriter(file.getAbsolutePath(), false);
      writer.write(content);
      writer.close();
    } catch (Exception e) {
      Log.d(TAG, "removeActionInTodo() Exception: "+e.getMessage());
    }
  }

  private Boolean applyActionsInTodo () {
    Boolean success = true;
    try {
      java.io.File file = new java.io.File(this.context.getExternalFilesDir(null) + java.io.File.separator + "GoogleDriveTodo");
      if (!file.exists()) return success;
      String content = ma.mapsPlugins.main.CurrentTrack.getFileTextContent(file);
      String[] todos = content.split("\n");
      for (String todo : todos) {
        // Skips blank or truncated lines, which cannot hold a timestamp, an action and a name.
        if (todo.length()<10) continue;
        String date = todo.replaceAll("^(\\S+).+", "$1");
        String act = todo.replaceAll("^\\S+\\s+(\\S+).+", "$1");
        String fname = todo.replaceAll("^\\S+\\s+\\S+\\s(.+)", "$1");
        if (!this.applyActionInTodo(act, date, fname)) {
          success = false;
        }
      }

    } catch (Exception e) {
      Log.d(TAG, "applyActionsInTodo() Exception: "+e.getMessage());
    }

    return success;
  }
  /**
   * Only queues the replay; its result arrives as onDriveUpdated.
   */
  public void sync () {
    try {
      this.taskApplyActionsInTodo();
    } catch (Exception e) {
      Log.d(TAG, "sync() Exception: "+e.getMessage());
    }
  }

  /**
   * Does nothing while no account is signed in, so changes made then are never recorded. Each call
   * appends one line with a UTC timestamp in milliseconds. When immediatelyDone is true, a replay
   * is also queued.
   */
  public synchronized void saveActionInTodo (String action, String shortname, Boolean immediatelyDone) {
    if (!this.isSignedIn()) return;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      java.io.File file = new java.io.File(this.context.getExternalFilesDir(null) + java.io.File.separator + "GoogleDriveTodo");
      if( !file.exists() ) {
        file.createNewFile();
      }
      FileWriter writer = new FileWriter(file.getAbsolutePath(), true);
      // Example line: "<yyyy-MM-dd'T'HH:mm:ss.SSS>Z delete walk1". The trailing Z gives the
      // timestamp the same layout as Drive's UTC times, and applyActionInTodo compares the two as
      // strings.
      writer.append(sdf.format(new Date())+"Z "+action+" "+shortname+"\n");
      writer.close();
      if (immediatelyDone) {
        this.taskApplyActionsInTodo();
      }
    } catch (Exception e) {
      Log.d(TAG, "saveActionInTodo() Exception: "+e.getMessage());
    }
  }

  /**
   * Returns true whenever no exception is thrown, whether or not a file was there to delete.
   */
  private synchronized Boolean deleteAllActionsInTodo () {
    try {
      java.io.File file = new java.io.File(this.context.getExternalFilesDir(null)+java.io.File.separator+"GoogleDriveTodo");
      if( file.exists() ) {
        file.delete();
      }
      return true;
    } catch (Exception e) {
      Log.d(TAG, "deleteAllActionsInTodo() Exception: "+e.getMessage());
      return false;
    }
  }

  /**
   * return false if the action could not be applied
   * @param action
   * @param actionDate
   * @param filename
   * @return
   */
  private Boolean applyActionInTodo (String action, String actionDate, String filename) {
    // Looks up name.gpx and name.png in the home folder. A failed listing or a signed-out account
    // returns false, so the line is kept. For "delete", each matching file is removed only if the
    // action time is later than the file's Drive time, so a newer upload with the same name
    // survives. For "push", the pair is uploaded only when Drive has neither file. Any other
    // action returns true and leaves its line in place.
    Log.d(TAG, "applyActionInTodo try to apply action: "+action+" on file : "+filename);
    String safeName = escapeQueryValue(filename);
    java.util.List<com.google.api.services.drive.model.File> existingFiles = this.listFiles("'"+this.getHomeId()+"' in parents and trashed = false and (name = '"+safeName+".gpx' or name = '"+safeName+".png')");
    try {
      if (existingFiles==null) {
        return false;
      }
      if (currentAccount==null) {
        Log.d(TAG, " dealAction:" + action + " aborted!");
        return false;
      }
      Log.d(TAG, " dealAction:" + action + " nb files:" + existingFiles.size()+ " (normaly must be 2)");
      if (action.equals("delete")) {
        Boolean successfullyDone = true;
        if (existingFiles.size()>=1) {
          for (File file : existingFiles) {
            Log.d(TAG, " action date:"+new java.util.Date());
            Log.d(TAG, "file modified:" + file.getModifiedTime());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The parsed value is discarded, but a malformed timestamp throws here. The catch then
            // returns false, and the line is kept.
            sdf.parse(actionDate);
            Date fmodified = sdf.parse(file.getModifiedTime().toString());
            // Both strings are UTC times in the same layout, so string order equals time order.
            // Example: an action at ...10:05:00.000Z against a file modified at ...10:04:59.000Z
            // gives a positive result, and the file is deleted.
            int compare = actionDate.compareTo(file.getModifiedTime().toString());
            Log.d(TAG, "file modified:" + fmodified + ", action date:" + actionDate + " compare " + compare);
            if (compare > 0) {
              Log.d(TAG, "Try to delete file "+file.getName() +", modified:" + fmodified + ", action date:" + actionDate + " compare " + compare);
              if (this.deleteFile(file.getId())) {
                if (nbFilesInGoogleDrive>0) nbFilesInGoogleDrive--;
              } else {
                successfullyDone = false;
              }
            }
          }
        }
        // If any delete failed, the line stays, and the next replay retries the files still
        // present. When nothing matched, the line is removed.
        if (successfullyDone) {
          this.removeActionInTodo(action, actionDate);
        }
      } else if (action.equals("push")) {
        // the action is dropped unless both uploads failed
        int okCount = 2;
        // je pousse le GPX et le PNG
        if (existingFiles.size()==0) {
          java.io.File gpxfile = new java.io.File(this.context.getExternalFilesDir(null) + java.io.File.separator + "Tracks" + java.io.File.separator + filename + ".gpx");
          java.io.File imgfile = new java.io.File(this.context.getExternalFilesDir(null) + java.io.File.separator + "snapshots" + java.io.File.separator + filename + ".png");
          if (imgfile.exists() && gpxfile.exists()) {
            String gpxPath = "Tracks"+java.io.File.separator +filename + ".gpx";
            Log.d(TAG, "copy to drive path => " + gpxPath);
            if (this.pushFile(gpxPath, "application/gpx+xml", Arrays.asList(this.getHomeId()))==null) {
              okCount = 1;
            } else {
              nbFilesInGoogleDrive++;
            }
            String imgPath = "snapshots"+java.io.File.separator +filename + ".png";
            Log.d(TAG, "copy to drive path => " + imgPath);
            if (this.pushFile(imgPath, "image/png", Arrays.asList(this.getHomeId()))==null) {
              okCount--;
            } else {
              nbFilesInGoogleDrive++;
            }
          }
        }
        if (okCount != 0) {
          this.removeActionInTodo(action, actionDate);
        }
      }
    } catch (Exception e) {
      Log.d(TAG, "applyActionInTodo() Exception: "+e.getMessage());
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Deletes every non-trashed file in the home folder, one at a time; the folder itself stays. The
   * first failed delete throws, which stops the loop and returns false. nbFilesInGoogleDrive is
   * not changed here.
   */
  private Boolean _cleanGDrive() {
    try {
      String homeID = this.getHomeId();
      if (homeID==null) {
        Log.d(TAG, "cleanGDrive() No home found in Google Drive");
        return false;
      }
      java.util.List<com.google.api.services.drive.model.File> files = this.listFiles("'"+homeID+"' in parents and trashed = false");
      if (files == null) {
        Log.d(TAG, "cleanGDrive() listFiles() error in Google Drive");
        return false;
      }
      for (File file : files) {
        Log.d(TAG, "cleanGDrive() delete "+file.getName());
        driveService.files().delete(file.getId()).execute();

      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "cleanGDrive() Exception: "+e.getMessage());
    }
    return false;
  }

  /**
   * Merges the local Tracks/snapshots pairs with the home folder by file name. Before the first
   * completed merge, local pairs that are missing from Drive are uploaded. After it, a local pair
   * that has disappeared from Drive is deleted locally. In both modes, Drive files left unmatched
   * are then downloaded. Returns false on a listing failure, a missing home folder, a sign-out
   * during the loops or an exception.
   */
  private Boolean _synchronizeGDrive(Boolean removeLocalFiles) {
    int nbError = 0;
    try {
      JSONObject response = new JSONObject();
      android.content.SharedPreferences sharedPref = activity.getSharedPreferences("synchronizeGDrive", android.content.Context.MODE_PRIVATE);
      Boolean synchronizedDone = sharedPref.getBoolean("synchronizedDone", false);
      // mon ID de travail
      String homeID = this.getHomeId();
      if (homeID==null) {
        Log.d(TAG, "synchronizeGDrive() No home found in Google Drive");
        return false;
      }
      // je cherche les fichiers du répertoire qui a mon ID
      java.util.List<com.google.api.services.drive.model.File> files = this.listFiles("'"+homeID+"' in parents and trashed = false");
      if (files==null) {
        Log.d(TAG, "synchronizeGDrive() listFiles() error in Google Drive");
        return false;
      }
      // Resets the shared count from the listing; uploads below add to it.
      nbFilesInGoogleDrive = files.size();
      Map<String, File> gdriveFiles = new HashMap<String, File>();
      // je constitue la liste des fichiers distants par nom
      for (File file : files ) {
        // Duplicate names in Drive collapse here, and the last one listed wins.
        gdriveFiles.put(file.getName(), file);
      }
      java.io.File folder = new java.io.File(this.context.getExternalFilesDir(null)+java.io.File.separator+"Tracks");
      // Creating both folders first means listFiles below has a directory to read, and the
      // downloads have a destination.
      if (!folder.exists()) {
        folder.mkdir();
      }
      java.io.File folder2 = new java.io.File(this.context.getExternalFilesDir(null)+java.io.File.separator+"snapshots");
      if (!folder2.exists()) {
        folder2.mkdir();
      }
      java.io.File[] gpxFiles = folder.listFiles();
      // oldest first
      Arrays.sort(gpxFiles, new java.util.Comparator<java.io.File>() {
        public int compare(final java.io.File o1, final java.io.File o2) {
          return Long.valueOf(o1.lastModified()).compareTo(Long.valueOf(o2.lastModified()));
        }
      });

      for (java.io.File gpxfile : gpxFiles ) {
        if (currentAccount==null) {
          Log.d(TAG, " sync: aborted!");
          return false;
        }
        // The PNG name is derived from the GPX name: "walk1.gpx" gives "snapshots/walk1.png".
        java.io.File imgfile = new java.io.File(this.context.getExternalFilesDir(null)+java.io.File.separator+"snapshots"+java.io.File.separator+gpxfile.getName().replaceAll(".gpx$", "")+".png");
        if (!synchronizedDone) {
          // Runs on each iteration of the first-time branch. Every pending action is dropped
          // because the merge re-derives the state of Drive.
          this.deleteAllActionsInTodo();
          // With removeLocalFiles, both local files are deleted first. The pair then fails the PNG
          // check and is skipped, so the Drive copies are downloaded afterwards.
          if (removeLocalFiles) {
            imgfile.delete();
            gpxfile.delete();
          }
          if (imgfile.exists()) {
            String gpxPath = "Tracks" + java.io.File.separator + gpxfile.getName();
            if (!gdriveFiles.containsKey(gpxfile.getName())) {
              Log.d(TAG, "copy to drive path => " + gpxfile.getName());
              if (this.pushFile(gpxPath, "application/gpx+xml", Arrays.asList(homeID))==null) {
                nbError++;
              } else {
                nbFilesInGoogleDrive++;
              }
            } else {
              Log.d(TAG, "already in drive => " + gpxfile.getName());
              // déjà présent j'enlève de la liste
              gdriveFiles.remove(gpxfile.getName());
            }
            String imgPath = "snapshots" + java.io.File.separator + imgfile.getName();
            if (!gdriveFiles.containsKey(imgfile.getName())) {
              Log.d(TAG, "copy to drive path => " + imgfile.getName());
              if (this.pushFile(imgPath, "image/png", Arrays.asList(homeID))==null) {
                nbError++;
              } else {
                nbFilesInGoogleDrive++;
              }
            } else {
              Log.d(TAG, "already in drive => " + imgfile.getName());
              // déjà présent j'enlève de la liste
              gdriveFiles.remove(imgfile.getName());
            }
          } else {
            Log.d(TAG, "IGNORE local GPX '"+gpxfile.getName()+"' because no image found");
          }
        } else {
          // After the first merge, only complete local pairs are checked. A pair with neither name
          // in Drive was deleted remotely, so it is removed locally.
          if (imgfile.exists() && gpxfile.exists()) {
            if (!gdriveFiles.containsKey(imgfile.getName()) && !gdriveFiles.containsKey(gpxfile.getName())) {
              Log.d(TAG, "delete local file => " + imgfile.getName());
              imgfile.delete();
              gpxfile.delete();
            }
            gdriveFiles.remove(imgfile.getName());
            gdriveFiles.remove(gpxfile.getName());
          }
        }
      }
      Set<String> toDelete = new HashSet<String>();
      for (String name : gdriveFiles.keySet()) {
        if (currentAccount==null) {
          Log.d(TAG, " sync: aborted!");
          return false;
        }
        Log.d(TAG, "upload File ("+ name +") "+gdriveFiles.get(name));
        // The names left in the map exist only in Drive. They are downloaded into Tracks or
        // snapshots by extension, and download failures do not count as errors.
        if (name.matches(".+.gpx$")) {
          this.getFile(gdriveFiles.get(name), "application/gpx+xml", "Tracks"+java.io.File.separator+name);
        }
        if (name.matches(".+.png$")) {
          this.getFile(gdriveFiles.get(name), "image/png", "snapshots"+java.io.File.separator+name);
        }
      }

      // The flag is set only after a first-time merge with no upload error. Otherwise the next run
      // repeats the first-time branch.
      if (!synchronizedDone && nbError==0) {
        android.content.SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("synchronizedDone", true);
        editor.apply();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "synchronizeGDrive() Exception: "+e.getMessage());
      Log.d(TAG, "synchronizeGDrive() nbError: "+nbError);
      return false;
    }
    return true;
  }

  /**
   * Searches the app data space for a non-trashed folder named dirname. If none is found it
   * creates one; if exactly one is found it uses that; if more than one is found it throws. Every
   * failure returns null, so getHomeId does not cache it and retries.
   */
  private String searchOrcreateMyHome (String dirname) {
    try {
      String homeId =null;
      java.util.List<com.google.api.services.drive.model.File> folders = this.listFiles("name = '"+escapeQueryValue(dirname)+"' and visibility = 'limited' and trashed = false and mimeType = 'application/vnd.google-apps.folder' ");

      if (folders==null) {
        Log.d(TAG, "listFiles() dir is null (createMyHome is aborted)");
        return  homeId;
      } else {
        Log.d(TAG, "listFiles() dir.size() => " + folders.size());
        for (File f1 : folders) {
          Log.d(TAG, "listFiles() File (" + f1.getName() + " " + f1.getId() + " " + f1.isEmpty() + ")");
        }

        if (folders.size() == 0) {
          File newHome = this.createFolder(dirname);
          if (newHome == null ) {
            throw new Exception("Could not create directory '"+dirname+"'");
          } else {
            homeId = newHome.getId();
          }
        } else if (folders.size() == 1) {
          // tout va bien le répertoire existe
          homeId = folders.get(0).getId();

        } else {
          throw new Exception("More than one directory '"+dirname+"'");
        }

      }
      return homeId;
    } catch (Exception e) {
      Log.d(TAG, "searchOrcreateMyHome() Exception " + e.getMessage());
      return null;
    }
  }

  /**
   * The cleaning runs on the Drive thread. Its outcome is sent as onDriveCleaning, with status 1,
   * or status 0 and a message. A JSONException is swallowed.
   */
  public Task<String>  taskCleanGDrive() {
    TaskCompletionSource<String> result = new TaskCompletionSource<>();
    // The cleaning runs on the thread of the Drive tasks. signOut does not wait for it to finish.
    Runnable runnable = new Runnable() {
      public void run() {
        try {
          JSONObject res=new JSONObject();
          res.put("date", new Date().toString());
          if(_cleanGDrive()) {
            res.put("status", 1);
          } else {
            res.put("message","could not clean Gdrive");
            res.put("status", 0);
          }
          fireEvent("onDriveCleaning", res);
        } catch (JSONException e) {
        }
      }
    };

    mExceutor.execute(runnable);

    return result.getTask();
  }

  public Task<com.google.api.services.drive.model.FileList> taskApplyActionsInTodo() {

    TaskCompletionSource<com.google.api.services.drive.model.FileList> result = new TaskCompletionSource<>();
    Runnable runnable = new Runnable() {
      public void run() {
        try {
          JSONObject res=new JSONObject();
          res.put("date", new Date().toString());

          if (applyActionsInTodo()) {
            res.put("nbFilesInGoogleDrive", nbFilesInGoogleDrive);
            res.put("status", 1);
          } else {
            res.put("message","could not synchronize");
            res.put("status", 0);
          }
          fireEvent("onDriveUpdated", res);
        } catch (JSONException e) {
        }
      }
    };

    mExceutor.execute(runnable);

    return result.getTask();
  }


  public Task<com.google.api.services.drive.model.FileList> taskSynchronizeGDrive(Boolean removeLocalFiles) {
    TaskCompletionSource<com.google.api.services.drive.model.FileList> result = new TaskCompletionSource<>();
    // The Drive tasks run one after another on their own thread, so a todo line is applied once.
    // The outcome reaches JavaScript only through the fired event.
    Runnable runnable = new Runnable() {
      public void run() {
        try {
          JSONObject res = new JSONObject();
          res.put("date", new Date().toString());
          // The merge runs only when every pending action was applied, so a recorded delete or
          // push is never overtaken by the merge.
          if (applyActionsInTodo()) {
            if (_synchronizeGDrive(removeLocalFiles)) {
              res.put("nbFilesInGoogleDrive", nbFilesInGoogleDrive);
              res.put("status", 1);
            } else {
              res.put("status", 0);
              res.put("message", "Could not synchronized");
            }
          } else {
            res.put("message","could not deal last update");
            res.put("status", 0);
          }
          fireEvent("onDriveSynchronized", res);
        } catch (JSONException e) {
          Log.d(TAG, "taskSynchronizeGDrive() Exception:"+e.getMessage());
        }
      }
    };

    mExceutor.execute(runnable);

    return result.getTask();
  }

  /**
   * Takes the silent path only when the remembered account already holds the Drive scope;
   * currentAccount is set only there. Otherwise the interactive sign-in is started.
   */
  public void getGoogleAccount () {
    GoogleSignInAccount account_silent = GoogleSignIn.getLastSignedInAccount(this.context);
    if (account_silent!=null) {

      if (GoogleSignIn.hasPermissions(
        account_silent,
        new Scope(SCOPES)) ) {
        currentAccount = account_silent;
        this._getGoogleAccount(account_silent);
        } else {
        // need permissions
          this._getGoogleAccount(null);
      }
    } else {

      this._getGoogleAccount(null);
    }
  }
  /**
   * With an account, it stores a credential in the static field, builds the Drive client and fires
   * onAuthConnected with status 1 and profile fields. With null, it builds the sign-in client and
   * launches the sign-in activity; the answer arrives in onActivityResult.
   */
  private void _getGoogleAccount (GoogleSignInAccount account) {
    try {
      if (account!=null) { //already SIGNED

        Log.d(TAG, "signInResult SIGNED (2) ="+account.getEmail());
        Log.d(TAG, "signInResult getDisplayName ="+account.getDisplayName());
        Log.d(TAG, "signInResult getFamilyName ="+account.getFamilyName());
        Log.d(TAG, "signInResult getGivenName ="+account.getGivenName());
        Log.d(TAG, "signInResult hasIdToken ="+(account.getIdToken() != null));
        Log.d(TAG, "signInResult getId ="+account.getId());
        Log.d(TAG, "signInResult getPhotoUrl ="+account.getPhotoUrl());

      // Assigns the static credential shared by every instance, unlike handleSignInResult, which
      // uses a local variable.
      credential = GoogleAccountCredential.usingOAuth2(this.context, Collections.singleton(SCOPES));
      Log.d(TAG, "credential created");
      credential.setSelectedAccount(account.getAccount());
        Log.w(TAG, "credential.getSelectedAccountName() (2) = "+credential.getSelectedAccountName());
        createDriveService(credential);
        JSONObject res=new JSONObject();
        res.put("status", 1);
        res.put("email", account.getEmail());
        res.put("givenName", account.getGivenName());
        res.put("photoUrl", account.getPhotoUrl());
        fireEvent("onAuthConnected", res);
      } else {
        Log.d(TAG, "signInResult NULL NULL");

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestEmail()
          .requestScopes(new Scope(SCOPES))
          .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this.context, gso);


          this.requestAuthentication(null);

      }
    } catch (Exception e) {
      Log.e(TAG, "getGoogleAccount() Exception:"+e.getMessage());

    }
  }
  /**
   * Revokes the app's granted access for the client's account. It needs mGoogleSignInClient to be
   * built, and the completion is ignored.
   */
  private void revokeAccess() {
    mGoogleSignInClient.revokeAccess()
      .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
        }
      });
  }



  /**
   * Starts the sign-in activity with this plugin as the receiver, so the result is delivered to
   * onActivityResult under RC_SIGN_IN.
   */
  private void requestAuthentication (CallbackContext callbackContext) {
    Log.d(TAG, "requestAuthentication()");
    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
    this._cordova.startActivityForResult(this, signInIntent, RC_SIGN_IN);
    this._cordova.setActivityResultCallback(this);
    Log.d(TAG, "requestAuthentication sent");
  }
  /**
   * Builds a JavaScript call and runs it in the WebView on the UI thread, because callers on the
   * Drive thread must not touch the WebView. Example: "onDriveUpdated" with {"status":1} becomes
   * javascript:mapsPlugin.fireEvent('onDriveUpdated',{"status":1});. Nothing is sent if the
   * WebView or activity is null, and errors are swallowed.
   */
  private void fireEvent(String eventName, JSONObject values) {
    try {
      Log.d(TAG, "fireEvent(" + eventName + ") JSON <"+values.toString()+">");
      final String js = String.format("%s.fireEvent('%s',%s);", "mapsPlugin", eventName, values.toString());
      final org.apache.cordova.CordovaWebView weebView = this._webView;
      if(weebView!=null && this.activity!=null) {
        this.activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {


            weebView.loadUrl("javascript:" + js);
          }
        });
      }
    } catch (Exception e){
    }
  }

  /**
   * Handles only RC_SIGN_IN. OK passes the account on to handleSignInResult, a cancel goes through
   * the ignoreFirstCancel toggle, and any other result code is ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d(TAG, "onActivityResult()");
    try {
      Log.d(TAG, "onActivityResult requestCode="+requestCode+" resultCode="+resultCode);

      // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
          if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            if (resultCode == activity.RESULT_OK) {
              //something was selected
              this.ignoreFirstCancel = true;
              Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
              handleSignInResult(task);

            } else if (resultCode == activity.RESULT_CANCELED) {
              //nothing was selected
              try {
                if (this.ignoreFirstCancel==false) {
                  JSONObject res=new JSONObject();
                  res.put("status", 2);
                  res.put("message", "Requested activity has been cancelled");
                  fireEvent("onAuthConnected", res);
                  this.ignoreFirstCancel = true;
                } else {
                  this.ignoreFirstCancel = false;
                }
              } catch (JSONException e) {
              }
            }
          }
        } catch (Exception e) {
          Log.e(TAG, "onActivityResult Exception "+e.getMessage());
        }
  }

  /**
   * getResult throws ApiException when sign-in failed. On success, it sets currentAccount, builds
   * the Drive client from a local credential and fires onAuthConnected with status 1. On failure,
   * it clears currentAccount and fires onAuthConnected with a message (and code for an
   * ApiException) but no status key.
   */
  private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
      try {
        // Signed in successfully.
        GoogleSignInAccount account = completedTask.getResult(ApiException.class);


        Log.d(TAG, "signInResult SIGNED (1) ="+account.getEmail());
        Log.d(TAG, "signInResult getDisplayName ="+account.getDisplayName());
        Log.d(TAG, "signInResult getFamilyName ="+account.getFamilyName());
        Log.d(TAG, "signInResult getGivenName ="+account.getGivenName());
        Log.d(TAG, "signInResult hasIdToken ="+(account.getIdToken() != null));
        Log.d(TAG, "signInResult getId ="+account.getId());
        Log.d(TAG, "signInResult getPhotoUrl ="+account.getPhotoUrl());
        JSONObject res=new JSONObject();
        res.put("status", 1);
        res.put("email", account.getEmail());
        res.put("givenName", account.getGivenName());
        res.put("photoUrl", account.getPhotoUrl());
        currentAccount = account;
        Log.d(TAG, "signInResult: SUCCESS");
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this.activity, Collections.singleton(SCOPES));

        // The credential is bound to the account object chosen in the dialog, so Drive requests
        // run as that user.
        credential.setSelectedAccount(currentAccount.getAccount());
        Log.w(TAG, "credential.getSelectedAccountName() = "+credential.getSelectedAccountName());

        createDriveService(credential);
        fireEvent("onAuthConnected", res);


      } catch (com.google.android.gms.common.api.ApiException e) {
        // The ApiException status code indicates the detailed failure reason.
        // Please refer to the GoogleSignInStatusCodes class reference for more information.
        currentAccount = null;
        Log.e(TAG, e.getMessage());
        Log.w(TAG, "signInResult:FAILED SIGN code=" + e.getStatusCode());
        try {
          fireEvent("onAuthConnected", new JSONObject().put("message", e.getMessage()).put("code", e.getStatusCode()));
        } catch (JSONException e2) {
        }
        e.printStackTrace();
      } catch (Exception e) {
        currentAccount = null;
        Log.e(TAG, "signInResult:FAILED SIGN code=" + e.getMessage());
        try {
          fireEvent("onAuthConnected", new JSONObject().put("message", e.getMessage()));
        } catch (JSONException e2) {
        }
        e.printStackTrace();
      }
    }

}
