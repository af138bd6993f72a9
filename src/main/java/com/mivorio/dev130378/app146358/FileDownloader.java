package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
	/**
	 * Progress reporter for one download. onProgress hands the aborted flag back to the download
	 * loop, and that flag is set from onStartCommand and onDestroy.
	 */
	private final class ProgressListener implements HttpHelper.ProgressCallback {
		private String fromUri;
		private long totalBytes;
		boolean aborted;
		
		private Intent baseIntent;
		
		ProgressListener(String uri, Intent baseIntent) {
			fromUri = uri;
			this.baseIntent = baseIntent;
		}
		
		/**
		 * For 100 MB the threshold is 5 MB; for 10 MB, 5% is 0.5 MB, so the 2 MB minimum applies.
		 * Before setTotalBytes runs, it is 2 MB.
		 */
		@Override
		public final int getProgressThreshold() {
			// Only publish progress at certain intervals.
			// Default: notify at 5% progress, with an arbitrary
			// hard-coded minimum of 2MB
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			// Once aborted, no more progress broadcasts are sent.
			if (!aborted)
				publishProgress(fromUri, progressBytes, totalBytes, baseIntent);
			return aborted;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile String fromUri;
	
	private volatile long timestamp;
    // Cancellation-related
    private volatile boolean cancelled;
    
    ProgressListener listener;
	
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		// Cancel requests are handled in onStartCommand; nothing to do here.
		if ("com.mivorio.dev130378.app146358.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// These fields describe the running download; cancel requests are matched against them.
		fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev130378.app146358.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev130378.app146358.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.OVERWRITE", true);
		
		if (fromUri == null || toPath == null) {
			publishError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Download the file (synchronously) and publish the results when finished
		final File result = downloadFile(fromUri, toPath, accept, unacceptableTypes, overwrite, intent);
		
		// Cancellation wins over a result. A null result without cancellation means an error
		// broadcast was already sent.
		if (cancelled)
			publishCancellation(fromUri, intent);
		else if (result != null)
			publishFinished(fromUri, result, intent);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	        if (action != null)
		        if (action.equals("com.mivorio.dev130378.app146358.FileDownloader.action.CANCEL")) {
		    		final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FROM_URI");
		    		final long timestamp = intent.getLongExtra("com.mivorio.dev130378.app146358.extra.TIMESTAMP", 0);
		    		// A zero on either side skips the check. Otherwise a cancel stamped 100 does
		    		// not stop a download of the same URI stamped 200.
		    		boolean timeOK = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp); 
		        	
		        	// Cancels current download
		        	if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timeOK)) {
			        	cancelled = true;
			        	if (listener != null)
			        		listener.aborted = true;
			        	// Reports the running download's URI, not the requested one.
			        	publishCancellation(this.fromUri, intent);
			        	stopSelf();
		        	}
		        }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Downloads the requested file and saves to the specified path.
	 * 
	 * @param fromUri Source URI
	 * @param toPath Destination path.
	 * @param accept "Accept" header to use when connecting
	 * @param unacceptableMimeTypes Check if the MIME type received matches any of these and abort if so
	 * @param overwrite if true, the file is overwritten if it already exists
	 * @param baseIntent Intent whose extras are copied into the published broadcasts
	 * @return The downloaded file, or null on error.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String accept, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent baseIntent) {
		if (fromUri == null || toPath == null)
			return null;
		
		File toFile = new File(toPath);
		// A directory target gets a file named from the source URI.
		if (toFile.isDirectory()) {
			// Name the file inside the target directory after the source URI
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}
		
		// Skip if file already exists and overwrite not specified
		if (!overwrite && toFile.exists())
			return toFile;
		
		WifiManager.WifiLock wifiLock = null;
		try {
			// Create a lock to keep wifi on during the download
			final WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally undoes the acquire.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			// OK to proceed
			final String toPathFull = toFile.getAbsolutePath();
			// Sent before connecting, so receivers may get DOWNLOADING followed by ERROR.
			publishDownloading(fromUri, toPathFull, baseIntent);
			
			// Download and save to file system
			listener = new ProgressListener(fromUri, new Intent(baseIntent));
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			final HttpURLConnection conn = HttpHelper.openConnection(fromUri, accept, null, 30000, 60000);
			if (conn != null) {
				// Thrown as an IOException subclass so it takes the error path below.
				if (unacceptableMimeTypes != null && HttpHelper.isUnacceptableContentType(conn, unacceptableMimeTypes))
					throw new FileNotFoundException("Unacceptable content-type.");
				HttpHelper.download(conn, toFile, listener);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A null result stops onHandleIntent from publishing a finished broadcast.
			toFile = null;
			publishError(fromUri, e.getMessage(), baseIntent);
		} finally {
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return toFile;
	}
	
	@Override
	public void onDestroy() {
		// Marks the download cancelled so it aborts at its next progress callback.
		cancelled = true;
		if (listener != null)
			listener.aborted = true;
		super.onDestroy();
	}
	
	/**
	 * The base intent's extras are copied first, so FROM_URI put afterwards overrides any copied
	 * value.
	 */
	private void publishCancellation(final String uri, final Intent baseIntent) {
		// Sends Broadcast with result
		final Intent bcIntent = new Intent();
		bcIntent.setAction("com.mivorio.dev130378.app146358.FileDownloader.broadcast.CANCELLED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null)
			bcIntent.putExtras(baseIntent);
		bcIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", uri);
		broadcastManager.sendBroadcast(bcIntent);
	}
	private void publishDownloading(final String uri, final String toPath, final Intent baseIntent) {
		// Sends Broadcast indicating the download has started
		final Intent bcIntent = new Intent();
		bcIntent.setAction("com.mivorio.dev130378.app146358.FileDownloader.broadcast.DOWNLOADING");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null)
			bcIntent.putExtras(baseIntent.getExtras());
		bcIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", uri);
		bcIntent.putExtra("com.mivorio.dev130378.app146358.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(bcIntent);
	}
	private void publishError(final String uri, final String error, final Intent baseIntent) {
		// Sends Broadcast with result
		final Intent bcIntent = new Intent();
		bcIntent.setAction("com.mivorio.dev130378.app146358.FileDownloader.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null)
			bcIntent.putExtras(baseIntent.getExtras());
		bcIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", uri);
		bcIntent.putExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(bcIntent);
	}
	private void publishFinished(final String uri, final File toFile, final Intent baseIntent) {
		// Sends Broadcast with result
		final String toPath = toFile.getAbsolutePath();
		final Intent bcIntent = new Intent();
		bcIntent.setAction("com.mivorio.dev130378.app146358.FileDownloader.broadcast.DOWNLOADED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null)
			bcIntent.putExtras(baseIntent.getExtras());
		bcIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", uri);
		bcIntent.putExtra("com.mivorio.dev130378.app146358.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(bcIntent);
	}

	private void publishProgress(final String uri, final long progressBytes, final long totalBytes, final Intent baseIntent) {
		// Sends Broadcast indicating progress
		final Intent bcIntent = new Intent();
		bcIntent.setAction("com.mivorio.dev130378.app146358.FileDownloader.broadcast.PROGRESS");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null)
			bcIntent.putExtras(baseIntent.getExtras());
		bcIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", uri);
		bcIntent.putExtra("com.mivorio.dev130378.app146358.extra.PROGRESS_BYTES", progressBytes);
		bcIntent.putExtra("com.mivorio.dev130378.app146358.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(bcIntent);
	}
}
