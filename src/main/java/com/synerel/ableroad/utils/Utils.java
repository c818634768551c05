package com.synerel.ableroad.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Password hashing, rounded pictures and the form checks of the login, sign-up and password
 * screens.
 */
public class Utils {

	public ValidationEngine validationEngine = new ValidationEngine();

	/**
	 * Lower-case hex SHA-1 of the UTF-8 bytes, e.g. "abc" gives "a9993e36...".
	 */
	public static String sha1Hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A copy of the bitmap with its corners rounded off, the radius an eighth of the shorter side.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// only the pixels inside the rounded rectangle take the picture
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Each check returns whether the value passes and, when it does not, a message for the field.
	 */
	public static class ValidationEngine {

		public ValidationResult emailIsValid(String email) {
			if (email.trim().length() == 0) {
				return new ValidationResult(false, "Please enter your email address");
			}
			if (!Pattern.compile(Constants.EMAIL_PATTERN).matcher(email).matches()) {
				return new ValidationResult(false, "Please enter a valid email address");
			}
			return new ValidationResult(true, "");
		}

		public ValidationResult passwordIsValid(String password) {
			if (password.length() == 0) {
				return new ValidationResult(false, "Please enter a password");
			}
			return new ValidationResult(true, "");
		}

		public ValidationResult userNameIsValid(String userName) {
			if (!Pattern.compile(Constants.USERNAME_PATTERN).matcher(userName).matches()) {
				return new ValidationResult(false, "The user name must be 3 to 15 letters, digits, _ or -");
			}
			return new ValidationResult(true, "");
		}

		public ValidationResult confirmIsValid(String password, String confirm) {
			if (!password.equals(confirm)) {
				return new ValidationResult(false, "The passwords do not match");
			}
			return new ValidationResult(true, "");
		}

		public static class ValidationResult {

			private final boolean valid;
			private final String message;

			public ValidationResult(boolean valid, String message) {
				this.valid = valid;
				this.message = message;
			}

			public boolean getValid() {
				return valid;
			}

			public String getMessage() {
				return message;
			}
		}
	}
}
