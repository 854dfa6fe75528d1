package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows each MultiPhoto as a thumbnail with its comment. A RowHolder keeps the child views, so
 * findViewById runs only once per inflated row.
 */
public class PhotoMultiAdapter extends ArrayAdapter<MultiPhoto> {
    private int mLayoutResourceId;
    private Context mContext;
    private ArrayList<MultiPhoto> mData;

    public PhotoMultiAdapter(Context context, int layoutResourceId, ArrayList<MultiPhoto> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        RowHolder holder;

        if (row == null) {

            row = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);

            holder = new RowHolder();

            holder.photo = row.findViewById(R.id.photo);

            holder.comment = row.findViewById(R.id.comment);

            row.setTag(holder);
        } else {
            holder = (RowHolder) row.getTag();
        }

        MultiPhoto multiPhoto = mData.get(position);

        String comment = multiPhoto.getComment();
        if (Utilities.stringIsBlank(comment)) {
            // A blank comment is replaced by a prompt, so the row never shows empty text.
            comment = "(Click to add notes, edit or view.)";
        }
        holder.comment.setText(comment);

        //Assign thumbnail pics of source image, for easy field loading for data entry...
        Bitmap image = null;
        String photoFileName = multiPhoto.getPhoto();
        // Thumbnails are always stored with a jpg name. For example, "site.PNG" and "site.jpeg"
        // both look up "/thumb_site.jpg". The match ignores case and only touches the final
        // extension.

        //Convert any jpeg or png to jpg file extension (change)...
        String thumbPhotoSuffix = photoFileName.replaceAll("(?i)\\.jpeg$|(?i)\\.png$", ".jpg");

        //Load the existing thumbnail, using the jpg name...
        image = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + thumbPhotoSuffix);

        //Standard thumbnail (image not null)...
        if (image != null) {
            holder.photo.setImageBitmap(image);
            // Clears any color filter on the ImageView, including one left on a recycled row.
            holder.photo.setColorFilter(null);
        } else {

            //No thumbnail yet, create one from the full size image...
            try {

                // A thumbnail is only built when the full-size file exists. Otherwise the view
                // is cleared, so a recycled row does not show an earlier photo.
                File f = new File(GlobalState.getInstance().currentForm.mediaDirectory(), photoFileName);
                if (f.exists()) {

                    //Full size image...
                    Bitmap bitmap = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), photoFileName);

                    //Save thumbnail image (remove ext from name first, for image saving routine)...
                    String thumbFileName = "thumb_" + thumbPhotoSuffix.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "");
                    // The saver takes the name without an extension, e.g. "thumb_site" for
                    // "site.png". The reload below adds ".jpg" back to match.
                    ImageUtils.saveImageJPEG(bitmap, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, thumbFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 100);

                    //Load the thumbnail image, pass the name of the image again (with suffix)...
                    Bitmap thumbBitmap = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + thumbPhotoSuffix);

                    //Show the thumbnail image in the photo...
                    holder.photo.setImageBitmap(thumbBitmap);
                    holder.photo.setColorFilter(null);
                } else {
                    holder.photo.setImageBitmap(null);
                }

            } catch (Exception e) {
                // Any failure while building the thumbnail is only logged. The row is still
                // returned with its comment set.
                Utilities.logException(e);
                Utilities.logError("PhotoMultiAdapter, getView(), create thumbnail", e.getMessage());
            }
        }

        return row;
    }

    private static class RowHolder {
        private ImageView photo;
        private TextView comment;
    }

}
