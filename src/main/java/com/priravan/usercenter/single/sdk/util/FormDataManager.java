/*
 * Requests a verification code by phone or email on an AsyncTask. doInBackground runs the protocol
 * call and stores the returned code in the given AuthCodeInfo. onPostExecute then either tells
 * every registered observer to start a countdown or shows the error text. The observer list is
 * shared between the register and unregister methods, which lock it, and notifyCountDown, which
 * iterates it. Static and instance helpers also crop a bitmap into a circle and send the user back
 * to LoginPage with a toast.
 */
package com.priravan.usercenter.single.sdk.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.priravan.common.util.LogUtils;
import com.priravan.usercenter.single.sdk.activity.ActionBarPage;
import com.priravan.usercenter.single.sdk.activity.LoginPage;
import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;
import com.priravan.usercenter.single.sdk.item.AuthCodeInfo;
import com.priravan.usercenter.single.sdk.javaprotocol.GetCodeProtocol;
import com.priravan.usercenter.single.sdk.javaprotocol.GetEmailCodeProtocol;

import java.util.ArrayList;
import java.util.List;

public class FormDataManager {
	private static final String TAG = "FormDataManager";
	/**
	 * Only GET_TEL_CODE_WAITING and GET_EMAIL_CODE_WAITING are sent by this class, as the what
	 * argument of startCountDown.
	 */
	public static final int GET_TEL_CODE_WAITING = 1;
	public static final int GET_EMAIL_CODE_WAITING = 10;

	public static final int GET_TEL_OR_MAIL_CODE_WAITING = 122;
	public static final int SETTING_PWD_GET_TEL_CODE_WAITING = 2;

	public static final int GET_CODE_WAITING_FOR_RESET_PWD = 20;

	/**
	 * Passed as totalCount with every countdown this class starts.
	 */
	public static final int GET_CODE_TIME_OUT = 60;

	private List<AuthCodeCountDownObserver> mObservers = new ArrayList<FormDataManager.AuthCodeCountDownObserver>();

	@SuppressWarnings("unused")
	private ActionBarPage mActivity;

	/**
	 * Crops a centred square and masks it to a circle. For 200x100, clip = 50, the source rect is
	 * 50..150 by 0..100, and the output is 100x100 with radius 50. A tall 100x200 image uses its
	 * top 100x100 square instead.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		LogUtils.e("toRoundBitmap :" + width + "," + height);

		if (width <= height) {
			roundPx = width / 2;
			top = 0;
			bottom = width;
			left = 0;
			right = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;

			// The subtraction and division happen in int before conversion to float. For 201x100,
			// clip is 50, so 101 source pixels are scaled into 100.
			float clip = (width - height) / 2;
			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		// Clears the new bitmap to fully transparent, so everything outside the circle stays
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		// A rounded rect whose radius is half its side draws a filled circle; this becomes the
		// mask.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the circle was drawn, which gives a circular
		// image.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	@SuppressLint("NewApi")
	public void getTelAuthCode(final MainActivityProxy frame, final AuthCodeInfo codeInfo) {

		new AsyncTask<Void, Void, Object[]>() {

			@Override
			protected Object[] doInBackground(Void... params) {

				// Runs off the UI thread. The code returned is stored in codeInfo whatever the
				// status is.
				GetCodeProtocol protocol = new GetCodeProtocol(frame, codeInfo.getLoginName(), codeInfo.getTel(), codeInfo.getType());

				int code = protocol.request();
				codeInfo.setValidCode(protocol.getData());
				return new Object[] { code, protocol.getCodeDesc() };
			}


			@Override
			protected void onPostExecute(final Object[] result) {
				Integer code = (Integer) result[0];
				String desc = (String) result[1];

				// On status 200, registered observers start a countdown. Status -1 is ignored
				// without a message, and any other status shows the protocol's description as a
				// toast.
				if (code == 200) {
			    
					notifyCountDown(GET_TEL_CODE_WAITING, GET_CODE_TIME_OUT);
				} else if (code != -1) {


					frame.showToastSafe(desc);
				}
			}

		}.execute();
	}

	@SuppressLint("NewApi")
	public void getEmailAuthCode(final MainActivityProxy frame, final AuthCodeInfo codeInfo) {

		new AsyncTask<Void, Void, Object[]>() {

			@Override
			protected Object[] doInBackground(Void... params) {

				// Same flow as getTelAuthCode, but it uses the email address and reports
				// GET_EMAIL_CODE_WAITING.
				GetEmailCodeProtocol protocol = new GetEmailCodeProtocol(frame, codeInfo.getEmail(), codeInfo.getType());

				int code = protocol.request();
				codeInfo.setValidCode(protocol.getData());
				return new Object[] { code, protocol.getCodeDesc() };
			}


			@Override
			protected void onPostExecute(final Object[] result) {
				Integer code = (Integer) result[0];
				String desc = (String) result[1];
				if (code == 200) {
					notifyCountDown(GET_EMAIL_CODE_WAITING, GET_CODE_TIME_OUT);
				} else if (code != -1) {
					frame.showToastSafe(desc);
				}
			}

		}.execute();
	}

	/**
	 * Runs inside onPostExecute and calls each observer in the order it registered.
	 */
	private void notifyCountDown(int what, int totalCount) {
		for (AuthCodeCountDownObserver observer : mObservers) {
			observer.startCountDown(what, totalCount);
		}
	}

	public void registerAuthCodeCountDownObserver(AuthCodeCountDownObserver observer) {
		synchronized (mObservers) {
			// The contains check means an observer registered twice still gets one callback.
			if (!mObservers.contains(observer)) {
				mObservers.add(observer);
			}
		}
	}

	public void unregisterAuthCodeCountDownObserver(AuthCodeCountDownObserver observer) {
		synchronized (mObservers) {
			if (mObservers.contains(observer)) {
				mObservers.remove(observer);
			}
		}
	}

	/**
	 * A null or empty message falls back to a fixed text. LoginPage is started in either case,
	 * with null as the second argument.
	 */
	public void login(MainActivityProxy activity, String msg) {
		if (TextUtils.isEmpty(msg)) {
			activity.showToastSafe("登录信息已失效，请重新登录", Toast.LENGTH_SHORT);
		} else {
			activity.showToastSafe(msg, Toast.LENGTH_SHORT);
		}
		activity.startPage(LoginPage.class, null);
	}

	/**
	 * what is the GET_*_WAITING value of the request that succeeded, and totalCount is
	 * GET_CODE_TIME_OUT.
	 */
	public interface AuthCodeCountDownObserver {
		void startCountDown(int what, int totalCount);
	}

}
