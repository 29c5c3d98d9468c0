package dk.melvivan.android.mobilporto;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import dk.melvivan.android.mobilporto.activities.MainActivity;
import dk.melvivan.android.mobilporto.activities.SplashActivity;
import local.service.PortoService;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the service replacement of stubs/ on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected PortoService service;
	protected MobilPortoApp app;

	protected File dataFile() throws Exception {
		return new File("stubs/local/service/data.json");
	}

	@Before
	public void startService() throws Exception {
		service = new PortoService(dataFile());
		AppConfig.localServerUrl = service.start();
		app = (MobilPortoApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopService() {
		service.stop();
	}

	/** Runs the main looper, where tasks and worker threads post their results, until done holds. */
	protected static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity that from started, once it has started one. */
	protected static Intent nextStarted(Activity from) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	/** Starts the app from its launcher activity and returns the product screen it opens. */
	protected MainActivity launch() {
		SplashActivity splash = start(SplashActivity.class, null);
		return start(MainActivity.class, nextStarted(splash));
	}
}
