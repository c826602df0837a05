package com.brimelio.vendetta;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Downloads update files over HTTP and drives the progress bar, status lines and VR display; UI
 * changes go through mHandler onto the thread that created it.
 */
public class VOUpdater extends Activity {
    private static final Boolean debugPrint = true;

    private static Timer connectionprogresstimer = null;

    public static TextProgressBar progbar;
    public static TextView statline;
    public static CustomTextView statline2;

    private Handler mHandler = new Handler();
    static Boolean inVRMode;
    static String statlineText;
    static Integer progbarPercent;
    public static Boolean cancel;
    private long num_bytes_downloaded = 0;
    
    /**
     * Runs every 2 s while the body is read. If no new bytes arrived since the previous tick, the
     * bar switches to indeterminate; otherwise it records the current count for the next
     * comparison.
     */
    private class StalledTimerTask extends TimerTask {
        public long oldbytesreadsofar = 0;
        public long currentbytesreadsofar = 0;

        @Override
        public void run() {
            if (this.oldbytesreadsofar == this.currentbytesreadsofar) {
                VOUpdater.this.mHandler.post(new Runnable() {
                    public void run() {
                    	progbar.setIndeterminate(true);
    					if(inVRMode) {
    						setVRPercent(-1);
    					}
                    }
                });
            } else {
                this.oldbytesreadsofar = this.currentbytesreadsofar;
            }
        }
    }
	
	// returns -1 when nothing went wrong; after an error, the bytes downloaded by this call (not including existing data)
	private long downloadFile(String fromurl, String tofile, DownloadMediaFileTask dt) {
		try {
		Boolean error = false;
		long downloadedbytes = 0;
		try{
		long existingSize = new File(tofile).length();
		
		mHandler.post(new Runnable() {
			
			public void run() {
				statline.setText("Negotiating connection...");
				if(inVRMode) {
					setVRDescription(statlineText);
				}
			}
		});
		
		URL url = new URL(fromurl);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		// Asking for an unencoded body keeps Content-Length and Range offsets in the same bytes as
		// those written to disk.
		connection.setRequestProperty("Accept-Encoding", "identity");
		// Resumes only when the file already holds over 10,000,000 bytes, or any data for an .rlb
		// file. Anything smaller is discarded: existingSize becomes 0, so the file is opened
		// without append and overwritten.
		if((existingSize > 10000000) || ((existingSize > 0) && tofile.contains(".rlb"))) {
			//we already have some data, resume from there
			connection.setRequestProperty("Range", "bytes="+existingSize+"-");
		} else {
			existingSize = 0;
		}
		if(debugPrint) {
			Log.i("VOUpdater", "GET " + fromurl + " \nRange: bytes="+existingSize+"-");
		}
		
		progbarPercent = 0;
		mHandler.post(new Runnable() {
			
			public void run() {
				progbar.setIndeterminate(false);
				if(inVRMode) {
					setVRPercent(0);
				}
			}
		});
		
		// The timer is static and shared across calls, so a leftover one from an earlier download
		// is stopped first.
		if(connectionprogresstimer != null) {
			connectionprogresstimer.cancel();
			connectionprogresstimer.purge();
		}
		
		connectionprogresstimer = new Timer();
		final TimerTask connectionprogresstimerTask = new TimerTask() {
	    	
	        @Override
	        public void run() {
	            mHandler.post(new Runnable() {

	                public void run() {
	                	progbar.setProgress(progbarPercent);
    					if(inVRMode) {
    						setVRPercent((float)(progbarPercent)/100.0f);
    					}
	                }
	            });
	            // Simulated progress while waiting for a response: one percent per 250 ms tick, so
	            // 100 after 25 seconds.
	            progbarPercent = progbarPercent + 1;
	        }
	    };
		
		connectionprogresstimer.scheduleAtFixedRate(connectionprogresstimerTask, 0, 250);
		
		long bytesreadsofar = 0;
		long expectedsize = -1;
		
		try {
			// Both timeouts must be set before getResponseCode, which opens the connection.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int status = connection.getResponseCode();
			
			if((status != 200) && (status != 206)) {
				if(connectionprogresstimer != null) {
					connectionprogresstimer.cancel();
					connectionprogresstimer.purge();
					connectionprogresstimer = null;
					mHandler.post(new Runnable() {
						
						public void run() {
							progbar.setProgress(100);
							if(inVRMode) {
								setVRPercent(1);
							}
						}
					});
				}
				// The range starts at or past the end of the server's file, so the local copy
				// counts as complete and the call reports success.
				if(status == 416) {
					//requested range is not satisfiable
					return -1;
				}
				String errorstr = "Error/1 " + status + " while retrieving file from " + fromurl;
				Log.e("VOUpdater", errorstr);
				sendErrorLog("httperror", errorstr);
				// An HTTP failure returns 0, the "error with no bytes read" value, not -1.
				return 0;
			}
			
			Map<String, List<String>> headers = connection.getHeaderFields();
			if (debugPrint) {
				Log.i("VOUpdater", "headers = " + headers);
			}
			
			// -1 if the size is unknown
			expectedsize = connection.getHeaderFieldInt("Content-Length", -1);
			
			if (debugPrint) {
				Log.i("VOUpdater", "GET Content-Length = " + expectedsize);
			}
			
			// The server ignored the Range header and would resend the whole file. The existing
			// data is kept and treated as already complete.
			if((status == 200) && (existingSize > 0)) {
				if(connectionprogresstimer != null) {
					connectionprogresstimer.cancel();
					connectionprogresstimer.purge();
					connectionprogresstimer = null;
					mHandler.post(new Runnable() {
						
						public void run() {
							progbar.setProgress(100);
							if(inVRMode) {
								setVRPercent(1);
							}
						}
					});
				}
				if(debugPrint) {
					Log.v("VOUpdater", "status 200 but existing size is > 0. assuming file is downloaded already.");
				}
				connection.disconnect();
				return -1;
			}
			
			// For example, 4,000,000 bytes on disk and a Content-Length of 6,000,000 give an
			// expected total of 10,000,000.
			if(expectedsize > 0) {
				// the content length only covers the part after the existing data
				expectedsize += existingSize;
			}
			
			// The fake-progress timer is replaced by stall detection once real data can flow.
			connectionprogresstimer.cancel();
			connectionprogresstimer.purge();
			connectionprogresstimer = null;
			
			final StalledTimerTask stalledTimerTask = new StalledTimerTask();
			connectionprogresstimer = new Timer();
			connectionprogresstimer.scheduleAtFixedRate(stalledTimerTask, 0, 2000);
			
			InputStream in = new BufferedInputStream(connection.getInputStream());
		    
		    bytesreadsofar = existingSize;
			// Both counts start at the resumed offset, so the first stall tick sees no change only
			// if no new bytes arrive.
			stalledTimerTask.oldbytesreadsofar = bytesreadsofar;
			stalledTimerTask.currentbytesreadsofar = bytesreadsofar;
		    
		    Boolean append = false;
		    if (existingSize > 0) {
		    	//resuming
		    	append = true;
		    }
		    
		    FileOutputStream out = null;
		    try {
			    out = new FileOutputStream(tofile, append);
			    
		        byte[] buf = new byte[8192];
		        int len;
		        // This running total includes data that was already on disk.
		        num_bytes_downloaded += existingSize;
		        mHandler.post(new Runnable() {
					
					public void run() {
						statline.setText(statlineText);
						if(inVRMode) {
							setVRDescription(statlineText);
						}
					}
				});
		        downloadedbytes = 0;
		        while ((len = in.read(buf, 0, buf.length)) != -1) {
		        	// A zero-length read leaves the counters unchanged; writing 0 bytes is
		        	// harmless.
		        	if (len > 0) {
		        		downloadedbytes += len;
			            bytesreadsofar += len;
			            
			            stalledTimerTask.currentbytesreadsofar = bytesreadsofar;
			            
			            num_bytes_downloaded += len;
			            if (dt != null) {
			            	if (expectedsize > 0) {
			            		// Percent covers the whole file, resumed part included: 5,000,000
			            		// of 10,000,000 gives 50.
			            		dt.pubProg((int) ((((float) bytesreadsofar) / ((float) expectedsize)) * 100));
			            		String stat2text = bytesreadsofar + " / " + expectedsize;
			            		// Unlike the other status updates, this one is set directly from
			            		// the downloading thread.
			            		statline2.SetText(stat2text);
			            		if(inVRMode) {
			            			setVRDescription2(stat2text);
			            		}
			            	} else {
			            		// -1 signals an unknown total size.
			            		dt.pubProg(-1);
			            		String stat2text = bytesreadsofar + "";
			            		statline2.SetText(stat2text);
			            		if(inVRMode) {
			            			setVRDescription2(stat2text);
			            		}
			            	}
			            }
		        	}
		            out.write(buf, 0, len);
		        }
		        
		        if(debugPrint) {
					Log.i("VOUpdater", "   bytesreadsofar = " + bytesreadsofar);
				}
		    } catch (Exception e) {
		    	error = true;
		    	connection.disconnect();
		    	String errorstr = "Error/2 while retrieving file from " + fromurl + " exception: " + e.toString();
		    	errorstr += "\nbytesreadsofar:" + bytesreadsofar + ", existingSize:" + existingSize + ", expectedsize:" + expectedsize;
		    	Log.e("VOUpdater", errorstr);
		    	e.printStackTrace();
		    	sendErrorLog("httperror", errorstr);
		    } finally {
		    	try {
		    		connection.disconnect();
		    	} catch (Exception e) {}
		    	try {
		    		in.close();
		    	} catch (Exception e) {}
		    	if (out != null) {
		    		try {
		    			out.close();
		    		} catch (Exception e) {}
		    	}
		    }
		
		} catch (UnknownHostException e) {
			error = true;
			connection.disconnect();
			String errorstr = "Error/3 while retrieving file from " + fromurl + " Unknown Host";
			errorstr += "\nbytesreadsofar:" + bytesreadsofar + ", existingSize:" + existingSize + ", expectedsize:" + expectedsize;
			Log.e("VOUpdater", errorstr);
			e.printStackTrace();
			sendErrorLog("httperror", errorstr);
		} catch (Exception e) {
			error = true;
			connection.disconnect();
			String errorstr = "Error/4 retrieving file from " + fromurl + " exception: " + e.toString();
			errorstr += "\nbytesreadsofar:" + bytesreadsofar + ", existingSize:" + existingSize + ", expectedsize:" + expectedsize;
			Log.e("VOUpdater", errorstr);
			e.printStackTrace();
			sendErrorLog("httperror", errorstr);
		} finally {
			Log.w("VOUpdater", "Would clean up http client if I knew how.");
			connection.disconnect();
		}
			
		} catch (Exception e) {
			error = true;
			String errorstr = "Error/13 retrieving file from " + fromurl + " exception: " + e.toString();
			Log.e("VOUpdater", errorstr);
			e.printStackTrace();
			sendErrorLog("httperror", errorstr);
		}
		
		// Runs on every path that reaches here, so no timer outlives the call.
		if(connectionprogresstimer != null) {
			connectionprogresstimer.cancel();
			connectionprogresstimer.purge();
			connectionprogresstimer = null;
		}
		
		// -1 means success. After an error, returns the bytes received during this call, which is
		// 0 if the failure came before any data.
		return error ? downloadedbytes : -1;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
}
