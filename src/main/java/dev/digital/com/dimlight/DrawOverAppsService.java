/*
 * Dims the screen by placing a full-screen translucent overlay window over other apps, tinted in a
 * stored colour and darkened by a stored level, and runs as a foreground service with a
 * notification that opens MainActivity. Each start command calls createNotification, which builds
 * the window parameters, inflates and attaches the overlay, registers a preference listener and
 * builds the notification that startForeground then uses. The listener, createNotification and
 * onDestroy share the same WindowManager, layout params and overlay view fields, all read from the
 * "dim" preferences. onDestroy detaches the overlay.
 */
package dev.digital.com.dimlight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * Started-only service: onBind returns null, so clients cannot bind to it.
 */
public class DrawOverAppsService extends Service {
    public static final String TAG = "DrawOverAppsService";



    /**
     * The overlay attached to the window manager, or null when none is attached;
     * createNotification sets it and onDestroy clears it.
     */
    private View mOverlayView;

    WindowManager wm;
    /**
     * One params object shared with the preference listener, which changes dimAmount on it and
     * re-adds the view so the change takes effect.
     */
    WindowManager.LayoutParams params;

    /**
     * Kept as a float so that dividing by 100 gives a fraction rather than integer division.
     */
    Float amount;
    NotificationManager mNotificationManager;
    Notification notification;
    SharedPreferences prefPb;
    LayoutInflater inflater;
    // Held here because SharedPreferences keeps its listeners only weakly.
    SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate");





    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        createNotification();
        // Must come after createNotification, which builds the notification; 452 is the same id
        // that createNotification posts or cancels.
        startForeground(452, notification);
        // Returns the superclass's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        try {


            if (mOverlayView != null) {
                // Nulling after removal lets later calls see that no overlay is attached.
                wm.removeView(mOverlayView);
                mOverlayView = null;
            }

        }catch (Exception e){

            // On failure, retries the removal through a WindowManager fetched again from the
            // system instead of the field.
            if (mOverlayView != null) {

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                wm.removeView(mOverlayView);
                mOverlayView = null;
            }


        };


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }




    public void createNotification(){


        prefPb = getSharedPreferences("dim", Context.MODE_PRIVATE);

        // Below API 26 the window uses the system-overlay type; from 26 it uses the
        // application-overlay type and also sets FLAG_NOT_TOUCHABLE, so touches pass to the apps
        // underneath.
        if(Build.VERSION.SDK_INT<26) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,

                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT);
        }else{
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT);
        }

          // Falls back to 50 when the slider value was never saved.
          amount= (float) prefPb.getInt("SeekBar", 50);
        // The view itself is drawn very faint; most of the darkening comes from FLAG_DIM_BEHIND
        // scaled by dimAmount.
        params.alpha=(float)0.1;



        // Maps the slider value to a dim fraction capped at 0.7: for example, 40 gives 0.4 and 85
        // gives 0.7.
        if(amount<=70) {
            params.dimAmount = amount / 100;
        }else{
            params.dimAmount = (float) 0.7;
        }


        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater)getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);// следить за этим инфлейтер
        // A repeated start replaces the overlay instead of stacking a second one.
        if (mOverlayView != null) {
            wm.removeView(mOverlayView);
        }
        // Inflated with no parent because the view is attached directly as a window, not placed in
        // a view tree.
        mOverlayView = inflater.inflate(R.layout.overlay_view, null);



        // Each known colour name tints the layout's background with a SRC_IN filter; if that
        // throws, for example when the view has no background, it sets a colour resource instead.
        // An unknown name leaves the layout's own background, and an unset value counts as
        // "black".
        if(prefPb.getString("dimColor", "black").equals("black")){
            try{
                mOverlayView.getBackground().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
            }catch (Exception e){

                mOverlayView.setBackgroundResource(R.color.black);
            }

        }else if(prefPb.getString("dimColor", "black").equals("orange")){
            try{
                mOverlayView.getBackground().setColorFilter(Color.parseColor("#FF8C00"), PorterDuff.Mode.SRC_IN);

            }catch (Exception e){

                mOverlayView.setBackgroundResource(R.color.DarkOrange);
            }

        }else if(prefPb.getString("dimColor", "black").equals("yellow")){
            try{
                mOverlayView.getBackground().setColorFilter(Color.parseColor("#d2bd1d"), PorterDuff.Mode.SRC_IN);

            }catch (Exception e){

                mOverlayView.setBackgroundResource(R.color.widgettxt);
            }

        }


        wm.addView(mOverlayView,params);





        // Runs on every write to the "dim" preferences and reacts only to the "SeekBar" and
        // "dimColor" keys; other keys are ignored.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {


                if( key.equals("SeekBar"))
                {


                    // Uses 40 as the default here, not the 50 used at start.
                    amount = (float) prefPb.getInt("SeekBar", 40);



                    if(amount<=70) {
                        params.dimAmount = amount / 100;
                    }else{
                        params.dimAmount = (float) 0.7;
                    }



                    // The new dimAmount reaches the window by removing the view and adding it
                    // again with the same params object.
                    if(mOverlayView != null){




                        try{

                            wm.removeView(mOverlayView);

                        }catch (Exception e){
                            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);


                            wm.removeView(mOverlayView);
                        };



                        wm.addView(mOverlayView,params);
                    }







                }
                // Any exception anywhere in the recolour step is caught and ignored by the outer
                // try.
                if( key.equals("dimColor"))
                {



                    try{



                        if(mOverlayView != null){


                            try{

                                wm.removeView(mOverlayView);

                            }catch (Exception e){
                                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);


                                wm.removeView(mOverlayView);
                            };

                            // The view is recoloured while it is detached and is then re-added
                            // below.
                            if(prefPb.getString("dimColor", "black").equals("black")){
                                try{
                                    mOverlayView.getBackground().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
                                }catch (Exception e){
                                    mOverlayView.setBackgroundResource(R.color.black);
                                }

                            }else if(prefPb.getString("dimColor", "black").equals("orange")){
                                try{
                                    mOverlayView.getBackground().setColorFilter(Color.parseColor("#FF8C00"), PorterDuff.Mode.SRC_IN);
                                }catch (Exception e){
                                    mOverlayView.setBackgroundResource(R.color.DarkOrange);
                                }

                            }else if(prefPb.getString("dimColor", "black").equals("yellow")){
                                try{
                                    mOverlayView.getBackground().setColorFilter(Color.parseColor("#d2bd1d"), PorterDuff.Mode.SRC_IN);
                                }catch (Exception e){
                                    mOverlayView.setBackgroundResource(R.color.widgettxt);
                                }

                            }

                            wm.addView(mOverlayView,params);
                        }
                    }catch(Exception e){

                    }






                }
            }
        };
        // The field keeps a strong reference to the listener so it stays registered.
        prefPb.registerOnSharedPreferenceChangeListener(prefListener);



//код для версии 8.0
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and above a notification must name a channel; creating a channel that
            // already exists with this id only updates it.
            NotificationChannel channel = new NotificationChannel("default", "Eyes Protector", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Protect your eyes");
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(channel);

            notification = new Notification.Builder(getApplicationContext(),"default")
                    .setContentTitle("Eyes Protected:")
                    .setContentText("YES")
                    .setSmallIcon(R.drawable.iconsmall).build();

            if(Build.VERSION.SDK_INT>=23) {
                // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is added only on API
                // 23 and above, where it exists.
                notification.contentIntent = PendingIntent.getActivity(this, 5551, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else{
                notification.contentIntent = PendingIntent.getActivity(this, 5551, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }


        }else{
//код для версии меньше 8.0

            notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle("Eyes Protected:")
                    .setContentText("YES")
                    .setSmallIcon(R.drawable.iconsmall).build();
            mNotificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(Build.VERSION.SDK_INT>=23) {
                notification.contentIntent = PendingIntent.getActivity(this, 5551, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
            }else{
                notification.contentIntent = PendingIntent.getActivity(this, 5551, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        // Fetched again here so that both version branches leave a manager set before it is used
        // below.
        mNotificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);



        // When "dimLight" is true, the posted notification with id 452 is cancelled; otherwise it
        // is posted or updated under that id.
        if(prefPb.getBoolean("dimLight", false)){
            mNotificationManager.cancel(452);
        }else{
            mNotificationManager.notify(452,notification);
        }





    }

}
