package com.priravan.usercenter.single.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.priravan.common.util.LogUtils;
import com.priravan.common.util.StringUtils;
import com.priravan.common.widget.LoadingFrame;
import com.priravan.common.widget.SDKdialog;
import com.priravan.usercenter.plugin.R;
import com.priravan.usercenter.single.sdk.control.DataControl;
import com.priravan.usercenter.single.sdk.control.UcdownLoadManage;
import com.priravan.usercenter.single.sdk.util.DrawableUtil;
import com.priravan.usercenter.single.sdk.util.SysUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseWebViewPage extends ActionBarPage implements View.OnClickListener {
	public static final String APPKEY = "appkey";
	public static final String APPVERSION = "appversion";
	public static final String BODY = "body";
	public static final String CHANNEL = "channel";
	public static final String DEVICE = "device";
	public static final String DEVICEID = "deviceid";
	public static final String EXT = "ext";
	public static final String HEADER = "header";
	public static final String MSG = "msg";
	public static final String NETTYPE = "net_type";
	public static final String OS = "OS";
	public static final String OSVERSION = "os_ver";
	public static final String SIGN = "sign";
	public static final String TEL = "tel";
	public static final String TIME = "time";
	public static final String VERSION = "version";
	protected static final String MAC = "mac";
	protected static final String IMSI = "imsi";
	protected static final String DEVICE_TYPE = "device_type";
	protected static final String SCREEN = "screen";
	protected static final String SERVERID = "serverid";
	protected static final String SDK = "sdk";
	protected static final String CACCOUNT = "cAccount";
	protected static final String PID = "cPid";
	protected static final String LOGIN_NAME = "cLoginName";
	protected static final String VERSIONCODE = "versioncode";
	protected static final String NET_SERVER = "net_server";
	private boolean isLoaded = false;
	protected WebView mWebView;
	protected ProgressBar mProgress;
	protected long mTime;
	/**
	 * Reset to 0 just before each loadWebView or postWebView and set to the WebView error code in
	 * onReceivedError, so a non-zero value means the current load reported an error.
	 */
	protected int mErrorCode = 0;
	protected View mRootView;
	private LinearLayout mButtomView;
	/**
	 * Filled in getContentView and sent only on in-page http(s) navigations, and only when
	 * addPluginVerHeder returns true.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	public LoadingFrame loading;
	/**
	 * Built on the first selectImage call and reused afterwards; dismissing it answers any
	 * still-pending upload callback with null.
	 */
	SDKdialog cameraucdialog;

	@Override
	public void onPageCreate(Intent intent) {
		// initIntent runs before clearCache, so a subclass has read its intent data before the
		// cache hook runs.
		super.onPageCreate(intent);
		initIntent(intent);
		clearCache();
	}

	public WebView getWebView(){
		return mWebView;
	}
	
	@Override
	public View getContentView() {
		// put with a fixed key overwrites, so repeated calls keep a single header entry.
		headers.put("Anzhi_sdk_ver", ""+SysUtils.getVersion(getApplicationContext()));
		loading = new LoadingFrame(getMainActivityProxy()) {
			@Override
			public boolean load(View loadingView) {

				// The result is fixed at true whatever onBeforeLoadUrl does.
				onBeforeLoadUrl();
				return true;
			}

			@Override
			public View createLoadedView() {
				View view = inflate(R.layout.webview_layout);
				mWebView = (WebView) view.findViewWithTag("azplg_webview_layout_webView");

				// The bridge is registered before any URL is loaded, so the first page can already
				// call into Java.
				addJs(getJsInterfaceName());

				mWebView.setWebViewClient(mWebViewClient);
				mWebView.setWebChromeClient(mChromClient);
				mWebView.setDownloadListener(new MyWebViewDownLoadListener());
				mWebView.setVerticalScrollBarEnabled(false);
				mWebView.setHorizontalScrollBarEnabled(false);

				mProgress = (ProgressBar) view.findViewWithTag("azplg_webview_layout_progressBar_top");
				mButtomView = (LinearLayout) view.findViewWithTag("azplg_webview_layout_ll_bottom");

				View buttomView = createButtomView();
				if (buttomView != null) {
					mButtomView.addView(buttomView);
				}

				WebSettings settings = mWebView.getSettings();
				settingWeb(settings);

				String params = getPostData();
				// Shows the progress bar before the first request; onPageFinished hides it again.
				isNetDisableWeb(true);
				// A non-empty getPostData selects a POST; the default null means a plain GET of
				// getURL.
				if (!TextUtils.isEmpty(params)) {
					postWebView();
				} else {
					loadWebView();
				}

				return view;
			}

		};
		
		loading.show();
		return loading;
	}
	
	protected void addJs(String interfaceName){
		// getJsCallJavaInterface is called twice here, so a subclass should return the same object
		// on each call; nothing is registered when it returns null.
		if (getJsCallJavaInterface() != null) {
			mWebView.addJavascriptInterface(getJsCallJavaInterface(), interfaceName);	
		}
	}
	
	protected String getUa(){
		return "Anzhi_SDK";
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void settingWeb(WebSettings settings) {
		settings.setJavaScriptEnabled(true);
		// Cache mode comes from getCacheMode, which defaults to LOAD_NO_CACHE.
		settings.setCacheMode(getCacheMode());
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		
		// The user agent is replaced completely, not extended, and only when the subclass opts in.
		if(useAnzhiUserAgent()){
			settings.setUserAgentString(getUa());
		}

		mWebView.requestFocusFromTouch();//通过触摸来获取焦点
	}
	
	protected boolean useAnzhiUserAgent(){
		return false;
	}

	protected boolean isReplaceMobile() {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back steps through WebView history only while the WebView is visible and has history;
		// otherwise the key goes to the page's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.getVisibility() == View.VISIBLE && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	protected WebChromeClient mChromClient = new WebChromeClient() {
		// Stays true until the first delayed hide task runs, so setBottomHeight fires once for
		// this client however many pages load.
		boolean setBottomHeight = true;

		// None of these overloads is marked @Override. All three funnel into this one, which keeps
		// the callback and posts UPLOAD_IMAGE, so selectImage runs from onHandleMessage.
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType ) { 
			mUploadMsg = uploadMsg;
			sendMessage(UPLOAD_IMAGE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser( uploadMsg, "" );
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is updated only below 100 and only while it is visible, so a bar that is
			// already hidden stays hidden.
			if (newProgress < 100 && mProgress.getVisibility() == View.VISIBLE) {
				mProgress.setProgress(newProgress);
			}

			// Every report at 70 or above schedules its own hide 100 ms later; reports of 70, 85
			// and 100 queue three hides, but only the first one calls setBottomHeight.
			if (newProgress >= 70) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mProgress.setVisibility(View.GONE);
						if (setBottomHeight) {
							setBottomHeight = false;
							setBottomHeight();
						}

					}
				}, 100);

			}

		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			changeTitle(title);
		}

		protected void settingWeb(WebSettings settings) {
			settings.setJavaScriptEnabled(true);   
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setDefaultTextEncodingName("UTF-8");
			settings.setDomStorageEnabled(true);
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			// The subclass hook runs first; when it returns false the platform's default confirm
			// handling is used.
			return onJsCallConfirm(view, url, message, result) || super.onJsConfirm(view, url, message, result);
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return onJsCallAlert(view, url, message, result) || super.onJsAlert(view, url, message, result); 
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			return onJsCallPrompt(view, url, message, defaultValue, result) ||  super.onJsPrompt(view, url, message, defaultValue, result); 
		}
		
	};
	
	protected WebViewClient mWebViewClient = new WebViewClient() {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) { 
			
			// Makes the WebView visible and shows the progress bar at the start of every page
			// load.
			isNetDisableWeb(true);
		
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			// The title is refreshed from the WebView, because onReceivedTitle does not always
			// fire on every load.
			changeTitle(mWebView.getTitle());
			super.onPageFinished(view, url);
			LogUtils.e("onPageFinished url  "+url);
			isNetDisableWeb(false);
			mProgress.setVisibility(View.GONE);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LogUtils.e("onReceivedError:" + errorCode + "," + description + "," + failingUrl);
			// The code is recorded before redirectNotFoundPage sends handler message 0 with the
			// failing URL.
			mErrorCode = errorCode;
			redirectNotFoundPage(failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			LogUtils.e("https onReceivedSslError, invoked handler.cancel()");
			// Any certificate error cancels the load instead of going on.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtils.i("WebView shouldOverrideUrlLoading " + url);
			if (isReplaceMobile()) {
				url = url.replace("&display=mobile", "");
				LogUtils.i("WebView shouldOverrideUrlLoading  new Url" + url);
			}
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// The returned text is appended as it is, so a subclass must include its own "&"
				// or "?"; the default null leaves the URL unchanged.
				String params = addRedirectParams(url);
				if (!StringUtils.isEmpty(params)) {
					url = url + params;
				}
				if (mWebView != null) {
					if(addPluginVerHeder() ){
						mWebView.loadUrl(url, headers);
					}else{
						mWebView.loadUrl(url);
					}
					LogUtils.i("WebView shouldOverrideUrlLoading_1 " + url);
				}
			} else if (url.startsWith("intent://")) {
				try {
					String[] schemeData = url.split("#");
					String[] infos = schemeData[1].split(";");
					String scheme = infos[1].substring("scheme=".length());
					String pkg = infos[2].substring("package=".length());
					Intent intent = new Intent();
					String uriStr = schemeData[0].replace("intent://", scheme + "://");
					LogUtils.e("pkg= " + pkg + ", uriStr= " + uriStr);
					intent.setData(Uri.parse(uriStr));
					intent.setPackage(pkg);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(intent);
				} catch (Exception e) {
					LogUtils.e("", e);
				}
			} else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The first attempt starts the activity without a new-task flag; if that throws,
				// it retries once with FLAG_ACTIVITY_NEW_TASK.
				try {
					getActivity().startActivity(intent);
				} catch (Throwable e) {
					LogUtils.e("", e);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						getActivity().startActivity(intent);
					} catch (Throwable e1) {
						LogUtils.e("", e1);
					}
				}
			}
			return true;
		}

	};

	protected void clearCache() {
		
	}

	abstract public void initIntent(Intent data);

	abstract public Object getJsCallJavaInterface();

	abstract public String getJsInterfaceName();
	
	abstract public String getURL();

	protected View createButtomView() {
		return null;
	}

	protected void loadWebView() {
		LogUtils.i("webview load url: " + getURL());
		mErrorCode = 0;
		mWebView.loadUrl(getURL());
	}

	@SuppressLint("NewApi")
	protected void postWebView() {
		String postData = null;
		try {
			// The body becomes "req=" plus the URL-encoded data. For example, {"a":1} is sent as
			// req=%7B%22a%22%3A1%7D. If encoding throws, postData stays null and nothing is
			// loaded.
			postData = URLEncoder.encode(getPostData(), "UTF-8");
		} catch (Exception e1) {
			LogUtils.e(e1);
		}
		LogUtils.i("webview post url: " + getURL());
		LogUtils.i("webview postdata: " + postData);
		if(postData != null){
			mErrorCode = 0;
			// getBytes without a charset uses the platform default; the encoded text is ASCII, so
			// the bytes match.
			mWebView.postUrl(getURL(), ("req=" + postData).getBytes());
		}
	}

	public void invokeJSMethod(final String methodName, final Object... args) {
		if (mWebView != null) {
			// The script is built and run in a posted task rather than in the caller's frame.
			post(new Runnable() {
				@Override
				public void run() {
					String params = "";
					if (args != null && args.length > 0) {
						for (int i = 0; i < args.length; i++) {
							Object o = args[i];
							if (o instanceof CharSequence) {
								// Backslashes are escaped before quotes, so the backslash added in
								// front of a quote is not escaped a second time. For example, it's
								// becomes 'it\'s'.
								params += "'" + o.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
							} else if (o instanceof Integer || o instanceof Long) {
								params += o;
							} else {
								LogUtils.e("Unsupport datatype " + o);
								continue;
							}
							if (i != args.length - 1) {
								params += ",";
							}
						}
					}
					// With no usable arguments the method is called with empty parentheses.
					if (params.equals("") || params.equals(",")) {
						isLoaded = false;
						mWebView.loadUrl(String.format("javascript:%s()", methodName));
					} else {
						isLoaded = false;
						LogUtils.e("loadUrl " + String.format("javascript:%s(%s)", methodName, params));
						mWebView.loadUrl(String.format("javascript:%s(%s)", methodName, params));
					}
				}
			});
		}
	}

	public String getPostData() {
		return null;
	}

	public boolean onJsCallConfirm(WebView view, String url, String message, JsResult result) {
		return false;
	};

	public boolean onJsCallAlert(WebView view, String url, String message, JsResult result) {
		return false;
	};

	public boolean onJsCallPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return false;
	};

	public void onBeforeLoadUrl() {

	}

	public void onWebViewloadCompleted() {

	}

	public void setBottomHeight() {

	}

	public String addRedirectParams(String url) {
		return null;
	}

	public interface JsCallJavaInterface {
		
	}
	
	/**
	 * Read once in settingWeb, so overriding it only affects WebViews set up after the override.
	 */
	public int getCacheMode() {
		return WebSettings.LOAD_NO_CACHE;
	}
	public boolean addPluginVerHeder(){
		return false;
	}

	/////////////////////////////////////////////////////////////////////////////////////SelectImage

	private static final int REQ_CAMERA = 2;
	private static final int REQ_CHOOSE = 3;
	private  static final int UPLOAD_IMAGE = 2;      //执行选择图片操作
	public static final int FILECHOOSER_RESULTCODE = 1;

	protected ValueCallback<Uri> mUploadMessage; 
	/**
	 * Holds the pending file-chooser callback from openFileChooser until onPageResult or the
	 * dialog's dismissal answers it.
	 */
	ValueCallback<Uri> mUploadMsg;
	
	/**
	 * Replaced with a new timestamped path on each selectImage call, so each capture aims at its
	 * own file.
	 */
	String imagePaths =  Environment.getExternalStorageDirectory().getPath()+"/usercenter/temp/"+System.currentTimeMillis()+ ".jpg";

	protected void selectImage(){

		// Without an available SD card the method returns without showing the dialog, and this
		// path does not answer the pending callback.
		if (SysUtils.isSDCardAvailable()) {
			imagePaths = Environment.getExternalStorageDirectory().getPath()+"/usercenter/temp/"+ System.currentTimeMillis() + ".jpg";
			//如果已经初始化了。就不再读取
			if(cameraucdialog==null){
				View v = inflate(R.layout.azuc_dialog_head);
				cameraucdialog = new SDKdialog(this, " 选择图片", v, false);
				cameraucdialog.setCanceledOnTouchOutside(false);
				Button open_camera = (Button)v.findViewWithTag("azplg_detail_btn_open_camera");
				Button open_pic = (Button)v.findViewWithTag("azplg_detail_btn_open_pic");
				DrawableUtil.setBtn_Green(open_camera,this);
				DrawableUtil.setBtn_Blue(open_pic, this);
				open_camera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openCarcme();
					}
				});
				open_pic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chosePic();
					}
				});
				cameraucdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {

						// onPageResult clears mUploadMsg before dismissing the dialog, so a
						// dismissal that follows a result does not send a second value.
						if (mUploadMsg != null) {
							mUploadMsg.onReceiveValue(null);
						}
						
					}
				});
			}
			cameraucdialog.show();
		}
	}


	/**
	 * 打开相机
	 */
	protected void openCarcme() {
		//照相
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		//照片存储
		File imageFile = new File(imagePaths);
		// A missing file gets its parent directories created; an existing one is deleted so the
		// camera writes a new file.
		if (!imageFile.exists()) {
			File dir =imageFile.getParentFile();
			dir.mkdirs();
		}else{
			imageFile.delete();
		}
		Uri cameraUri = Uri.fromFile(imageFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		getActivity().startActivityForResult(intent, REQ_CAMERA);
	}

	protected void afterOpenCamera() {
		ContentValues values = new ContentValues();
		// Adds the captured file's path to the MediaStore image table with a JPEG MIME type.
		values.put(MediaStore.Images.Media.DATA, imagePaths);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
		getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	protected void chosePic() {
		//选择图片
		Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); 
		String IMAGE_UNSPECIFIED = "image/*";
		innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
		innerIntent.setType(IMAGE_UNSPECIFIED); 
		Intent wrapperIntent = Intent.createChooser(innerIntent, null);
		getActivity().startActivityForResult(wrapperIntent,REQ_CHOOSE);
	}

	private String afterChosePic(Intent data) {
		// Returns the file path of the chosen image, or null when there is no data, no row, no
		// path or an unsupported extension.
		String url = null;
		if (data != null) {
			String[] proj = { MediaStore.Images.Media.DATA }; 
			Cursor cursor = getActivity().managedQuery(data.getData(), proj,null, null, null); 
			// No row or no file path column is treated as no cursor.
			if(cursor==null || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0){
				showToastSafe(getString(R.string.anzhi_not_find_image));
			}else{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				cursor.moveToFirst();
				String path = cursor.getString(column_index); 
				if(path!=null){
					// Extensions are compared without regard to case, so "a.JPG" is accepted. A
					// path with no dot gives lastIndexOf -1, so the whole path is treated as the
					// extension and rejected.
					String extName = path.substring(path.lastIndexOf(".")+1);
					if(!extName.equalsIgnoreCase("png")
							&&!extName.equalsIgnoreCase("jpg")
							&&!extName.equalsIgnoreCase("jpeg")
							&&!extName.equalsIgnoreCase("gif")){
						showToastSafe(getString(R.string.anzhi_upload_image_illegal));
					}else {
						url = path;
					}
				}

			}
		}
		return url;
	}

	@SuppressLint("NewApi")
	@Override
	public void onPageResult(int requestCode, int resultCode, Intent data) {
		LogUtils.e("BaseWebViewPage onActivityResult requestCode="+requestCode+",resultCode="+resultCode);
		// Results are handled only while a chooser callback is pending; a cancelled or unknown
		// request ends up delivering null.
		if(mUploadMsg != null){
			String path = null;
			Uri result = null;
			if(requestCode==REQ_CAMERA&&resultCode==Activity.RESULT_OK){
				afterOpenCamera();
				path = imagePaths;
				File cameraFile = new File(path);
				// The camera result is passed on only if the file was really written; a media-scan
				// broadcast is then sent for it.
				if(cameraFile.exists()){
					result = Uri.fromFile(cameraFile);
					getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
				}
			}else if(requestCode==REQ_CHOOSE&&resultCode==Activity.RESULT_OK){
				// Only a picture that afterChosePic accepts is handed on.
				String chosen = afterChosePic(data);
				if(data ==null || chosen == null){
					result = null;
				}else{
					result = data.getData();
				}
			}
			// The callback is answered once and cleared before the dialog is dismissed, which
			// keeps the dismiss listener from answering it again.
			if(mUploadMsg!=null){
				mUploadMsg.onReceiveValue(result);
				mUploadMsg = null;
			}
			if(cameraucdialog!=null){
				cameraucdialog.dismiss();
			}
		}
	}


	@Override
	public void onPageNewIntent(Intent intent) {
		
		
	}

	@Override
	public void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		// UPLOAD_IMAGE is posted by openFileChooser, so the picker dialog is opened from the
		// handler rather than from inside the WebView callback.
		if(msg.what == UPLOAD_IMAGE){
			selectImage();
		}
		
	}
	
	public String getTime(){
		return null;
	}
	
	public void isNetDisableWeb(boolean isError){
		// true also shows the progress bar; in both cases the WebView is made visible.
		if(isError){
			mProgress.setVisibility(View.VISIBLE);
		}
		mWebView.setVisibility(View.VISIBLE);
	} 

	protected void redirectNotFoundPage(String failingUrl) {
		// Sends handler message 0 with the failing URL as its payload.
		sendMessage(0, failingUrl);
	}
	
	protected void changeTitle(String title){
		LogUtils.e("WebView title : "+ title);
		// The title is rejected only when it contains both "?" and "&platform=13". For example,
		// "a?b&platform=13" is skipped and "a?b" is shown, and useWebTitle must return true in
		// both cases.
		if (useWebTitle() && title != null && (!title.contains("?") ||  !title.contains("&platform=13"))){
			setActionBarTitle(title);
		}
	}

	public boolean useWebTitle(){
		return false;
	}

	private  class MyWebViewDownLoadListener implements DownloadListener {  

		@Override  
		public void onDownloadStart(String url, String userAgent, String contentDisposition,  
				String mimetype, long contentLength) {  
			String type = "application/vnd.android.package-archive";
			// Only APK downloads are handled: the URL goes to the download manager and is stored
			// in DataControl. Any other MIME type is ignored.
			if(type.equals(mimetype)){
			UcdownLoadManage.getInstance(BaseWebViewPage.this).checkAndDown(url, BaseWebViewPage.this);
			DataControl.getInstance(getApplicationContext()).setBBsLoadUrl(url);
			}

		}  

	}  
	/**
	 * 页面标题
	 */
	@Override
	public String getTitle() {
		return null;
	}
}
