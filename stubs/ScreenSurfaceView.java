// Stand-in for the phone's screen under Robolectric, whose SurfaceView holder hands out no canvas:
// this shadow's holder draws on one bitmap the size of the default display and keeps it.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ScreenSurfaceView extends ShadowSurfaceView {

	private final Screen screen = new Screen();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return screen;
	}

	public static class Screen extends FakeSurfaceHolder {

		private Bitmap bitmap;

		// what the app drew
		public Bitmap bitmap() {
			if (bitmap == null) {
				Point size = new Point();
				ShadowDisplay.getDefaultDisplay().getSize(size);
				bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
			}
			return bitmap;
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(bitmap());
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}
	}
}
