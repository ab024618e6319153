/*
 * Drives the filter screen end to end under Robolectric against a local FilterBackend. Each test
 * starts the screen on a generated JPEG and pumps the main looper while waiting for toasts or
 * state. It then checks the requests the backend logged, the files written, the views and the
 * stored analytics events. setUp points ApiHelper at the backend, clears the shared request log
 * and the settings, and records how many events were already stored. Several tests stop and
 * restart the backend to make processing fail.
 */
package com.bytedance.android.everfilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.amplitude.api.StoredEvents;
import com.bytedance.android.everfilter.backend.FilterBackend;
import com.bytedance.android.everfilter.ui.widget.FilterImageView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShinKaiActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer backend;
    private ShinKaiActivity activity;
    /**
     * How many toasts nextToast has already consumed, so that each call waits for a newer one.
     */
    private int toastsSeen;
    /**
     * The number of events stored before the test, so that logged searches only this test's
     * events.
     */
    private int eventsBefore;

    @Before
    public void setUp() throws Exception {
        backend = FilterBackend.start(0);
        // ApiHelper reads this property on every request, so setting it before the screen starts
        // is enough to reach the local backend.
        System.setProperty("everfilter.api.url", "http://127.0.0.1:" + backend.getAddress().getPort());
        // requests is shared across tests, so it is emptied here to let assertions such as get(0)
        // see only this test's calls.
        FilterBackend.requests.clear();
        // Empty settings leave the twitter text missing, which the settings test relies on to see
        // exactly one fetch.
        SettingsManager.getInstance().setSettings(new JSONObject());
        StoredEvents.initialize(app);
        eventsBefore = StoredEvents.read().size();
    }

    @After
    public void tearDown() {
        backend.stop(0);
    }

    /** A JPEG of a colour gradient, written with the JDK. */
    static File picture(String name) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Red is x*6 and green is y*8, both staying under 256 on a 40 by 30 picture, with
                // blue fixed at 128. At (20, 15), the pixel the tests sample, that gives red 120,
                // green 120 and blue 128.
                image.setRGB(x, y, x * 6 << 16 | y * 8 << 8 | 128);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds. Idling the main looper each round lets
        // AsyncTask callbacks and posted work run before the next check.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails the test here instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** Starts the screen as the program does, on path. */
    private ShinKaiActivity open(String path) {
        // Uses the screen's own start helper and replays the intent it fired, so the path travels
        // exactly as it does in the app.
        ShinKaiActivity.start(app, path);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup runs create, start and resume, which start the first processing.
        return activity = Robolectric.buildActivity(ShinKaiActivity.class, intent).setup().get();
    }

    /** Waits for a toast after the ones seen so far and returns its text. */
    private String nextToast() throws InterruptedException {
        await(() -> ShadowToast.shownToastCount() > toastsSeen);
        toastsSeen = ShadowToast.shownToastCount();
        return ShadowToast.getTextOfLatestToast();
    }

    private String openAndProcess() throws Exception {
        open(picture("photo.jpg").getPath());
        assertEquals("Processing complete", nextToast());
        return activity.getCurrentPath();
    }

    /** Whether the analytics client stored event since the test began. */
    private boolean logged(String event) throws Exception {
        List<JSONObject> events = StoredEvents.read();
        // Matches on event_type among the events stored after setUp.
        return events.subList(eventsBefore, events.size()).stream().anyMatch(stored -> event.equals(stored.optString("event_type")));
    }

    private long uploads() {
        // Counts uploads only; settings fetches are GET requests and do not count.
        return FilterBackend.requests.stream().filter(request -> request.startsWith("POST /shinkai")).count();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void opensPictureAndFadesInTheFilteredResult() throws Exception {
        File source = picture("photo.jpg");
        open(source.getPath());
        // The download button stays disabled while processing runs.
        assertFalse(view(R.id.download_btn).isEnabled());
        assertEquals("Processing complete", nextToast());

        File result = new File(activity.getCurrentPath());
        assertEquals(app.getExternalCacheDir(), result.getParentFile());
        // The first upload uses mode 0, the screen's starting state.
        assertEquals("POST /shinkai?mode=0", FilterBackend.requests.get(0));
        assertNotEquals(ImageIO.read(source).getRGB(20, 15), ImageIO.read(result).getRGB(20, 15));
        assertTrue(view(R.id.download_btn).isEnabled());
        assertTrue(logged("filteredView_processDone"));

        // An empty path makes the screen finish at once.
        assertTrue(open("").isFinishing());
    }

    @Test
    public void failuresShowAndResetTheState() throws Exception {
        int port = backend.getAddress().getPort();
        // Stopping the backend makes the first upload fail. The port is kept so that the restarted
        // server is found at the same address.
        backend.stop(0);
        open(picture("photo.jpg").getPath());
        assertEquals("Processing failed", nextToast());
        assertFalse(view(R.id.download_btn).isEnabled());

        // the failed state was reset: toggling back onto it retries
        backend = FilterBackend.start(port);
        view(R.id.nightscape_area).performClick();
        assertEquals("Processing complete", nextToast());
        // Switching back to mode 0, whose earlier attempt failed, must upload again instead of
        // showing a stale result.
        view(R.id.nightscape_area).performClick();
        assertEquals("Processing complete", nextToast());
        assertTrue(FilterBackend.requests.contains("POST /shinkai?mode=0"));

        open(new File(app.getFilesDir(), "missing.jpg").getPath());
        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        // For a missing file the failure is shown in the toolbar title, so the test polls the
        // title instead of waiting for a toast.
        await(() -> "Processing failed".contentEquals(toolbar.getTitle()));
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        open(picture("photo.jpg").getPath());
        ViewGroup toolbar = (ViewGroup) view(R.id.toolbar);
        // The navigation button has no id, so it is reached as the toolbar's ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        assertTrue(logged("filteredView_clickBack"));
    }

    @Test
    public void nightscapeProcessesModeOneOnceAndTogglesBack() throws Exception {
        String modeZero = openAndProcess();
        view(R.id.nightscape_area).performClick();
        assertFalse(view(R.id.download_btn).isEnabled());
        assertEquals("Processing complete", nextToast());
        String modeOne = activity.getCurrentPath();
        assertTrue(FilterBackend.requests.contains("POST /shinkai?mode=1"));
        assertTrue(view(R.id.nightscape).isSelected());
        assertNotEquals(ImageIO.read(new File(modeZero)).getRGB(20, 15), ImageIO.read(new File(modeOne)).getRGB(20, 15));

        long uploads = uploads();
        // Returning to mode 0 reuses its earlier result at once: the same path, the button enabled
        // and no new upload.
        view(R.id.nightscape_area).performClick();
        assertEquals(modeZero, activity.getCurrentPath());
        assertFalse(view(R.id.nightscape).isSelected());
        assertTrue(view(R.id.download_btn).isEnabled());
        // Gives a stray upload time to reach the backend before the counts are compared.
        Thread.sleep(200);
        assertEquals(uploads, uploads());
    }

    @Test
    public void touchComparesWithThePreparedPicture() throws Exception {
        openAndProcess();
        FilterImageView filterView = (FilterImageView) view(R.id.image_view);
        // alpha is private, so reflection reads it: it should settle at 0 after processing and
        // reach 255 while a finger is down.
        Field alpha = FilterImageView.class.getDeclaredField("alpha");
        alpha.setAccessible(true);
        // One second of looper time lets the running fade finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, alpha.getInt(filterView));

        filterView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(255, alpha.getInt(filterView));

        filterView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, alpha.getInt(filterView));

        // toggling mid-fade onto a state still to be processed shows the prepared picture whole
        filterView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        backend.stop(0);
        view(R.id.nightscape_area).performClick();
        assertEquals("Processing failed", nextToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(255, alpha.getInt(filterView));
    }

    @Test
    public void saveCopiesTheResultOnce() throws Exception {
        File result = new File(openAndProcess());
        view(R.id.download).performClick();
        // The copy keeps the result's file name inside the EverFilter folder under Pictures.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EverFilter/" + result.getName());
        assertEquals("Saved to " + saved.getPath(), nextToast());
        assertArrayEquals(Files.readAllBytes(result.toPath()), Files.readAllBytes(saved.toPath()));
        // Saving broadcasts a media scan of the new file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertEquals(R.drawable.download_done, shadowOf(((ImageView) view(R.id.download_btn)).getDrawable()).getCreatedFromResId());

        // A second save does nothing: no new toast and no second scan broadcast.
        view(R.id.download).performClick();
        assertEquals(toastsSeen, ShadowToast.shownToastCount());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void saveFailsWhereTheFolderCannotBeMade() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EverFilter");
        // A plain file named EverFilter takes the folder's place, so getSaveDir cannot make the
        // folder and the save fails.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        openAndProcess();
        view(R.id.download).performClick();
        assertEquals("Save failed", nextToast());
        assertEquals(R.drawable.download, shadowOf(((ImageView) view(R.id.download_btn)).getDrawable()).getCreatedFromResId());
    }

    /** Without the app a toast; with it, an intent to that app carrying the current picture. */
    private Intent shareTo(int button, String appPackage, String notInstalled) throws Exception {
        String current = openAndProcess();
        view(button).performClick();
        assertEquals(notInstalled, nextToast());

        PackageInfo info = new PackageInfo();
        info.packageName = appPackage;
        // Until the package is installed in the shadow package manager, the screen reports the app
        // as missing.
        shadowOf(app.getPackageManager()).installPackage(info);
        view(button).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(appPackage, sent.getPackage());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(new File(current)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        return sent;
    }

    @Test
    public void facebookGetsTheCurrentPicture() throws Exception {
        shareTo(R.id.facebook, "com.facebook.katana", "The Facebook app is not installed");
        assertTrue(logged("filteredView_shareViaFacebook"));
    }

    @Test
    public void twitterGetsTheCurrentPictureAndTheLocalizedText() throws Exception {
        // The key is the default language code plus twitter, so this expects an English default
        // locale, giving entwitter.
        SettingsManager.getInstance().setSettings(new JSONObject().put("entwitter", "night #everfilter"));
        Intent sent = shareTo(R.id.twitter, "com.twitter.android", "The Twitter app is not installed");
        assertEquals("night #everfilter", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareChooserCarriesThePictureAndReportsItsResult() throws Exception {
        String current = openAndProcess();
        view(R.id.share).performClick();
        // The chooser is started for result, so it is peeked from the for-result list rather than
        // from the plain started activities.
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(current)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(logged("filteredView_shared"));

        // The result comes back under the chooser's request code and is expected to reach the
        // waiting callback, which logs the share.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(logged("filteredView_shared"));
    }

    @Test
    public void pickedPictureReplacesTheCurrentOne() throws Exception {
        openAndProcess();
        File other = picture("other.jpg");
        // Request code 1 marks a picked picture. A cancelled pick leaves the current result and
        // the enabled button alone.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(other)));
        assertTrue(view(R.id.download_btn).isEnabled());

        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertFalse(view(R.id.download_btn).isEnabled());
        assertEquals("Processing complete", nextToast());
        // The prepared copy is named after the picked file, so its name starts with other_.
        assertTrue(new File(activity.getCurrentPath()).getName().startsWith("other_"));

        Uri row = Uri.parse("content://pictures/7");
        // The stub cursor answers the DATA query that CommonUtils.getPathFromUri makes for content
        // Uris. Its close does nothing, so closing it after the query is harmless.
        shadowOf(app.getContentResolver()).setCursor(row, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return other.getPath(); }
            @Override public void close() { }
        });
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(row));
        assertFalse(view(R.id.download_btn).isEnabled());
        assertEquals("Processing complete", nextToast());
    }

    @Test
    public void settingsAreFetchedOnceWhenTheTwitterTextIsMissing() throws Exception {
        openAndProcess();
        String expected = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "settings.json")), "UTF-8")).getString("entwitter");
        // The settings arrive in the background from the backend's stub file, so the test waits
        // for the twitter key to appear.
        await(() -> expected.equals(SettingsManager.getInstance().getString("entwitter")));
        view(R.id.nightscape_area).performClick();
        assertEquals("Processing complete", nextToast());
        Thread.sleep(200);
        // With the text now present, the second processing must not fetch the settings again.
        assertEquals(1, FilterBackend.requests.stream().filter("GET /settings"::equals).count());
    }
}
