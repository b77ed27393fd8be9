package com.misalio.custom_views;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.parse.ParseFile;
import com.misalio.R;
import com.misalio.databinding.ViewUserPhotoBinding;

/**
 * A user's photo, or a placeholder while there is none.
 */
public class UserPhotoView extends FrameLayout {

    private ViewUserPhotoBinding binding;
    private ParseFile photo;

    public UserPhotoView(@NonNull Context context) {
        super(context);
        init();
    }

    public UserPhotoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()),
                R.layout.view_user_photo, this, true);
    }

    /**
     * A null photo shows the placeholder. Otherwise the file is fetched in the background and its
     * bitmap shown once decoded; a failed fetch or decode shows the placeholder.
     */
    public void loadImage(@Nullable ParseFile photo) {
        this.photo = photo;
        if (photo == null) {
            binding.setHasImage(false);
            return;
        }
        photo.getDataInBackground((data, e) -> {
            // A result for a photo that has since been replaced is dropped.
            if (photo != this.photo) {
                return;
            }
            Bitmap bitmap = (e == null && data != null)
                    ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            if (bitmap != null) {
                binding.ivPhoto.setImageBitmap(bitmap);
            }
            binding.setHasImage(bitmap != null);
        });
    }
}
