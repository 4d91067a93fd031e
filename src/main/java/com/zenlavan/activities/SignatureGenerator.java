/*
 * Lets the user draw a signature with a finger and, on Save, writes it as a JPEG into the
 * directory that ClearableEditTextSignature.PATH_DATA_TASKS names, under the file name the
 * application supplies. The activity places the drawing view above a row of Cancel, Clear and Save
 * buttons. SignatureView collects touches into one Path, which both onDraw and getBitmap paint.
 * The result code tells the caller whether a file was written: RESULT_OK only when something was
 * drawn and compression succeeded.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlavan.gnatmobile5.R;
import com.zenlavan.views.ClearableEditTextSignature;

import net.norlalix.plus.OsmandApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen where a signature is drawn with a finger. Save writes it as a JPEG to the file that
 * OsmandApplication.getNameSignatureFile() names under data_tasks/, where
 * ClearableEditTextSignature reads it on RESULT_OK.
 */
public class SignatureGenerator extends Activity {

	private SignatureView signatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		signatureView = new SignatureView(this);
		// Height 0 with weight 1 lets the drawing view take all vertical space left after the
		// button row.
		layout.addView(signatureView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(buttons, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button btnCancel = addButton(buttons, R.string.default_buttons_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button btnClear = addButton(buttons, R.string.btn_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signatureView.clear();
			}
		});
		Button btnSave = addButton(buttons, R.string.btn_edit_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing drawn is left as no signature.
				if (signatureView.isEmpty()) {
					setResult(RESULT_CANCELED);
				} else {
					setResult(saveSignature() ? RESULT_OK : RESULT_CANCELED);
				}
				finish();
			}
		});

		setContentView(layout);
	}

	private Button addButton(LinearLayout parent, int text) {
		Button button = new Button(this);
		button.setText(text);
		// Width 0 with weight 1 splits the row equally, so each of the three buttons gets a third
		// of the width.
		parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	private boolean saveSignature() {
		OsmandApplication app = (OsmandApplication) getApplication();
		File dirData = app.getAppPath(ClearableEditTextSignature.PATH_DATA_TASKS);
		// The mkdirs result is ignored; if the directory cannot be made, opening the stream below
		// throws and the save reports false.
		dirData.mkdirs();
		File file = new File(dirData, app.getNameSignatureFile());
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality is 90 out of 100; compress returns false when encoding fails, which becomes
			// RESULT_CANCELED, and try-with-resources closes the stream either way.
			return signatureView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e("GNAT Mobile", "SignatureGenerator: the signature could not be saved", e);
			return false;
		}
	}

	/**
	 * The drawing surface: black strokes on white, following the finger.
	 */
	public static class SignatureView extends View {

		/**
		 * All strokes share this one Path; each ACTION_DOWN starts a new subpath, so earlier
		 * strokes stay until clear resets it.
		 */
		private final Path path = new Path();
		private final Paint paint = new Paint();

		public SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(5f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					path.moveTo(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
				// The up event also draws a line to its point, so the last stretch of the stroke
				// is kept.
				case MotionEvent.ACTION_UP:
					path.lineTo(x, y);
					break;
				default:
					// Other actions, such as cancel, are declined and cause no redraw.
					return false;
			}
			invalidate();
			return true;
		}

		public boolean isEmpty() {
			return path.isEmpty();
		}

		public void clear() {
			path.reset();
			invalidate();
		}

		/** The signature on a white background, the size of the view. */
		public Bitmap getBitmap() {
			// A view that has not been laid out yet has size 0, and createBitmap rejects zero
			// dimensions, so both are clamped to 1.
			int width = Math.max(getWidth(), 1);
			int height = Math.max(getHeight(), 1);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// JPEG stores no alpha, so the bitmap is filled white before the strokes are drawn.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}
	}
}
