package phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: opens the app as its launcher icon does, on the stand-in screen, writes what the screen
 * shows to target/screen.png and closes the app. Run with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activityClass =
			Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launcher).setup();

		ViewGroup content = controller.get().findViewById(android.R.id.content);
		ShadowSurfaceView screen = Shadow.extract(content.getChildAt(0));
		try ( FileOutputStream out = new FileOutputStream("target/screen.png") ) {
			screen.getScreen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		controller.pause().stop().destroy();
	}
}
