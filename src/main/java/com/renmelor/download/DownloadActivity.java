package com.renmelor.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.microedition.khronos.opengles.GL10;

/**
 * Runs the asset download screens. The assets are the files listed in the index at the
 * contentUrl setting, one "name size crc32" line each. States: 1 first-start prompt, 2 download,
 * 3 download failed, 4 no space, 6 no Wi-Fi, 10 update found, 11 update check, 12 start the game.
 */
public class DownloadActivity
{
	private static DownloadActivity mainActivity;
	
	private Activity activity;
	private Context context;
	private IDownloadActivity listener;
	private IDownloadView view;
	private String assetPath;
	private int state;
	/** Total size of the files in the server's index, as last read. */
	private long required;
	
	public DownloadActivity(Activity activity)
	{
		this.activity = activity;
		mainActivity = this;
	}
	
	public static DownloadActivity getMainActivity()
	{
		return mainActivity;
	}
	
	/**
	 * An external path is taken from the external storage directory. The folder is created here.
	 */
	public void setAssetPath(String path, boolean external)
	{
		assetPath = external ? Environment.getExternalStorageDirectory() + path : path;
		new File(assetPath).mkdirs();
	}
	
	/**
	 * Runs on the GL thread whenever the surface is created; only the first call opens a screen,
	 * on the UI thread: the download prompt while the asset folder is empty, else the update check.
	 */
	public void init(Activity activity, Context context, IDownloadActivity listener, GL10 gl)
	{
		this.context = context;
		this.listener = listener;
		if (state != 0)
			return;
		final boolean first = new File(assetPath).list().length == 0;
		// Off the UI thread, the index gives the space the prompt names.
		if (first)
			updateFound();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				setState(first ? 1 : 11);
			}
		});
	}
	
	public void onResume()
	{
		if (view != null)
			view.resume();
	}
	
	public int getState()
	{
		return state;
	}
	
	public void destroyDownloadActivity()
	{
		if (view != null)
			view.clean();
		view = null;
	}
	
	/**
	 * Takes down the current screen and opens the one for the new state. Runs on the UI thread.
	 */
	public void setState(int state)
	{
		this.state = state;
		destroyDownloadActivity();
		switch (state)
		{
			case 1: view = new DownloadMsgView(context); break;
			case 2: download(); break;
			case 3: view = new DownloadFailedView(context); break;
			case 4: view = new PromptView(context, 4, 6, false); break;
			case 6: view = new PromptView(context, 7, 8, true); break;
			case 10: view = new PromptView(context, 9, 10, true); break;
			case 11: view = new CheckUpdatesView(context); break;
			case 12: startGameActivity(-1); break;
		}
		if (view != null)
			view.init();
	}
	
	public void startGameActivity(int result)
	{
		listener.onResult(assetPath, result);
	}
	
	public String getApplicationName()
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
	
	public String getRequiredSpaceForDownload()
	{
		return Formatter.formatShortFileSize(context, required);
	}
	
	public boolean isSpaceAvailableForDownload()
	{
		return new StatFs(assetPath).getAvailableBytes() >= required;
	}
	
	public boolean isWifiAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}
	
	/**
	 * True when a file of the server's index is missing here or has another checksum. An index
	 * that cannot be read counts as no update.
	 */
	public boolean updateFound()
	{
		try
		{
			for (String[] entry : readIndex())
			{
				File file = new File(assetPath, entry[0]);
				if (!file.exists())
					return true;
				CRC32 crc = new CRC32();
				crc.update(Files.readAllBytes(file.toPath()));
				if (crc.getValue() != Long.parseLong(entry[2]))
					return true;
			}
		}
		catch (IOException e)
		{
			Logging.DEBUG_OUT("Update check failed: " + e);
		}
		return false;
	}
	
	private URL url(String name) throws IOException
	{
		try
		{
			return new URL(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("contentUrl") + name);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IOException(e);
		}
	}
	
	/** Reads the server's index and sets required to the sum of its sizes. */
	private List<String[]> readIndex() throws IOException
	{
		List<String[]> index = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(url("").openStream()));
		long size = 0;
		for (String line; (line = in.readLine()) != null; )
		{
			String[] entry = line.split(" ");
			size += Long.parseLong(entry[1]);
			index.add(entry);
		}
		in.close();
		required = size;
		return index;
	}
	
	/**
	 * State 2: a worker thread fetches every file of the index into the asset path behind a
	 * progress dialog, then the game starts (state 12), or the failure screen opens (state 3).
	 */
	private void download()
	{
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setTitle(Language.getString(2));
		progress.setMessage(Language.getString(3));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setCancelable(false);
		progress.show();
		new Thread(new Runnable()
		{
			public void run()
			{
				int next = 3;
				try
				{
					List<String[]> index = readIndex();
					progress.setMax((int) required);
					byte[] buffer = new byte[8192];
					for (String[] entry : index)
					{
						InputStream in = url(entry[0]).openStream();
						OutputStream out = new FileOutputStream(new File(assetPath, entry[0]));
						for (int n; (n = in.read(buffer)) > 0; progress.incrementProgressBy(n))
							out.write(buffer, 0, n);
						in.close();
						out.close();
					}
					next = 12;
				}
				catch (IOException e)
				{
					Logging.DEBUG_OUT("Download failed: " + e);
				}
				final int state = next;
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						progress.dismiss();
						setState(state);
					}
				});
			}
		}).start();
	}
}
