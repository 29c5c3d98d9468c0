package dk.melvivan.android.mobilporto;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import dk.melvivan.android.mobilporto.activities.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): starts the service replacement and the app from its
 * launcher, and prints what the product screen shows; with native graphics it also writes
 * target/mainpage.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = launch();
		System.out.println("== " + ((TextView) main.findViewById(dk.postdanmark.android.mobilporto.R.id.mainpage_tv_heading)).getText());
		Spinner products = (Spinner) main.findViewById(dk.postdanmark.android.mobilporto.R.id.mainpage_sp_spinner);
		for (int i = 0; i < products.getCount(); i++) {
			System.out.println("   " + products.getItemAtPosition(i));
		}
		try {
			View screen = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new android.graphics.Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/mainpage.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   (screen written to target/mainpage.png)");
		} catch (RuntimeException | UnsatisfiedLinkError e) {
			System.out.println("   (no screen image: " + e + ")");
		}
	}
}
