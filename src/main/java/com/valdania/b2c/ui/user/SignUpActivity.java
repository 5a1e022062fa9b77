/*
 * Collects sign-up details, checks them on the device and hands a filled ClientTO and the password
 * to SignUpTask. Text watchers on the two password fields and a listener on the license checkbox
 * show or hide inline warnings as the user types. The sign-up button repeats the same checks
 * before it starts the task. Only one task is held in mTask: each click cancels the earlier one,
 * and onPause cancels whatever is still pending.
 */
package com.valdania.b2c.ui.user;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.api.user.SignUpTask;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.ui.widget.EditTextWithWarning;
import com.valdania.to.client.v01.ClientTO;

public class SignUpActivity extends ValdaniaActivity{
	
	/**
	 * The sign-up request started by the last valid click, or null; it is replaced on each click
	 * and cleared in onPause.
	 */
	private SignUpTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_license);
		final EditTextWithWarning passwordEdit = (EditTextWithWarning) findViewById(R.id.sign_up_password);
		
		
		passwordEdit.getTextField().addTextChangedListener(new TextWatcher() {
			

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String string = s.toString();
				// The password rule is at least six characters and at least one digit. For
				// example, "abc12" warns because it has five characters, "abcdef" warns because it
				// has no digit, and "abc123" passes.
				passwordEdit.setWarningVisible(string.length() < 6 || ! string.matches(".*\\d.*"));
			}
		});
		
		final EditTextWithWarning passwordCheck = (EditTextWithWarning) findViewById(R.id.sign_up_password_check);
		passwordCheck.getTextField().addTextChangedListener(new TextWatcher() {
			

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Warns when the confirmation differs from the first password. This is rechecked
				// only when the confirmation text changes, not when the first field is edited
				// afterwards.
				passwordCheck.setWarningVisible(! s.toString().contentEquals(passwordEdit.getText()));
			}
		});
		
		TextView licenseText = (TextView) findViewById(R.id.checkbox_license_text);
		// Makes links inside the license text clickable.
		licenseText.setMovementMethod(LinkMovementMethod.getInstance());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The warning stays visible while the license is unchecked and disappears once it
				// is ticked.
				SignUpActivity.this.findViewById(R.id.sign_up_warning).setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		
		findViewById(R.id.sign_up_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancels any earlier request so this screen never keeps two sign-ups pending at
				// once.
				if (mTask != null) {
					mTask.cancel(true);
					mTask = null;
				}
				
				ClientTO client = new ClientTO();
				
				client.setEmail(((EditTextWithWarning) findViewById(R.id.sign_up_email)).getText());
				client.setFirstName(((EditTextWithWarning)findViewById(R.id.sign_up_first_name)).getText());
				client.setLastName(((EditTextWithWarning)findViewById(R.id.sign_up_last_name)).getText());
				
				String nickName = ((EditTextWithWarning)findViewById(R.id.sign_up_nickname)).getText();
				// An empty nickname falls back to the first name, so a first name "Ann" with no
				// nickname is sent with the nickname "Ann".
				if (nickName == null || nickName.contentEquals("")) {
					nickName = ((EditTextWithWarning)findViewById(R.id.sign_up_first_name)).getText();
				}
				client.setNickname(nickName);
				Configuration config = getBaseContext().getResources().getConfiguration();
				// The language of the device locale, such as "en", becomes the client's preferred
				// language.
				client.setPreferredLanguageCode(config.locale.getLanguage());
				
				String password = ((EditTextWithWarning)findViewById(R.id.sign_up_password)).getText();
				// Shows the password warning on submit as well, for the case where the field was
				// never edited.
				passwordEdit.setWarningVisible(password.length() < 6 || ! password.matches(".*\\d.*"));
				
				// The request goes ahead only when the passwords match, the last name and email
				// are non-empty, the email matches Android's address pattern, the password passes
				// the six-character-and-digit rule and the license is ticked.
				boolean canContinue = password.contentEquals(passwordCheck.getText()) 
						&& client.getLastName() != null && ! client.getLastName().contentEquals("")
						&& client.getEmail() != null && ! client.getEmail().contentEquals("")
						&& Patterns.EMAIL_ADDRESS.matcher(client.getEmail()).matches()
						&& password.length() >= 6 && password.matches(".*\\d.*")
						&& checkBox.isChecked();
				
				if (canContinue) {
					mTask = new SignUpTask(client, password, SignUpActivity.this);
					mTask.execute();
				} else {
					// On a failed check a dialog appears, and the confirmation warning is
					// refreshed so that it also flags an empty confirmation.
					ThemedDialogFragment.createDialog(SignUpActivity.this, R.string.cant_continue, R.string.check_credentials, null);
					
					passwordCheck.setWarningVisible(! password.contentEquals(passwordCheck.getText())
							|| passwordCheck.getText() == null || passwordCheck.getText().contentEquals(""));
				}
				
				
				
			}
		});
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the pending request and drops the reference when the screen is paused.
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			// The action bar's up arrow behaves like the back button, including its slide
			// animation.
			case android.R.id.home: 
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the back handling so the screen slides out to the right.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

}
