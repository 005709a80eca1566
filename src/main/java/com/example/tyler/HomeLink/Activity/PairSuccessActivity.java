/*
 * Finishes device pairing by letting the user name the newly paired device and optionally give it
 * a photo. onCreate reads the DEVICEID extra, picks a type icon from two characters of that id,
 * wires the buttons and starts fetchDeviceTitle, which fills the title field from the server
 * behind a blocking progress dialog. The photo button opens a PhotoPicker whose results come back
 * through onActivityResult, either for cropping or for loadPhoto, which previews and uploads the
 * picture off the UI thread. The next button sends the edited title and, on an accepted response,
 * closes this screen and the BeforePairActivity instance and refreshes the shared device list.
 */
package com.example.tyler.HomeLink.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import com.example.tyler.HomeLink.Layout_Tools.ImageUtil;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.common.AppContext;
import com.example.tyler.HomeLink.common.AppException;
import com.example.tyler.HomeLink.common.BitmapUtils;
import com.example.tyler.HomeLink.common.StringUtils;
import com.example.tyler.HomeLink.common.PictureUploader;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.PhotoPicker;
import com.example.tyler.HomeLink.prefs.Prefs;

import hk.com.hundredpercent.HomeLink.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PairSuccessActivity extends Activity {

	/**
	 * Shown in onCreate and closed only by fetchDeviceTitle's callback, or by onCreate itself when
	 * there is no device id.
	 */
	ProgressDialog progressDialog;
	ImageView photoImage;
	AQuery query;
	Context context;
	/**
	 * Set once from the DEVICEID intent extra; every request and the type icon depend on it.
	 */
	String deviceId;
	EditText titleEditText;
	private ImageButton nextButton,photoButton;
	private ImageView typeImage;
	private String typeCode;
	private DeviceManager homeLinkManager;
	PhotoPicker photoPicker;
	/**
	 * Retry budget for fetchDeviceTitle, shared across its recursive calls and never reset, so a
	 * later call spends whatever earlier failures left.
	 */
	int retryCount = 3;

	private OnClickListener photoClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			final CharSequence[] items = {getString(R.string.deviceDetail_changeImage_album),getString(R.string.deviceDetail_changeImage_camera)};
			new AlertDialog.Builder(PairSuccessActivity.this)
					.setTitle(R.string.deviceDetail_changeImage_title)
					.setIcon(android.R.drawable.btn_star)
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A new picker is made on each choice; onActivityResult later reads
							// its cameraUri, currentPhotoPath and photoFile, so it must be the
							// instance that started the request.
							photoPicker = new PhotoPicker(PairSuccessActivity.this);
							// which is the index into items: 0 is the album entry, 1 the camera
							// entry.
							if(which == 0){
								photoPicker.pickImage();
							}else if(which == 1){
								photoPicker.captureImage();
							}
						}
					}).create().show();
		}
	};

	private OnClickListener nextClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {

			// Without network the click returns here and no request is sent.
			if(!ApiClient.isNetworkAvailable(context)){
				return;
			}
			String title = "";
			title = titleEditText.getText().toString();
			// An empty title is ignored: no request is sent and the screen stays open.
			if(!"".equals(title)){
				// Line breaks are stripped before the length check, so a title typed over two
				// lines is measured without them.
				title = title.replaceAll("\\r|\\n", "");
				int maxLength = 20;
				// Example: a 25-character title shows the error toast with 20 formatted into it
				// and nothing is sent; a 20-character title passes.
				if (title.length() > maxLength) {
					Toast.makeText(context, String.format(getString(R.string.deviceDetail_changeTitle_error), maxLength), Toast.LENGTH_SHORT).show();
				} else {
					// set title
					AjaxCallback<JSONObject> ac = new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url,JSONObject json, AjaxStatus status) {
							try {
								// Only a response that checkResponse accepts closes the screens;
								// any exception thrown here or by the closing steps is shown as a
								// toast.
								if(ApiClient.checkResponse(json)){

									Toast.makeText(context,"Pair Finish.", Toast.LENGTH_SHORT).show();
									// finish only schedules the close, so the following lines
									// still run and also close the pairing start screen and
									// refresh the device list.
									PairSuccessActivity.this.finish();
									BeforePairActivity.getInstance().finish();
									DeviceManager.instance.refreshDeviceList();

								}
							}catch(Exception e){
								Toast.makeText(context,e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					};
					ApiClient.setDeviceTitle(query,AppConfig.sessionToken, deviceId, title, ac);
				}
			}
		}
	};

	/**
	 * Loads the device's current title into the text field. The non-cancelable progress dialog
	 * from onCreate is cancelled only here, after a successful response or the last retry.
	 */
	public final void fetchDeviceTitle(){

		AjaxCallback<JSONObject> deviceDetailsCallback = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url,JSONObject json, AjaxStatus status) {
				super.callback(url, json, status);
				JSONObject resData;
				JSONObject deviceDetail;
				try {
					// A null json or a missing resData key throws here and is handled as a failure
					// by the catch below.
					resData = json.getJSONObject("resData");
					if(ApiClient.checkResponse(json)){
						deviceDetail = resData;
						titleEditText.setText(deviceDetail.getString("title"));
						progressDialog.cancel();
					}
				} catch (Exception e) {
					// Trace: retryCount goes 3, 2, 1 over three failures, each sending a new
					// request; the fourth failure sees 0 and cancels the dialog, so at most four
					// requests are made.
					e.printStackTrace();
					// retry on a failed or malformed response, up to three times
					if(retryCount-- > 0)
						fetchDeviceTitle();
					else
						progressDialog.cancel();
				}
			}
		};

		// The user id comes from the USERID preference, while the other requests here use
		// AppConfig.sessionToken.
		ApiClient.getDeviceDetailsWithSubDevices(query,Prefs.getString(
						getApplicationContext(), "USERID"),deviceId, deviceDetailsCallback);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any code other than RESULT_OK are ignored for every request code.
		if(resultCode == Activity.RESULT_OK){
			String path;
			File file;


			// Request codes 0 and 1 hand an image URI to cropping; 2 and 3 hand a file path
			// straight to loadPhoto.
			switch (requestCode){
				case 0:
					photoPicker.cropImage(photoPicker.cameraUri);
					break;
				case 1:
					photoPicker.cropImage(data.getData());
					break;
				case 2:
					// The file name comes back in the image extra and is joined to PHOTO_DIR.
					path = PhotoPicker.PHOTO_DIR + data.getStringExtra("image");
					file = new File(path);
					loadPhoto(path, file);
					break;
				case 3:
					 loadPhoto(photoPicker.currentPhotoPath, photoPicker.photoFile);
					break;
				default:
					break;
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_page4);


		context = getApplicationContext();
		query = new AQuery(context);
		homeLinkManager = DeviceManager.getInstance(getApplication());
		homeLinkManager.refreshDeviceList();

		// The dialog is shown before the id check so it covers the title fetch; the user cannot
		// cancel it.
		progressDialog = ProgressDialog.show(PairSuccessActivity.this, null,null, true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(null);
		// A zero colour is fully transparent, so only the custom progressdialog_trans layout is
		// visible.
		progressDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable( 0 ));
		progressDialog.setContentView(R.layout.progressdialog_trans);

		// Without a device id nothing can be loaded, so the dialog is closed and the activity
		// finishes before fetchDeviceTitle is reached.
		if (getIntent().getStringExtra("DEVICEID") == null) {
			progressDialog.dismiss();
			finish();
			return;
		} else {
			deviceId = getIntent().getStringExtra("DEVICEID");

			titleEditText = (EditText)findViewById(R.id.pair_success_editText);
			nextButton = (ImageButton)findViewById(R.id.pair_success_nextBtn);
			photoButton = (ImageButton)findViewById(R.id.pair_success_photoBtn);
			typeImage = (ImageView)findViewById(R.id.pair_success_typeImage);
			photoImage = (ImageView)findViewById(R.id.pair_success_photoImage);

			// the device type code sits at characters 5-6 of the device id
			typeCode = deviceId.substring(5, 7);
			Bitmap icon;
			// The id must hold at least seven characters for the substring above; "05" and "07"
			// share one icon, and any unlisted code falls back to the same icon as "04".
			switch(typeCode){
				case "04":
					icon = BitmapFactory.decodeResource(DeviceManager.application.getResources(),R.drawable.wt04);
					break;
				case "06":
					icon = BitmapFactory.decodeResource(DeviceManager.application.getResources(),R.drawable.wt06);
					break;
				case "09":
					icon = BitmapFactory.decodeResource(DeviceManager.application.getResources(),R.drawable.wt09);
					break;
				case "05":
				case "07":
					icon = BitmapFactory.decodeResource(DeviceManager.application.getResources(),R.drawable.wt05_07);
					break;
				case "12":
					icon = BitmapFactory.decodeResource(DeviceManager.application.getResources(),R.drawable.wt12);
					break;
				case "08":
					icon = BitmapFactory.decodeResource(DeviceManager.application.getResources(),R.drawable.wt08);
					break;
				case "13":
					icon = BitmapFactory.decodeResource(DeviceManager.application.getResources(),R.drawable.wt13);
					break;
				case "14":
					icon = BitmapFactory.decodeResource(DeviceManager.application.getResources(),R.drawable.wt14);
					break;
				case "11":
					icon = BitmapFactory.decodeResource(DeviceManager.application.getResources(),R.drawable.pairing_wp05);
					break;
				default:
					icon = BitmapFactory.decodeResource(DeviceManager.application.getResources(),R.drawable.wt04);
					break;
			}
			typeImage.setImageBitmap(icon);

			// The photo button and the preview image share one listener, so tapping either opens
			// the album or camera choice.
			photoButton.setOnClickListener(photoClickListener);

			photoImage.setOnClickListener(photoClickListener);

			nextButton.setOnClickListener(nextClickListener);
		}

		// Reached only when a device id was found, because the missing-id branch returns.
		fetchDeviceTitle();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The window background is set to the accent colour again on every resume.
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.accent));
	}

	/**
	 * Runs the preview and upload in an AsyncTask so file decoding and the network call stay off
	 * the UI thread.
	 */
	private void loadPhoto(final String path, final File file) {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return uploadPhoto();
			}

			private String uploadPhoto() {
				final Bitmap bitmap;
				// A blank path or a file that does not exist leaves bitmap null, and then nothing
				// is shown or uploaded.
				if (!StringUtils.isEmpty(path) && file.exists()) {
						bitmap = BitmapUtils.loadScaledBitmap(path);
				} else {
						bitmap = null;
				}
				try {
					if (bitmap != null) {
						// View changes must happen on the UI thread, so the preview is posted
						// there while the upload continues in the background.
						runOnUiThread(new Runnable() {
							public void run() {
								photoImage.setVisibility(View.VISIBLE);
								photoImage.setImageBitmap(ImageUtil.scaleBitmap(
										bitmap, 200));
							}
						});
						String str;
						// The cast requires the application object to be an AppContext.
						str = PictureUploader.uploadPicture((AppContext) getApplicationContext(),file,deviceId, AppConfig.sessionToken);


						JSONObject json;

							json = new JSONObject(str);
						// The boolean it returns is not read; a JSONException or AppException is
						// printed and the task still returns null.
						ApiClient.checkResponse(json);

					}
				}catch (JSONException e) {
					e.printStackTrace();
				} catch (AppException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

}
