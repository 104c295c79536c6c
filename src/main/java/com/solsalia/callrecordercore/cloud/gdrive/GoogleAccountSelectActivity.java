package com.solsalia.callrecordercore.cloud.gdrive;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import app.cloud.CloudCallback;

/**
 * Google sign-in for the Drive service, started by GoogleDriveCloudService.startLogin. The chosen
 * account is handed to the service's signIn; a consent screen it needs comes back as request 1,
 * after which sign-in runs again. The result is OK once the app folders are reachable.
 */
public class GoogleAccountSelectActivity extends AppCompatActivity implements CloudCallback {
	private static final int REQUEST_SIGN_IN = 0;

	private GoogleDriveCloudService driveService;
	private GoogleSignInAccount account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		driveService = new GoogleDriveCloudService(this);
		if (savedInstanceState == null) {
			GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"),
							new Scope("https://www.googleapis.com/auth/drive.appdata"))
					.build();
			startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_SIGN_IN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			account = task.isSuccessful() ? task.getResult() : null;
		}
		if (account != null && (requestCode == REQUEST_SIGN_IN || resultCode == RESULT_OK)) {
			driveService.signIn(account, this);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onStarted() {
		// signIn is starting the consent screen (request 1); its result continues here.
	}

	@Override
	public void onFailed(final String reason) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GoogleAccountSelectActivity.this, reason, Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void onFinished() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
