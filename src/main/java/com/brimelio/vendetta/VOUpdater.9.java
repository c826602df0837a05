package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VOUpdater extends Activity {

    private static final Boolean debugPrint = true;
    private static Boolean showMOTDandButtons;
    private static String motdText = "";

    public static Boolean cancel;

    private static AlertDialog failedUpdaterD;
    private static AlertDialog timedoutUpdaterD;

    static String statlineText;

    private static String baseDirName;

    private static String dirData;

    private static PowerManager.WakeLock wl;
    private static WifiManager.WifiLock wfl;

    private static Timer connectionprogresstimer;

    public static TextView statline;
    public static CustomTextView statline2;
    static Integer progbarPercent;
    public static TextProgressBar progbar;
    public static TextView motd;

    public static Button demobutton;
    public static Button tutorialbutton;

    public static Boolean updateUpdater;

    static Boolean inVRMode;
    private static Integer vr_impl;

    public static Boolean updateOngoing;
    public static Boolean gameUpdateStarted;

    private String gl_extensions;

    private Boolean _dontSleep;
    private Boolean __runDemo;
    private Boolean __runDemoLoop;
    private Boolean __useJoystick;

    public static boolean mIsRunning = false;

    private Handler mHandler = new Handler();

    private class UpdateTask extends AsyncTask<Void, String, Void> {

        private Void result;
        private String[] words = new String[2];

        @Override
        protected Void doInBackground(Void... args) {
            if (debugPrint) {
                Log.i("VOUpdater", "UpdateTask::doInBackground");
            }

            try {
                VOUpdater.this.InitUpdateClient2(baseDirName);
            } catch (UnsatisfiedLinkError e) {
                Log.w("VOUpdater", "UnsatisfiedLinkError when attempting to call InitUpdateClient2");
                e.printStackTrace();
                String errMsg = "Error/9 UnsatisfiedLinkError when attempting to call InitUpdateClient2: " + e;
                VOUpdater.this.sendErrorLog("updatererror", errMsg);
                VOUpdater.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!VOUpdater.this.isFinishing()) {
                                VOUpdater.this.horribleError("Corrupt installation. Please reinstall.", null);
                            }
                        } catch (Exception e) {
                            Log.e("VOUpdater", "Exception: " + e);
                        }
                    }
                });
                return result;
            }

            progbarPercent = 0;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    progbar.setIndeterminate(false);
                }
            });

            if (connectionprogresstimer != null) {
                connectionprogresstimer.cancel();
                connectionprogresstimer.purge();
            }

            // Advance the progress bar slowly until the server reports real progress
            connectionprogresstimer = new Timer();
            connectionprogresstimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progbar.setProgress(progbarPercent);
                            if (inVRMode) {
                                VOUpdater.setVRPercent(progbarPercent / 100.0f);
                            }
                        }});
                    progbarPercent++;
                }
            }
                    ,0,250);

            if (updateUpdater) {
                if (debugPrint) {
                    Log.i("VOUpdater", "UpdateTask::doInBackground updateUpdater == true");
                }
                VOUpdater.this.EstablishUpdateClientUpdater();
            } else {
                Boolean useASTC = false;
                Boolean useETC1 = false;
                File __f = new File(baseDirName + "/media.rlb");
                File __f10 = new File(baseDirName + "/media10.rlb");
                File __f8 = new File(baseDirName + "/media8.rlb");
                if ((!__f.isFile() && __f10.isFile()) || (!inVRMode && (__f.isFile() || !__f8.isFile()))) {
                    useETC1 = true;
                } else {
                    useASTC = true;
                }
                if (debugPrint) {
                    Log.i("VOUpdater", "UpdateTask::doInBackground updateUpdater == false, useETC1:" + useETC1 + ", useASTC:" + useASTC);
                }
                try {
                    if (useETC1) {
                        if (inVRMode) {
                            if (vr_impl == 1) {
                                VOUpdater.this.EstablishUpdateClientGameGeneric("-gearvrv8+etc1_LZ4HC+parts_LZ4HC");
                            }
                            else if (vr_impl == 2) {
                                VOUpdater.this.EstablishUpdateClientGameGeneric("-googlevr+etc1_LZ4HC+parts_LZ4HC");
                            }
                        } else {
                            VOUpdater.this.EstablishUpdateClientGameGeneric("+etc1+parts");
                        }
                    } else if (useASTC) {
                        if (inVRMode) {
                            if (vr_impl == 1) {
                                VOUpdater.this.EstablishUpdateClientGameGeneric("-gearvrv8+astc+parts_LZ4HC");
                            }
                            else if (vr_impl == 2) {
                                VOUpdater.this.EstablishUpdateClientGameGeneric("-googlevr+astc+parts_LZ4HC");
                            }
                        } else {
                            VOUpdater.this.EstablishUpdateClientGameGeneric("+astc+parts");
                        }
                    } else if (gl_extensions.contains("GL_IMG_texture_compression_pvrtc")) {
                        VOUpdater.this.EstablishUpdateClientGameGeneric("pvr");
                    } else {
                        VOUpdater.this.EstablishUpdateClientGame();
                    }
                } catch (UnsatisfiedLinkError e) {
                    VOUpdater.this.EstablishUpdateClientGame();
                }
            }

            if (debugPrint) {
                Log.i("VOUpdater", "UpdateTask::doInBackground establish done");
            }

            VOUpdater.this.NetworkLoop();

            if (debugPrint) {
                Log.i("VOUpdater", "doInBackground networkpoll done");
            }

            if (connectionprogresstimer != null) {
                connectionprogresstimer.cancel();
                connectionprogresstimer.purge();
            }
            connectionprogresstimer = null;

            return result;
        }

        @Override
        protected void onProgressUpdate(String... progStr) {
            Boolean wasTimeOut = false;
            for (int i = 0; i < progStr.length; i++)
            {
                words = progStr[i].split(":", 2);
                if (words[0].equals("progmsg")) {
                    statline2.SetText(words[1]);
                    if (inVRMode) {
                        VOUpdater.setVRDescription2(words[1]);
                    }
                } else if (words[0].equals("prog")) {
                    if (connectionprogresstimer != null) {
                        connectionprogresstimer.cancel();
                        connectionprogresstimer.purge();
                        connectionprogresstimer = null;
                    }
                    progbarPercent = Integer.parseInt(words[1]);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progbar.setIndeterminate(false);
                            progbar.setProgress(progbarPercent);
                            if (inVRMode) {
                                VOUpdater.setVRPercent(progbarPercent / 100.0f);
                            }
                        }
                    });
                } else if (showMOTDandButtons && words[0].equals("motd")) {
                  motdText = words[1];

                  if (motdText == null) {
                    motdText = "";
                  }
                  motd.setText(motdText);
              } else if (words[0].equals("status"))
              {
                  statlineText = words[1];

                  if (statlineText.equals("Connection failed") || statlineText.equals("Connection timed out"))
                  {
                      updateOngoing = false;
                      gameUpdateStarted = false;
                      String errMsg = "Error/8 updater connection failed: " + statlineText;
                      VOUpdater.this.sendErrorLog("updatererror",errMsg);
                      wasTimeOut = statlineText.equals("Connection timed out");
                      try {
                          if (wasTimeOut)
                          {
                              if (!isFinishing()) {
                                  Log.i("VOUpdater", "Showing timedoutUpdaterD");
                                  if (inVRMode) {
                                    VOUpdater.this.NotifyError("Connection timed out");
                                    statlineText = "Connection timed out, starting in offline mode.";
                                  } else {
                                    timedoutUpdaterD.show();
                                  }
                              }
                          } else if (!isFinishing()) {
                              Log.i("VOUpdater", "Showing failedUpdaterD");
                              if (inVRMode) {
                                VOUpdater.this.NotifyError("Connection failed");
                                statlineText = "Connection failed, starting in offline mode.";
                              } else {
                                failedUpdaterD.show();
                              }
                          }
                      } catch (Exception e) {}

                      ShutdownUpdateClient();
                  }

                  if (statlineText == null) {
                    statlineText = "";
                  }
                  statline.setText(statlineText);
                  if (inVRMode) {
                    mHandler.post(new Runnable() {
                      @Override
                      public void run() {
                        VOUpdater.setVRDescription(statlineText);
                      }
                    });
                  }
              }
            }
        }

        protected void onPostExecute(Void result)
        {
            if (debugPrint) {
                Log.i("VOUpdater", "UpdateTask:onPostExecute result = " + result);
            }

            if (updateOngoing || !mIsRunning) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progbar.setIndeterminate(false);
                        progbar.setProgress(100);
                        if (inVRMode) {
                            VOUpdater.setVRPercent(1.0f);
                        }
                    }
                });

                statline2.SetText("");
                if (inVRMode) {
                    VOUpdater.setVRDescription2("");
                }

                if (updateUpdater) {
                    VOUpdater.this.CloseWGAFUPD();

                    VOUtils.copyFile(baseDirName + "/drivers/libwgafupd.so", dirData + "/libwgafupd.so");

                    VOUpdater.this.ReloadWGAFUPD();

                    VOUpdater.this.updatedUpdater();
                } else {
                    VOUpdater.this.CloseWGAFUPD();

                    VOUtils.copyFile(baseDirName + "/drivers/libwgafupd.so", dirData + "/libwgafupd.so");

                    VOUpdater.this.ReloadWGAFUPD();

                    VOUtils.copyFile(baseDirName + "/drivers/libvendettanative.so", dirData + "/libvendettanative.so");

                    VOUtils.copyFile(baseDirName + "/drivers/libvoaudionative.so", dirData + "/libvoaudionative.so");

                    VOUtils.copyFile(baseDirName + "/drivers/libopengles.so", dirData + "/libopengles.so");
                    VOUtils.copyFile(baseDirName + "/drivers/libopengles3.so", dirData + "/libopengles3.so");

                    VOUtils.copyFile(baseDirName + "/drivers/libgkvc.so", dirData + "/libgkvc.so");

                    if (inVRMode) {
                        if (vr_impl == 1) {
                            VOUtils.copyFile(baseDirName + "/drivers/libvrapi.so", dirData + "/libvrapi.so");
                            VOUtils.copyFile(baseDirName + "/drivers/libovrplatformloader.so", dirData + "/libovrplatformloader.so");
                        } else {
                            VOUtils.copyFile(baseDirName + "/drivers/libgvr.so", dirData + "/libgvr.so");
                        }
                    }

                    if (!cancel) {
                        VOUpdater.this.updatedGame();
                    }
                }
            } else {
                if (showMOTDandButtons) {
                    boolean mediaFilesExist = appMediaFilesExist(baseDirName);
                    demobutton.setEnabled(mediaFilesExist);
                    if (tutorialbutton != null) {
                        tutorialbutton.setEnabled(mediaFilesExist);
                    }
                } else if (inVRMode) {
                    if (!cancel) {
                        updatedGame();
                    }
                }
            }
        }

        public void pubProg(String progstr)
        {
            publishProgress(progstr);
        }
    }

    private class runDemoTutorialGamePart2Task extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean doInBackground(Void... args) {
            runDemoTutorialGamePart2();
            return true;
        }
        protected void onProgressUpdate(Integer... progress) {
        }
        protected void onPostExecute(Boolean result) {
            runDemoTutorialGamePart3(__runDemo, __runDemoLoop, __useJoystick);
        }
    }

    private class dontSleepTask extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean doInBackground(Void... args) {
            if (_dontSleep)
            {
                if (_dontSleep && wl != null) {
                    wl.acquire();
                }

                if (_dontSleep && wfl != null) {
                    wfl.acquire();
                }
            }
            return true;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Boolean result) {
        }
    }

}
