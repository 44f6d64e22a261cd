/*
 * Keeps one brand logo as a PNG file named brand_logo.png in the app's external files directory.
 * Each constructor does one job: build a Glide request manager, show the stored logo in an
 * ImageView, download a logo from a URL and save it, or save a given bitmap. All of them use the
 * same file path, and the static isLogoExist checks that path without creating an instance.
 */
package com.draremex.other;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class Brand extends ContextWrapper {

    @NonNull
    private static final String FILE_LOGO = "brand_logo.png";

    @Nullable
    private RequestManager mRequestManager;

    public Brand(@NonNull Context context) {
        super(context);

        // Glide is bound to the application context, so its requests are not tied to the lifecycle
        // of the activity that was passed in.
        mRequestManager = Glide.with(getApplicationContext());

    }

    public Brand(@NonNull Context activity, @NonNull final ImageView imageView, @DrawableRes int placeholder) {
        this(activity);

        if (null == mRequestManager)
            return;

        final File logo = getFileBrandLogo();
        if (logo.exists() && logo.isFile()) {

            // Disk caching is off, so a logo file that was replaced is read fresh from disk. If no
            // file exists, the ImageView is left untouched rather than given the placeholder.
            mRequestManager.asBitmap().load(logo)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(placeholder).error(placeholder)).into(imageView);
        }
    }

    public Brand(@NonNull final Context activity, @NonNull String urlLogo) {
        this(activity);

        if (null == mRequestManager)
            return;

        final File logo = getFileBrandLogo();
        // The old logo is removed before downloading. If the download fails, no logo remains and
        // isLogoExist returns false.
        if (logo.exists() && logo.isFile())
            logo.delete();

        final RequestListener<Bitmap> brandLoaded = new RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // The bitmap arrives already resized to fit 100x100 and is written to the logo
                // file. Returning true marks the result as handled by this listener.
                saveImage(logo, resource);

                return true;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }
        };

        // submit() loads in the background with no view target, so this listener is the only place
        // the downloaded image is used.
        mRequestManager.asBitmap().load(urlLogo)
                .apply(new RequestOptions()
                        .override(100, 100)
                        .encodeFormat(Bitmap.CompressFormat.PNG)
                        .encodeQuality(100)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)).listener(brandLoaded)
                .submit();


    }

    public Brand(@NonNull final Context activity, @NonNull final Bitmap bitmap) {
        this(activity);

        File file = new File(getExternalFilesDir(null), FILE_LOGO);
        saveImage(file, bitmap);
    }

    private File getFileBrandLogo() {
        return new File(getExternalFilesDir(null), FILE_LOGO);
    }

    public static boolean isLogoExist(@NonNull Context context) {
        File logo = new File(context.getExternalFilesDir(null), FILE_LOGO);
        // Only existence is checked, so any file at that path counts as a logo.
        return logo.exists();
    }

    private void saveImage(@NonNull File logo, @NonNull Bitmap bitmap) {
        try {
            // Deleting and recreating the file means a shorter new PNG never keeps trailing bytes
            // from the old one. Any error is only printed, and a failure may leave the logo
            // missing.
            logo.delete();
            logo.createNewFile();

            OutputStream fout = new FileOutputStream(logo);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
