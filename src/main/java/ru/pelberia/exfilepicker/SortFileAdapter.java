/*
 * Binds file paths to list rows showing an icon or thumbnail, name, size and a checkbox. getView
 * derives each row's checked state and background from the selection list it shares with the
 * caller, and shows checkboxes only when setVisible has turned multi-choice on. Image and video
 * rows read thumbnails from the LruCache supplied through setBitCache. On a miss, a
 * ThumbnailLoader queries MediaStore in the background and fills the cache. It sets the bitmap
 * only if the ImageView's tag still holds the same path.
 */
package ru.pelberia.exfilepicker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the file list.
 */
class SortFileAdapter extends BaseAdapter {

    private boolean mIsMultiChoice = false;
    private int mResource;
    private List<String> mFilesList;
    /**
     * Held by reference, not copied; getView reads it on every bind, so the owner's edits show
     * after notifyDataSetChanged.
     */
    private List<String> mSelecteList;

    // Cache of already obtained thumbnails.
    private LruCache<String, Bitmap> mBitmapsCache;

    public SortFileAdapter(Context context, int resource, List<String> files, List<String> selectedlist) {
        super();
        this.mContext = context;
        this.mResource = resource;
        this.mFilesList = files;
        this.mSelecteList = selectedlist;
    }

    @Override
    public int getCount() {
        return mFilesList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFilesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while the list is unchanged.
        return position;
    }

    /**
     * Keeps a row's child views in the row tag so recycled rows skip findViewById.
     */
    static public class ViewHolder {
        ImageView thumbnail;
        TextView filename;
        TextView filesize;
        CheckBox checkbox;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // A recycled convertView already carries its ViewHolder in the tag; a new row is inflated
        // and tagged once.
        if (row == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(R.layout.efp__list_item, null);
            holder.thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
            holder.filename = (TextView) row.findViewById(R.id.filename);
            holder.checkbox = (CheckBox) row.findViewById(R.id.checkbox);
            holder.filesize = (TextView) row.findViewById(R.id.filesize);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        File file = new File(mFilesList.get(position));
        // Tags the ImageView with this row's path. ThumbnailLoader compares that tag on
        // completion, so a recycled row does not get another file's thumbnail.
        holder.thumbnail.setTag(file.getAbsolutePath());
        // Checked state is rebuilt from the shared list on every bind, since a recycled view keeps
        // the previous row's checkbox and background.
        if(mSelecteList.contains(file.getPath())){
        	holder.checkbox.setChecked(true);
            setItemBackground(row, true);
        }else{
        	holder.checkbox.setChecked(false);
            setItemBackground(row, false);
        }
        
        if (mIsMultiChoice) {
            holder.checkbox.setVisibility(View.VISIBLE);
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
        
        if (file.isDirectory()) holder.thumbnail.setImageResource(R.drawable.efp__ic_folder);
        else {
        		// Thumbnails are tried only on API 5 and above, and only when the lowercased
        		// extension is in the video or image lists, e.g. "Clip.MP4" matches mp4. Other
        		// files get an icon chosen by FileUtils.showFileIcon.
        		if (Build.VERSION.SDK_INT >= 5 && (Arrays.asList(mVideoExtensions)
	                        .contains(getFileExtension(file.getName().toLowerCase())) || Arrays.asList(mImagesExtensions)
	                            .contains(getFileExtension(file.getName().toLowerCase())))) {
	                    Bitmap bitmap = getBitmapFromCache(file.getAbsolutePath());
	                    if (bitmap == null) {
	                        // Shows the generic file icon until the loader finishes, replacing
	                        // whatever the recycled view last showed.
	                        holder.thumbnail.setImageResource(R.drawable.efp__ic_file);
	                        new ThumbnailLoader(holder.thumbnail).execute(file);
	                    } else {
	                        holder.thumbnail.setImageBitmap(bitmap);
	                    }
                    
                }else{
                	
                	int image = FileUtils.showFileIcon(file.getName());
                    holder.thumbnail.setImageResource(image);
                    
                }
        }
        
        holder.filename.setText(file.getName());

        // Directories and missing paths get an empty size string.
        if (file.isFile()) {
            holder.filesize.setText(getHumanFileSize(file.length()));
        } else {
            holder.filesize.setText("");
        }
        return row;
    }

    private Context mContext;

    // Video extensions.
    private final String[] mVideoExtensions = new String[]{"avi", "mp4", "3gp", "mov"};
    // Picture extensions.
    private final String[] mImagesExtensions = new String[]{"jpeg", "jpg", "png", "gif", "bmp", "wbmp"};

    /**
     * Must be called before rows are drawn, since getView and ThumbnailLoader use this cache
     * without a null check.
     */
    public void setBitCache(LruCache<String, Bitmap> cache){
        this.mBitmapsCache = cache;
    }

    /**
     * Sets whether checkboxes show; callers follow it with notifyDataSetChanged so visible rows
     * are redrawn.
     */
    public void setVisible(boolean visible) {
        this.mIsMultiChoice = visible;
    }

    /**
     * The selected background comes from the theme attribute efp__selected_item_background;
     * resource 0 clears the background.
     */
    public void setItemBackground(View view, boolean isCheck) {
        if (isCheck) {
            view.setBackgroundResource(attrToResId(R.attr.efp__selected_item_background));
        } else {
            view.setBackgroundResource(0);
        }
    }


    /**
     * Resolves a theme attribute to the resource it refers to, returning 0 when the theme does not
     * define it.
     */
    int attrToResId(int attr) {
        int[] a = {attr};
        TypedArray ta = mContext.getTheme().obtainStyledAttributes(a);
        return ta.getResourceId(0, 0);

    }

    /**
     * Convert bytes to a human-readable size string.
     *
     * @param bytes The number of bytes.
     * @return File size string with measure unit.
     */
    String getHumanFileSize(long bytes) {
        String[] sizeUnits = this.mContext.getResources().getStringArray(R.array.efp__size_units);
        // Walks the units from largest to smallest and uses the first power of 1024 not above the
        // size, rounding to a whole number. For example, 1536 bytes gives round(1.5) = 2 with
        // sizeUnits[1].
        for (int i = sizeUnits.length - 1; i >= 0; i--) {
            if (bytes >= Math.pow(1024, i)) {
                return Math.round(bytes / Math.pow(1024, i)) + " " + sizeUnits[i];
            }
        }
        // Reached only when bytes is below 1, e.g. 0 gives "0 " followed by sizeUnits[0].
        return bytes + " " + sizeUnits[0];
    }

    /**
     * Returns file extension of the given file.
     *
     * @param name Filename string.
     * @return Extension string.
     */
    @SuppressLint("DefaultLocale")
    private String getFileExtension(final String name) {
        // Uses the last dot, so "a.tar.gz" gives "gz", "file." gives "", and a name with no dot
        // gives "".
        int dot = name.lastIndexOf(".");
        if (dot == -1)
            return "";
        return name.substring(dot + 1, name.length()).toLowerCase(Locale.getDefault());
    }

    /**
     * Loads one MediaStore thumbnail off the UI thread; mPath records which file it was for so
     * onPostExecute can check the row still shows it.
     */
    class ThumbnailLoader extends AsyncTask<File, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private String mPath;

        public ThumbnailLoader(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @TargetApi(Build.VERSION_CODES.ECLAIR)
        @Override
        protected Bitmap doInBackground(File... params) {
            Bitmap bitmap = null;
            File file = params[0];
            if (file != null) mPath = file.getAbsolutePath();
            if (file != null) {
                try {
                    Cursor cur;
                    ContentResolver crThumb = SortFileAdapter.this.mContext.getContentResolver();
                    if (Arrays.asList(mVideoExtensions).contains(getFileExtension(file.getName()))) {
                        // Finds the media row whose DATA column equals the absolute path and
                        // requests its thumbnail by _ID. A file MediaStore has not indexed gives
                        // an empty cursor and a null bitmap.
                        cur = crThumb.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
                        if (cur != null) {
                            if (cur.getCount() > 0) {
                                cur.moveToFirst();
                                bitmap = MediaStore.Video.Thumbnails.getThumbnail(crThumb, cur.getInt(0), MediaStore.Video.Thumbnails.MICRO_KIND, null);
                            }
                            cur.close();
                        }

                    } else if (Arrays.asList(mImagesExtensions).contains(getFileExtension(file.getName()))) {
                        // Images ask for MINI_KIND while videos ask for MICRO_KIND, so the two
                        // return thumbnails of different sizes.
                        cur = crThumb.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
                        if (cur != null) {
                            if (cur.getCount() > 0) {
                                cur.moveToFirst();
                                bitmap = MediaStore.Images.Thumbnails.getThumbnail(crThumb, cur.getInt(0), MediaStore.Images.Thumbnails.MINI_KIND, null);
                            }
                            cur.close();
                        }
                    }

                } catch (Exception e) {
                    // Any exception is logged and leaves bitmap null, so the row falls back to the
                    // file icon.
                    e.printStackTrace();
                } catch (Error e) {
                    // Errors such as OutOfMemoryError are caught too and handled the same way.
                    e.printStackTrace();
                }

            }
            // Add bitmap to cache
            if (bitmap != null) {
                // Cached under the absolute path, the same key getView looks up.
                addBitmapToCache(file.getAbsolutePath(), bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                // Sets the image only if the view is still alive and still tagged with this task's
                // path; a null result restores the generic icon.
                if (imageView != null && mPath != null && mPath.equals(imageView.getTag())) {
                    if (bitmap == null) {
                        imageView.setImageResource(R.drawable.efp__ic_file);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    private void addBitmapToCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored for a key, so two loaders for the same path do not replace
        // each other's entry.
        if (getBitmapFromCache(key) == null) {
            mBitmapsCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromCache(String key) {
        return mBitmapsCache.get(key);
    }

}
