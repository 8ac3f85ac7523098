/*
 * Starts a camera capture or a gallery pick and reports the outcome to a Unity object through
 * UnitySendMessage. A caller first sets the listener name, the activity starter, the picker type
 * and usually the media type, then calls ShowImagePicker, which routes to SelectFromGallery or
 * StartCamera. Results arrive later in OnActivityResultListener callbacks, which store the final
 * path in m_file_name and send "FinishPickingFront", "FinishPickingRear", "FinishPickingAlbum" or
 * "Cancelled" as the message argument. The caller then reads the path with GetImagePath. The
 * activity starter is also cast to Context, Activity and ContextWrapper, so it must be all of
 * these.
 */
package com.alnolia.framework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class AlnoliaImagePicker
{
    private static final String m_tag = "AlnoliaImagePicker";
    /**
     * Internal codes used only by getOutputMediaFile; they differ from the enum values 0 and 1
     * that SetMediaType accepts, and StartCamera maps one to the other.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Each constant's value equals its ordinal, so SetMediaType can index values() directly;
     * reordering the constants would change what a caller's integer selects.
     */
    public enum ImagePickerMediaType
    {
        MediaTypeImage(0),
        MediaTypeVideo(1);

        private  int media_type;

        private ImagePickerMediaType(int i)
        {
            this.media_type = i;
        }

        public int getMediaType()
        {
            return this.media_type;
        }
    }

    /**
     * SetPickerType indexes values() by position, so for example 2 selects
     * ImagePickerTypeCameraFront; the declared numbers match that order.
     */
    public enum ImagePickerType
    {
        ImagePickerTypeCameraRoll(0),
        ImagePickerTypePhotoLibrary(1),
        ImagePickerTypeCameraFront(2),
        ImagePickerTypeCameraBack(3);

        private  int type;

        private ImagePickerType(int i)
        {
            this.type = i;
        }

        public int getNumericType()
        {
            return this.type;
        }
    }

    /**
     * Must be set through setActivity before any picker call; StartCamera returns quietly while it
     * is null, but the other entry points dereference it.
     */
    private ActivityStarter mActivityStarter = null;
    private ImagePickerType m_type;
    /**
     * Final location reported by GetImagePath: set by getOutputMediaFile before a capture starts,
     * and by the gallery callback from the picked item.
     */
    private String m_file_name;
    private ImagePickerMediaType m_media_type;

    private String m_dir_name;
    /**
     * An empty value sends the capture to the public Pictures directory via a file Uri; any other
     * value is a base directory reached through a private temporary file and a FileProvider Uri.
     * It must not be null, since equals is called on it.
     */
    private String m_user_data_path;
    /**
     * Name of the Unity object that receives results; while null, outcomes are not reported at
     * all.
     */
    private String mListener = null;

    public void setListener(String listerner) {
        mListener = listerner;
    }

    public void setActivity(ActivityStarter activity)
    {
        mActivityStarter = activity;
    }

    /** Create a file Uri for saving an image or video */
    private Uri getOutputMediaFileUri(int type){
        // Returns null whenever getOutputMediaFile cannot produce a file, which StartCamera
        // reports as Cancelled.
        File media_file = getOutputMediaFile(type);
        return media_file == null ? null : Uri.fromFile(media_file);
    }

    /** Create a File for saving an image or video */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private File getOutputMediaFile(int type)
    {
        //----------------------------------------------------------------
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this./
        //----------------------------------------------------------------

        String _path = m_user_data_path.equals("") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() : m_user_data_path;

        // Joins the base path and m_dir_name, for example base "/sdcard/Pictures" and dirName
        // "avatars" give "/sdcard/Pictures/avatars".
        File media_storage_directory = new File(_path + File.separator + m_dir_name);

        //----------------------------------------------------------------
        // now create the subdirectory
        //----------------------------------------------------------------

        if(!media_storage_directory.exists())
        {
            // mkdirs also creates missing parent directories; if it fails, returning null makes
            // the capture end as Cancelled.
            if(!media_storage_directory.mkdirs())
            {
                Log.e(m_tag, "failed to create directory");
                return null;
            }
        }

        //----------------------------------------------------------------
        // create a media file name
        //----------------------------------------------------------------
        File media_file = null;

        if(type == MEDIA_TYPE_IMAGE)
        {
            // The name is fixed, so each image capture overwrites the previous one in the same
            // directory.
            media_file = new File(media_storage_directory.getPath() + File.separator + "player_avatar.png");
        }
        else if(type == MEDIA_TYPE_VIDEO)
        {
            media_file = new File(media_storage_directory.getPath() + File.separator + "VID_AlnoliaCameraPluginTemp.m4v");
        }
        else
        {
            // Any type code other than the two constants yields no file.
            return null;
        }

        // For a custom base path the camera app writes into a file in this app's private files
        // directory, which it can reach through the granted content Uri, and the result callback
        // later renames it to media_file.
        if(!m_user_data_path.equals(""))
        {
            // The capture goes to a private temporary file first, which the camera writes through a grant; the result handler moves it to media_file
            File temporary_media_file;
            try
            {
                String temporary_file_name = null;
                if(type == MEDIA_TYPE_IMAGE)
                {
                    temporary_file_name = "AlnoliaCameraPluginTempImg.jpg";
                }
                else if(type == MEDIA_TYPE_VIDEO)
                {
                    temporary_file_name = "AlnoliaCameraPluginTempVideo.m4v";
                }
                Context context = (Context) mActivityStarter;
                // Opening and immediately closing the stream creates the file, or empties an
                // existing one, so getFileStreamPath returns a file that exists before its content
                // Uri is built.
                context.openFileOutput(temporary_file_name, Context.MODE_PRIVATE).close();
                temporary_media_file = context.getFileStreamPath(temporary_file_name);
                // The second argument true limits each permission to the owner.
                temporary_media_file.setReadable(true, true);
                temporary_media_file.setExecutable(true, true);
                temporary_media_file.setWritable(true, true);
            }
            catch(IOException exception)
            {
                // The checked IOException is rethrown unchecked, so a failure here aborts
                // StartCamera instead of returning null.
                throw new RuntimeException(String.format("Failed to create temporary output file for ACTION_IMAGE_CAPTURE intent handler to write image to.  The output file path (\"%s\") is assumed to be in internal storage, so the intent handler would most likely silently fail to write the image it captures if the current output file path were used.", media_file.getAbsolutePath()), exception);
            }
            Log.i(m_tag, String.format("Capturing image to temporary file \"%s\" and then moving to final output location \"%s\"...", temporary_media_file, media_file));
            // The final destination is recorded while the temporary file is returned, so the
            // capture Uri points at the temporary file and the callback knows where to move it.
            m_file_name = media_file.getAbsolutePath();
            return temporary_media_file;
        }

        m_file_name = media_file.getAbsolutePath();
        return media_file;
    }

    @SuppressLint("NewApi")
    public void  StartCamera(String path, String dirName)
    {
        // Without a starter nothing is launched and no message is sent to the listener.
        if(mActivityStarter == null)
            return;

        System.out.println("AndroidLog: Starting camera");
        m_dir_name = dirName;
        m_user_data_path = path;
        Uri fileUri;
        Intent intent;
        if(m_media_type == ImagePickerMediaType.MediaTypeVideo)
        {
            System.out.println("AndroidLog: Media type Video");
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }
        else
        {
            // Any media type other than video, including one never set, is normalised to image so
            // later checks see a defined value.
            SetMediaType(0);
            System.out.println("AndroidLog: Media type Image");
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        // A missing output file is reported as Cancelled immediately, without launching any camera
        // app.
        if(fileUri == null)
        {
            // Nowhere to capture to
            if(mListener != null)
                UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
            return;
        }
        Context context = (Context) mActivityStarter;
        // With an empty base path the file Uri is passed as is; otherwise getUriForFile builds a
        // content Uri under the authority "<package name>.fileprovider", which throws
        // IllegalArgumentException if no matching provider path covers the file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_user_data_path.equals("") ? fileUri : FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(fileUri.getPath())));
        // Lets the receiving camera app write to the content Uri given as EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if(m_type == ImagePickerType.ImagePickerTypeCameraFront)
        {
            // Only the front type adds a facing hint; the back type adds none, so the camera app's
            // default is used.
            intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        // Final copy so the anonymous callback can read the output Uri after StartCamera has
        // returned.
        final Uri uri = fileUri;
        mActivityStarter.startActivityForResult(
                Intent.createChooser(intent, "Camera Capture"),
                new OnActivityResultListener()
                {
                    @Override
                    public void onActivityResult(int result_code, Intent intent)
                    {
                        // Any result other than RESULT_OK, including the user backing out, is
                        // reported as Cancelled.
                        if(result_code == Activity.RESULT_OK)
                        {
                            if(!m_user_data_path.equals(""))
                            {
                                URI uri_temporary_file = null;
                                try
                                {
                                    // uri came from Uri.fromFile, so it is a file: URI that the
                                    // File(URI) constructor below accepts.
                                    uri_temporary_file = new URI(uri.toString());
                                }
                                catch(URISyntaxException exception)
                                {
                                    throw new RuntimeException(String.format("Failed to convert android.net.Uri for image capture output file to java.net.URI while moving temporary ImagePicker output file to final output location (URI = \"%s\")", uri), exception);
                                }

                                File file_temporary = new File(uri_temporary_file);
                                File file_destination = new File(m_file_name);
                                Log.d(m_tag, String.format("Moving temporary image capture output file to final output location:  \"%s\" => \"%s\"", file_temporary, file_destination));
                                // When the temporary and final paths coincide, nothing is moved;
                                // otherwise a failed rename is reported as Cancelled and the
                                // capture stays in the temporary file.
                                if(!file_temporary.equals(file_destination))
                                {
                                    // Move file to final output location
                                    if(!file_temporary.renameTo(file_destination))
                                    {
                                        if(mListener != null)
                                            UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
                                        return;
                                    }
                                }
                            }
                            if(mListener != null) {
                                // Any type other than the front camera, including the back camera,
                                // is reported as "FinishPickingRear".
                                if (m_type == ImagePickerType.ImagePickerTypeCameraFront)
                                    UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingFront");
                                else
                                    UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingRear");
                            }
                        }
                        else if(mListener != null)
                        {
                            UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
                        }
                    }
                }
        );
    }

    /**
     * Reads the media DATA column for the Uri; when the query returns no cursor or the column is
     * null, it falls back to the Uri's own path component.
     */
    private String getPath(Uri uri) {
        String path = null;
        String[] projection = { MediaStore.Files.FileColumns.DATA };
        @SuppressWarnings("deprecation")
        Cursor cursor = ((Activity)mActivityStarter).getContentResolver().query(uri, projection, null, null, null);

        if(cursor != null)
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
            cursor.close();
        }

        if (path == null)
        {
            path = uri.getPath();
        }

        return path;
    }

    public void SelectFromGallery()
    {
        // ACTION_PICK on the external images collection, wrapped in a chooser, lets the user pick
        // one image from any gallery app.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        mActivityStarter.startActivityForResult(Intent.createChooser(intent, "Choose from gallery"),
                new OnActivityResultListener()
                {
                    @Override
                    public void onActivityResult(int result_code, Intent data)
                    {
                        if(result_code == Activity.RESULT_OK)
                        {
                            Uri uri = data.getData();
                            // The path is stored before the listener is told, so a GetImagePath
                            // call made from the Unity handler already sees it.
                            m_file_name = getPath(uri);

                            if(mListener != null)
                                UnityPlayer.UnitySendMessage(mListener,"ImagePickerDidFinishPicking","FinishPickingAlbum");
                        }
                        else
                        {
                            if(mListener != null)
                                UnityPlayer.UnitySendMessage(mListener,"ImagePickerDidFinishPicking","Cancelled");
                        }
                    }
                }
        );
    }

    public void ShowImagePicker(String path, String dirName)
    {
        // Both gallery types open the same picker, and path and dirName matter only to the camera
        // branches; m_type must be set beforehand, since a switch on a null enum throws
        // NullPointerException.
        switch(m_type)
        {
            case ImagePickerTypeCameraRoll:
                SelectFromGallery();
                break;
            case ImagePickerTypePhotoLibrary:
                SelectFromGallery();
                break;
            case ImagePickerTypeCameraFront:
                StartCamera(path, dirName);
                break;
            case ImagePickerTypeCameraBack:
                StartCamera(path, dirName);
                break;
        }
    }

    public String GetImagePath()
    {
        return m_file_name;
    }

    public void SetPickerType(int type)
    {
        // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        m_type = ImagePickerType.values()[type];
    }

    public void SetMediaType(int type)
    {
        // An index outside 0 to 1 throws ArrayIndexOutOfBoundsException.
        m_media_type = ImagePickerMediaType.values()[type];
    }

    public boolean CanUseCamera()
    {
        boolean is_camera_available = false;
        PackageManager package_manager = ((ContextWrapper) mActivityStarter).getPackageManager();
        // True when the device reports either a back-facing or a front-facing camera feature.
        if(package_manager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || package_manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
        {
            is_camera_available = true;
        }

        return is_camera_available;
    }
}
