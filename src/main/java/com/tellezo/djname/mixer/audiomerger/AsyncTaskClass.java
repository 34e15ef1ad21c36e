/*
 * Mixes the two tracks chosen in MainActivity into one mp3 with ffmpeg, in one or two passes. The
 * constructor prepares the folders and output paths. When a silence clip is set, it builds the
 * repeat-pass command, shows the progress dialog and calls generateRingtone. With repetition above
 * 1, MergeSilence writes the repeated track to a temporary file; onFinish then starts
 * CreateFinalFile and sets repetition to 1, so the next onFinish clears the selections and scans
 * the result. The failed, repeated and repetition fields are shared by these steps and decide
 * which path each callback takes.
 */
package com.tellezo.djname.mixer.audiomerger;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.tellezo.djname.mixer.Activity.MainActivity;
import com.tellezo.djname.mixer.Activity.StartActivity;
import com.tellezo.djname.mixer.R;
import com.tellezo.djname.mixer.adBackScreenListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

/**
 * Builds ffmpeg commands that repeat one track, each pass followed by the silence clip, and then
 * mix it with the other into Merged/<fileName>.mp3; with repetition of 1 the two tracks are mixed as they are.
 */
public class AsyncTaskClass {
	/**
	 * Final output, Merged/<fileName>.mp3 under the app folder on external storage; the amix pass
	 * writes it and it is scanned afterwards.
	 */
	private String filePath;
	private Context context;
	/**
	 * Temporary output of the repeat pass, made unique by the current time in milliseconds;
	 * CreateFinalFile reads it in place of the repeated track once repeated is set.
	 */
	private String mergedSilencepath;

	ProgressDialog progressDialog;
	int duration;
	File midFolder;
	/**
	 * True repeats music1 and mixes it over music2; false does the reverse.
	 */
	private boolean repeatM1;
	/**
	 * Set only when the repeat command was built; tells CreateFinalFile to read mergedSilencepath.
	 */
	private boolean repeated = false;
	/**
	 * Set by onFailure and read in onFinish; nothing in this class resets it, so it stays true for
	 * this instance's remaining passes.
	 */
	private boolean failed = false;
	/**
	 * Number of times the track plays; 1 or less skips the repeat pass. It is set to 1 after the
	 * repeat pass so that the next onFinish ends the job.
	 */
	private int repetition;
	/**
	 * ffmpeg arguments of the repeat pass; left empty when repetition is 1 or less.
	 */
	private ArrayList<String> fullCommand = new ArrayList<>();

	FFmpeg ffmpeg;

	@SuppressLint("WrongConstant")
	public AsyncTaskClass(Context context, int repetition, boolean repeat1st, String fileName) {

		this.context = context;
		this.repetition = repetition;
		this.repeatM1 = repeat1st;

		File sdCard = Environment.getExternalStorageDirectory();
		String dir = sdCard.getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/Merged";
		File mergedFolder = new File(dir);
		if (!mergedFolder.exists()) {
			mergedFolder.mkdirs();
		}

		midFolder = new File(sdCard.getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/.MidFolder");
		if (!midFolder.exists())
			midFolder.mkdirs();

		// Clears files that earlier runs left in .MidFolder before the new temporary path is
		// chosen.
		if(midFolder != null && midFolder.exists() ){
			deleteDirectory(midFolder);
		}
		Log.i("11112", "AsyncTaskClass: " + midFolder);
		this.filePath = sdCard.getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/Merged/" + fileName + ".mp3";
		this.mergedSilencepath = sdCard.getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/.MidFolder/silenceMerged" + System.currentTimeMillis() + ".mp3";

		// Without ffmpeg support the constructor stops here: no dialog is shown and no pass
		// starts.
		if (FFmpeg.getInstance(context).isSupported()) {
			ffmpeg = FFmpeg.getInstance(context);
		} else {
			Toast.makeText(context, context.getString(R.string.error_ffmpeg), Toast.LENGTH_SHORT).show();
			return;
		}
	
		// Nothing runs unless a silence clip has been chosen.
		if (MainActivity.silencePath != null) {
			String cmd = "";
			String silence = MainActivity.silencePath;
			ArrayList<String> arrayList = new ArrayList<>();

			if(repeatM1) {
				// Input 0 is the track to repeat and input 1 is the silence clip, so the first
				// pair of concat labels is fixed.
				cmd = "[0:0][1:0]";
				arrayList.add("-i");
				arrayList.add(MainActivity.music1Path);

				arrayList.add("-i");
				arrayList.add(silence);

				// Reads the other track's length in milliseconds; parseInt throws if the file
				// reports no duration.
				MediaMetadataRetriever retriever1 = new MediaMetadataRetriever();
				retriever1.setDataSource(context, Uri.parse(MainActivity.music2Path));
				String durationStr1 = retriever1.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				duration = Integer.parseInt(durationStr1);
				try {
					retriever1.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else{
				cmd = "[0:0][1:0]";
				arrayList.add("-i");
				arrayList.add(MainActivity.music2Path);

				arrayList.add("-i");
				arrayList.add(silence);

				MediaMetadataRetriever retriever2 = new MediaMetadataRetriever();
				retriever2.setDataSource(context, Uri.parse(MainActivity.music1Path));
				String durationStr2 = retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				duration = Integer.parseInt(durationStr2);
				try {
					retriever2.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Only a repetition above 1 queues the repeat pass; generateRingtone then picks it,
			// or mixes the two tracks as they are.
			if (repetition > 1) {
				// Labels for the next pair start at input 2. Each loop adds two inputs and the
				// pair [count:0][count+1:0], then leaves count two higher. With repetition 3 the
				// labels run from [0:0] to [5:0] and concat joins six segments.
				int count = 2;
				for (int i = 1; i < repetition; i++) {
					if(repeatM1) {
						arrayList.add("-i");
						arrayList.add(MainActivity.music1Path);

						arrayList.add("-i");
						arrayList.add(silence);

						cmd += "[" + count + ":0][" + ++count + ":0]";
						count++;
					}
					else{
						arrayList.add("-i");
						arrayList.add(MainActivity.music2Path);

						arrayList.add("-i");
						arrayList.add(silence);

						cmd += "[" + count + ":0][" + ++count + ":0]";
						count++;
					}
				}
				if(repeatM1) {

					fullCommand.addAll(arrayList);
					fullCommand.add("-filter_complex");
					// Each repetition contributes two segments (music1 plus silence), as in the
					// other branch.
					fullCommand.add(cmd + "concat=n=" + repetition * 2 + ":v=0:a=1[out]");
					fullCommand.add("-map");
					fullCommand.add("[out]");
					fullCommand.add(mergedSilencepath);

					repeated = true;
				}
				else{

					fullCommand.addAll(arrayList);
					fullCommand.add("-filter_complex");
					fullCommand.add(cmd + "concat=n=" + repetition * 2 + ":v=0:a=1[out]");
					fullCommand.add("-map");
					fullCommand.add("[out]");
					fullCommand.add(mergedSilencepath);

					repeated = true;
				}
			}
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Generating Audio");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			generateRingtone();
		}
	}

	private void generateRingtone() {
		if (repetition > 1) {
			// The repeat pass writes mergedSilencepath first; the final mix is started later from
			// onFinish.
			new MergeSilence().execute("");

		} else {
			new CreateFinalFile().execute("");
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class MergeSilence extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... lines) {

			// Hands the command to ffmpeg with a new handler; the outcome arrives through that
			// handler's callbacks, not through onPostExecute.
			ffmpeg.execute(fullCommand.toArray(new String[fullCommand.size()]), new ExecuteFFMPEGBinary());
			return "executed";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.e("testonPostExecute" ,"MergeSilence");
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class CreateFinalFile extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... lines) {
			String music1=MainActivity.music1Path;
			String music2 = MainActivity.music2Path;
			// Picks which input is replaced by the repeated file; without a repeat pass the two
			// original tracks are mixed.
			if (repeatM1 && repeated) {
				music1 = mergedSilencepath;
				music2 = MainActivity.music2Path;
			}
			else if(!repeatM1 && repeated){
				music1 = MainActivity.music1Path;
				music2 = mergedSilencepath;
			}
			// amix with duration=shortest ends the output with the shorter input, and volume=4
			// multiplies the mixed level by four.
			ffmpeg.execute(new String[]{"-i", music1, "-i", music2, "-filter_complex", "amix=inputs=2:duration=shortest:dropout_transition=2,volume=4", filePath}, new ExecuteFFMPEGBinary());
			return "executed";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.e("testonPostExecute" ,"MergeSilence");
		}
	}

	private class ExecuteFFMPEGBinary extends ExecuteBinaryResponseHandler {
		@Override
		public void onFailure(String message) {
			// Marking the job failed makes onFinish stop instead of starting the next pass.
			CDialog.hideLoading();
			failed = true;
			Log.d("ffmpegExecuting", "Failed :>> " + message);
		}

		@Override
		public void onSuccess(String message) {
			Log.d("ffmpegExecuting", "Succeed :>> " + message);
		}

		@Override
		public void onProgress(String message) {
			// Takes the elapsed time between "time=" and " bitrate" in an ffmpeg status line and
			// parses it as a UTC clock time on the epoch day, which yields milliseconds. Dividing
			// by 300 maps 30 seconds to 100: time=00:00:30.00 gives 30000 ms and progress 100.
			int timeIndex = message.indexOf("time=");
			int bitrateIndex = message.indexOf(" bitrate");
			if (timeIndex != -1 && bitrateIndex != -1) {
				String timeOutput = message.substring(timeIndex + 5, bitrateIndex);
				if (timeOutput != "") {
					try {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date parsedDate = simpleDateFormat.parse("1970-01-01 " + timeOutput);
						int progress = (int) parsedDate.getTime() / 300;
						progressDialog.setProgress(progress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onStart() {
			Log.d("ffmpegExecuting", "started");
		}

		@Override
		public void onFinish() {
			Log.d("ffmpegExecuting", "finished");
			// A failed pass ends the save: no mix was made, so the screen and its selections stay.
			if (failed) {
				progressDialog.dismiss();
				Toast.makeText(context, "Generating Audio failed", Toast.LENGTH_SHORT).show();
				return;
			}
			StartActivity.BackPressedAd(new adBackScreenListener() {
				@Override
				public void BackScreen() {
					// After the repeat pass, repetition is still above 1, so this branch runs the
					// final mix and sets repetition to 1. The onFinish of that mix then reaches
					// the else branch.
					if (repetition > 1) {
						new CreateFinalFile().execute("");
						repetition = 1;
					} else {

						// Clears the shared selections in MainActivity and closes it before the
						// dialog is dismissed.
						MainActivity.music1Path = null;
						MainActivity.music2Path = null;
						MainActivity.music1FileName = null;
						MainActivity.music2FileName = null;
						MainActivity.silencePath = null;
						MainActivity.delayfileName = null;
						MainActivity.mainActivity.finish();
						progressDialog.setProgress(100);
						progressDialog.dismiss();
						// Scans the new mix so it appears to media apps.
						MakeSureFileWasCreatedThenMakeAvailable(new File(filePath));
					}
				}
			});
		}
	}

	private void MakeSureFileWasCreatedThenMakeAvailable(File file) {
		// Requests a media scan of the path; the MediaScan listener ignores the result.
		MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, new MediaScan());
	}

	private class MediaScan implements MediaScannerConnection.OnScanCompletedListener {
		@Override
		public void onScanCompleted(String path, Uri uri) {
		}
	}

	private void deleteDirectory(File file) {
		// Deletes only the direct children. A subfolder that still holds files is not removed, and
		// the folder itself stays.
		if (file.isDirectory()) {
			for (String child : file.list())
				new File(file, child).delete();
		}
	}
}
