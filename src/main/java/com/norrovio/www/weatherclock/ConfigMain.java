/*
 * Runs the configuration screen for the clock widget: it builds the form, restores earlier choices
 * from the WDATAC preferences file, and saves new ones when the Add button is tapped. A city is
 * found either by typed name through the CitySearch dialog or by position through GPSLocation, and
 * both paths end in the updateCityData task. That task fetches and parses the city off the UI
 * thread, then shows the result in the CityCountry view and writes its fields to WDATAC. The
 * dialogShown flag and the single progress dialog are shared by every path, and each dismissal
 * clears the flag. The text shown in CityCountry also decides whether the Add button will save.
 */
package com.norrovio.www.weatherclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.norrovio.www.weatherclock.geoLocation.GeoLocation;
import com.norrovio.www.weatherclock.model.CityData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class ConfigMain extends Activity {


    int mAppWidgetId = 0; 
    

    TextView mAppWidgetText;
 
    private static String ClassName="com.norrovio.www.weatherclock.ClockWidget";
    /**
     * The title-pref helpers at the end of the class use this file name, which is separate from
     * the WDATAC file that holds the settings; each widget's entry key is PREF_PREFIX_KEY followed
     * by its id, for example appwidget_42.
     */
    private static final String PREFS_NAME =  ClassName;
    private static final String PREF_PREFIX_KEY = "appwidget_";
    /**
     * Bound to the CityCountry view. Its text also serves as state: while it still shows the
     * City_Country prompt or the Could_not_find_the_city message, the Add button treats the screen
     * as having no city and refuses to save.
     */
    private TextView text;
    /**
     * Display string in the form "name, country", read from the CityName preference in onCreate.
     */
    private String city = "";
    /**
     * Bare city name: loaded from the City preference, set from the search field before a lookup,
     * then overwritten by whatever name the lookup returns.
     */
    private String findCity = "";
    private TextView CityCountry;
	private Spinner degree;
	private Spinner interval1;
	private Spinner layout;
	private Spinner unitofmeasure;
	private Spinner windspeedunit;
	private Spinner Flagarray;
    private CheckBox wifi ; 
    private CheckBox AutoGPSLocation ; 
    private CheckBox ShowSun ; 
    private CheckBox ShowMoon ;  
    private CheckBox FlagCheckBox;
    private updateCityData Tasks=null;
    /**
     * Created once in onCreate and reused for every lookup; open shows it, while onPostExecute,
     * the location callbacks, onPause and onStop dismiss it.
     */
    private ProgressDialog progress;
    
    /**
     * Keeps dialogs from stacking: the city dialog and the GPS button set it when they open a
     * dialog, and every dismissal path clears it, so a second tap while a dialog is up opens
     * nothing new.
     */
    private boolean dialogShown = false ; 
    private String WidgetLanguage ="English";
    private String data;
    
    private String forecastcheck="true";
    private Spinner dropdown;
	
    /**
     * Set to this activity in onCreate; listeners and location callbacks use it to build dialogs
     * and toasts, and cast it back to Activity to reach runOnUiThread.
     */
    private Context context = null ; 
    
    /**
     * Name of the preferences file that holds all configuration; onCreate reads it, and
     * onPostExecute and the Add button write keys such as CityName, Interval and FlagCode to it.
     */
    private String SharedPreference= "WDATAC";
	private String LayoutName="clock";
	private String News="com.norrovio.www.ShowNews";
	private String UpdateClass="com.norrovio.www.weatherclock.UpdateServiceClock";
	/**
	 * Layout names are resolved by getIdentifier at run time, so onCreate can switch to the _ar
	 * variant; cityLayout is resolved the same way for the search dialog.
	 */
	private String ConfigLayout="clock_configuration";
	private String cityLayout="city";
	
	/**
	 * Passed to Appodeal.initialize in onCreate.
	 */
	private String appKey = "YOUR_APPODEAL_APP_KEY" ; 
	
/**
 * Request codes come back in onRequestPermissionsResult, but only code 0 has a case there. A grant
 * given after a request with code 1 from the auto-GPS box therefore starts no location fix; it
 * only leaves the permission granted.
 */
private final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 0 ;
private final int MY_PERMISSIONS_REQUEST_AUTO_GPS = 1 ;
	
	/**
	 * Continues the GPS button flow after the permission prompt. On a grant it builds the same
	 * location callback that GPSLocation uses and asks GeoLocation for a fix. On a denial it only
	 * prints a message.
	 */
	@Override
  	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:
            {
                // If the request was cancelled, the platform delivers an empty grantResults array,
                // so the length is checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                	// The toast in this callback is posted through runOnUiThread, so it runs on
                	// the UI thread whichever thread calls gotLocation.
                	GeoLocation.LocationResult locationResult = new GeoLocation.LocationResult(){
    					@Override
    				    public void gotLocation(Location location)
    					  {
    						try
                            {
    							if (location != null)
                                {
    								// A lookup by coordinates: the name parameter is left empty,
    								// and latitude and longitude go in as strings, for example
    								// ("", "51.5", "-0.12").
    								updateCityData task = new updateCityData();
    								task.execute("",""+location.getLatitude(),""+location.getLongitude());
    							}
                                else
                                  {
                                	  //dismiss progress dialog
    								    progress.dismiss();
 				                	     // context always holds this activity, so the cast
 				                	     // succeeds.
 				                	     Activity activity = (Activity) context ; 
 				                	     activity.runOnUiThread(new Runnable() {
 											
 											@Override
 											public void run() {
 									           //display location not available
     		            			        	Toast.makeText(context, getApplication().getResources().getString(R.string.GPS_Sorry), Toast.LENGTH_LONG).show();	
 											}
 				                	     });
                                } 
                            }
                            catch(Throwable e)
                              {
                            	// Any failure while starting the lookup closes the waiting dialog
                            	// and clears the flag, so the GPS or city controls can be used
                            	// again.
                            	e.printStackTrace();
                                //dismiss progress dialog
                            	progress.dismiss();
                                dialogShown = false ;   
                             } 
                     }};
                 
                	// request a location fix
     			    GeoLocation myLocation = new GeoLocation();
     			   // A false return from getLocation means no location will ever be delivered to
     			   // the callback, so the waiting dialog is closed here instead.
     			   if(!myLocation.getLocation(context, locationResult)) {
     				  //dismiss progress dialog
	                	 progress.dismiss();
	                	 dialogShown = false ; 
     			   }	   	   
                   
                } else{
                    System.out.println("GPS LOCATION PERMISSION NOT GRANTED");
                }
                // Only the FINE_LOCATION request code is handled; results for any other code fall
                // through the switch with no effect.
                return;
            }
        }
    }


	/**
	 * Maps each country's display name to its two-letter flag code; the Add button looks up the
	 * chosen spinner entry here to store FlagCode.
	 */
	private HashMap<String, String> hashMap=new HashMap<String, String>();
    /**
     * Holds the same names in the order they were added and backs the flag spinner, so spinner
     * position i shows listItem.get(i).
     */
    private List<String> listItem = new ArrayList<String>();
    
    /**
     * Builds the screen in this order: ads and layout, then the country table and spinner
     * adapters, then each control's saved value from WDATAC, then the click listeners. The
     * controls must exist before their saved values are applied.
     */
    @Override
    public void onCreate(Bundle icicle) {
    
    	
        super.onCreate(icicle);
       
       
    	SharedPreferences sharedPref = getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = sharedPref.edit();
    	
		RateThisApp.onStart(this); 
		//If the criteria is satisfied, "Rate this app" dialog will be shown
		RateThisApp.showRateDialogIfNeeded(this);
		
		// The banner view id is set before initialize, and show comes after setContentView, so
		// the banner goes into this layout's view.
		Appodeal.setBannerViewId(R.id.appodealBannerView);
		
		 Appodeal.disableNetwork(this, "cheetah");
		 Appodeal.initialize(this, appKey, Appodeal.BANNER_VIEW);
       
		 // Arabic and Persian locales get the _ar configuration layout; the choice has to be made
		 // before getIdentifier resolves the name below.
		 if((Locale.getDefault().getLanguage().equals("ar"))||(Locale.getDefault().getLanguage().equals("fa"))){
	    	  ConfigLayout = "clock_configuration_ar";
			}
		 
		   // getIdentifier takes the full package:type/name string and returns 0 when no such
		   // layout exists, which setContentView would reject with a resource error.
		   int configView = getResources().getIdentifier("com.norrovio.www.weatherclock:layout/"+ConfigLayout, null, null);
			  
			setContentView(configView);
		 Appodeal.show(this, Appodeal.BANNER_VIEW);
		
        editor.commit();

		context = this ; 
		
		// The prompt text set here is one of the two values that mOnClickListener compares against
		// to tell that no city has been chosen yet.
		text = (TextView) findViewById(R.id.CityCountry);
		text.setText(getApplication().getResources().getString(R.string.City_Country));

		//country names mapped to their flag codes
		hashMap.put("Afghanistan","AF");listItem.add("Afghanistan");
		hashMap.put("Ãlnd Islands","AX");listItem.add("Ãlnd Islands");
		hashMap.put("Algeria","DZ");listItem.add("Algeria");
		hashMap.put("American Samoa","AS");listItem.add("American Samoa");
		hashMap.put("Andorra","AD");listItem.add("Andorra");
		hashMap.put("Angola","AO");listItem.add("Angola");
		hashMap.put("Anguilla","AI");listItem.add("Anguilla");
		hashMap.put("Antarctica","AQ");listItem.add("Antarctica");
		hashMap.put("Antigua and Barbuda","AG");listItem.add("Antigua and Barbuda");
		hashMap.put("Argentina","AR");listItem.add("Argentina");
		hashMap.put("Armenia","AM");listItem.add("Armenia");
		hashMap.put("Aruba","AW");listItem.add("Aruba");
		hashMap.put("Australia","AU");listItem.add("Australia");
		hashMap.put("Austria","AT");listItem.add("Austria");
		hashMap.put("Azerbaijan","AZ");listItem.add("Azerbaijan");
		hashMap.put("Bahamas","BS");listItem.add("Bahamas");
		hashMap.put("Bahrain","BH");listItem.add("Bahrain");
		hashMap.put("Bangladesh","BD");listItem.add("Bangladesh");
		hashMap.put("Barbados","BB");listItem.add("Barbados");
		hashMap.put("Belarus","BY");listItem.add("Belarus");
		hashMap.put("Belgium","BE");listItem.add("Belgium");
		hashMap.put("Belize","BZ");listItem.add("Belize");
		hashMap.put("Benin","BJ");listItem.add("Benin");
		hashMap.put("Bermuda","BM");listItem.add("Bermuda");
		hashMap.put("Bhutan","BT");listItem.add("Bhutan");
		hashMap.put("Plurinational State of Bolivia","BO");listItem.add("Plurinational State of Bolivia");
		hashMap.put("Sint Eustatius and Saba Bonaire","BQ");listItem.add("Sint Eustatius and Saba Bonaire");
		hashMap.put("Bosnia and Herzegovina","BA");listItem.add("Bosnia and Herzegovina");
		hashMap.put("Botswana","BW");listItem.add("Botswana");
		hashMap.put("Bouvet Island","BV");listItem.add("Bouvet Island");
		hashMap.put("Brazil","BR");listItem.add("Brazil");
		hashMap.put("British Indian Ocean Territory","IO");listItem.add("British Indian Ocean Territory");
		hashMap.put("Brunei Darussalam","BN");listItem.add("Brunei Darussalam");
		hashMap.put("Bulgaria","BG");listItem.add("Bulgaria");
		hashMap.put("Burkina Faso","BF");listItem.add("Burkina Faso");
		hashMap.put("Burundi","BI");listItem.add("Burundi");
		hashMap.put("Cambodia","KH");listItem.add("Cambodia");
		hashMap.put("Cameroon","CM");listItem.add("Cameroon");
		hashMap.put("Canada","CA");listItem.add("Canada");
		hashMap.put("Cape Verde","CV");listItem.add("Cape Verde");
		hashMap.put("Cayman Islands","KY");listItem.add("Cayman Islands");
		hashMap.put("Central African Republic","CF");listItem.add("Central African Republic");
		hashMap.put("Chad","TD");listItem.add("Chad");
		hashMap.put("Chile","CL");listItem.add("Chile");
		hashMap.put("China","CN");listItem.add("China");
		hashMap.put("Christmas Island","CX");listItem.add("Christmas Island");
		hashMap.put("Cocos (Keeling) Islands","CC");listItem.add("Cocos (Keeling) Islands");
		hashMap.put("Colombia","CO");listItem.add("Colombia");
		hashMap.put("Comoros","KM");listItem.add("Comoros");
		hashMap.put("Congo","CG");listItem.add("Congo");
		hashMap.put("The Democratic Republic of the Congo","CD");listItem.add("The Democratic Republic of the Congo");
		hashMap.put("Cook Islands","CK");listItem.add("Cook Islands");
		hashMap.put("Costa Rica","CR");listItem.add("Costa Rica");
		hashMap.put("CÃ´d'Ivoire","CI");listItem.add("CÃ´d'Ivoire");
		hashMap.put("Croatia","HR");listItem.add("Croatia");
		hashMap.put("Cuba","CU");listItem.add("Cuba");
		hashMap.put("CuraÃ§","CW");listItem.add("CuraÃ§");
		hashMap.put("Cyprus","CY");listItem.add("Cyprus");
		hashMap.put("Czech Republic","CZ");listItem.add("Czech Republic");
		hashMap.put("Denmark","DK");listItem.add("Denmark");
		hashMap.put("Djibouti","DJ");listItem.add("Djibouti");
		hashMap.put("Dominica","DM");listItem.add("Dominica");
		hashMap.put("Dominican Republic","DO");listItem.add("Dominican Republic");
		hashMap.put("Ecuador","EC");listItem.add("Ecuador");
		hashMap.put("Egypt","EG");listItem.add("Egypt");
		hashMap.put("El Salvador","SV");listItem.add("El Salvador");
		hashMap.put("Equatorial Guinea","GQ");listItem.add("Equatorial Guinea");
		hashMap.put("Eritrea","ER");listItem.add("Eritrea");
		hashMap.put("Estonia","EE");listItem.add("Estonia");
		hashMap.put("Ethiopia","ET");listItem.add("Ethiopia");
		hashMap.put("Falkland Islands (Malvinas)","FK");listItem.add("Falkland Islands (Malvinas)");
		hashMap.put("Faroe Islands","FO");listItem.add("Faroe Islands");
		hashMap.put("Fiji","FJ");listItem.add("Fiji");
		hashMap.put("Finland","FI");listItem.add("Finland");
		hashMap.put("France","FR");listItem.add("France");
		hashMap.put("French Guiana","GF");listItem.add("French Guiana");
		hashMap.put("French Polynesia","PF");listItem.add("French Polynesia");
		hashMap.put("French Southern Territories","TF");listItem.add("French Southern Territories");
		hashMap.put("Gabon","GA");listItem.add("Gabon");
		hashMap.put("Gambia","GM");listItem.add("Gambia");
		hashMap.put("Georgia","GE");listItem.add("Georgia");
		hashMap.put("Germany","DE");listItem.add("Germany");
		hashMap.put("Ghana","GH");listItem.add("Ghana");
		hashMap.put("Gibraltar","GI");listItem.add("Gibraltar");
		hashMap.put("Greece","GR");listItem.add("Greece");
		hashMap.put("Greenland","GL");listItem.add("Greenland");
		hashMap.put("Grenada","GD");listItem.add("Grenada");
		hashMap.put("Guadeloupe","GP");listItem.add("Guadeloupe");
		hashMap.put("Guam","GU");listItem.add("Guam");
		hashMap.put("Guatemala","GT");listItem.add("Guatemala");
		hashMap.put("Guernsey","GG");listItem.add("Guernsey");
		hashMap.put("Guinea","GN");listItem.add("Guinea");
		hashMap.put("Guinea-Bissau","GW");listItem.add("Guinea-Bissau");
		hashMap.put("Guyana","GY");listItem.add("Guyana");
		hashMap.put("Haiti","HT");listItem.add("Haiti");
		hashMap.put("Heard Island and McDonald Islands","HM");listItem.add("Heard Island and McDonald Islands");
		hashMap.put("Holy See (Vatican City State)","VA");listItem.add("Holy See (Vatican City State)");
		hashMap.put("Honduras","HN");listItem.add("Honduras");
		hashMap.put("Hong Kong","HK");listItem.add("Hong Kong");
		hashMap.put("Hungary","HU");listItem.add("Hungary");
		hashMap.put("Iceland","IS");listItem.add("Iceland");
		hashMap.put("India","IN");listItem.add("India");
		hashMap.put("Indonesia","ID");listItem.add("Indonesia");
		hashMap.put("Islamic Republic of Iran","IR");listItem.add("Islamic Republic of Iran");
		hashMap.put("Iraq","IQ");listItem.add("Iraq");
		hashMap.put("Ireland","IE");listItem.add("Ireland");
		hashMap.put("Isle of Man","IM");listItem.add("Isle of Man");
		hashMap.put("Israel","IL");listItem.add("Israel");
		hashMap.put("Italy","IT");listItem.add("Italy");
		hashMap.put("Jamaica","JM");listItem.add("Jamaica");
		hashMap.put("Japan","JP");listItem.add("Japan");
		hashMap.put("Jersey","JE");listItem.add("Jersey");
		hashMap.put("Jordan","JO");listItem.add("Jordan");
		hashMap.put("Kazakhstan","KZ");listItem.add("Kazakhstan");
		hashMap.put("Kenya","KE");listItem.add("Kenya");
		hashMap.put("Kiribati","KI");listItem.add("Kiribati");
		hashMap.put("Democratic People's Republic of Korea","KP");listItem.add("Democratic People's Republic of Korea");
		hashMap.put("Republic of Korea","KR");listItem.add("Republic of Korea");
		hashMap.put("Kuwait","KW");listItem.add("Kuwait");
		hashMap.put("Kyrgyzstan","KG");listItem.add("Kyrgyzstan");
		hashMap.put("Lao People's Democratic Republic","LA");listItem.add("Lao People's Democratic Republic");
		hashMap.put("Latvia","LV");listItem.add("Latvia");
		hashMap.put("Lebanon","LB");listItem.add("Lebanon");
		hashMap.put("Lesotho","LS");listItem.add("Lesotho");
		hashMap.put("Liberia","LR");listItem.add("Liberia");
		hashMap.put("Libya","LY");listItem.add("Libya");
		hashMap.put("Liechtenstein","LI");listItem.add("Liechtenstein");
		hashMap.put("Lithuania","LT");listItem.add("Lithuania");
		hashMap.put("Luxembourg","LU");listItem.add("Luxembourg");
		hashMap.put("Macao","MO");listItem.add("Macao");
		hashMap.put("The Former Yugoslav Republic of Macedonia","MK");listItem.add("The Former Yugoslav Republic of Macedonia");
		hashMap.put("Madagascar","MG");listItem.add("Madagascar");
		hashMap.put("Malawi","MW");listItem.add("Malawi");
		hashMap.put("Malaysia","MY");listItem.add("Malaysia");
		hashMap.put("Maldives","MV");listItem.add("Maldives");
		hashMap.put("Mali","ML");listItem.add("Mali");
		hashMap.put("Malta","MT");listItem.add("Malta");
		hashMap.put("Marshall Islands","MH");listItem.add("Marshall Islands");
		hashMap.put("Martinique","MQ");listItem.add("Martinique");
		hashMap.put("Mauritania","MR");listItem.add("Mauritania");
		hashMap.put("Mauritius","MU");listItem.add("Mauritius");
		hashMap.put("Mayotte","YT");listItem.add("Mayotte");
		hashMap.put("Mexico","MX");listItem.add("Mexico");
		hashMap.put("Federated States of Micronesia","FM");listItem.add("Federated States of Micronesia");
		hashMap.put("Republic of Moldova","MD");listItem.add("Republic of Moldova");
		hashMap.put("Monaco","MC");listItem.add("Monaco");
		hashMap.put("Mongolia","MN");listItem.add("Mongolia");
		hashMap.put("Montenegro","ME");listItem.add("Montenegro");
		hashMap.put("Montserrat","MS");listItem.add("Montserrat");
		hashMap.put("Morocco","MA");listItem.add("Morocco");
		hashMap.put("Mozambique","MZ");listItem.add("Mozambique");
		hashMap.put("Myanmar","MM");listItem.add("Myanmar");
		hashMap.put("Namibia","NA");listItem.add("Namibia");
		hashMap.put("Nauru","NR");listItem.add("Nauru");
		hashMap.put("Nepal","NP");listItem.add("Nepal");
		hashMap.put("Netherlands","NL");listItem.add("Netherlands");
		hashMap.put("New Caledonia","NC");listItem.add("New Caledonia");
		hashMap.put("New Zealand","NZ");listItem.add("New Zealand");
		hashMap.put("Nicaragua","NI");listItem.add("Nicaragua");
		hashMap.put("Niger","NE");listItem.add("Niger");
		hashMap.put("Nigeria","NG");listItem.add("Nigeria");
		hashMap.put("Niue","NU");listItem.add("Niue");
		hashMap.put("Norfolk Island","NF");listItem.add("Norfolk Island");
		hashMap.put("Northern Mariana Islands","MP");listItem.add("Northern Mariana Islands");
		hashMap.put("Norway","NO");listItem.add("Norway");
		hashMap.put("Oman","OM");listItem.add("Oman");
		hashMap.put("Pakistan","PK");listItem.add("Pakistan");
		hashMap.put("Palau","PW");listItem.add("Palau");
		hashMap.put("State of Palestine","PS");listItem.add("State of Palestine");
		hashMap.put("Panama","PA");listItem.add("Panama");
		hashMap.put("Papua New Guinea","PG");listItem.add("Papua New Guinea");
		hashMap.put("Paraguay","PY");listItem.add("Paraguay");
		hashMap.put("Peru","PE");listItem.add("Peru");
		hashMap.put("Philippines","PH");listItem.add("Philippines");
		hashMap.put("Pitcairn","PN");listItem.add("Pitcairn");
		hashMap.put("Poland","PL");listItem.add("Poland");
		hashMap.put("Portugal","PT");listItem.add("Portugal");
		hashMap.put("Puerto Rico","PR");listItem.add("Puerto Rico");
		hashMap.put("Qatar","QA");listItem.add("Qatar");
		hashMap.put("RÃ©ion","RE");listItem.add("RÃ©ion");
		hashMap.put("Romania","RO");listItem.add("Romania");
		hashMap.put("Russian Federation","RU");listItem.add("Russian Federation");
		hashMap.put("Rwanda","RW");listItem.add("Rwanda");
		hashMap.put("Saint BarthÃ©my","BL");listItem.add("Saint BarthÃ©my");
		hashMap.put("Saint Helena _ Ascension and Tristan da Cunha","SH");listItem.add("Saint Helena _ Ascension and Tristan da Cunha");
		hashMap.put("Saint Kitts and Nevis","KN");listItem.add("Saint Kitts and Nevis");
		hashMap.put("Saint Lucia","LC");listItem.add("Saint Lucia");
		hashMap.put("Saint Martin (French part)","MF");listItem.add("Saint Martin (French part)");
		hashMap.put("Saint Pierre and Miquelon","PM");listItem.add("Saint Pierre and Miquelon");
		hashMap.put("Saint Vincent and the Grenadines","VC");listItem.add("Saint Vincent and the Grenadines");
		hashMap.put("Samoa","WS");listItem.add("Samoa");
		hashMap.put("San Marino","SM");listItem.add("San Marino");
		hashMap.put("Sao Tome and Principe","ST");listItem.add("Sao Tome and Principe");
		hashMap.put("Saudi Arabia","SA");listItem.add("Saudi Arabia");
		hashMap.put("Senegal","SN");listItem.add("Senegal");
		hashMap.put("Serbia","RS");listItem.add("Serbia");
		hashMap.put("Seychelles","SC");listItem.add("Seychelles");
		hashMap.put("Sierra Leone","SL");listItem.add("Sierra Leone");
		hashMap.put("Singapore","SG");listItem.add("Singapore");
		hashMap.put("Sint Maarten (Dutch part)","SX");listItem.add("Sint Maarten (Dutch part)");
		hashMap.put("Slovakia","SK");listItem.add("Slovakia");
		hashMap.put("Slovenia","SI");listItem.add("Slovenia");
		hashMap.put("Solomon Islands","SB");listItem.add("Solomon Islands");
		hashMap.put("Somalia","SO");listItem.add("Somalia");
		hashMap.put("South Africa","ZA");listItem.add("South Africa");
		hashMap.put("South Georgia and the South Sandwich Islands","GS");listItem.add("South Georgia and the South Sandwich Islands");
		hashMap.put("South Sudan","SS");listItem.add("South Sudan");
		hashMap.put("Spain","ES");listItem.add("Spain");
		hashMap.put("Sri Lanka","LK");listItem.add("Sri Lanka");
		hashMap.put("Sudan","SD");listItem.add("Sudan");
		hashMap.put("Suriname","SR");listItem.add("Suriname");
		hashMap.put("Svalbard and Jan Mayen","SJ");listItem.add("Svalbard and Jan Mayen");
		hashMap.put("Swaziland","SZ");listItem.add("Swaziland");
		hashMap.put("Sweden","SE");listItem.add("Sweden");
		hashMap.put("Switzerland","CH");listItem.add("Switzerland");
		hashMap.put("Syrian Arab Republic","SY");listItem.add("Syrian Arab Republic");
		hashMap.put("Taiwan","TW");listItem.add("Taiwan");
		hashMap.put("Tajikistan","TJ");listItem.add("Tajikistan");
		hashMap.put("United Republic of Tanzania","TZ");listItem.add("United Republic of Tanzania");
		hashMap.put("Thailand","TH");listItem.add("Thailand");
		hashMap.put("Timor-Leste","TL");listItem.add("Timor-Leste");
		hashMap.put("Togo","TG");listItem.add("Togo");
		hashMap.put("Tokelau","TK");listItem.add("Tokelau");
		hashMap.put("Tonga","TO");listItem.add("Tonga");
		hashMap.put("Trinidad and Tobago","TT");listItem.add("Trinidad and Tobago");
		hashMap.put("Tunisia","TN");listItem.add("Tunisia");
		hashMap.put("Turkey","TR");listItem.add("Turkey");
		hashMap.put("Turkmenistan","TM");listItem.add("Turkmenistan");
		hashMap.put("Turks and Caicos Islands","TC");listItem.add("Turks and Caicos Islands");
		hashMap.put("Tuvalu","TV");listItem.add("Tuvalu");
		hashMap.put("Uganda","UG");listItem.add("Uganda");
		hashMap.put("Ukraine","UA");listItem.add("Ukraine");
		hashMap.put("United Arab Emirates","AE");listItem.add("United Arab Emirates");
		hashMap.put("United Kingdom","GB");listItem.add("United Kingdom");
		hashMap.put("United States","US");listItem.add("United States");
		hashMap.put("United States Minor Outlying Islands","UM");listItem.add("United States Minor Outlying Islands");
		hashMap.put("Uruguay","UY");listItem.add("Uruguay");
		hashMap.put("Uzbekistan","UZ");listItem.add("Uzbekistan");
		hashMap.put("Vanuatu","VU");listItem.add("Vanuatu");
		hashMap.put("Bolivarian Republic of Venezuela","VE");listItem.add("Bolivarian Republic of Venezuela");
		hashMap.put("Viet Nam","VN");listItem.add("Viet Nam");
		hashMap.put("British Virgin Islands","VG");listItem.add("British Virgin Islands");
		hashMap.put("U.S. Virgin Islands","VI");listItem.add("U.S. Virgin Islands");
		hashMap.put("Wallis and Futuna","WF");listItem.add("Wallis and Futuna");
		hashMap.put("Western Sahara","EH");listItem.add("Western Sahara");
		hashMap.put("Yemen","YE");listItem.add("Yemen");
		hashMap.put("Zambia","ZM");listItem.add("Zambia");
		hashMap.put("Zimbabwe","ZW");listItem.add("Zimbabwe");

		// The adapter wraps listItem, so selecting by name through getPosition works against the
		// same list the hashMap keys come from.
		Flagarray = (Spinner) findViewById(R.id.Flag);
	    ArrayAdapter<String> flagsadapter = new ArrayAdapter<String>(ConfigMain.this, R.layout.spinneritems, listItem );
	    Flagarray.setAdapter(flagsadapter);
	       
		 progress = new ProgressDialog(this);
	     
        // Stays the result unless the Add button replaces it with RESULT_OK, so leaving the screen
        // any other way reports a cancel to the caller.
        setResult(RESULT_CANCELED);
   
        
        AutoGPSLocation = (CheckBox) findViewById(R.id.AutoGPSCheck);
        wifi = (CheckBox) findViewById(R.id.WiFiUpdatesBox);
        
        ShowSun = (CheckBox) findViewById(R.id.ShowSun);
        ShowMoon = (CheckBox) findViewById(R.id.ShowMoon);
        FlagCheckBox = (CheckBox) findViewById(R.id.FlagEnabled);
        interval1 = (Spinner) findViewById(R.id.UpdateIntervalResult);
        // The interval, unit and wind-unit spinners show resource strings, and their selected text
        // is what gets saved, so a saved value is matched back by exact text.
        String[] interval= getApplication().getResources().getStringArray(R.array.DataRetrivalInterval);
            
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(ConfigMain.this, R.layout.spinneritems, interval );
        interval1.setAdapter(adapter1);
        
        degree = (Spinner) findViewById(R.id.DegreeType);
        // These labels are saved and restored by their exact text, leading space included, so
        // editing them would stop earlier DegreeType values from matching.
        String[] degreetype= {" ℃"," ℉"};
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(ConfigMain.this, R.layout.spinneritems, degreetype );
        degree.setAdapter(adapter2);
    
        layout = (Spinner) findViewById(R.id.WidgetSize);
        // Saved and matched by text like the degree labels; with no saved Layout, " [3x3]",
        // position 1, is chosen.
        String[] layoutsize= {" [2x2]"," [3x3]"," [4x4]"," [5x5]"," [8x8]"};
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(ConfigMain.this, R.layout.spinneritems, layoutsize );
        layout.setAdapter(adapter3);
        
        unitofmeasure = (Spinner) findViewById(R.id.VisibilityUnit);
        String[] units= getApplication().getResources().getStringArray(R.array.Unit);      
        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(ConfigMain.this, R.layout.spinneritems, units );
        unitofmeasure.setAdapter(adapter4);
        
        windspeedunit = (Spinner) findViewById(R.id.WindSpeedUnit);
        String[] windunits= getApplication().getResources().getStringArray(R.array.WindUnit);   
       
        ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(ConfigMain.this, R.layout.spinneritems, windunits );
        windspeedunit.setAdapter(adapter5);
        
        mAppWidgetText = (TextView)findViewById(R.id.CurrentTemp);
       // mOnClickListener is already assigned at this point, because instance initializer blocks
       // run during construction, before onCreate.
       findViewById(R.id.add_button).setOnClickListener(mOnClickListener);
     
        CityCountry= (TextView) findViewById(R.id.CityCountry);
        
        city = sharedPref.getString("CityName", "");
    	
        if(!sharedPref.getString("Flag","").isEmpty()){
	         
	         // Restores the saved country by finding its name among the adapter's entries.
	         Flagarray.setSelection(flagsadapter.getPosition(sharedPref.getString("Flag","")));
	         
	    }
	    
	    // The Add button writes FlagChecked as "true" or "", so any non-empty value means the box
	    // was ticked.
	    if(!sharedPref.getString("FlagChecked","").isEmpty()){
	         FlagCheckBox.setChecked(true);
	    }
    	
    	  // A non-empty saved city means an earlier lookup succeeded. Showing it replaces the
    	  // prompt text, which also lets the Add button save without a new lookup.
    	  if(!city.isEmpty()){
    		   CityCountry.setText(city);
    		   findCity= sharedPref.getString("City", "");
    	  }
    	  
    	  // AutoGPS is stored as "yes" or "" by the Add button, so the emptiness test is enough
    	  // here.
    	  if (!sharedPref.getString("AutoGPS","").isEmpty()){
    			   
    		  AutoGPSLocation.setChecked(true);
    	  }
    	  
    	  findViewById(R.id.AutoGPSCheck).setOnClickListener(GPSPermission);
    	  
       
    	  // getPosition returns -1 when the saved text is missing or does not match; Math.max
    	  // turns that into 0, the Celsius entry.
    	  degree.setSelection(Math.max(0, adapter2.getPosition(sharedPref.getString("DegreeType",""))));
    	   
     	  if (!sharedPref.getString("DegreeType","").isEmpty()){
     		  degree.setSelection(adapter2.getPosition(sharedPref.getString("DegreeType","")));
     	  }
     	  
     	  if (adapter1.getPosition(sharedPref.getString("Interval","")) >= 0){
    		  interval1.setSelection(adapter1.getPosition(sharedPref.getString("Interval","")));
    	  }else{
    		  // With no saved interval, or one that is not in the DataRetrivalInterval array,
    		  // its second entry is used.
    		  interval1.setSelection(1);
    	  }
     	
    	  // An unmatched Layout string would give getPosition -1; only the empty case falls back
    	  // to the 3x3 entry.
    	  if (!sharedPref.getString("Layout","").isEmpty()){
    		 layout.setSelection(adapter3.getPosition(sharedPref.getString("Layout","")));  
    	  }else{
    		 layout.setSelection(adapter3.getPosition(" [3x3]"));  
    	  }
    	  
    	  // Only "yes" ticks the box; both "no" and a missing value leave the layout's default
    	  // state.
    	  if (sharedPref.getString("WIFI","").equals("yes")){
     		   wifi.setChecked(true);
    	  }
    	
    	  // A unit that doesn't match any entry leaves the spinner on its default position.
    	  if (adapter4.getPosition(sharedPref.getString("UnitOfMeasure","")) >= 0){
    		  
    		   unitofmeasure.setSelection(adapter4.getPosition(sharedPref.getString("UnitOfMeasure","")));
    	  }
    	
    	  if (adapter5.getPosition(sharedPref.getString("WindSpeedUnit","")) >= 0){  		   
    		   windspeedunit.setSelection(adapter5.getPosition(sharedPref.getString("WindSpeedUnit","")));
    	  }
    	  
    	  // An empty value leaves the layout's default checkbox state; a stored "yes" or "no"
    	  // overrides it.
    	  if (!sharedPref.getString("ShowSun","").isEmpty()){
    		  if(sharedPref.getString("ShowSun","").equals("yes")){
    		   ShowSun.setChecked(true);
    		  }else{
    			 ShowSun.setChecked(false);  
    		  }
    	  }
    	  
    	  if (!sharedPref.getString("ShowMoon","").isEmpty()){
    		  if(sharedPref.getString("ShowMoon","").equals("yes")){
     		   ShowMoon.setChecked(true);
     		  }else{
     			 ShowMoon.setChecked(false);  
     		  }
    	  }
    	  
    	  // The value view and its label both open the city search dialog, and both GPS views
    	  // start a location lookup.
    	  findViewById(R.id.CityCountry).setOnClickListener(CitySearch);
    	  findViewById(R.id.CityCountryLable).setOnClickListener(CitySearch);
    	  findViewById(R.id.GPSL).setOnClickListener(GPSLocation);
			findViewById(R.id.GPSLM).setOnClickListener(GPSLocation);
		
    	  
    }
    
    /**
     * Looks up a city off the UI thread. Its three String parameters are name, latitude and
     * longitude, with either the name or both coordinates left empty. doInBackground stores the
     * raw reply in the data field and parses it, and onPostExecute shows and stores the result on
     * the UI thread.
     */
    private class updateCityData extends AsyncTask<Object, Void, CityData> {
        @Override
        protected CityData doInBackground(Object... params) {
            
            // Starts as an empty CityData, so a JSONException still hands a non-null object to
            // onPostExecute.
            CityData citydata = new CityData();
            // Each parameter is cast to String, so every caller must pass strings, as the three
            // execute calls in this class do.
            data = ((new WeatherHttpClient()).getCity((String)params[0],(String)params[1],(String)params[2]));

            try {
            	
            	citydata = JSONWeatherParser.getCityJson(data);
            	
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return citydata;
            }
        
                
        @Override
        protected void onPostExecute(CityData cityData) {
        text = (TextView) findViewById(R.id.CityCountry);
		
		 // The pattern "d" gives the day of the month without a leading zero, for example "7" on
		 // the seventh; it is stored as ForcastDay.
		 DateFormat df = new SimpleDateFormat("d"); 
		 String currentTime = df.format(Calendar.getInstance().getTime());
			
            super.onPostExecute(cityData);
            
            // A null cityData.citydata, or any other failure, falls into the catch below. That
            // shows the "could not find" text, which the Add button then refuses.
            try{
            	String foundCity=cityData.citydata.CityName;
            	// findCity takes the returned name even when it is null, but the displayed text
            	// and the preferences change only for a non-null name.
            	findCity=foundCity;
            	if (foundCity!=null){
		 		text.setText(foundCity+", "+cityData.citydata.Country);
            	SharedPreferences sharedPref = getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
            	
            	final SharedPreferences.Editor editor = sharedPref.edit();
            	
           		// CityName keeps the "name, country" form that onCreate shows on the next visit.
           		// The coordinates, GMT1 and TimeZone replace the previous city's values in the
           		// same commit, and UpdateTime is written as 0.
           		editor.putString("CityName",foundCity+", "+cityData.citydata.Country);
          		editor.putString("City",findCity);
          		editor.putString("Day", "1");
          		editor.putString("type", "1");
          	    editor.putString("ForcastDay", currentTime);
          		editor.putString("lat", cityData.citydata.lat);
          		editor.putString("long", cityData.citydata.lng);
          		editor.putString("GMT1", cityData.citydata.GMT+"");
          	    editor.putString("TimeZone", cityData.citydata.TimeZone);
          	    editor.putLong("UpdateTime", 0);
          		
           		// commit writes synchronously, so the values are on disk before the dialog is
           		// dismissed and the Add button can be used.
           		editor.commit();
            	}
            	
            } catch (Throwable e) {
            	e.printStackTrace();
            	// This text is one of the values the Add button treats as "no city", so a failed
            	// lookup cannot be saved.
            	text.setText(getApplication().getResources().getString(R.string.Could_not_find_the_city));
            }
            //dismiss progress dialog
            progress.dismiss();
            // Clears the flag directly as well as through the dismiss listener, because the dialog
            // may already be closed, in which case dismiss triggers no listener.
            dialogShown = false ; 
        }
        
    }  
    
    
    /**
     * Handles taps on either GPS view. It opens the progress dialog if none is up, then either
     * requests the location permission or asks GeoLocation for a fix right away. The alert built
     * first is shown only when getLocation reports that it cannot deliver a fix.
     */
    View.OnClickListener GPSLocation = new View.OnClickListener() {
		
		
		@Override
		public void onClick(final View arg0) {
			
          
    		 	// The alert is only prepared here; it appears only on the path where getLocation
    		 	// returns false.
    		 	AlertDialog.Builder dialog = new AlertDialog.Builder(context,android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
	         	
	         	dialog.setTitle(getApplication().getResources().getString(R.string.GPS_Location));
	         	dialog.setMessage("The GPS is disabled. Please enable the GPS from settings");
	         	dialog.setNegativeButton("OK",null);
    	 
      // The progress dialog opens before the permission check, so it is already showing while the
      // permission prompt is up.
      if(!dialogShown){
		   open(arg0);
		   dialogShown = true ; 
		   
		}
    	  
      // Without the permission this only asks for it, again after an earlier denial. The location
      // fix then starts in onRequestPermissionsResult, and only if the user grants it.
      if (ContextCompat.checkSelfPermission(ConfigMain.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      	
  				ActivityCompat.requestPermissions(ConfigMain.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
  		} else {
  	   
      // Same callback as in onRequestPermissionsResult; a change to one should be made in the
      // other as well.
      GeoLocation.LocationResult locationResult = new GeoLocation.LocationResult(){
			@Override
		    public void gotLocation(Location location)
			  {
				try
                {
					if (location != null)
                    {
						updateCityData task = new updateCityData();
						task.execute("",""+location.getLatitude(),""+location.getLongitude());
					}
                    else
                      {
                    	  //dismiss progress dialog
						    progress.dismiss();
        	                
        	                Activity activity = (Activity) context ; 
        	                activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
				               //display location not available
			     				Toast.makeText(context, getApplication().getResources().getString(R.string.GPS_Sorry), Toast.LENGTH_LONG).show();
							}
        	                });
                      }
                    
                } catch(Throwable e)
                  {
                	e.printStackTrace();
                    //dismiss progress dialog
                	progress.dismiss();
                	dialogShown = false ; 
                } 
        }};
     
	// request a location fix
	    GeoLocation myLocation = new GeoLocation();
	   // A false return means the callback will never run, so the progress dialog is dismissed
	   // right away and the GPS alert is shown.
	   if(!myLocation.getLocation(context, locationResult)) {
		  //dismiss progress dialog
    	 progress.dismiss();
    	 dialogShown = false ; 
    	 dialog.show();
	   }
  	 }
	}}; 
    
    
   
    
	/**
	 * Runs when the auto-GPS box is tapped. It requests the location permission only when the box
	 * has just been ticked, permission is missing, and the platform says no rationale is needed.
	 * Unticking does nothing here, because the Add button stores the box state.
	 */
	View.OnClickListener GPSPermission = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
		
			if(AutoGPSLocation.isChecked()){
			      if (ContextCompat.checkSelfPermission(ConfigMain.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			      	
			      	if (!ActivityCompat.shouldShowRequestPermissionRationale(ConfigMain.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			  					
			  				// No explanation needed, we can request the permission.
			  				ActivityCompat.requestPermissions(ConfigMain.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_AUTO_GPS);
			  			 }
			  		 }
			      }
	}}; 
	
	
	
	
	
    
    /**
     * Opens a dialog with a name field, a Cancel button and a Find button. Find closes the dialog,
     * shows the progress dialog and starts updateCityData with the typed name and empty
     * coordinates.
     */
    View.OnClickListener CitySearch = new View.OnClickListener() {
		
		@Override
		public void onClick(final View arg0) {
			final Dialog dialog = new Dialog(context,android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
	         
			// Resolved at run time the same way as the main configuration layout.
			int configView = context.getResources().getIdentifier("com.norrovio.www.weatherclock:layout/"+cityLayout, null, null);
			  
			dialog.setContentView(configView);
	         dialog.setTitle(getApplication().getResources().getString(R.string.Enter_City));
	         
	         final TextView cityField = (TextView) dialog.findViewById(R.id.City);
	         // Focus goes to the name field so typing can start at once.
	         cityField.requestFocus();
	         Button cancel = (Button) dialog.findViewById(R.id.cancelcity);
	         cancel.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	dialogShown = false ; 
			    	dialog.dismiss();
			       
			    }
	         });
	         
	         Button cityButton = (Button) dialog.findViewById(R.id.findCity);
	         cityButton.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
		        	 final EditText Place= (EditText) dialog.findViewById(R.id.City);
		        	
				       	// The search dialog closes before the progress dialog opens, so only the
				       	// progress dialog is left on screen during the lookup.
				       	dialogShown = false ; 
				    	dialog.dismiss();
				    	open(arg0);
				    	updateCityData task = new updateCityData();
						// findCity holds the typed text until onPostExecute replaces it with the
						// name returned by the lookup.
						findCity=Place.getText().toString();
				    	task.execute(Place.getText().toString(),"","");      	
			       
				    	
			    }	
			       
	         });
	         
	         
	         // If another dialog is already up, this one is never shown; the listeners attached
	         // above are simply discarded with it.
	         if(!dialogShown){
				   dialog.show();
				   dialogShown = true ; 
				}

	         
	         // Back presses and taps outside dismiss the dialog without going through the Cancel
	         // handler, so the flag is cleared here too.
	         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

	 			@Override
	 			public void onDismiss(DialogInterface arg0) {
	 				dialogShown = false ; 
	 			}});
		
             
		}
	}; 
   
	
	
	
    View.OnClickListener mOnClickListener;

	{
        // Built in an instance initializer block, so the listener exists before onCreate attaches
        // it to the Add button.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The displayed city text decides what happens. If it still equals the prompt or
            	// the not-found message, an information alert is shown and nothing is saved. Any
            	// other text, from a lookup on this visit or a restored CityName, lets the save go
            	// ahead.
            	if(((text.getText().toString().equals(getApplication().getResources().getString(R.string.City_Country))) || (text.getText().toString().equals(getApplication().getResources().getString(R.string.Could_not_find_the_city))))){
                
            	AlertDialog.Builder dialog = new AlertDialog.Builder(context,android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
         	
	         	dialog.setTitle(getApplication().getResources().getString(R.string.City_Information));
	         	dialog.setMessage(getApplication().getResources().getString(R.string.Add_City_Message));
	         	dialog.setNegativeButton("OK",null);
	         	dialog.show();            		  
                  
            	}else{
                // Save the chosen settings and close the configuration screen.
                
                    SharedPreferences sharedPref = getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
                    
                    final SharedPreferences.Editor editor = sharedPref.edit();
                    
                    editor.putString("StartService","true");
            		// Spinner choices are saved as their displayed text, which onCreate matches
            		// with getPosition on the next visit.
            		editor.putString("DegreeType", degree.getSelectedItem().toString());
                    editor.putString("Interval", interval1.getSelectedItem().toString());
                    
                    editor.putString("Layout",layout.getSelectedItem().toString());        
                    
                    if(wifi.isChecked()){
                        editor.putString("WIFI", "yes");
                    }else{
                    	editor.putString("WIFI", "no");
                    }
                    
                    if(AutoGPSLocation.isChecked()){
                        editor.putString("AutoGPS", "yes");
                    }else{
                    	// Written as "" rather than "no", because onCreate treats any non-empty
                    	// AutoGPS value as ticked.
                    	editor.putString("AutoGPS", "");
                    }
                    editor.putString("UnitOfMeasure", unitofmeasure.getSelectedItem().toString());
                    editor.putString("WindSpeedUnit", windspeedunit.getSelectedItem().toString());
                    editor.putString("ForecastProvider", "true");
                    
                    if(ShowSun.isChecked()){
                        editor.putString("ShowSun", "yes");
                    }else{
                    	editor.putString("ShowSun", "no");
                    }
                    
                    if(ShowMoon.isChecked()){
                        editor.putString("ShowMoon", "yes");
                    }else{
                    	editor.putString("ShowMoon", "no");
                    }
                    
                    if(FlagCheckBox.isChecked()){
	                    editor.putString("Flag", Flagarray.getSelectedItem().toString());
	                    // Every spinner entry was added to listItem together with a put under the
	                    // same name, so this lookup always finds a code.
	                    editor.putString("FlagCode", hashMap.get(Flagarray.getSelectedItem().toString()));
	        	        editor.putString("FlagChecked","true");
	        	                      	                    
                    }else{
                    	editor.putString("Flag", "");
	                    editor.putString("FlagCode", "");
	        	        editor.putString("FlagChecked","");
                    }
                    
                    // commit writes synchronously, so the settings are stored before finish
                    // returns control to the caller.
                    editor.commit();
                    
                    Intent returnIntent = new Intent();
                    // The caller receives RESULT_OK with an int extra named "result" set to 1.
                    returnIntent.putExtra("result",1);
                    setResult(RESULT_OK, returnIntent);
                    
                    finish();
                }
                  
            }
            
        };

    }
	
	@Override
    public void onResume() {
        super.onResume();
        // Resumes Appodeal's banner for this activity each time the screen returns to the
        // foreground.
        Appodeal.onResume(this, Appodeal.BANNER);
    }
    
    /**
     * Whenever the screen leaves the foreground, dismisses the progress dialog and clears
     * dialogShown so a later tap can open a dialog again.
     */
    public void onPause() {
		super.onPause();
		progress.dismiss();
		 dialogShown = false ; 
    }
    
    /**
     * Does the same cleanup as onPause, for the case where the activity is stopped.
     */
    public void onStop() {
		super.onStop();
		progress.dismiss();
       dialogShown = false ; 
    }
 // Shows the "please wait" progress dialog.
	public void open(View view) {
		
		// Set the message dialog.
		progress.setMessage(getApplication().getResources().getString(R.string.Please_Wait));
		// Use this method to change the progress style.
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// In spinner style with indeterminate mode, the dialog shows a turning wheel rather than a
		// percentage.
		progress.setIndeterminate(true);
		// Show the message dialog.
		progress.show();

		//onDismissed the alert pop up screen
		progress.setOnDismissListener(new DialogInterface.OnDismissListener(){

			// Every dismissal of the progress dialog clears the flag, whoever dismisses it.
			@Override
			public void onDismiss(DialogInterface arg0) {
				dialogShown = false ; 
				
			}});

		
		// Advance the progress value from a background thread.
		final Thread t = new Thread() {
			// Raises the progress value by 5 every 200 ms, reaching 100 after 20 steps, about four
			// seconds. It runs to the end even if the dialog is dismissed earlier, and each call
			// to open starts another such thread.
			public void run() {
				int jumpTime = 0;
				while (jumpTime < 100) {
					try {
						sleep(200);
						jumpTime += 5;
						progress.setProgress(jumpTime);
					} catch (InterruptedException e) {
						// An interrupt skips one increment, and the loop then continues.
						e.printStackTrace();
					}
				}
			}
		};
		t.start();
		
	}
		
  @Override
  protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      // Running here, before onCreate, makes classes in secondary dex files loadable by the time
      // onCreate uses them.
      MultiDex.install(this);
  }
  
    // Write the prefix to the SharedPreferences object for this widget
    void saveTitlePref(Context context, int appWidgetId, String text) {
        // Stores the text under appwidget_<id> in the PREFS_NAME file, for example appwidget_7 for
        // widget 7, and commits synchronously.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.commit();
    }

    // Read the prefix from the SharedPreferences object for this widget.
    // If there is no preference saved, get the default from a resource
    String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing entry reads as null, which is replaced by the CurrentTempTextText resource
        // string, so the method never returns null.
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return context.getString(R.string.CurrentTempTextText);
        }
    }

    /**
     * Removes only this widget's key and leaves other widgets' entries in place; removing a key
     * that does not exist changes nothing.
     */
    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();
        
    
    
}
}
