/*
 * Sends a password-reset request for the address typed into the email field. The button handler
 * copies the text into email and posts a delayed call. That call shows a progress dialog held in
 * app.pd and starts a worker thread, which calls the service and then messages resetHandler. The
 * handler dismisses the dialog, closes the screen and shows a confirmation toast.
 */
package com.melvorio.app.richdad;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class Act_ForgotPassword extends Ancestor_Activity {
	
	public String email;
	public EditText emailText;
	
	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        
        emailText = (EditText) findViewById(R.id.emailAddress);
               
     }
	
	public void resetPassword(View btn) {
		
		email = emailText.getText().toString();
		
		resetHandler.postDelayed(new Runnable() { 
		    public void run() { 
		    	resetPassword();
		    } 
		}, 100);
				
		
	 }

	public void resetPassword() {
	        	
		app.pd = new ProgressDialog(this);
		app.pd.setIndeterminate(true);
		app.pd.setMessage("Resetting Password...");
		app.pd.show();
		
		Thread thread = new Thread() {
	    	@Override public void run() { 
	    		app.serviceJSON.resetPassword(email);
	    		resetHandler.sendEmptyMessage(0);
	        }
	    };
	    thread.start();
	 }
	
	
	 /**
	  * The handler is built with the activity, so it runs on that thread; the worker signals it
	  * rather than touching the dialog directly.
	  */
	 public Handler resetHandler = new Handler() {
			public void handleMessage(Message msg) {
						// hide progress dialog
						if(app.pd.isShowing()) app.pd.dismiss();
				        
				        act.closeActivity();
			            Toast.makeText(act, "Your request has been processed.  Please check your email address for instructions.", Toast.LENGTH_LONG).show();
			}
		};
  
}
