package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class VOUpdater extends Activity {

    private static final Boolean debugPrint = true;

    public static TextProgressBar progbar;
    public static CustomTextView statline2;

    static String statlineText;


    private static String baseDirName;

    private static Boolean showMOTDandButtons;


    /** updater status */
    public static Boolean cancel;

    static Boolean inVRMode;
    public static Boolean firstInstall;


    /** for the prompt to insert an SD card */
    private static AlertDialog sdcardD;
    /** for the prompt about a missing or incomplete app folder */
    private static AlertDialog appdirD;

    private static Boolean useOBB;

    private Handler mHandler = new Handler();

    private static String buttonPositivePrefixText;
    private static String buttonNegativePrefixText;
    private static String buttonNeutralPrefixText;
    private String APKInstallText;

    // warn once changing the setting or installing the new APK has failed twice
    private void failureAlerts() {
        if (inVRMode) {
            return;
        }

        if (!canInstallNonMarketApps()) {
            if (failures("apk_change_setting") == 2) {
                AlertDialog.Builder builder = makeAlertDialogBuilder();
                builder.setMessage("Installation from 'Unknown Sources' still appears to be disallowed.  The game will attempt to continue.  If you encounter difficulties, please seek help at our web site (https://www.game-support.example).")
                        .setCancelable(false)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (debugPrint) {
                                    Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                                }
                                return false;
                            }
                        })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        incrementFailureCounter("apk_change_setting");
                    }
                });

                AlertDialog alert11 = builder.create();
                Log.i("VOUpdater", "Showing 'unknown sources' alert");
                alert11.show();
            }
        }

        if (!newAPKAvailable()) {
            return;
        }

        if (failures("apk_install") == 2) {
            AlertDialog.Builder builder = makeAlertDialogBuilder();
            builder.setMessage("Installation of the game launcher update failed twice in a row.  The game will attempt to continue.  If you encounter difficulties, please seek help at our web site (https://www.game-support.example).")
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (debugPrint) {
                                Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                            }
                            return false;
                        }
                    })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    incrementFailureCounter("apk_install");
                }
            });

            AlertDialog alert11 = builder.create();
            Log.i("VOUpdater", "Showing apk_install failure alert");
            alert11.show();
        }
    }

    private void installAPK() {
        if (inVRMode) {
            return;
        }

        if (!canInstallNonMarketApps()) { // try to enable installation manually
            AlertDialog.Builder builder = makeAlertDialogBuilder();
            builder.setMessage(APKInstallText)
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (debugPrint) {
                                Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                            }
                            return false;
                        }
                    })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    recordIntentionTo("apk_change_setting");
                    quit();
                }
            });

            AlertDialog alert11 = builder.create();
            Log.i("VOUpdater", "Showing 'unknown sources' alert 2");
            alert11.show();

            return;
        } // we're allowed to install it automatically, so...

        final Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + baseDirName + "/VendettaOnline-debug.apk"), "application/vnd.android.package-archive");

        AlertDialog.Builder builder = makeAlertDialogBuilder();
        builder.setMessage("There is an update to the Android core of the game or updater.  It requires that you authorize 'reinstallation' but none of your data or settings will be lost.  Click 'OK' to begin.")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                recordIntentionTo("apk_install");
                Log.d("VOUpdater", "starting activity " + intent);
                Log.d("VOUpdater", Arrays.toString(Thread.currentThread().getStackTrace()));
                startActivity(intent);
                quit();
            }
        });

        AlertDialog alert11 = builder.create();
        Log.i("VOUpdater", "Showing apk update alert");
        alert11.show();
    }


    private void horribleError(String errormsg, String details) {
        if (inVRMode) {
            NotifyError(errormsg);
            return;
        }

        AlertDialog.Builder builder = makeAlertDialogBuilder();
        builder.setMessage(errormsg)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                quit();
            }
        });

        AlertDialog alert11 = builder.create();
        Log.i("VOUpdater", "Showing horribleError");
        if (details != null) {
            sendErrorLog("updatererror", "Error/10 Showing horribleError: "+errormsg+"\n"+details);
        }
        alert11.show();
    }

    // Tell the user to update the game from Google Play
    private void sendToMarket() {
        if (inVRMode) {
            return;
        }

        AlertDialog.Builder builder = makeAlertDialogBuilder();
        builder.setMessage("There is an update to the Android core of the game or updater.  It requires that you install the latest version from the Google Play Store.  You must go to Google Play and update Vendetta Online.")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                allowPlay();
            }
        });

        AlertDialog alert11 = builder.create();

        try {
            if (!isFinishing()) {
                Log.i("VOUpdater", "Showing gotogoogleplay");
                alert11.show();
            }
        } catch (Exception ex) {}
    }
    // Tell the user to update the game from the Amazon Appstore
    private void sendToAmazonAppstore() {
        if (inVRMode) {
            return;
        }

        AlertDialog.Builder builder = makeAlertDialogBuilder();
        builder.setMessage("There is an update to the Android core of the game or updater.  It requires that you install the latest version from the Amazon Appstore.  You must go to the Amazon Appstore and update Vendetta Online.")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                allowPlay();
            }
        });

        AlertDialog alert11 = builder.create();

        try {
            if (!isFinishing()) {
                Log.i("VOUpdater", "Showing gotoamazonappstore");
                alert11.show();
            }
        } catch (Exception ex) {}
    }


    private void quit() {
        cancel = true;

        try {
            ShutdownUpdateClient();
        } catch (UnsatisfiedLinkError e) {
            Log.w("VOUpdater", "UnsatisfiedLinkError when calling ShutdownUpdateClient()");
        }

        finish(); // close the updater
        System.exit(0); // kill the whole application in order to stop any threads
        statlineText = null;
    }

    // shows the dialog again from its builder
    private void bounce(AlertDialog.Builder builder) {
        AlertDialog alert11 = builder.create();
        Log.i("VOUpdater", "Showing bounce alert");
        alert11.show();
    }

    private AlertDialog makeSDCardDialog() {
        AlertDialog.Builder builder = makeAlertDialogBuilder();
        builder.setMessage("Please insert an SD Card.")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (sdCardExists()) {
                    if (appDirExists(baseDirName)) {
                        dialog.dismiss();
                        updateGivenSDCard(true);
                    } else {
                        showAppDirDialog();
                    }
                } else {
                    bounce(builder);
                }
            }
        })
                .setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        quit();
                    }
                });

        return builder.create();
    }

    private AlertDialog makeAppDirDialog() {
        AlertDialog.Builder builder = makeAlertDialogBuilder();

        builder.setMessage("An SD Card is detected, but it does not contain a folder named 'VendettaOnline' or that folder is missing an important file.")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "Try again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (appDirExists(baseDirName)) {
                    dialog.dismiss();
                    updateGivenSDCard(true);
                } else {
                    if (sdCardExists()) {
                        bounce(builder);
                    } else {
                        if (debugPrint) Log.i("VOUpdater", "Showing sdcardD");
                        sdcardD.show();
                    }
                }
            }
        })
                .setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        quit();
                    }
                })
                .setNeutralButton(buttonNeutralPrefixText + "Reinstall", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (sdCardExists()) {
                            warnAboutDownload();
                        } else {
                            if (debugPrint) Log.i("VOUpdater", "Showing sdcardD");
                            sdcardD.show();
                        }
                    }
                });

        return builder.create();
    }

    private AlertDialog makeAppDirErrorDialog() {
        AlertDialog.Builder builder = makeAlertDialogBuilder();

        builder.setMessage("Important files were not found. Do you want to try to update again?")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (debugPrint) {
                            Log.i("VOUpdater", "onKey: " + keyCode + ", " + event);
                        }
                        return false;
                    }
                })                       .setPositiveButton(buttonPositivePrefixText + "Yes, update again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dontSleep();
                if (appDirExists(baseDirName)) {
                    dialog.dismiss();
                    updateGivenSDCard(true);
                } else {
                    if (sdCardExists()) {
                        bounce(builder);
                    } else {
                        if (debugPrint) Log.i("VOUpdater", "Showing sdcardD");
                        sdcardD.show();
                    }
                }
            }
        })
                .setNegativeButton(buttonNegativePrefixText + "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!showMOTDandButtons) {
                            quit();
                        }
                    }
                })
                .setNeutralButton(buttonNeutralPrefixText + "Reinstall", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dontSleep();
                        if (sdCardExists()) {
                            warnAboutDownload();
                        } else {
                            if (debugPrint) Log.i("VOUpdater", "Showing sdcardD");
                            sdcardD.show();
                        }
                    }
                });

        return builder.create();
    }

    private boolean sdCardExists() {

        final File baseDir = VOUtils.getBaseDir(this);

        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other
            // states, but all we need to know is we can neither read
            // nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable && baseDir.canWrite();
    }

    public static boolean appDirExists(String dirname) {
        final File appDir = new File(dirname);
        if (appDir.isDirectory()) {
            if (debugPrint) Log.i("VOUpdater", "appDirExists returning TRUE");
            return true;
        }
        if (debugPrint) Log.i("VOUpdater", "appDirExists returning FALSE");
        return false;
    }

    public static boolean DoAppMediaFilesExist(String dirname) {
        final File media10File = new File(dirname+"/media10.rlb");
        final File media11File = new File(dirname+"/media11.rlb");
        final File media12File = new File(dirname+"/media12.rlb");
        final File media13File = new File(dirname+"/media13.rlb");
        final File media14File = new File(dirname+"/media14.rlb");
        final File media15File = new File(dirname+"/media15.rlb");
        final File mediaFile = new File(dirname+"/media.rlb");
        final File media3File = new File(dirname+"/demos.rlb");

        return
                appDirExists(dirname)
                &&
                        (mediaFile.isFile() ||
                                (media10File.isFile() &&
                                        media11File.isFile() &&
                                        media12File.isFile() &&
                                        media13File.isFile() &&
                                        media14File.isFile() &&
                                        media15File.isFile())

                        )
                &&
                media3File.isFile();
    }

    public static boolean appMediaFilesExist(String dirname) {
        Boolean res;

        if (!useOBB) {
            res = DoAppMediaFilesExist(dirname);
        } else {
            // OBB mode: media are assumed to be present
            res = true;
        }

        if (debugPrint) Log.i("VOUpdater", "appMediaFilesExist returning "+res);
        return res;
    }

    private void showAppDirDialog() {
        if (firstInstall) {
            Log.i("VOUpdater", "showAppDirDialog: first install, wanting to download files via web");
            if (showMOTDandButtons) {
                warnAboutDownload();
            } else {
                downloadMedia();
            }
        } else {
            if (showMOTDandButtons) {
                if (appdirD == null) appdirD = makeAppDirDialog();
                if (!isFinishing()) {
                    Log.i("VOUpdater", "Showing appdirD");
                    appdirD.show();
                }
            } else {
                updateGivenSDCard(true);
            }
        }
    }


    final void updateGivenSDCard(boolean updateandgetnewmedia) {

        if (debugPrint) Log.i("VOUpdater", "updateGivenSDCard");
        VOUtils.makeOemIniFile(this);
        // Prevent Androids Media Scanner from looking through our folder.
        try {
            new File(VOUtils.getBaseDir(this).getAbsolutePath() + "/.nomedia").createNewFile();
        } catch (IOException ex) {
            Log.w("VOUpdater", "IOException! " + ex + " trying to create .nomedia file.");
        }

        //tell games that they're not running a demo.
        SharedPreferences dispatchPrefs = VOUpdater.this.getSharedPreferences("VODispatcher", 0);
        SharedPreferences.Editor editor = dispatchPrefs.edit();
        editor.putBoolean("startDemo", false);
        editor.apply();
        File testFile = new File(baseDirName+"/media.rlb");
        if (!updateandgetnewmedia) { // delete extraneous media
            final File media10File = new File(baseDirName + "/media10.rlb");
            final File media11File = new File(baseDirName + "/media11.rlb");
            final File media12File = new File(baseDirName + "/media12.rlb");
            final File media13File = new File(baseDirName + "/media13.rlb");
            final File media14File = new File(baseDirName + "/media14.rlb");
            final File media15File = new File(baseDirName + "/media15.rlb");

            if (testFile.isFile() &&
                    media10File.isFile() &&
                    media11File.isFile() &&
                    media12File.isFile() &&
                    media13File.isFile() &&
                    media14File.isFile() &&
                    media15File.isFile()) {
                File oldFile3 = new File(baseDirName + "/media3.rlb");
                if (debugPrint) Log.i("VOUpdater", "Deleting old assets.");
                testFile.delete();
                oldFile3.delete();
            }
            if (debugPrint) Log.i("VOUpdater", "not checking for new assets.");
            updatedUpdater();
        } else {
            if (debugPrint)
                Log.i("VOUpdater", "Checking for new assets...");

            if (testFile.isFile()) {
                if (debugPrint) Log.i("VOUpdater", "media.rlb exists. download manifest");
                new DownloadFileListTask() {
                    protected void onPostExecute(Boolean result) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progbar.setIndeterminate(false);
                                progbar.setProgress(100);
                                if (inVRMode) {
                                    setVRPercent(1f);
                                }
                            }
                        });
                        statline2.SetText("");
                        if (inVRMode) {
                            setVRDescription2("");
                        }

                        if (result) {
                            Log.d("VOUpdater","Downloaded manifest file!");
                            downloadMediaGivenFileList(true); // let's get those assets...
                        } else {
                            Log.d("VOUpdater","Failed to download manifest file!");
                            updateGivenSDCard(false); // don't download assets
                        }
                    }
                }.execute();
            } else {
                if (debugPrint) Log.i("VOUpdater", "no media.rlb");
                updatedUpdater();
            }
        }

    }


}
