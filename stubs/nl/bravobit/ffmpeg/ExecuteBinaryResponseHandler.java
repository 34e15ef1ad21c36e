// Stand-in for the bravobit FFmpeg Android library's response handler: callbacks of one ffmpeg run,
// all empty by default and all called on the main thread.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
