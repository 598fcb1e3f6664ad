/*
 * RecyclerView adapter for a grid of image thumbnails with one extra trailing slot. In edit mode,
 * while the photo limit reached through the MeterExchangeManager has not been hit, that slot is an
 * add button; otherwise it is hidden. Each thumbnail is decoded on its own background thread and
 * shown through a Handler. A tag on the ImageView makes sure only the most recent bind for that
 * view displays its bitmap. Taps on view, delete and add are sent to the MeterExchangeManager by
 * image sync ID.
 */
package com.selvomex.readyapp.ui.meterexchange.gallery;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.model.Image;
import com.selvomex.readyapp.meterexchange.MeterExchangeManager;
import com.selvomex.readyapp.image.ImageUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import app.util.AppLog;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {

	/**
	 * May be null. In that case the adapter shows only the trailing slot.
	 */
	private List<Image> images;
    private final MeterExchangeManager callbacks;
    /**
     * Controls whether delete buttons and the add slot appear.
     */
    private boolean editMode = false;

    public ImageListAdapter(List<Image> images, MeterExchangeManager callbacks) {
        this.images = images;
        this.callbacks = callbacks;
    }

	@Override
    public void onBindViewHolder(ImageViewHolder holder, int index) {
        // Positions below images.size() are real images. The one extra position at the end is the
        // add slot.
        if (images != null && index < images.size()) {

            final Image image = images.get(index);
            AppLog.logInfo("ImageListDataAdapter", "Image index: " + index + " SyncId: " + image.getSyncId());

            if (editMode) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.logInfo("ImageListDataAdapter", "Delete: " + image.getSyncId());
                        callbacks.notifyDeleteImageRequested(image.getSyncId());
                    }
                });
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }

            // Clears the thumbnail left over when a holder is reused, so the previous image does
            // not show while the new one decodes.
            holder.thumbnailView.setImageDrawable(null);
        	ImageDecodeThread decodeThread = new ImageDecodeThread(image.fileDataSmall, holder.thumbnailView);
        	// The tag marks this thread as the current owner of the view. An earlier thread still
        	// running for a reused holder fails the tag check and shows nothing.
        	holder.thumbnailView.setTag(decodeThread);
        	decodeThread.start();

            holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.logInfo("ImageListDataAdapter", "View: " + image.getSyncId());

                    callbacks.notifyViewImageRequested(image.getSyncId());

                }
            });

        } else {

			// The add slot appears only in edit mode while images.size() is below
			// callbacks.getPhotoLimit(). For example, with a limit of 5 and 5 images the slot is
			// hidden.
			if (editMode && (images == null || images.size() < callbacks.getPhotoLimit())) {

				// Clearing the tags also stops any decode thread still pending for this holder
				// from putting a thumbnail into the add slot.
				holder.thumbnailFrame.setTag(null);
				holder.thumbnailView.setTag(null);
				holder.thumbnailView.setVisibility(View.VISIBLE);
				holder.thumbnailView.setImageResource(R.drawable.ic_add_white_48dp);
				holder.deleteButton.setVisibility(View.GONE);
				holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callbacks.notifyAddImageRequested();
					}
				});

			} else {
				holder.thumbnailFrame.setTag(null);
				holder.thumbnailView.setTag(null);
				holder.thumbnailView.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.GONE);
			}

        }
    }

	/**
	 * Does not notify the RecyclerView, so the caller must trigger a rebind for the change to
	 * appear.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_image_card, viewGroup, false);
        return new ImageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Always one more than the number of images. For example, 3 images give 4 positions, and
        // position 3 is the add slot or a hidden cell. A null list gives 1.
        return images != null ? 1 + images.size() : 1;
    }

    /**
     * Primary ViewHolder for this adapter
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnailView;
		protected FrameLayout thumbnailFrame;
        private ImageButton deleteButton;

        public ImageViewHolder(View view) {
            super(view);
            this.thumbnailView = (ImageView) view.findViewById(R.id.image);
			this.thumbnailFrame = (FrameLayout) view.findViewById(R.id.image_frame);
            this.deleteButton = (ImageButton) view.findViewById(R.id.delete);
        }
    }

	public static class ImageDecodeThread extends Thread {
		/**
		 * new Handler() binds to the Looper of the thread that constructs this object. Here that
		 * is the thread calling onBindViewHolder, so results are posted back to that thread.
		 */
		Handler handler = new Handler();
		private final WeakReference<ImageView> imageViewRef;
		private final byte[] imageBytes;

		public ImageDecodeThread(byte[] bitmap, ImageView imageView) {
			this.imageViewRef = new WeakReference<ImageView>(imageView);
			this.imageBytes = bitmap;
		}

		@Override
		public void run() {
			// Decoding runs on this background thread. Only the view update is posted through the
			// handler.
			final Bitmap decodedBitmap = ImageUtil.decodeBitmap(imageBytes);
			// The view may already have been collected or bound to another image, in which case
			// nothing is shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					ImageView imageView = imageViewRef.get();
					if (imageView != null && imageView.getTag() == ImageDecodeThread.this) {
						new BitmapDisplayTask(imageView, decodedBitmap).run();
					}
				}
			});
	    }
	}

	/**
	 * Runs synchronously inside the handler's callback, after the tag check has passed.
	 */
	public static class BitmapDisplayTask implements Runnable {
		private final WeakReference<ImageView> imageViewRef;
		private final Bitmap bitmap;

		public BitmapDisplayTask(ImageView imageView, Bitmap bitmap) {
			this.imageViewRef = new WeakReference<ImageView>(imageView);
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			if (imageViewRef == null) {
				return;
			}

			// A null bitmap, for example from failed decoding, leaves the view as it was left at
			// bind time, which is cleared.
			if (bitmap != null) {
				ImageView imageView = imageViewRef.get();
				if (imageView != null) {
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
