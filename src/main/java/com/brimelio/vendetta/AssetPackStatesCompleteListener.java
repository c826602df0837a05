/*
 * Handles the result of an asset pack state query for one named pack. If that pack's status is
 * COMPLETED, it calls updateGivenSDCard(true) on the UI thread and stops. Otherwise it builds a
 * state-update listener, stores it in updater.assetPackListener, registers it, and shows an
 * indeterminate progress bar. The listener writes progress and status text into VOUpdater's static
 * progress bar, status lines and VR display. On COMPLETED the listener unregisters itself, records
 * the pack's assets path, and then takes the same updateGivenSDCard(true) path.
 */
package com.brimelio.vendetta;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

class AssetPackStatesCompleteListener implements OnCompleteListener<AssetPackStates> {
    private static final String TAG = "VOUpdater";
    final String assetPackName;
    final Activity activity;
    final VOUpdater updater;

    AssetPackStatesCompleteListener(VOUpdater updater, String packName, Activity activity) {
        this.updater = updater;
        this.assetPackName = packName;
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<AssetPackStates> task) {
        AssetPackState assetPackState = null;
        // The status starts as COMPLETED. If getResult throws RuntimeExecutionException, the catch
        // leaves it unchanged, so a failed query takes the same path as an already installed pack.
        int status = AssetPackStatus.COMPLETED;
        try {
            AssetPackStates assetPackStates = task.getResult();
            assetPackState = assetPackStates.packStates().get(assetPackName);
            Log.d(TAG, "assetPackState = " + assetPackState);
            status = assetPackState.status();
        } catch (RuntimeExecutionException e) {
            Log.d(TAG, e.getMessage());
        }

        if (status == AssetPackStatus.COMPLETED) {
            updater.runOnUiThread(new Runnable() {
                public void run() {
                    updater.updateGivenSDCard(true);
                }
            });
            return;
        }

        // The listener is stored in the updater field before registerListener because the
        // COMPLETED branch unregisters whatever that field holds. If the field is replaced while
        // this listener is registered, the listener cannot remove itself.
        updater.assetPackListener = new AssetPackStateUpdateListener() {
            @Override
            public void onStateUpdate(AssetPackState assetPackState) {
                Log.d(TAG, "state = " + assetPackState);
                // Fraction downloaded: 250 of 1000 bytes gives 0.25, shown as 25. A total of 0
                // with 0 downloaded gives NaN, which the int casts below turn into 0.
                float ratio = (float) assetPackState.bytesDownloaded() / (float) assetPackState.totalBytesToDownload();
                Log.i(TAG, assetPackState.bytesDownloaded() + " / " + assetPackState.totalBytesToDownload() + " = " + ratio + "(" + (int)(100.0f * ratio) + ")" );
                // progbarPercent holds 0 to 100 for the Android progress bar, while setVRPercent
                // takes the raw 0 to 1 fraction.
                VOUpdater.progbarPercent = (int)(100.0f * ratio);
                String statline2Text = assetPackState.bytesDownloaded() + " / " + assetPackState.totalBytesToDownload();
                VOUpdater.statline2.SetText(statline2Text);
                if(VOUpdater.inVRMode) {
                    VOUpdater.setVRDescription2(statline2Text);
                }
                VOUpdater.progbar.setIndeterminate(false);
                VOUpdater.progbar.setProgress(VOUpdater.progbarPercent);
                if(VOUpdater.inVRMode) {
                    VOUpdater.setVRPercent(ratio);
                }
                switch (assetPackState.status()) {
                    case AssetPackStatus.TRANSFERRING:
                        VOUpdater.statlineText = "Transferring assets...";
                        VOUpdater.statline.setText(VOUpdater.statlineText);
                        break;

                    case AssetPackStatus.COMPLETED:
                        // The pack location is read only after the pack reports COMPLETED. Its
                        // assets path is stored in updater.assetPackLocation before
                        // updateGivenSDCard(true) is called.
                        updater.runOnUiThread(new Runnable() {
                            public void run() {
                                updater.assetPackManager.unregisterListener(updater.assetPackListener);
                                AssetPackLocation assetPackPath = updater.assetPackManager.getPackLocation(assetPackName);
                                String assetsFolderPath = assetPackPath.assetsPath();
                                updater.assetPackLocation = assetsFolderPath;

                                Log.d(TAG, "assetPackPath: " + assetPackPath);
                                Log.d(TAG, "assetsFolderPath: " + assetsFolderPath);

                                updater.updateGivenSDCard(true);
                            }
                        });
                        break;

                    case AssetPackStatus.FAILED:
                        Log.e(TAG, "Asset download failed: errorCode " + assetPackState.errorCode());
                        VOUpdater.statlineText = "Download failed. " + updater.getAssetPackErrorCodeString(assetPackState.errorCode());
                        VOUpdater.statline.setText(VOUpdater.statlineText);
                        break;
                    case AssetPackStatus.WAITING_FOR_WIFI:
                    case AssetPackStatus.REQUIRES_USER_CONFIRMATION:
                        //make sure only one displays at a time.
                        if (updater.waitForWifiConfirmationShown) {
                            break;
                        }
                        if (assetPackState.status() == AssetPackStatus.REQUIRES_USER_CONFIRMATION) {
                            VOUpdater.statlineText = "Downloading assets...Waiting for user consent";
                        }
                        else {
                            VOUpdater.statlineText = "Downloading assets...Waiting for Wi-Fi";
                        }
                        VOUpdater.statline.setText(VOUpdater.statlineText);
                        // Both waiting states open the same cellular-data confirmation dialog,
                        // hosted by the constructor's activity. Its Task reports
                        // Activity.RESULT_OK or RESULT_CANCELED.
                        Task<Integer> userConfirmationTask =
                            updater.assetPackManager.showCellularDataConfirmation(activity);
                        userConfirmationTask.addOnSuccessListener(new OnSuccessListener<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {

                                if (result == Activity.RESULT_OK) {
                                    Log.d(TAG, "Confirmation dialog has been accepted.");
                                    VOUpdater.statlineText = "Downloading assets...";
                                    VOUpdater.statline.setText(VOUpdater.statlineText);
                                } else if (result == Activity.RESULT_CANCELED) {
                                    Log.d(TAG, "Confirmation dialog has been denied by the user.");
                                }
                            }
                        });
                        // The flag is set as soon as the dialog is requested, not when the user
                        // answers, so repeated waiting updates while the dialog is open do not
                        // request it again.
                        updater.waitForWifiConfirmationShown = true;
                        break;

                    case AssetPackStatus.CANCELED:
                        Log.e(TAG, "Asset download canceled by user.");
                        VOUpdater.statlineText = "Download canceled.";
                        VOUpdater.statline.setText(VOUpdater.statlineText);
                        break;
                }
            }
        };
        VOUpdater.statlineText = "Downloading assets...";
        VOUpdater.statline.setText(VOUpdater.statlineText);
        if(VOUpdater.inVRMode) {
            VOUpdater.setVRDescription(VOUpdater.statlineText);
        }
        updater.assetPackManager.registerListener(updater.assetPackListener);
        VOUpdater.progbar.setIndeterminate(true);
        VOUpdater.progbarPercent = 0;
        // The VR display takes a 0 to 1 fraction, so percent 0 is divided by 100.
        if(VOUpdater.inVRMode) VOUpdater.setVRPercent((float)VOUpdater.progbarPercent / 100.f);
    }
}
