/*
 * Records an uncaught exception in a single log file and lets the user deal with that log in a
 * dialog later. `uncaughtException` builds a text report, writes it to `getLogPath()`, then passes
 * the crash to the handler that was the default when the first instance was made. `showReport`
 * reads the same file back into `report` and offers to delete it, mail it, or keep it. The
 * constructor does not install the instance; it only acts once it is set as an uncaught exception
 * handler.
 */
package com.ixtenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    public static final String TAG = CrashReporter.class.getName();
	
	/**
	 * This is static, so every instance chains to the same handler. Only the first construction
	 * records it, so a later instance never captures an earlier `CrashReporter` that has since
	 * been installed as the default.
	 */
	private static Thread.UncaughtExceptionHandler defaultHandler;
	private FileOutputStream output;
	private static String path;
	
    protected Activity activity = null;
    StringBuffer report;
    
    String email = "crash-reports@mail.example";
    
    private float textSize = 10;
    
	public CrashReporter(Activity activity) {
    	this.activity = activity;
    	
    	if (defaultHandler == null) {
    		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
    }
    
	
	public void uncaughtException(Thread thread, Throwable exception) {
		Throwable throwable = null;
		
        report = new StringBuffer();
        report.append(exception.toString() + "\n");
        StackTraceElement[] stackTrace = exception.getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
        	report.append("    " + stackTrace[i].toString() + "\n");
        }
        report.append("\n\n");
        
        // Only the direct cause is written; a cause's own cause is not followed.
        throwable = exception.getCause();
        if (throwable != null) {
        	report.append("--------- Cause ---------\n");
        	report.append(throwable.toString() + "\n\n");
     	    StackTraceElement[] traceElement = throwable.getStackTrace();
     	    for (int i = 0; i < traceElement.length; i++) {
     	    	report.append("    " + traceElement[i].toString() + "\n");
     	    }
     	    report.append("-------------------------------\n\n");
         }
        
        report.append("--------- Device ---------\n");
        report.append("Brand: " + android.os.Build.BRAND + "\n");
        report.append("Device: " + android.os.Build.DEVICE + "\n");
        report.append("Model: " + android.os.Build.MODEL + "\n");
        report.append("Id: " + android.os.Build.ID + "\n");
        report.append("Product: " + android.os.Build.PRODUCT + "\n");
        report.append("\n\n");
        report.append("--------- Firmware ---------\n");
        report.append("SDK: " + android.os.Build.VERSION.SDK + "\n");
        report.append("Release: " + android.os.Build.VERSION.RELEASE + "\n");
        report.append("Incremental: " + android.os.Build.VERSION.INCREMENTAL + "\n");
        report.append("Rooted: " + AppUtils.isDeviceRooted() + "\n");
        report.append("-------------------------------\n\n");
        
        try {
	        // `FileOutputStream` without append replaces the file, so only the most recent crash
	        // is kept.
	        output = new FileOutputStream(getLogPath());
            output.write(report.toString().getBytes());
            output.flush();
            output.close(); 
        } catch (final IOException e) {
            // the report is lost if it can't be saved
        }
		// Passing the crash to the previous default handler keeps its usual handling, which runs
		// only after the report has been saved.
		defaultHandler.uncaughtException(thread, exception); 
	}
	
    
    public final void showReport() {
    	File log = new File(getLogPath());
    	
    	if (log.exists()) {
    		FileReader fileReader;
    		BufferedReader bufferedReader;
			try {
				fileReader = new FileReader(log);
				bufferedReader = new BufferedReader(fileReader);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			
            report = new StringBuffer();
			try {
				// `readLine` strips line breaks, so each line is re-terminated with a newline.
				for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
					report.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}

	        TextView view = new TextView(this.activity);
	        view.setTextSize(textSize);
	        view.setMovementMethod(ScrollingMovementMethod.getInstance());
	        // Horizontal scrolling keeps long stack-trace lines unwrapped, and the text scrolls
	        // both ways inside the dialog.
	        view.setHorizontallyScrolling(true);
	        view.setVerticalScrollBarEnabled(true);
	        if (report != null) {
	        	view.setText(report.toString());
	        }
	        
	        AlertDialog.Builder ad = new AlertDialog.Builder(this.activity);

	        ad.setView(view);
	        ad.setCancelable(true);
	        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
	        // Delete removes the file without sending anything.
	        ad.setNegativeButton("Delete log", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	        		File log = new File(getLogPath());
	        		log.delete();
	        		dialog.dismiss();
	            }
	        });
	        // The intent names one recipient and uses the message/rfc822 type, so the chooser
	        // offers mail apps. The file is deleted as soon as the chooser starts, whether or not
	        // a mail is actually sent.
	        ad.setPositiveButton("Send log", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                final Intent intent = new Intent(Intent.ACTION_SEND);
	        		final String subject = "Error report: " + TalkingFriendsApplication.getWebAppUrl();
	        		report.insert(0, "My app crashed - here is my stack trace. If you fix this I will buy you lots of cookies! ;)\n\n");
	        		final String text = report.toString();
			
	        		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
	        		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        		intent.putExtra(Intent.EXTRA_TEXT, text);
	        		intent.setType("message/rfc822");
	        		activity.startActivity(Intent.createChooser(intent, "Title: " + TalkingFriendsApplication.getWebAppUrl() + " crash"));	                
	
	        		File log = new File(getLogPath());
	        		log.delete();
	                dialog.dismiss();
	            }
	        });
	        ad.setNeutralButton("Keep log", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        ad.show();
    	}
    }
    
    /**
     * The path is built once and cached in a static, so the writer and the reader use the same
     * file. The file name is appended with no separator, so the data path must already end with
     * one for the file to land inside that directory.
     */
    public static String getLogPath() {
    	if(path == null){
    		path = TalkingFriendsApplication.getAppDataPath() + "stacktrace.txt";    		
    	}
        return path;
    }
}
