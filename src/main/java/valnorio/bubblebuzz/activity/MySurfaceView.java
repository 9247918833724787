package valnorio.bubblebuzz.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import valnorio.bubblebuzz.utils.Utils;

import java.util.Random;

/**
 * Black screen with one bubble of the chosen colour, holding the icon of the event, that moves to
 * a new place every bubble interval while the surface exists.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	// Same order as R.array.notify_color: Green, Red, Blue, Yellow, White.
	private static final int[] colors = {Color.GREEN, Color.RED, Color.BLUE, Color.YELLOW, Color.WHITE};
	// Seconds, same order as R.array.notify_moving.
	private static final int[] moving = {1, 2, 3, 5};

	private SurfaceHolder holder;
	private Handler handler = new Handler();
	private Random random = new Random();
	private Paint paint = new Paint();
	private Bitmap icon;
	private int interval;
	// Bubble centre and radius, in pixels of the view.
	float x, y, r;

	private Runnable drawing = new Runnable() {
		@Override
		public void run() {
			move();
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				drawFrame(canvas);
				holder.unlockCanvasAndPost(canvas);
			}
			handler.postDelayed(this, interval);
		}
	};

	public MySurfaceView(Context context) {
		super(context);
		holder = getHolder();
		holder.addCallback(this);
		paint.setAntiAlias(true);
		paint.setColor(colors[(Integer) Utils.readSet(Utils.key.color.toString(), new Integer(0), context)]);
		interval = moving[(Integer) Utils.readSet(Utils.key.bubblemove.toString(), new Integer(1), context)] * 1000;
		// The drawable of the event's category, none when 0.
		int id = ((Activity) context).getIntent().getIntExtra("icon", 0);
		if (id != 0) {
			icon = BitmapFactory.decodeResource(getResources(), id);
		}
	}

	/**
	 * Puts the bubble at a random place that keeps it whole inside the view.
	 */
	void move() {
		r = Math.min(getWidth(), getHeight()) / 6f;
		x = r + random.nextFloat() * (getWidth() - 2 * r);
		y = r + random.nextFloat() * (getHeight() - 2 * r);
	}

	/**
	 * Draws one frame: black screen, the bubble and its icon in the middle.
	 */
	void drawFrame(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		canvas.drawCircle(x, y, r, paint);
		if (icon != null) {
			canvas.drawBitmap(icon, x - icon.getWidth() / 2, y - icon.getHeight() / 2, null);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		handler.post(drawing);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		handler.removeCallbacks(drawing);
	}
}
