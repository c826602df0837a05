package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

import org.ini4j.Ini;

public class VOUpdater extends Activity {
	private static final Boolean debugPrint = true;
	private static int oemid;
	private static String baseDirName;

	private static String buttonPositivePrefixText;
	private static String buttonNegativePrefixText;

	public static TextProgressBar progbar;

	private static FirebaseAnalytics mFirebaseAnalytics;

	public static TextView statline;
	public static Button playbutton;
	public static TextView motd;
	private static String motdText = "";
	
	static String statlineText;

	private static Boolean showMOTDandButtons;

	static Boolean inVRMode;

	private String gl_extensions;
	private DownloadMediaFileTask dts;
	private int num_files_to_download;
	private ArrayList<String> dts_line;
	private long num_bytes_to_download;
	private long num_bytes_downloaded;

	/**
	 * Prepares the media directory and starts the manifest download, or tells the user storage is
	 * unavailable. In VR mode, errors go through NotifyError because alert dialogs are not used
	 * there.
	 */
	private void downloadMedia()
	{
		File mediadirs = new File(baseDirName);
		try
		{
			mediadirs.mkdir();
		}catch(Exception e)
		{
			Log.w("VOUpdater","downloadMedia - caught exception making dir! " + e);
		}
		// The directory is only tried once; the app directory has to exist before anything is
		// downloaded, and if it doesn't, the user is sent to the storage error path.
		boolean hasFiles = appDirExists(baseDirName);

		if(hasFiles)
		{
			(new File(baseDirName + "/drivers")).mkdir();
			statlineText = "Downloading manifest...";
			statline.setText("Downloading manifest...");
			if(inVRMode)
				setVRDescription(statlineText);
			// The manifest download runs asynchronously, and its completion leads into
			// downloadMediaGivenFileList.
			new DownloadFileListTask().execute();		
		} else {
			Log.i("VOUpdater","Showing unable to download media alert");
			if(inVRMode)
				NotifyError("Unable to write to storage.");
			else {
				final Activity act = this;
				makeAlertDialogBuilder()
					.setMessage("Unable to download media.\nPlease make sure you have the sdcard plugged in\nwith at least 400 MB of available space\nand that it is not write-protected.")
					.setPositiveButton(buttonPositivePrefixText+"OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					act.finish();
				}
				}).setCancelable(false).setOnKeyListener(new AlertDialog.OnKeyListener() {
		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        	if(debugPrint)
		        		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		            return false;
		        }
		        }).show();
			}	
		}
	}

	/**
	 * Reads the saved manifest, sets the byte and file totals, and starts a task on the first
	 * listed file. An empty or unreadable manifest is deleted and the update continues without it.
	 * The download state fields are reset first so that totals from an earlier pass don't carry
	 * over.
	 */
	private void downloadMediaGivenFileList(boolean checkOnly)
	{
		LineNumberReader dataStream = null;
		dts = null;
		dts_line = new ArrayList<String>();
		num_files_to_download = 0;
		try {
			dataStream = new LineNumberReader(new FileReader(baseDirName + "/manifest"));
			String dts_lineln = "";

			while((dts_lineln = dataStream.readLine()) != null){
				dts_line.add(dts_lineln);
			}
			if(!dts_line.isEmpty()) {
				// the first line normally holds the total byte count
				dts_lineln = dts_line.remove(0);
				try {
					// When the first line parses, it is consumed and the byte total drives
					// progress. When it fails, it goes back to the end of the list, so that first
					// file is downloaded last rather than first.
					num_bytes_to_download = Long.parseLong(dts_lineln);
				}catch (Exception e) {
					// no byte count: keep the line as a file name and use an estimate
					dts_line.add(dts_lineln);
					// The fallback total is larger when the GPU reports PVRTC support.
					// gl_extensions must be non-null here, or the NullPointerException falls
					// through to the outer catch, which deletes the manifest.
					num_bytes_to_download = 271840962;
					if(gl_extensions.contains("GL_IMG_texture_compression_pvrtc"))
						num_bytes_to_download = 355633858;
				}
				num_bytes_downloaded = 0;

				// The file count is taken before the first name is removed, so the "(n/total)"
				// status starts at 1/total. A manifest holding only a byte count leaves the list
				// empty and throws here, which deletes the manifest through the outer catch.
				num_files_to_download = dts_line.size();
				dts_lineln = dts_line.remove(0);
				// Both modes run the same task on the first file. checkOnly makes the task compare
				// files instead of downloading them, and only the status text differs.
				if(checkOnly) {
					dts = new DownloadMediaFileTask();
					dts.checkOnly = true;
					statlineText = "Checking for new assets...";
				}else {
					dts = new DownloadMediaFileTask();
					statlineText = "Downloading assets (" + (num_files_to_download - dts_line.size()) + "/" + num_files_to_download + ")...";
				}
				// The on-screen status shows "Negotiating connection..." while statlineText, which
				// the VR view uses, already holds the final check or download wording.
				statline.setText("Negotiating connection...");
				if(inVRMode)
					setVRDescription(statlineText);
				Log.i("VOUpdater", "Negotiating connection...");
				if (mFirebaseAnalytics != null) {
					mFirebaseAnalytics.logEvent("updater_download_list", null);
				}
				// Only the first file is handed to the task; the rest stay in dts_line for later
				// use.
				dts.execute(dts_lineln);
			}else {
				// An empty manifest is removed so the next run fetches it again, and the update
				// goes ahead with the inverse of checkOnly.
				dts = null;
				new File(baseDirName + "/manifest").delete();
				updateGivenSDCard(checkOnly?false:true);
			}
		}catch (Exception e0) {
			dts = null;
			new File(baseDirName + "/manifest").delete();
			updateGivenSDCard(checkOnly?false:true);
		} finally {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * All failure dialogs are non-cancelable and their key listeners return false, so key events
	 * still get default handling. The user has to press a button to leave the dialog.
	 */
	private AlertDialog makeFailedHTTPdownloadDialog() {
		AlertDialog.Builder updateFailed = makeAlertDialogBuilder();

		AlertDialog downloadFailureAlert = updateFailed.setTitle("Vendetta Online Download Failure")
		.setMessage("Vendetta Online initial game download timeout.\n\n" +
				"\tYour download has timed out while attempting to retrieve the game data files. " +
				"This can happen for a number of reasons, including a temporary network outage somewhere in the world, " +
				"or the connection being blocked by your current firewall or internet provider.\n\n" +		
				"\tWe recommend testing the internet connection on this device using a web browser, " +
				"then re-run Vendetta Online to try the connection again.\n\n" +
				"\tIf all else fails, contact your network administrator, or try a different internet connection or wifi access point.")
		.setCancelable(false)
		.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				progbar.setIndeterminate(false);
				progbar.setProgress(100);
				if(inVRMode)
					setVRPercent(1.0f);
				motdText = "Download failed.";
				statlineText = "Download failed.";
				statline.setText(statlineText);
				if(inVRMode)
					setVRDescription(statlineText);
				// When the MOTD and buttons are hidden, the updater has nothing left to show, so
				// it quits instead of just updating the text.
				if(showMOTDandButtons)
					motd.setText(motdText);
				else
					quit();
			}
		}).create();
		return downloadFailureAlert;
	}

	private AlertDialog makeFailedUpdaterDialog() {
		AlertDialog.Builder updateFailed = makeAlertDialogBuilder();
		String updateAlertMessage = "Unable to connect to the Vendetta Online Update Server\n\n"+
						"\tGame Updates are needed to play, to be sure your version is correct and " +
						"current with the latest changes and improvements.\n\n" +
						"\tThis connection failure could happen for several reasons, such as " +
						"a temporary outage somewhere on the internet. We recommend pressing \"No\" to exit the app " +
						"and then re-running it again.\n\n" +
						"\tIf this message continues to appear, a restrictive firewall may be blocking your connection " +
						"(to TCP port 21024). You may try contacting your network administrator to permit the connection, " +
						"or attempt to use a different internet connection.\n\n" +
						"\tMost \"home\" firewalls will allow the game to connect, without requiring any changes or customization. " +
						"However, some university and corporate \"office\" networks will block all unfamiliar traffic, including games.\n" +
						"\nDo you want to enter the Offline Training Simulator?";
		// For oemid 24, the message drops the Offline Training Simulator offer, and the dialog
		// below only shows a single OK button.
		if(oemid == 24)
			updateAlertMessage = "Unable to connect to the Vendetta Online Update Server\n\n"+
						"\tGame Updates are needed to play, to be sure your version is correct and " +
						"current with the latest changes and improvements.\n\n" +
						"\tThis connection failure could happen for several reasons, such as " +
						"a temporary outage somewhere on the internet. We recommend pressing \"OK\" to exit the app " +
						"and then re-running it again.\n\n" +
						"\tIf this message continues to appear, a restrictive firewall may be blocking your connection " +
						"(to TCP port 21024). You may try contacting your network administrator to permit the connection, " +
						"or attempt to use a different internet connection.\n\n" +
						"\tMost \"home\" firewalls will allow the game to connect, without requiring any changes or customization. " +
						"However, some university and corporate \"office\" networks will block all unfamiliar traffic, including games.";

		updateFailed.setTitle("Vendetta Online Update Failure")
		.setMessage(updateAlertMessage)
		.setCancelable(false)
		.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		});
		if(oemid == 24)
			updateFailed.setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					progbar.setIndeterminate(false);
					progbar.setProgress(100);
					if(inVRMode)
						setVRPercent(1.0f);
					motdText = "Download failed.";
					statlineText = "Download failed.";
					statline.setText(statlineText);
					if(inVRMode)
						setVRDescription(statlineText);
					if(showMOTDandButtons)
						motd.setText(motdText);
					else
						quit();
				}
			});
		else
			updateFailed.setPositiveButton(buttonPositivePrefixText + "Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Choosing "Yes" skips the failure state and starts the offline training
					// simulator, with runDemoLoop set to true.
					runDemoTutorialGame(false, true, false);
				}
			}).setNegativeButton(buttonNegativePrefixText + "No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					progbar.setIndeterminate(false);
					progbar.setProgress(100);
					if(inVRMode)
						setVRPercent(1.0f);
					motdText = "Download failed.";
					statlineText = "Download failed.";
					statline.setText(statlineText);
					if(inVRMode)
						setVRDescription(statlineText);
					if(showMOTDandButtons)
						motd.setText(motdText);
					else
						quit();
				}
			});

		return updateFailed.create();
	}

	private AlertDialog makeTimedoutUpdaterDialog() {
		AlertDialog.Builder updateFailed = makeAlertDialogBuilder();

		AlertDialog updateFailureAlert = updateFailed.setTitle("Vendetta Online Update Timed Out")
		.setMessage("Vendetta Online Update Server connection lost.\n\n"+
				"\tYour connection to the game Update Server has failed, possibly due to a temporary " +
				"loss of connectivity (wifi dropout, internet problem, etc). Please press \"OK\" to exit, then " +
				"re-run to try connecting again.\n\n" +
				"\tIf you continue to have problems, try using a different internet connection, " +
				"or contact your network administrator for assistance.")
		.setCancelable(false)
		.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				statlineText = "Download timed out.";
				statline.setText(statlineText);
				if(inVRMode)
					setVRDescription(statlineText);
				// A timeout leaves the progress bar as it was and only updates the status text. It
				// quits when no MOTD and buttons are shown.
				if(!showMOTDandButtons)
					quit();
				}
		}).create();
		return updateFailureAlert;
	}

	private AlertDialog makeInterruptedDownloadDialog() {
		AlertDialog.Builder builder = makeAlertDialogBuilder();
		AlertDialog downloadAlert = builder.setMessage("Initial downloading of game files was interrupted.  " +
						"If you choose 'Continue', as much as 350 Megabytes will be downloaded.  " +
						"It is recommended that your device be plugged in and connected to the internet via WiFi (802.11) or ethernet.")
				.setCancelable(false)
				.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Continuing reuses the manifest already saved on storage instead of downloading
				// it again.
				downloadMediaGivenFileList(false);
			}
		}).setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					VOUpdater.this.quit();
				}
		}).create();
		return downloadAlert;
	}

	/**
	 * Either answer saves the tvMode setting to config.ini before the game is launched, so the
	 * choice is written before runDemoTutorialGame reads the config.
	 */
	private AlertDialog makeTVModeDialog(final Boolean runDemo, final Boolean runDemoLoop, final Boolean useJoystick) {
		AlertDialog.Builder builder = makeAlertDialogBuilder();

		AlertDialog alert = builder.setMessage("\tVendetta Online has detected that this device may be connected to a TV. " +
						"If you intend to play Vendetta Online through a television, using a separate " +
						"game controller, please select the optimized \"TV Mode\" below.\n\tThis will disable touch-screen functionality, and requires a game controller or other input device.")
				.setCancelable(false)
				.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "YES, use TV Mode", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setTVMode(baseDirName + "/config.ini", 1);
				runDemoTutorialGame(runDemo, runDemoLoop, useJoystick);
			}
		}).setNegativeButton(buttonNegativePrefixText + "NO, use Android defaults", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setTVMode(baseDirName + "/config.ini", 0);
					runDemoTutorialGame(runDemo, runDemoLoop, useJoystick);
				}
		}).create();
		return alert;
	}

	/**
	 * Reads the existing ini if it is present, so other keys are kept, then sets Vendetta.tvMode
	 * and writes the file back. I/O errors are only logged, which leaves the file unchanged.
	 */
	public static void setTVMode(String filename, Integer mode) {
		File inifile = new File(filename);
		try {
		Ini ini = null;
		if(inifile.isFile()) {
			ini = new Ini(new FileReader(inifile));
		} else {
			ini = new Ini();
		}
		
		ini.put("Vendetta", "tvMode", mode);
		
		ini.store(inifile);
		} catch (FileNotFoundException e) {
			Log.w("VOUpdater","File not found! "+e);
		} catch (IOException e) {
			Log.w("VOUpdater","IOException! "+e);
		}
	}

	/**
	 * Returns -1 when the file is missing, unreadable, or has no tvMode key. A value that isn't a
	 * number throws NumberFormatException, which is not caught here.
	 */
	public static int getTVMode(String filename) {
		int mode = -1;
		try {
		File inifile = new File(filename);
		Ini ini = new Ini(new FileReader(inifile));
		String modeStr = ini.get("Vendetta", "tvMode");
		if(modeStr != null)
			mode = Integer.parseInt(modeStr);
		} catch (FileNotFoundException e) {
			Log.w("VOUpdater","File not found! "+e);
		} catch (IOException e) {
			Log.w("VOUpdater","IOException! "+e);
		}
		return mode;
	}

	/**
	 * Works the same way as setTVMode but writes the formfactor key. Other keys already in the
	 * file are kept.
	 */
	public static void setFormFactorMode(String filename, Integer formfactor) {
		File inifile = new File(filename);
		try {
		Ini ini = null;
		if(inifile.isFile()) {
			ini = new Ini(new FileReader(inifile));
		} else {
			ini = new Ini();
		}
		
		ini.put("Vendetta", "formfactor", formfactor);
		
		ini.store(inifile);
		} catch (FileNotFoundException e) {
			Log.w("VOUpdater","File not found! "+e);
		} catch (IOException e) {
			Log.w("VOUpdater","IOException! "+e);
		}
	}

	private AlertDialog makeDownloadDialog() {
		AlertDialog.Builder builder = makeAlertDialogBuilder();

		AlertDialog downloadAlert = builder.setMessage("Approximately " +
				300 + 
						" Megabytes must be downloaded for installation.  " +
						"It is recommended that your device be plugged in and connected to the internet via WiFi (802.11) or ethernet.")
				.setCancelable(false)
				.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "Download and Install", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Accepting the download prompt is the only place in this file that starts the
				// first-time media download.
				downloadMedia();
			}
		}).setNegativeButton(buttonNegativePrefixText+"Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					VOUpdater.this.quit();
				}
		}).create();
		return downloadAlert;
	}

	private AlertDialog makeRunDemoDialog() {
		AlertDialog.Builder builder = makeAlertDialogBuilder();

		AlertDialog runDialog = builder.setMessage("Vendetta Online is now installed!  Would you like to run the Tutorial?")
				.setCancelable(false)
		.setOnKeyListener(new AlertDialog.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if(debugPrint)
		    		Log.i("VOUpdater","onKey: " + keyCode + ", " + event);
		        return false;
		    }
		})
		.setPositiveButton(buttonPositivePrefixText + "Run Tutorial", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					runDemoTutorialGame(false, true, false);
			}
		}).setNegativeButton(buttonNegativePrefixText+"No thanks.", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					// Declining the tutorial leaves the updater open and moves focus to the play
					// button.
					playbutton.requestFocus();
				}
		}).create();
		return runDialog;
	}

}
