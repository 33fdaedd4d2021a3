/*
 * Draws CAS notices in a system overlay window, either as a full-width strip that scrolls queued
 * text messages from right to left or as a small icon near the top-right corner with a mail count.
 * The type given to the constructor sets the window geometry and which drawing path onDraw takes.
 * show and hide add the window to the window manager and remove it. addRollMessage starts a timer
 * that calls postInvalidate every 250 ms, and each resulting draw moves the text, drops finished
 * messages and hides the view once the queue is empty. setTvMail only stores the count and
 * priority and asks for a redraw.
 */
package org.ixnelix.net.cas.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

class CAMsgView extends View
{
    private final static String TAG = "CAMsgView";
    /**
     * Icon window size and offsets in pixels: the left edge sits 50 px from the right screen edge,
     * so the 42 px wide icon leaves an 8 px margin.
     */
    private final int TVMAIL_WIDTH = 42;
    private final int TVMAIL_HEIGHT = 30;
    private final int TVMAIL_TOP_SPACE = 10;
    private final int TVMAIL_RIGHT_SPACE = 50;
    private final int ROLL_MSG_HEIGHT = 30;
    private final int ROLL_MSG_TOP_SPACE = 10;

    public static final int TYPE_ROLL_MSG   = 1;
    public static final int TYPE_TV_MAIL    = 2;

    private final WindowManager wm;
    private WindowManager.LayoutParams lp;

    private int type;
    private int screenWidth;
    private int screenHeight;

    private Paint paint = null;

    private boolean shown = false;

    public CAMsgView(Context context, int type)
    {
        super(context);
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Screen size is read only once, here; the window geometry and the scroll start position
        // keep using these values afterwards.
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        lp = new WindowManager.LayoutParams();
        // Both kinds of window are transparent system overlays anchored at the top-left, so the x
        // and y set below are absolute screen coordinates.
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        lp.format = PixelFormat.TRANSPARENT;
        lp.gravity = Gravity.LEFT | Gravity.TOP;

        if (type == TYPE_TV_MAIL)
        {
            lp.type |= WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            lp.width = TVMAIL_WIDTH;
            lp.height = TVMAIL_HEIGHT;
            // Example: on a 1280 px wide screen the icon window spans x 1230 to 1272 and y 10 to
            // 40.
            lp.x = screenWidth - TVMAIL_RIGHT_SPACE;
            lp.y = TVMAIL_TOP_SPACE;
        }
        else
        {
            // The scrolling strip takes neither focus nor touches, so input keeps going to the
            // windows beneath it; it is 30 px high, spans the full screen width and sits 10 px
            // from the top.
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            lp.width = screenWidth;
            lp.height = ROLL_MSG_HEIGHT;
            lp.x = 0;
            lp.y = ROLL_MSG_TOP_SPACE;
        }

        this.type = type;
    }

    public void show()
    {
        // The shown flag keeps addView and removeView paired, so a repeated show or hide does
        // nothing instead of adding the view twice or removing a view that is not attached.
        if (shown == false)
        {
            shown = true;
            wm.addView(this, lp);
        }
    }

    public void hide()
    {
        if (shown == true)
        {
            shown = false;
            wm.removeView(this);
        }
        // Hiding also stops the scroll timer, so no more redraws are requested; queued messages
        // stay in the queue, and the next addRollMessage call starts a fresh timer.
        if (rollmsg_timer != null)
        {
            rollmsg_timer.cancel();
            rollmsg_timer = null;
        }
    }

    private void setupPaint()
    {
        // The Paint is built once and shared by both drawing paths; draw_roll_msg relies on
        // addRollMessage having called this first, while draw_new_mail calls it itself.
        if (paint != null)
            return;
 
        paint = new Paint();
        int flags = paint.getFlags();
        flags |= Paint.ANTI_ALIAS_FLAG;
        paint.setFlags(flags);

        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(rollmsg_textsize);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Messages queue up, and only the first is drawn until it has scrolled off three times. The
     * timer exists only while a run is active; it is cancelled when the queue empties or the view
     * is hidden, and the next call starts a new one.
     */
    public void addRollMessage(String roll_msg)
    {
        setupPaint();

        // The queue is created only on the first message, with the scroll position at the right
        // edge, and it is never set back to null, so later runs continue from the current
        // rollmsg_x and pass count.
        if (rollmsg == null)
        {
            rollmsg = new Vector<String>();
            rollmsg_x = screenWidth;
            rollmsg_times = 0;
        }
 
        rollmsg.add(roll_msg);

        if (rollmsg_timer == null)
        {
            // The timer thread never draws; postInvalidate hands the redraw to the UI thread,
            // where onDraw runs. The first tick comes after 10 ms.
            rollmsg_timer = new Timer("CARollMsg");
            rollmsg_timer.schedule(new TimerTask(){
                    public void run()
                    {
                        postInvalidate();
                    }
                }, 10, rollmsg_tmo);
        }
    }

    private int mailCount = 0;
    private int mailPriority = 0;
    public void setTvMail(int count, int priority)
    {
        Log.i(TAG, "setTvMail, count="+count+" priority="+priority);
        // An unchanged count and priority skip the redraw, so repeated identical notices cost only
        // the log line.
        if ((mailCount == count) && (mailPriority == priority))
            return;

        mailCount = count;
        mailPriority = priority;
        postInvalidate();
    }

    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        Log.i(TAG, "onKeyDown, keyCode="+keyCode);
        // Returning false leaves every key unconsumed, so key events go on to other handlers.
        return false;
    }

    protected void onDraw(Canvas canvas)
    {
        switch (type)
        {
        case TYPE_ROLL_MSG:
            draw_roll_msg(canvas);
            break;

        case TYPE_TV_MAIL:
            draw_new_mail(canvas);
            break;
        }
    }

    private Vector<String> rollmsg = null;
    private int rollmsg_x;
    private int rollmsg_step = 4; //滚动条的步长为4
    private int rollmsg_tmo = 250; //滚动条刷新间隔为250ms
    /**
     * Counts completed passes of the head message across the screen; it goes back to 0 whenever a
     * message is removed.
     */
    private int rollmsg_times = 0;
    private Timer rollmsg_timer = null;
    private int rollmsg_textsize = 24;
    private final int rollmsg_bgcolor = 0xB0FFFFFF;
    private final int rollmsg_fgcolor = 0xFF000000;
    private void draw_roll_msg(Canvas canvas)
    {
        canvas.drawColor(rollmsg_bgcolor);

        String msg = null;
        try
        {
            // On an empty queue firstElement throws; the exception is logged and msg stays null,
            // which sends control to the finishing branch below.
            if (rollmsg != null)
                msg = rollmsg.firstElement();
        }
        catch (Exception e)
        {
            Log.w(TAG, "exception: " + e);
        }

        if (msg != null)
        {
            int mlen = (int) paint.measureText(msg);
            // Example: on a 1280 px screen with text 200 px wide, x starts at 1280 and drops 4 px
            // per tick, so after 370 ticks x is -200 and the text has fully left the strip. The
            // next draw resets x to 1280, which is about 92 seconds per pass at 250 ms a tick.
            if (rollmsg_x + mlen <= 0)
            {
                rollmsg_times ++;
                rollmsg_x = screenWidth;
                
                if(rollmsg_times == 3){//如果滚动到第3遍了表示结束 ，否则继续滚动
                    rollmsg_times = 0;
                    // After the third pass the message is dropped and this frame draws only the
                    // background; the next tick starts the following message at the right edge.
                    rollmsg.remove(0);
                    return;
                }
            }
            rollmsg_x -= rollmsg_step;

            paint.setColor(rollmsg_fgcolor);
            // The baseline y equals the text size, so 24 px text fits inside the 30 px strip.
            canvas.drawText(msg, rollmsg_x, rollmsg_textsize, paint);
        }
        else
        {
            Log.i(TAG, "rollmsg draw finished");
            // When nothing is left, the timer is cancelled and cleared before hide, so hide finds
            // it null and the next addRollMessage can start a new one.
            rollmsg_timer.cancel();
            rollmsg_timer = null;
            hide();
        }
    }

    private Bitmap 	tvmailBitmap = null;
    private Bitmap 	tvmailBitmapFull = null;
    /**
     * Each icon is decoded from assets on first use and cached. A failed load leaves its field
     * null, so later draws retry the load and draw no icon until it succeeds.
     */
    private void draw_new_mail(Canvas canvas)
    {
        // 加载TVMail图片
        if (tvmailBitmap == null) {
            InputStream is = null;
            try {
                is = getResources().getAssets().open("tvmail.png");
                tvmailBitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A count of -1 swaps in the mailbox-full icon and, being not positive, draws no number; a
        // count of 0 shows only the plain icon.
        Bitmap bmp = tvmailBitmap;
        // 邮箱已满
        if(mailCount == -1){
            // 加载邮箱已满图片
            if (tvmailBitmapFull == null) {
                InputStream is = null;
                try {
                    is = getResources().getAssets().open("tvmailfull.png");
                    tvmailBitmapFull = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if(is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            bmp = tvmailBitmapFull;
        }

        setupPaint();

        if (bmp != null)
            canvas.drawBitmap(bmp, 0, 0, paint);

        // 画邮件数
        if (mailPriority == 1)
            paint.setColor(0xFFFF0000);
        else
            paint.setColor(0xFF000000);

        // The count is drawn at x 16 with its baseline at 28 px (text size 24 plus 4), inside the
        // 30 px high window. Its color was set just above on the shared Paint: priority 1 gets one
        // color and every other value another.
        if(mailCount > 0)
        {
            canvas.drawText(mailCount + "", 16, rollmsg_textsize + 4, paint);
        }
    }
}
