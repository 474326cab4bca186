/*
 * Supplies images for Html.fromHtml into a TextView. Each image gets an empty placeholder drawable
 * right away while Picasso loads the bitmap asynchronously into that same object. Once a bitmap
 * arrives, the placeholder sizes it to the TextView's width, keeping its aspect ratio, and re-sets
 * the text so the layout picks up the new size.
 */
package com.dalvedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoImageGetter implements Html.ImageGetter {

    private Picasso picasso;
    private TextView textView;
    private Context context;

    public PicassoImageGetter(@NonNull Picasso picasso, @NonNull TextView textView, Context context) {
        this.picasso = picasso;
        this.textView = textView;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        Log.d(
                PicassoImageGetter.class.getName(),
                "Start loading url " + source
        );

        // This object is returned before loading finishes, and Html keeps it as the image; filling
        // it later changes what is drawn in place.
        BitmapDrawablePlaceHolder bitmapDrawablePlaceHolder = new BitmapDrawablePlaceHolder();

        picasso.load(source)
                .error(R.drawable.cast_album_art_placeholder)
                .into(bitmapDrawablePlaceHolder);

        return bitmapDrawablePlaceHolder;
    }

    private class BitmapDrawablePlaceHolder extends BitmapDrawable
            implements Target {

        protected Drawable drawable;

        @Override
        public void draw(final Canvas canvas) {
            // Nothing is drawn until a placeholder or the loaded bitmap has been set.
            if (drawable != null) {
                checkBounds();
                drawable.draw(canvas);
            }
        }

        public void setDrawable(@Nullable Drawable drawable) {
            // A null drawable is ignored, so a null placeholder leaves the current image in place.
            if (drawable != null) {
                this.drawable = drawable;
                checkBounds();
            }
        }

        /**
         * Worked example: a 800x400 bitmap gives a ratio of 2.0. In a TextView 1080 px wide, the
         * height becomes 540, the bounds become 0,0,1080,540, and the center is 540 with a half
         * width of 540, so the image spans 0 to 1080. A TextView not yet laid out has width 0,
         * which gives a height of 0.
         */
        private void checkBounds() {
            float aspectRatio = ((float) drawable.getIntrinsicWidth()) / drawable.getIntrinsicHeight();
            float pictureWidth = textView.getWidth();
            int pictureHeight = (int) (pictureWidth / aspectRatio);
            if ((getBounds().right != textView.getWidth()) || (getBounds().bottom != pictureHeight)) {
                setBounds(0, 0, textView.getWidth(), pictureHeight);

                int center = (int) (getBounds().right / 2.0F);
                int halfWidth = (int) (pictureWidth / 2.0F);
                drawable.setBounds(center - halfWidth, 0, center + halfWidth, pictureHeight);
                // Setting the same text forces the TextView to re-measure the image span with the
                // new bounds. The inequality check above stops this from repeating on every draw
                // once the bounds match.
                textView.setText(textView.getText());
            }
        }

        @Override
        public void onBitmapLoaded(
                Bitmap bitmap, Picasso.LoadedFrom from) {

            // The context's resources give the bitmap the screen density, so it is not scaled as
            // if it were mdpi.
            setDrawable(new BitmapDrawable(context.getResources(), bitmap));
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            setDrawable(placeHolderDrawable);
        }
    }

}
