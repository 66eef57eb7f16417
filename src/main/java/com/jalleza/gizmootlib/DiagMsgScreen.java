/*
 * Shows the manager's shared diagnostic text in a scrolling view and lets the user email or clear
 * it. While visible it registers as the manager's diag delegate, so the manager can call
 * showDiagText to refresh the text and jump to its end. Emailing either attaches the text as a
 * file written to the cache directory or places it in the message body, through an ACTION_SEND
 * intent. The screen finishes after the email is handed over.
 */
package com.jalleza.gizmootlib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class DiagMsgScreen extends GizmootScreen implements GizmootDiagDelegate
{
    private ScrollView textScrollView = null;
    private TextView textView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        createScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_diag_msg_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a plain-text ACTION_SEND addressed to the manager's diagnostics address. With
     * attachment true, the text is written to email.txt in the cache directory, overwriting
     * earlier contents, and passed as a file URI; otherwise the whole text goes in the body. A
     * file error, or no app able to take the intent, is logged and nothing is sent.
     */
    public void sendDiagEmail(boolean attachment)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        try
        {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Sending diagnostics email ...", null);
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,   new String[]{mgr.diagEmail()});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.diagnostics_email_subject));
            emailIntent.setType("text/plain");
            //
            // Send the text as an attachment if asked, otherwise in the body:
            if (attachment)
            {
                //
                // Create a file to hold the diagnostics text:
                //
                File cacheDir = getCacheDir();
                File sendFile = new File(cacheDir, "email.txt");
                if (!sendFile.exists())
                    sendFile.createNewFile();
                // Made readable by all users so the receiving mail app can open the file through
                // the file URI.
                sendFile.setReadable(true, false);
                //
                // Write out the text into the attachment file:
                //
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(sendFile, false));
                writer.write(mgr.diagText.toString());
                writer.flush();
                writer.close();
                //
                // Set up as an attachment:
                //
                emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.diagnostics_email_message));
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sendFile));
            }
            else
                emailIntent.putExtra(Intent.EXTRA_TEXT, mgr.diagText.toString());
            startActivity(emailIntent);
        }
        catch(IOException io)
        {
            mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem creating diagnostic email attachment file.", null);
        }
        catch (ActivityNotFoundException ex)
        {
            mgr.logDiag(GizmootMgr.E_GDT_ERROR, "No email App installed on device.", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        GizmootMgr mgr = GizmootMgr.getMgr(this);

        int id = item.getItemId();

        //----------------------------------------------------------
        //
        if (id == R.id.email)
        {
            // Send the diagnostics text attached to an email
            sendDiagEmail(true);
            // Finishes right after the intent is handed over, so the screen closes whether or not
            // the send was started.
            finish();
        }
        //
        //----------------------------------------------------------
        //
        else if (id == R.id.clear)
        {
            if (mgr.diagText.length() > 0)
            {
                // Empties the shared buffer itself, so the text is gone for every later viewer,
                // not just this screen.
                mgr.diagText.delete(0, mgr.diagText.length());
                textView.setText(mgr.diagText.toString());
            }
        }
        //
        //----------------------------------------------------------
        //
        else
            handled = super.onOptionsItemSelected(item);
        //
        // All done:
        //
        return handled;
    }

    /**
     * Back only closes this screen; home also stops the manager's admin and releases billing
     * through exitApp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_HOME:
                exitApp("Home");
                break;
            case KeyEvent.KEYCODE_BACK:
                GizmootMgr mgr = GizmootMgr.getMgr(this);
                mgr.logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
                finish();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    private void exitApp(String buttonName)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, buttonName + " button hit", null);
        finish(); // finish activity
        mgr.stopAdmin(true);
        mgr.releaseInAppBilling();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        // Registering on every start makes this instance the target of showDiagText. The activity
        // notification is paired with the false call in onStop.
        mgr.diagDelegate = this;
        mgr.activityNotification(this, GizmootMgr.DIAG_MSG_SCREEN_ID, true);
    }

    @Override
    protected void onStop()
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.activityNotification(this, GizmootMgr.DIAG_MSG_SCREEN_ID, false);
        super.onStop();
    }

    /*****************************************************************************************************
     *        NAME: createScreen()
     * DESCRIPTION: Creates the screen for the diagnostic text.  It is included in the root
     *              ScrollView
     *
     */
    public void createScreen()
    {
		//
		// Construct the screen:
		//
        textScrollView = new ScrollView(this);
        textView = new TextView(this);
        // Shows the text as it was at creation; later additions appear only through showDiagText.
        textView.setText(GizmootMgr.getMgr(this).diagText);
        textView.setIncludeFontPadding(false);
        textScrollView.addView(textView);
        setContentView(textScrollView);
    }

    /*****************************************************************************************************
     *        NAME: showDiagText()
     * DESCRIPTION: Shows the current diagnostic text and scrolls to its end
     *
     */
    @Override
    public void showDiagText()
    {
        // Re-reads the whole buffer, then scrolls to the bottom so the newest lines are in view.
        textView.setText(GizmootMgr.getMgr(this).diagText);
        textScrollView.fullScroll(View.FOCUS_DOWN);
    }
}
