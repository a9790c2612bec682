/*
 * Renders an on-screen map View into a bitmap and saves it as a JPEG in a public Pictures
 * subfolder. It then either posts a notification that opens the image or launches a share chooser
 * for it. downloadMap and shareMap are the entry points, and both call convertViewToBitmap before
 * saveMapInGallery, because the file must exist before a FileProvider content URI can be built for
 * it. The helper methods let exceptions propagate, while both entry points catch them and report a
 * fixed failure message through L.T.
 */
package com.taltetro.am4aib.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class DownloadMapUtil {


    /**
     * Draws the view at its current laid-out size into a new ARGB_8888 bitmap. The view must
     * already be measured and laid out: a zero width or height makes Bitmap.createBitmap throw
     * IllegalArgumentException, which is rethrown to the caller.
     */
    public static Bitmap convertViewToBitmap(View view) throws Exception {
        try {
            Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            Drawable bgDrawable = view.getBackground();
            // The background is painted first so the view's content lands on top of it. With no
            // background drawable, white is filled in instead, because the bitmap is later written
            // as JPEG, which stores no alpha channel.
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            view.draw(canvas);
            return returnedBitmap;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Writes the bitmap as mapName + ".jpg" inside an AM_Tracking_maps folder under the public
     * Pictures directory. For example, mapName "route_1" gives
     * <Pictures>/AM_Tracking_maps/route_1.jpg. The returned File is what both entry points hand to
     * FileProvider.
     */
    public static File saveMapInGallery(String mapName, Bitmap bitmap, Context context) throws Exception {
        try {
            String root = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString();

            File myDir = new File(root + "/AM_Tracking_maps");

            // mkdir creates only the last path level, and its boolean result is not checked; if
            // the folder cannot be created, the FileOutputStream below throws instead.
            if (!myDir.exists()) {
                myDir.mkdir();
            }

            String fname = mapName + ".jpg";
            File file = new File(myDir, fname);
            // Deleting an existing file first means saving the same map name again replaces the
            // earlier image rather than failing or appending.
            if (file.exists())
                file.delete();
            FileOutputStream out = new FileOutputStream(file);
            // JPEG quality 90 on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

            out.flush();
            out.close();

            // Asks the media scanner to index the new file so gallery apps list it. The MIME type
            // and callback are null, so the method returns without waiting for the scan to finish.
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
            return file;
        } catch (Exception e) {
            throw e;
        }
    }


    public static void showMapDownloadNotification(Context context, File file, String mapName) throws Exception {
        try {
            // The authority is the package name plus a fixed suffix and must match a FileProvider
            // declared for the app; otherwise getUriForFile throws IllegalArgumentException, which
            // propagates.
            Uri fileUri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext()
                            .getPackageName() + ".com.vansuita.pickimage.provider",
                    file);
            Intent intent = new Intent();

            // The read grant lets whichever app handles ACTION_VIEW open the content URI, which it
            // could not read from this app's provider otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);

            intent.setDataAndType(fileUri, "image/*");

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            // Posts on the "ch001" channel; on Android 8 and later that channel must already exist
            // for the notification to appear. setAutoCancel removes the notification once it is
            // tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch001")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Employee Tracking Map Downloaded")
                    .setContentText("Click to View")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{500, 1000})
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is always 0, so each new download replaces the previous download
            // notification instead of stacking.
            notificationManager.notify(0, builder.build());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Entry point for saving a map: render, save, then notify, in that order, since each step
     * consumes the previous step's result.
     */
    public static void downloadMap(View view, Context context, String mapName) {
        try {
            Bitmap bitmap = convertViewToBitmap(view);
            File file = saveMapInGallery(mapName, bitmap, context);
            showMapDownloadNotification(context, file, mapName);
        } catch (Exception e) {
            // Any exception from the three steps ends up here, so the caller never sees it.
            L.T(context, "Download Failed");
        }
    }

    /**
     * Saves the map exactly as downloadMap does, then offers it through an ACTION_SEND chooser
     * with a subject and a text line built from empName and the readable date. For example,
     * empName "E" gives "Tracking Map for E for " followed by DateUtil's rendering of date.
     */
    public static void shareMap(View view, Context context, String mapName, Date date, String empName) {
        try {
            Bitmap bitmap = convertViewToBitmap(view);
            File file = saveMapInGallery(mapName, bitmap, context);
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("image/jpeg");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Employee Tracking Map");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Tracking Map for "+empName+ " for "   + DateUtil.getReadableDate(date));
            // Uses the same provider authority as the download notification, so both paths resolve
            // files through one FileProvider.
            Uri fileUri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext()
                            .getPackageName() + ".com.vansuita.pickimage.provider",
                    file);
            sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM,fileUri);
            // Wrapping the intent in a chooser makes the system show the app picker every time
            // rather than reusing a default share target.
            context.startActivity(Intent.createChooser(sharingIntent, "Share Tracking Map"));
        } catch (Exception e) {
            // Failures in rendering, saving, URI creation or starting the chooser all end here.
            L.T(context, "Share Failed");
        }

    }



}
