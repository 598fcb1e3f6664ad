/*
 * Full-screen viewer for one stored photo, found by the sync ID passed in the launch intent.
 * onCreate injects the image store, loads the photo bytes and asks ImageUtil to load them into the
 * view. Once loading finishes, the onImageLoaded callback attaches a PhotoViewAttacher for
 * zooming. onDestroy releases the attacher, but only if it was created.
 */
package com.selvomex.readyapp.ui.meterexchange.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.meterexchange.MeterExchangeView;
import com.selvomex.readyapp.image.ImageUtil;
import com.selvomex.readyapp.ui.BaseActivity;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends BaseActivity implements ImageUtil.ImageLoadListener {

    MeterExchangeView imageStore;
    private ImageView imageView;
	private PhotoViewAttacher photoViewAttacher;

	/**
	 * The sync ID is stored under the key that onCreate reads back.
	 */
	public static Intent createIntent(Context context, String imageSyncId) {
        Intent intent = new Intent(context, ImageViewActivity.class);
        intent.putExtra("extra_image_sync_id", imageSyncId);
        return intent;
	}

	@Override
	public void onImageLoaded() {
        // The attacher is created only after the image is in place, so zoom works on the loaded
        // content.
        photoViewAttacher = new PhotoViewAttacher(imageView);
		photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        photoViewAttacher.setZoomable(true);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		// Injection runs before anything else so imageStore is set by the time it is used below.
		App app = (App) getApplicationContext();
		app.getAppDatabase().inject(this);

		// The window feature must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        imageView = (ImageView) findViewById(R.id.image);

		String imageSyncId = getIntent().getStringExtra(
				"extra_image_sync_id");
		// If the sync ID is missing or no bytes are found, the view stays empty and onImageLoaded
		// is not triggered from here.
		if (imageSyncId != null) {

			byte[] imageBytes = imageStore.loadPhotoBytes(imageSyncId);
			if (imageBytes != null) {
        		ImageUtil.loadImageInto(imageBytes, imageView, this);
			}

		}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (photoViewAttacher != null) {
			photoViewAttacher.cleanup();
		}
	}

}
