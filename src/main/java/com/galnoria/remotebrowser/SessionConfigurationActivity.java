/*
 * Lets the user type or pick saved connection credentials, save or remove them through
 * CredentialStore, and then open FTPBrowserActivity or hand the values back to the caller.
 * onCreate must bind the views first, because every later step reads the view fields. Two pieces
 * of state keep the spinners from undoing each other: isLoading swallows one item-selected
 * callback after the saved-credentials list is rebuilt, and loadedTypePosition keeps a loaded
 * server from being replaced by a type default. Connecting is only allowed once the fields match
 * the selected saved entry exactly. A static helper looks up saved credentials by user and server
 * for other callers.
 */
package com.galnoria.remotebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galnoria.remotebrowser.credentials.CredentialStore;
import com.galnoria.sync.SessionStore;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionConfigurationActivity extends Activity {
	
	private static final int MENU_SAVE_ID = Menu.FIRST;
	private static final int MENU_REMOVE_ID = Menu.FIRST + 1;

	
	private static String TAG = "SessionConfigurationActivity";
	
	public static String SESSION_CONFIG_INTENT = "com.galnoria.remotebrowser.SESSION_CONFIG";
	/**
	 * Extra read by handleIntent; callers set it to RESULT_TYPE_RESULT or RESULT_TYPE_NEW to
	 * choose how connect() hands off.
	 */
	public static String RESULT_TYPE_EXTRA = "com.galnoria.remotebrowser.SessionConfigurationActivity.RESULT_TYPE";
	
	public static String RESULT_TYPE_RESULT = "return";
	public static String RESULT_TYPE_NEW = "newActivity";
	
	/**
	 * Controls connect(): RESULT_TYPE_NEW starts the browser, RESULT_TYPE_RESULT returns the
	 * values; any other string makes connect() do nothing after a match.
	 */
	protected String resultType = RESULT_TYPE_NEW;
	
	protected Spinner spnConnectionType;
	protected EditText txtServer;
	protected EditText txtUser;
	protected EditText txtPassword;
	protected Spinner savedCredentialsSpinner;
	
	/**
	 * Saved entries in store order; entry k is shown at spinner position k+1 because position 0 is
	 * the "(empty)" line.
	 */
	protected ArrayList<HashMap<String, String>> storedCred = null;
	protected ArrayList<CharSequence> credList = null;
	protected CredentialStore credentialStore;
	
	/**
	 * While true, the next saved-credentials selection callback is ignored and clears the flag
	 * instead of loading or clearing fields.
	 */
	protected boolean isLoading = false;
	// the type position a saved entry selected: its callbacks keep the saved server instead of the type's default
	protected int loadedTypePosition = -1;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: the view fields must be bound before buttons, adapters and
        // the saved list use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_configuration);
        initUIComponentVariables();
        initButtons();
        initConnectionTypes();
        handleIntent();
        
        initSavedCredentials(false);
    }
    
    /**
     * Copies a saved entry into the form. The connection type is matched by exact string against
     * the type spinner's items. A match records its position in loadedTypePosition before
     * selecting it, so the type listener leaves the loaded server alone. With no match, the type
     * spinner and loadedTypePosition keep their previous values.
     */
    private void loadCredentialsFromMap(HashMap<String, String> cred) {
    	txtServer.setText(cred.get(CredentialStore.CREDENTIALS_KEY_SERVER));
    	txtUser.setText(cred.get(CredentialStore.CREDENTIALS_KEY_USER));
    	txtPassword.setText(cred.get(CredentialStore.CREDENTIALS_KEY_PASSWORD));
    	String connectionType = cred.get(CredentialStore.CREDENTIALS_KEY_CONNECTION_TYPE);
    	for (int i=0; i<spnConnectionType.getAdapter().getCount(); i++) {
    		String currItemString = spnConnectionType.getItemAtPosition(i).toString();
    		if (currItemString.equals(connectionType)) {
    			loadedTypePosition = i;
    			spnConnectionType.setSelection(i);
    			break;
    		}
    	}
    }
    
    /**
     * Rebuilds the saved-credentials spinner from the store. With ignoreFirstChange false the flag
     * is cleared at the end, so the next callback takes effect; for position 0 that clears the
     * form. With true, the next callback is swallowed.
     */
    private void initSavedCredentials(boolean ignoreFirstChange) {
    	isLoading = true;
    	// Load the saved credentials
    	if (credentialStore == null) {
    		credentialStore = new CredentialStore(this);
    	}
    	storedCred = credentialStore.getCredentials();
    	credList = new ArrayList<CharSequence>(storedCred.size());
    	// One slot more than the store holds. For two saved entries the slots are "(empty)", the
    	// first description, then the second.
    	String[] values = new String[storedCred.size() + 1];
    	values[0] = "(empty)";
    	int i = 1;
    	for (HashMap<String, String> currCred : storedCred) {
    		String desc = currCred.get(CredentialStore.CREDENTIALS_KEY_DESCRIPTION);
    		credList.add(desc);
    		values[i] = desc;
    		i++;
    	}
    	
    	savedCredentialsSpinner.setOnItemSelectedListener(null); // Remove the handler during the settings of the spinner values
    	
    	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, values);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	savedCredentialsSpinner.setAdapter(adapter);
    	savedCredentialsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			if (!isLoading) {
    				// Position 0 clears only the fields; calling clearSessionConfig here would
    				// reselect position 0 again.
    				if (position == 0) {
        				clearSessionConfigNoSpinner();
    				} else {
    					// Shift by one to skip the "(empty)" line: spinner position 2 loads
    					// storedCred index 1.
    					loadCredentialsFromMap(storedCred.get(position - 1));
    				}
				} else 
					isLoading = false;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    	
    	if (!ignoreFirstChange)
    		isLoading = false;
    }
    
    private void testCredentials() {
    	HashMap<String, String> cred = new HashMap<String, String>();
    	cred.put(CredentialStore.CREDENTIALS_KEY_PASSWORD, "pwd1");
    	cred.put(CredentialStore.CREDENTIALS_KEY_SERVER, "srv1");
    	cred.put(CredentialStore.CREDENTIALS_KEY_USER, "usr1");
    	cred.put(CredentialStore.CREDENTIALS_KEY_DESCRIPTION, "user1@srv1");
    	
    	CredentialStore store = new CredentialStore(this);
    	store.store(cred, false);
    	
    	
    	HashMap<String, String> cred1 = new HashMap<String, String>();
    	cred1.put(CredentialStore.CREDENTIALS_KEY_PASSWORD, "pwd2");
    	cred1.put(CredentialStore.CREDENTIALS_KEY_SERVER, "srv2");
    	cred1.put(CredentialStore.CREDENTIALS_KEY_USER, "usr2");
    	cred1.put(CredentialStore.CREDENTIALS_KEY_DESCRIPTION, "user2@srv2");
    	
    	
    	store.store(cred1, true);
    	
    	ArrayList<HashMap<String, String>> storedCred = store.getCredentials();
    	for (HashMap<String, String> currCred : storedCred) {
    		Log.i(TAG, currCred.get(CredentialStore.CREDENTIALS_KEY_DESCRIPTION));
    	}
    }
    
    /**
     * An extra that is present replaces the default as-is, with no check against the two known
     * values.
     */
    protected void handleIntent() {
    	Intent intent = this.getIntent();
    	if (intent != null) {
    		String resultType = intent.getStringExtra(RESULT_TYPE_EXTRA);
    		if (resultType == null)
    			this.resultType = RESULT_TYPE_NEW;  // No result type given, default to starting a new activity
    		else
    			this.resultType = resultType;
    	}
    }
    
    protected void initUIComponentVariables() {
    	spnConnectionType = (Spinner)findViewById(R.id.session_connection);
    	txtServer = (EditText)findViewById(R.id.session_server);
    	txtUser = (EditText)findViewById(R.id.session_user);
    	txtPassword = (EditText)findViewById(R.id.session_password);
    	savedCredentialsSpinner = (Spinner)findViewById(R.id.saved_credentials);
    	
    	// Fills the server field for the two named connection types, unless a saved entry's type is
    	// being loaded; any other type leaves it untouched.
    	spnConnectionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reselecting the type a saved entry just set keeps that entry's server; any other
				// choice drops the marker so later picks apply defaults.
				if (position == loadedTypePosition) {
					return;
				}
				loadedTypePosition = -1;
				// Get the value of the selected item
				String selectedItem = (String)spnConnectionType.getSelectedItem();
				if (selectedItem.equalsIgnoreCase("galnoria"))
					txtServer.setText("203.0.113.10");
				else if (selectedItem.equalsIgnoreCase("github"))
					txtServer.setText("github.com");
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    }
    
    protected void initButtons() {
    	Button btnLogin = (Button)findViewById(R.id.btn_session_login);
    	btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				connect();
			}
		});
    	Button btnClear = (Button)findViewById(R.id.btn_session_clear);
    	btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearSessionConfig();
			}
		});
    }
    
    protected void initConnectionTypes() {
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.session_connection_types, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spnConnectionType.setAdapter(adapter);
    }
    
    /**
     * Resets the saved-credentials spinner to "(empty)" as well as the fields; the form-only
     * variant is used from that spinner's own listener.
     */
    public void clearSessionConfig() {
    	this.savedCredentialsSpinner.setSelection(0);
    	clearSessionConfigNoSpinner();
    }
    
    public void clearSessionConfigNoSpinner() {
    	// Type position 0 is the first entry of the connection-types array resource.
    	this.spnConnectionType.setSelection(0);
    	this.txtUser.getText().clear();
    	this.txtServer.getText().clear();
    	this.txtPassword.getText().clear();
    }
    
    /**
     * Connects only when the form still matches the selected saved entry. For example, after
     * loading user "usr1" on server "srv1", editing the server to "srv2" fails the comparison and
     * shows the save prompt instead.
     */
    protected void connect() {
    	
    	// First check if the current configuration data differ from the previous load or saved
    	HashMap<String, String> currStoredCred = getCurrStoredCredMap();
    	
    	if (currStoredCred.get(CredentialStore.CREDENTIALS_KEY_USER).equals(txtUser.getText().toString()) &&
    			currStoredCred.get(CredentialStore.CREDENTIALS_KEY_SERVER).equals(txtServer.getText().toString()) &&
    			currStoredCred.get(CredentialStore.CREDENTIALS_KEY_PASSWORD).equals(txtPassword.getText().toString()) &&
    			spnConnectionType.getSelectedItem().toString().equals(currStoredCred.get(CredentialStore.CREDENTIALS_KEY_CONNECTION_TYPE))) { // Current config is the same as previous
    		Intent intent = new Intent(this, FTPBrowserActivity.class);
    		
    		intent.putExtra(FTPBrowserActivity.SERVER_EXTRA_IN, txtServer.getText().toString());
    		intent.putExtra(FTPBrowserActivity.USER_EXTRA_IN, txtUser.getText().toString());
    		intent.putExtra(FTPBrowserActivity.PASSWORD_EXTRA_IN, txtPassword.getText().toString());
    		intent.putExtra(FTPBrowserActivity.CONNECTION_TYPE_EXTRA_IN, spnConnectionType.getSelectedItem().toString());
    		
    		// Both branches finish this activity; the intent either starts the browser or becomes
    		// the caller's result data.
    		if (RESULT_TYPE_NEW.equals(this.resultType)) {
    			startActivity(intent);
    			this.finish();
    		} else if (RESULT_TYPE_RESULT.equals(this.resultType)) {
    			setResult(Activity.RESULT_OK, intent);
    			this.finish();
    		}
    	} else {
    		Toast.makeText(this, "Configuration changed. Please save your configuration before connection (Menu->Save)", Toast.LENGTH_LONG).show();
    	}
    }
    
    private String getCurrDesc() {
		// Description shown in the saved list, e.g. user "usr1" and server "srv1" give
		// "usr1@srv1".
		String currDesc =  txtUser.getText().toString() + "@" + txtServer.getText().toString();
		if (currDesc == null)
			currDesc = "n/a";
		return currDesc;
    }
    
    private HashMap<String, String> getCurrCredMap() {
    	HashMap<String, String> currCred = new HashMap<String, String>();
		currCred.put(CredentialStore.CREDENTIALS_KEY_SERVER, txtServer.getText().toString());
		currCred.put(CredentialStore.CREDENTIALS_KEY_USER, txtUser.getText().toString());
		currCred.put(CredentialStore.CREDENTIALS_KEY_PASSWORD, txtPassword.getText().toString());
		currCred.put(CredentialStore.CREDENTIALS_KEY_DESCRIPTION, getCurrDesc());
		currCred.put(CredentialStore.CREDENTIALS_KEY_CONNECTION_TYPE, spnConnectionType.getSelectedItem().toString());
		return currCred;
    }
    
    /**
     * Stands for the "(empty)" selection, so comparisons and removal get strings instead of null
     * lookups.
     */
    private HashMap<String, String> getEmptyCredMap() {
    	HashMap<String, String> currCred = new HashMap<String, String>();
		currCred.put(CredentialStore.CREDENTIALS_KEY_SERVER, "");
		currCred.put(CredentialStore.CREDENTIALS_KEY_USER, "");
		currCred.put(CredentialStore.CREDENTIALS_KEY_PASSWORD, "");
		currCred.put(CredentialStore.CREDENTIALS_KEY_DESCRIPTION, "");
		currCred.put(CredentialStore.CREDENTIALS_KEY_CONNECTION_TYPE, "");
		return currCred;
    }
    
    /**
     * Stores the form, rebuilds the spinner while swallowing its first callback, then selects the
     * entry just stored by user and server.
     */
    private void saveCurrentConfig() {
    	HashMap<String, String> currCred = getCurrCredMap();
		
		credentialStore.store(currCred);
		
		// Reload credentials in the spinner and make sure to select this one
		initSavedCredentials(true);
		selectCredentials(currCred);
    }
    
    private void selectCredentials(HashMap<String, String> currCred) {
    	String server = currCred.get(CredentialStore.CREDENTIALS_KEY_SERVER);
		String user = currCred.get(CredentialStore.CREDENTIALS_KEY_USER);
		
		// Every entry matching both server and user is selected in turn, so the last match in
		// store order stays selected.
		for (int i=0; i<storedCred.size(); i++) {
			HashMap<String, String> currStoredCred = storedCred.get(i);
			String storedServer = currStoredCred.get(CredentialStore.CREDENTIALS_KEY_SERVER);
			String storedUser = currStoredCred.get(CredentialStore.CREDENTIALS_KEY_USER);
			
			if (server.equals(storedServer) && user.equals(storedUser)) {
				selectPositionStoredCredSpinner(i);
			}
		}
    }
    
    private void removeCurrentConfig() {
    	// Removes whatever entry the saved-credentials spinner currently shows; with "(empty)"
    	// selected the empty-string map is passed.
    	HashMap<String, String> currCred = getCurrStoredCredMap();
		
		credentialStore.remove(currCred);
		
		// Reload credentials in the spinner
		initSavedCredentials(false);
    }
    
    /**
     * This method returns the currently selected credentials in the combo-box
     */
    private HashMap<String, String> getCurrStoredCredMap() {
    	// Position p above 0 maps to storedCred index p-1; position 0 yields the empty-string map.
    	return savedCredentialsSpinner.getSelectedItemPosition() > 0 ? storedCred.get(savedCredentialsSpinner.getSelectedItemPosition() - 1) : getEmptyCredMap();
    }
    
    private void selectPositionStoredCredSpinner(int position) {
    	isLoading = false;  // We set it to false in order to trigger the loading of the credentials
    	savedCredentialsSpinner.setSelection(position+1, true); // Skip 0, which holds the (empty) line 
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The order argument places Remove before Save; the item ids are what onMenuItemSelected
		// dispatches on.
		menu.add(Menu.FIRST, MENU_REMOVE_ID, Menu.FIRST, "Remove")
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(Menu.FIRST, MENU_SAVE_ID, Menu.FIRST + 1, "Save")
				.setIcon(android.R.drawable.ic_menu_save);

		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	boolean menuHandled = false;
		switch (item.getItemId()) {
		case MENU_SAVE_ID: {
			saveCurrentConfig();
			menuHandled = true;
			break;
		}
		case MENU_REMOVE_ID: {
			removeCurrentConfig();
			menuHandled = true;
			break;
		}
		}
		// Items other than Save and Remove go to the superclass.
		return menuHandled ? true : super.onMenuItemSelected(featureId, item);
	}
    
    /**
     * Opens its own CredentialStore and returns the first saved entry whose user and server both
     * equal the arguments exactly, or null when none does. Only server, user, password and
     * connection type are copied into the result.
     */
    public static SessionStore.SessionInfo getSessionConfigFromCred(Context context, String user, String server) {
    	
    	SessionStore.SessionInfo sessionInfo = null;
    	
    	CredentialStore credentialStore = new CredentialStore(context);
    	ArrayList<HashMap<String, String>> credentials = credentialStore.getCredentials();
    	
    	for (HashMap<String, String> currCred : credentials) {
    		if (!currCred.get(CredentialStore.CREDENTIALS_KEY_USER).equals(user))
    			continue;
    		if (!currCred.get(CredentialStore.CREDENTIALS_KEY_SERVER).equals(server))
    			continue;
    		
    		// If we got here, we have a match
    		sessionInfo = new SessionStore.SessionInfo();
    		sessionInfo.server = currCred.get(CredentialStore.CREDENTIALS_KEY_SERVER);
    		sessionInfo.user = currCred.get(CredentialStore.CREDENTIALS_KEY_USER);
    		sessionInfo.password = currCred.get(CredentialStore.CREDENTIALS_KEY_PASSWORD);
    		sessionInfo.connectionType = currCred.get(CredentialStore.CREDENTIALS_KEY_CONNECTION_TYPE);
    		break;
    	}
    	
    	return sessionInfo;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean keyHandled = false;

		// Back always reports RESULT_CANCELED and closes, whichever result type was requested.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			keyHandled = true;
		} else {
			keyHandled = super.onKeyDown(keyCode, event);
		}
		return keyHandled;
	}
}
