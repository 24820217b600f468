/*
 * Shows a lead-capture form, fills it from the stored user record and a built-in country list, and
 * sends it to the service on a background thread. onStart fills the fields and the country
 * spinner. A tap reaches submitLead, which checks the entries and shows the shared progress
 * dialog. A worker thread then submits, stores the outcome in success and signals submitHandler,
 * which runs on the main thread to open the thanks screen or report the failure. The destroyed
 * flag tells the handler whether the screen still exists when the reply arrives.
 */
package com.melvorio.app.richdad;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.melvorio.tools.JSONAdapter;
import com.melvorio.tools.SpinJSONAdapter;

import org.json.JSONObject;

/**
 * Fields are public and set in onCreate, so any code that touches the controls must run after
 * onCreate.
 */
public class Act_LeadForm extends Ancestor_Activity {

	/**
	 * Bound once in onCreate. getValues reads these views, and setValues writes to them.
	 */
	public EditText firstNameControl;
	public EditText lastNameControl;
	public EditText emailControl;
	public EditText phoneControl;
	public EditText zipControl;
	public Spinner countrySpinner;
	
	/**
	 * Written by the worker thread in threadSubmit and read by submitHandler only after that
	 * thread sends its message, so the handler always sees the outcome of the current submission.
	 */
	public boolean success = false;
	/**
	 * Set in onDestroy. The handler checks it before touching the dialog or starting activities.
	 */
	public boolean destroyed = false;
	
	/**
	 * Holds the country list as JSON text. setValues reassigns it on every call, so it never
	 * carries data between starts.
	 */
	public String countryJSON = "";
	
	/**
	 * These six strings are the form values. setValues fills them from app.userData, and getValues
	 * overwrites them from the controls just before validation and submission.
	 */
	public String firstName = "";
	public String lastName = "";
	public String email = "";
	public String phone = "";
	public String zipCode = "";
	public String country = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they find nothing.
		this.setContentView(R.layout.leadform);
		
		firstNameControl = (EditText)this.findViewById(R.id.firstName);
		lastNameControl = (EditText)this.findViewById(R.id.lastName);
		emailControl = (EditText)this.findViewById(R.id.email);
		phoneControl = (EditText)this.findViewById(R.id.phone);
		zipControl = (EditText)this.findViewById(R.id.zip);
		countrySpinner = (Spinner)this.findViewById(R.id.country);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible, so returning to it rebuilds the
		// country list and overwrites any typed text with the stored user record.
		setValues();
		
		// Hides the soft keyboard when the window gets focus, so it does not open over the
		// prefilled form.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// This session is paired with onEndSession in onStop, under the same app.useFlurry check.
		if (app.useFlurry) {
			FlurryAgent.onStartSession(Act_LeadForm.this, "YOUR_FLURRY_API_KEY"); 
		    FlurryAgent.setUserId(app.serviceJSON.userName); 
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();

	}
	
	/**
	 * Nothing is sent unless validateValues passes. Validation also copies the current control
	 * text into the fields that threadSubmit sends.
	 */
	public void submitLead() {
		if (validateValues())
		{
			// The dialog is stored on app rather than locally so submitHandler can dismiss it
			// later. It is indeterminate because the request reports no progress.
			app.pd = new ProgressDialog(Act_LeadForm.this);
			app.pd.setIndeterminate(true);
			app.pd.setMessage("Submitting your information...");
			app.pd.show();
			// Returns at once. The result arrives later through submitHandler.
			threadSubmit();
		}
	}
	
	/**
	 * The network call runs on a new thread so the main thread stays responsive while the dialog
	 * spins.
	 */
	public void threadSubmit() {
		Thread t = new Thread() {
	        
            @Override
            public void run() {
            	// submitLead builds and sends the request, and parseResponse turns the reply into
            	// the boolean stored in success. The last argument is an agent string built from
            	// the app name and the version name and code.
            	success = app.serviceJSON.parseResponse(app.serviceJSON.submitLead(
            			firstName, lastName, email, phone, zipCode, country, app.deviceTools.getAgentString("Rich Dad World Live", app.VERSIONNAME, app.VERSIONCODE)));
            	// An empty message is enough, because the outcome travels through the success
            	// field rather than the message.
            	submitHandler.sendEmptyMessage(0);
            }

		};
		t.start();
	}
	
	/**
	 * The Handler is created with the activity on the main thread, so handleMessage runs there.
	 * That is what lets it dismiss the dialog, show a toast and start an activity after the
	 * background thread finishes. A screen destroyed meanwhile (rotation or leaving) is left alone.
	 */
	public Handler submitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (destroyed) return;
			// Dismissed before either branch, so the dialog closes on success and on failure
			// alike.
			app.pd.dismiss();
			if (success) {
				startThanks();
			}
			else {
				// An expired session gets its own handling from sessionExpired. Any other failure
				// only shows a toast, and the form stays filled so the user can try again.
				if (app.serviceJSON.sessionExpired) sessionExpired();
				else Toast.makeText(app, "An error occurred while submitting the information.  Please try again soon.", Toast.LENGTH_LONG).show();
			}
		}
		
	};
	
	/**
	 * Opens the thanks screen, then calls closeActivity, the order that submitHandler relies on
	 * after a successful submission.
	 */
	public void startThanks() {
		Intent i = new Intent(this, Act_LeadSubmitThanks.class);
		startActivity(i);
		closeActivity();		
	}
	
	/**
	 * Turns the controls' current state into the fields that threadSubmit sends. For the country,
	 * the two-letter code is sent, not the shown name.
	 */
	public void getValues() {
		firstName = firstNameControl.getText().toString();
		lastName = lastNameControl.getText().toString();
		email = emailControl.getText().toString();
		phone = phoneControl.getText().toString();
		zipCode = zipControl.getText().toString();
		
		JSONAdapter j = new JSONAdapter(this);
		Integer position = countrySpinner.getSelectedItemPosition();
		// Each spinner item is one JSONObject from the country array, with a "name" and a "code".
		// For example, selecting "Canada" yields country "ca".
		JSONObject o = (JSONObject) countrySpinner.getItemAtPosition(position);
		country = j.getJSONString(o, "code");
	}
	
	/**
	 * Prefills the text fields from the first stored user record, if there is one, then builds the
	 * country spinner and picks its starting position.
	 */
	public void setValues() {
		if (app.userData != null) {
			// Only item 0 is read. If app.userData is null or has no first object, the fields keep
			// their values and the controls stay as they were.
			JSONObject o = app.userData.getItemObject(0);
			if (o != null) {
				firstName = app.userData.getJSONString(o, "fname");
				lastName = app.userData.getJSONString(o, "lname");
				email = app.userData.getJSONString(o, "email");
				phone = app.userData.getJSONString(o, "phone");
				zipCode = app.userData.getJSONString(o, "zip");
				// This value is used only to preselect the spinner below. getValues later replaces
				// it with the code of the item actually selected.
				country = app.userData.getJSONString(o, "country_short");
				
				firstNameControl.setText(firstName);
				lastNameControl.setText(lastName);
				emailControl.setText(email);
				phoneControl.setText(phone);
				zipControl.setText(zipCode);
			}
		}
		
		// The country list is held inline as a JSON packet, so the spinner needs no network call.
		// Each entry under "countries" is a name and code pair, and the same code may appear under
		// more than one name.
		countryJSON = "{ \"apiResponseCode\":\"200\", \"apiMessage\":\"Countries have been included in this packet.\", \"product\":\"RICHDADWORLD\", " +
				"\"countries\": [ {\"name\":\"Afghanistan\",\"code\":\"af\"}, {\"name\":\"Albania\",\"code\":\"al\"}, {\"name\":\"Algeria\",\"code\":" +
						"\"dz\"}, {\"name\":\"American Samoa\",\"code\":\"as\"},	{\"name\":\"Andorra\",\"code\":\"ad\"},	{\"name\":\"Angola\"" +
						",\"code\":\"ao\"},	{\"name\":\"Anguilla\",\"code\":\"ai\"},	{\"name\":\"Antarctica\",\"code\":\"aq\"},	{\"name" +
						"\":\"Antigua and Barbuda\",\"code\":\"ag\"},	{\"name\":\"Argentina\",\"code\":\"ar\"},	{\"name\":\"Armenia\",\"co" +
						"de\":\"am\"},	{\"name\":\"Aruba\",\"code\":\"aw\"},	{\"name\":\"Australia\",\"code\":\"au\"},	{\"name\":\"Austri" +
						"a\",\"code\":\"at\"},	{\"name\":\"Azerbaijan\",\"code\":\"az\"},	{\"name\":\"Bahamas\",\"code\":\"bs\"},	{\"name\"" +
						":\"Bahrain\",\"code\":\"bh\"},	{\"name\":\"Bangladesh\",\"code\":\"bd\"},	{\"name\":\"Barbados\",\"code\":\"bb\"},	{" +
						"\"name\":\"Belarus\",\"code\":\"by\"},	{\"name\":\"Belgium\",\"code\":\"be\"},	{\"name\":\"Belize\",\"code\":\"bz\"},	{" +
						"\"name\":\"Benin\",\"code\":\"bj\"},	{\"name\":\"Bermuda\",\"code\":\"bm\"},	{\"name\":\"Bhutan\",\"code\":\"bt\"},	{" +
						"\"name\":\"Bolivia\",\"code\":\"bo\"},	{\"name\":\"Bosnia and Herzegowina\",\"code\":\"ba\"},	{\"name\":\"Botswana\",\"code" +
						"\":\"bw\"},	{\"name\":\"Bouvet Island\",\"code\":\"bv\"},	{\"name\":\"Brazil\",\"code\":\"br\"},	{\"name\":\"B" +
						"ritish Indian Ocean Territory\",\"code\":\"io\"},	{\"name\":\"Brunei Darussalam\",\"code\":\"bn\"},	{\"name\":\"B" +
						"ulgaria\",\"code\":\"bg\"},	{\"name\":\"Burkina Faso\",\"code\":\"bf\"},	{\"name\":\"Burundi\",\"code\":\"bi\"},	{\"name\":\"" +
						"Cambodia\",\"code\":\"kh\"},	{\"name\":\"Cameroon\",\"code\":\"cm\"},	{\"name\":\"Canada\",\"code\":\"ca\"},	{\"name\":\"" +
						"Cape Verde\",\"code\":\"cv\"},	{\"name\":\"Cayman Islands\",\"code\":\"ky\"}, {\"name\":\"Central African Republic\",\"code\":\"cf\"},	{\"name\":" +
						"\"Chad\",\"code\":\"td\"},	{\"name\":\"Chile\",\"code\":\"cl\"},{\"name\":\"China\",\"code\":\"cn\"},{\"name\":" +
						"\"Christmas Island\",\"code\":\"cx\"},			{\"name\":\"Cocos (Keeling) Islands\",\"code\":\"cc\"},			{" +
						"\"name\":\"Colombia\",\"code\":\"co\"},			{\"name\":\"Comoros\",\"code\":\"km\"},			{\"name\":\"Congo," +
						" Republic of the\",\"code\":\"cg\"},			{\"name\":\"Cook Islands\",\"code\":\"ck\"},			{\"name\":\"Cos" +
						"ta Rica\",\"code\":\"cr\"},			{\"name\":\"Cote D'Ivoire\",\"code\":\"ci\"},			{\"name\":\"Croatia\"," +
						"\"code\":\"hr\"},			{\"name\":\"Cuba\",\"code\":\"cu\"},			{\"name\":\"Cyprus\",\"code\":\"cy\"},			" +
						"{\"name\":\"Czech Republic\",\"code\":\"cz\"},			{\"name\":\"Denmark\",\"code\":\"dk\"},			{\"name\":\"Dj" +
						"ibouti\",\"code\":\"dj\"},			{\"name\":\"Dominica\",\"code\":\"dm\"},			{\"name\":\"Dominican Republic\"," +
						"\"code\":\"do\"},			{\"name\":\"East Timor\",\"code\":\"tl\"},			{\"name\":\"Ecuador\",\"code\":\"ec\"}," +
						"			{\"name\":\"Egypt\",\"code\":\"eg\"},			{\"name\":\"El Salvador\",\"code\":\"sv\"},			{\"name\":" +
						"\"Equatorial Guinea\",\"code\":\"gq\"},			{\"name\":\"Eritrea\",\"code\":\"er\"},			{\"name\":\"Estonia\"," +
						"\"code\":\"ee\"},			{\"name\":\"Ethiopia\",\"code\":\"et\"},			{\"name\":\"Falkland Islands (Malvinas)\",\"code\":" +
						"\"fk\"},			{\"name\":\"Faroe Islands\",\"code\":\"fo\"},			{\"name\":\"Fiji\",\"code\":\"fj\"},			{\"name\":\"Finlan" +
						"d\",\"code\":\"fi\"},			{\"name\":\"France\",\"code\":\"fr\"},			{\"name\":\"France, Metropolitan\",\"code\":\"fr\"},		" +
						"	{\"name\":\"French Guiana\",\"code\":\"gf\"},			{\"name\":\"French Polynesia\",\"code\":\"pf\"},			{\"name\":\"French So" +
						"uthern Territories\",\"code\":\"tf\"},			{\"name\":\"Gabon\",\"code\":\"ga\"},			{\"name\":\"Gambia\",\"code\":\"gm\"},			{\"na" +
						"me\":\"Georgia\",\"code\":\"ge\"},			{\"name\":\"Germany\",\"code\":\"de\"},			{\"name\":\"Ghana\",\"code\":\"gh\"},			{\"n" +
						"ame\":\"Gibraltar\",\"code\":\"gi\"},			{\"name\":\"Greece\",\"code\":\"gr\"},			{\"name\":\"Greenland\",\"code\":\"gl\"},		" +
						"	{\"name\":\"Grenada\",\"code\":\"gd\"},			{\"name\":\"Guadeloupe\",\"code\":\"gp\"},			{\"name\":\"Guam\",\"code\":\"gu\"},		" +
						"	{\"name\":\"Guatemala\",\"code\":\"gt\"},			{\"name\":\"Guinea\",\"code\":\"gn\"},			{\"name\":\"Guinea-bissau\",\"code\":\"gw\"},		" +
						"	{\"name\":\"Guyana\",\"code\":\"gy\"},			{\"name\":\"Haiti\",\"code\":\"ht\"},			{\"name\":\"Heard and Mc Donald Islands\",\"code\":\"hm\"}," +
						"			{\"name\":\"Honduras\",\"code\":\"hn\"},			{\"name\":\"Hong Kong\",\"code\":\"hk\"},			{\"name\":\"Hungary\",\"code\":\"hu\"}," +
						"			{\"name\":\"Iceland\",\"code\":\"is\"},			{\"name\":\"India\",\"code\":\"in\"},			{\"name\":\"Indonesia\",\"code\":\"id\"}," +
						"			{\"name\":\"Iran (Islamic Republic of)\",\"code\":\"ir\"},			{\"name\":\"Iraq\",\"code\":\"iq\"},			{\"name\":\"Ireland\",\"code\":\"ie\"}," +
						"			{\"name\":\"Israel\",\"code\":\"il\"},			{\"name\":\"Italy\",\"code\":\"it\"},			{\"name\":\"Jamaica\",\"code\":\"jm\"},			{" +
						"\"name\":\"Japan\",\"code\":\"jp\"},			{\"name\":\"Jordan\",\"code\":\"jo\"},			{\"name\":\"Kazakhstan\",\"code\":\"kz\"},			{\"name\":\"Ken" +
						"ya\",\"code\":\"ke\"},			{\"name\":\"Kiribati\",\"code\":\"ki\"},			{\"name\":\"Korea, Democratic People's Republic of\",\"code\":\"kp\"},			" +
						"{\"name\":\"Korea, Republic of\",\"code\":\"kr\"},			{\"name\":\"Kuwait\",\"code\":\"kw\"},			{\"name\":\"Kyrgyzstan\",\"code\":\"kg\"}," +
						"			{\"name\":\"Lao People's Democratic Republic\",\"code\":\"la\"},			{\"name\":\"Latvia\",\"code\":\"lv\"},			{\"name\":\"Lebanon" +
						"\",\"code\":\"lb\"},			{\"name\":\"Lesotho\",\"code\":\"ls\"},			{\"name\":\"Liberia\",\"code\":\"lr\"},			{\"name\":\"Libyan Arab Jamah" +
						"iriya\",\"code\":\"ly\"},			{\"name\":\"Liechtenstein\",\"code\":\"li\"},			{\"name\":\"Lithuania\",\"code\":\"lt\"},			{\"n" +
						"ame\":\"Luxembourg\",\"code\":\"lu\"},			{\"name\":\"Macau\",\"code\":\"mo\"},			{\"name\":\"Macedonia, The Former Yugoslav Republic o" +
						"f\",\"code\":\"mk\"},			{\"name\":\"Madagascar\",\"code\":\"mg\"},			{\"name\":\"Malawi\",\"code\":\"mw\"},			{\"name\":\"Malaysia\"," +
						"\"code\":\"my\"},			{\"name\":\"Maldives\",\"code\":\"mv\"},			{\"name\":\"Mali\",\"code\":\"ml\"},			{\"name\":\"Malta\",\"co" +
						"de\":\"mt\"},			{\"name\":\"Marshall Islands\",\"code\":\"mh\"},			{\"name\":\"Martinique\",\"code\":\"mq\"},			{\"name\":\"" +
						"Mauritania\",\"code\":\"mr\"},			{\"name\":\"Mauritius\",\"code\":\"mu\"},			{\"name\":\"Mayotte\",\"code\":\"yt\"},			{\"" +
						"name\":\"Mexico\",\"code\":\"mx\"},			{\"name\":\"Micronesia, Federated States of\",\"code\":\"fm\"},			{\"name\":\"Moldova," +
						" Republic of\",\"code\":\"md\"},			{\"name\":\"Monaco\",\"code\":\"mc\"},			{\"name\":\"Mongolia\",\"code\":\"mn\"},			{\"name\":\"" +
						"Montserrat\",\"code\":\"ms\"},			{\"name\":\"Morocco\",\"code\":\"ma\"},			{\"name\":\"Mozambique\",\"code\":\"mz\"},			{\"nam" +
						"e\":\"Myanmar\",\"code\":\"mm\"},			{\"name\":\"Namibia\",\"code\":\"na\"},			{\"name\":\"Nauru\",\"code\":\"nr\"},			{\"name\":\"Nepal" +
						"\",\"code\":\"np\"},			{\"name\":\"Netherlands\",\"code\":\"nl\"},			{\"name\":\"Netherlands Antilles\",\"code\":\"an\"},			{\"name" +
						"\":\"New Caledonia\",\"code\":\"nc\"},			{\"name\":\"New Zealand\",\"code\":\"nz\"},			{\"name\":\"Nicaragua\",\"code\":\"ni\"},		" +
						"	{\"name\":\"Niger\",\"code\":\"ne\"},			{\"name\":\"Nigeria\",\"code\":\"ng\"},			{\"name\":\"Niue\",\"code\":\"nu\"},			{\"name\":\"Nor" +
						"folk Island\",\"code\":\"nf\"},			{\"name\":\"Northern Mariana Islands\",\"code\":\"mp\"},			{\"name\":\"Norway\",\"code\":\"no\"}," +
						"			{\"name\":\"Oman\",\"code\":\"om\"},			{\"name\":\"Pakistan\",\"code\":\"pk\"},			{\"name\":\"Palau\",\"code\":\"pw\"},			{" +
						"\"name\":\"Panama\",\"code\":\"pa\"},			{\"name\":\"Papua New Guinea\",\"code\":\"pg\"},			{\"name\":\"Paraguay\",\"code\":\"py\"},			{\"nam" +
						"e\":\"Peru\",\"code\":\"pe\"},			{\"name\":\"Philippines\",\"code\":\"ph\"},			{\"name\":\"Pitcairn\",\"code\":\"pn\"},			{\"name\":\"" +
						"Poland\",\"code\":\"pl\"},			{\"name\":\"Portugal\",\"code\":\"pt\"},			{\"name\":\"Puerto Rico\",\"code\":\"pr\"},			{\"name\":\"Qatar" +
						"\",\"code\":\"qa\"},			{\"name\":\"Reunion\",\"code\":\"re\"},			{\"name\":\"Romania\",\"code\":\"ro\"},			{\"name\":\"Russian F" +
						"ederation\",\"code\":\"ru\"},			{\"name\":\"Rwanda\",\"code\":\"rw\"},			{\"name\":\"Saint Kitts and Nevis\",\"code\":\"kn\"},			" +
						"{\"name\":\"Saint Lucia\",\"code\":\"lc\"},			{\"name\":\"Saint Vincent and the Grenadines\",\"code\":\"vc\"},			{\"name\":\"Samoa\",\"code" +
						"\":\"ws\"},			{\"name\":\"San Marino\",\"code\":\"sm\"},			{\"name\":\"Sao Tome and Principe\",\"code\":\"st\"},			{\"nam" +
						"e\":\"Saudi Arabia\",\"code\":\"sa\"},			{\"name\":\"Senegal\",\"code\":\"sn\"},			{\"name\":\"Seychelles\",\"code\":\"sc\"},		" +
						"	{\"name\":\"Sierra Leone\",\"code\":\"sl\"},			{\"name\":\"Singapore\",\"code\":\"sg\"},			{\"name\":\"Slovakia (Slovak Republic" +
						")\",\"code\":\"sk\"},			{\"name\":\"Slovenia\",\"code\":\"si\"},			{\"name\":\"Solomon Islands\",\"code\":\"sb\"},			{\"name\":\"" +
						"Somalia\",\"code\":\"so\"},			{\"name\":\"South Africa\",\"code\":\"za\"},			{\"name\":\"South Georgia and the South Sandwich Islands" +
						"\",\"code\":\"gs\"},			{\"name\":\"Spain\",\"code\":\"es\"},			{\"name\":\"Sri Lanka\",\"code\":\"lk\"},			{\"name\":\"St. Hel" +
						"ena\",\"code\":\"sh\"},			{\"name\":\"St. Pierre and Miquelon\",\"code\":\"pm\"},			{\"name\":\"Sudan\",\"code\":\"sd\"},			{\"nam" +
						"e\":\"Suriname\",\"code\":\"sr\"},			{\"name\":\"Svalbard and Jan Mayen Islands\",\"code\":\"sj\"},			{\"name\":\"Swaziland\",\"code" +
						"\":\"sz\"},			{\"name\":\"Sweden\",\"code\":\"se\"},			{\"name\":\"Switzerland\",\"code\":\"ch\"},			{\"name\":\"Syrian Arab" +
						" Republic\",\"code\":\"sy\"},			{\"name\":\"Taiwan\",\"code\":\"tw\"},			{\"name\":\"Tajikistan\",\"code\":\"tj\"},			{\"name\":\"" +
						"Tanzania, United Republic of\",\"code\":\"tz\"},			{\"name\":\"Thailand\",\"code\":\"th\"},			{\"name\":\"Togo\",\"code\":\"tg\"},		" +
						"	{\"name\":\"Tokelau\",\"code\":\"tk\"},			{\"name\":\"Tonga\",\"code\":\"to\"},			{\"name\":\"Trinidad and Tobago\",\"code\":\"tt\"},			" +
						"{\"name\":\"Tunisia\",\"code\":\"tn\"},			{\"name\":\"Turkey\",\"code\":\"tr\"},			{\"name\":\"Turkmenistan\",\"code\":\"tm\"}," +
						"			{\"name\":\"Turks and Caicos Islands\",\"code\":\"tc\"},			{\"name\":\"Tuvalu\",\"code\":\"tv\"},			{\"name\":\"Ug" +
						"anda\",\"code\":\"ug\"},			{\"name\":\"Ukraine\",\"code\":\"ua\"},			{\"name\":\"United Arab Emirates\",\"code\":\"ae\"},			{\"name" +
						"\":\"United Kingdom\",\"code\":\"gb\"},			{\"name\":\"United States\",\"code\":\"us\"},			{\"name\":\"United States Minor Outlying" +
						" Islands\",\"code\":\"um\"},			{\"name\":\"Uruguay\",\"code\":\"uy\"},			{\"name\":\"Uzbekistan\",\"code\":\"uz\"},			{\"name\":" +
						"\"Vanuatu\",\"code\":\"vu\"},			{\"name\":\"Vatican City State (Holy See)\",\"code\":\"va\"},			{\"name\":\"Venezuela\",\"code\"" +
						":\"ve\"},			{\"name\":\"Viet Nam\",\"code\":\"vn\"},			{\"name\":\"Virgin Islands (British)\",\"code\":\"vg\"},			{\"na" +
						"me\":\"Virgin Islands (U.S.)\",\"code\":\"vi\"},			{\"name\":\"Wallis and Futuna Islands\",\"code\":\"wf\"},			{\"name\":\"" +
						"Western Sahara\",\"code\":\"eh\"},			{\"name\":\"Yemen\",\"code\":\"ye\"},			{\"name\":\"Serbia and Montenegro\",\"code\":\"cs\"}," +
						"			{\"name\":\"Congo, Democratic Republic of the\",\"code\":\"cd\"},			{\"name\":\"Zambia\",\"code\":\"zm\"},			{\"name\":\"" +
						"Zimbabwe\",\"code\":\"zw\"},			{\"name\":\"Serbia\",\"code\":\"rs\"},			{\"name\":\"Montenegro\",\"code\":\"me\"}	]}";
		
		/* 
		Now get this string into the spinner */
		
		JSONAdapter j = new JSONAdapter(this);
		// The text is parsed and then narrowed to the "countries" array, whose objects become the
		// spinner items.
		j.stringToArray(countryJSON);
		j = j.getJSONAdapter(j, "countries");
		// SpinJSONAdapter shows each object's "name" field, set just below, in the standard
		// one-line spinner row.
		SpinJSONAdapter adapter = new SpinJSONAdapter(act, android.R.layout.simple_spinner_item, j.jsonArray);
		adapter.setNameField("name");
		countrySpinner.setAdapter(adapter);
		
		// Position 0 stands for "nothing matched yet", and the spinner falls back to it, the first
		// country in the list.
		Integer position = 0;
		for (int i=0;i<countrySpinner.getCount();i++) {
			JSONObject o = (JSONObject) countrySpinner.getItemAtPosition(i);
			String countryCode = j.getJSONString(o, "code");
			// The stored country wins. Every match overwrites position, so a code listed twice,
			// such as "fr", selects its later entry.
			if (countryCode.contentEquals(country)) {
				position = i;
			}
			if (countryCode.contentEquals(app.deviceTools.networkCountry)) {
				// The network country is used only while position is still 0. If the network code
				// comes first, it sets position, and a later stored-country match replaces it. If
				// the stored country sits at index 0, a later network match can also take its
				// place.
				if (position.intValue() == 0)
				position = i;
			}
		}
		
		// Applied after the loop, because the choice depends on matches that can come anywhere in
		// the list.
		countrySpinner.setSelection(position);
	}
	
	/**
	 * Reads the controls first, then checks email, country and phone in that order. Only the first
	 * empty one triggers a toast, and name and zip are not checked.
	 */
	public boolean validateValues() {
		boolean valid = true;
		
		getValues();
		
		// Only emptiness is tested. Any non-empty text, such as "x", passes as an email.
		if (email == null || email.contentEquals("")) {
			Toast.makeText(app, "Please enter a valid email address.", Toast.LENGTH_LONG).show();
			valid = false;
		}
		
		else if (country == null || country.contentEquals("")) {
			Toast.makeText(app, "Please enter a valid country.", Toast.LENGTH_LONG).show();
			valid = false;
		}
		
		else if (phone == null || phone.contentEquals("")) {
			Toast.makeText(app, "Please enter a valid phone number.", Toast.LENGTH_LONG).show();
			valid = false;
		}
		
		// true means submitLead goes on to show the dialog and start the worker thread.
		return valid;
		
	}
	
	/**
	 * Has the public void name(View) signature that a layout's android:onClick attribute requires.
	 * It passes straight through to the no-argument version.
	 */
	public void submitLead(View v) {
		submitLead();
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}
	
	
	@Override
	public void onStop() {
		super.onStop();

		// Ends the analytics session that onStart opened, under the same flag, so the start and
		// end calls stay balanced.
		if (app.useFlurry) {
			FlurryAgent.onEndSession(Act_LeadForm.this); 
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy. A submission reply that arrives afterwards is ignored by
		// submitHandler instead of touching a closed screen.
		destroyed = true;
	}
	
}
