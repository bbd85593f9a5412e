package cn.lanroren.gsjk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.TestBackend;
import cn.lanroren.gsjk.sys.GuideAty;
import cn.lanroren.gsjk.sys.LoadingAty;

/**
 * The start command (README): starts the backend stand-in, launches LoadingAty as the launcher
 * would, runs the main looper with its delayed posts, opens each activity the app starts and acts
 * as a first-time user (guide pages, sensor check, log in as the seed user, each bottom tab),
 * writing a PNG of every screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	private final File dir = new File(System.getProperty("screens.dir", "target/screens"));
	private int count;

	@Test
	public void start() throws Exception {
		TestBackend.get();
		Screens.bindStepService();
		dir.mkdirs();
		Activity screen = Screens.open(LoadingAty.class);
		shot(screen);
		GuideAty guide = (GuideAty) Screens.follow();
		for (int i = 0; i < 2; i++) {
			shot(guide);
			guide.onFling(touch(300), touch(100), -1000, 0);
		}
		Screens.run(600);
		shot(guide);
		guide.findViewById(R.id.btnIn).performClick();
		screen = Screens.follow(); // the sensor check
		shot(screen);
		screen.findViewById(R.id.btnOk).performClick();
		screen = Screens.follow(); // log in
		((EditText) screen.findViewById(R.id.etUserName)).setText("13800138000");
		((EditText) screen.findViewById(R.id.etPWD)).setText("123456");
		shot(screen);
		screen.findViewById(R.id.btnlogin).performClick();
		screen = Screens.follow(); // the main screen
		Screens.run(10000); // the splash ad counts down
		int[] tabs = { R.id.rb_Conver, R.id.rb_Walk, R.id.rb_Game, R.id.rb_Common, R.id.rb_Me };
		for (int tab : tabs) {
			((RadioButton) screen.findViewById(tab)).performClick();
			for (int i = 0; i < 20; i++) {
				Screens.run(100);
				Thread.sleep(50);
			}
			shot(screen);
		}
	}

	private static MotionEvent touch(float x) {
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 200, 0);
	}

	private void shot(Activity activity) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(dir, String.format("%02d-%s.png", ++count, activity.getClass().getSimpleName()));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file);
	}
}
