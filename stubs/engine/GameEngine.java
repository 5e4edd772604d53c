package engine;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.taldario.androidegret.GameLoadingView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Stand-in for the game engine, the runtime that fetches the H5 game's package, unpacks it, runs
 * its script and passes messages between the script and the host. This one fetches and unpacks
 * for real, feeding the loading view as it goes, and runs no script: whoever plays the game's
 * part calls callNative (the game's calls to the host) and reads gameMessages (the host's
 * messages to the game).
 */
public class GameEngine {

    /** The host's receiver of the game's calls, run on the main thread. */
    public interface NativeInterface {
        void callback(String message);
    }

    private final Activity activity;
    private final FrameLayout view;
    private NativeInterface nativeInterface;
    private final List<String> gameMessages = new CopyOnWriteArrayList<>();

    public GameEngine(Activity activity) {
        this.activity = activity;
        view = new FrameLayout(activity);
        view.setBackgroundColor(Color.BLACK);
    }

    /** The view the game draws in. */
    public View getView() {
        return view;
    }

    public void setNativeInterface(NativeInterface nativeInterface) {
        this.nativeInterface = nativeInterface;
    }

    /**
     * Fetches the game's descriptor at url, then the package ("zip") it names, and unpacks that
     * into files/game: download progress, unpack progress, then success; any failure ends in error.
     */
    public void load(String url, GameLoadingView loadingView) {
        new Thread(() -> {
            try {
                JSONObject descriptor = new JSONObject(new String(fetch(url, null), "UTF-8"));
                File zip = new File(activity.getCacheDir(), "game.zip");
                try (OutputStream out = new FileOutputStream(zip)) {
                    out.write(fetch(descriptor.getString("zip"), loadingView));
                }
                try (ZipFile zipFile = new ZipFile(zip)) {
                    int done = 0;
                    for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = e.nextElement();
                        File file = new File(activity.getFilesDir(), "game/" + entry.getName());
                        file.getParentFile().mkdirs();
                        try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                            in.transferTo(out);
                        }
                        float percent = ++done * 100f / zipFile.size();
                        activity.runOnUiThread(() -> loadingView.onGameZipUpdateProgress(percent));
                    }
                }
                activity.runOnUiThread(loadingView::onGameZipUpdateSuccess);
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(loadingView::onGameZipUpdateError);
            }
        }).start();
    }

    private byte[] fetch(String url, GameLoadingView loadingView) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int length = conn.getContentLength();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
                float percent = bytes.size() * 100f / length;
                if (loadingView != null && length > 0) {
                    activity.runOnUiThread(() -> loadingView.onProgress(percent));
                }
            }
        }
        return bytes.toByteArray();
    }

    /** The game calls the host. */
    public void callNative(String message) {
        activity.runOnUiThread(() -> nativeInterface.callback(message));
    }

    /** The host's message to the game. */
    public void callGame(String message) {
        gameMessages.add(message);
    }

    /** What the host told the game, in order. */
    public List<String> gameMessages() {
        return gameMessages;
    }
}
