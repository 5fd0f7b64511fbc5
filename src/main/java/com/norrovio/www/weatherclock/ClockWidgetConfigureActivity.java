/*
 * Runs the setup screen for a clock weather widget that has just been placed. It fills spinners
 * and check boxes from the "WDATAC" preferences and lets the user pick a city, either by typing a
 * name or from the device location. Each city lookup runs in updateCityData on a background
 * thread; on success it writes the city label, coordinates and time zone back to the same
 * preferences and shows the label. The add button saves the rest of the settings, redraws the
 * widget, returns RESULT_OK with the widget id, starts the update service and closes the screen.
 * The dialogShown flag is shared by the listeners, the progress dialog and the pause and stop
 * callbacks, and it keeps the city dialog and the GPS spinner from opening on top of an open
 * dialog.
 */
package com.norrovio.www.weatherclock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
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

/**
 * Lives only for one setup pass. All state is in fields filled by onCreate and read later by the
 * click listeners and the background task, so onCreate must have run before any listener fires.
 */
public class ClockWidgetConfigureActivity extends Activity {
    /**
     * Joined with a widget id to form a per-widget key, so widget 7 is stored under "appwidget_7".
     */
    private static final String PREF_PREFIX_KEY = "appwidget_";
    private static String ClassName = "com.norrovio.www.weatherclock.ClockWidget";
    /**
     * Taken from ClassName when the class loads, so the title preferences live in a different file
     * from the settings file named by SharedPreference.
     */
    private static final String PREFS_NAME = ClassName;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, and
     * onCreate closes the screen in that case.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    TextView mAppWidgetText;
    /**
     * Holds the saved "City, Country" label read in onCreate, and is shown only when it is
     * non-empty.
     */
    private String city = "";
    /**
     * Holds the name typed in the search dialog until a lookup returns, which then replaces it
     * with the name found. It is saved under the "City" key.
     */
    private String findCity = "";
    private CheckBox wifi;
    private TextView text;
    /**
     * Raw text returned by getCity. It is written on the background thread of updateCityData.
     */
    private String data;
    private Spinner degree, Flagarray;

    private Spinner interval1;
    private Spinner layout;
    private Spinner unitofmeasure;
    private Spinner windspeedunit;
    private TextView CityCountry;
    private updateCityData Tasks = null;
    private CheckBox ShowSun, ShowMoon, FlagCheckBox;
    private ProgressDialog progress;
    /**
     * Set when the city dialog or the GPS spinner opens. It is cleared by cancel, by dismiss
     * listeners, by failed lookups and by onPause and onStop, so a second dialog cannot stack on
     * an open one.
     */
    private boolean dialogShown = false;
    private CheckBox AutoGPSLocation;
    private String WidgetLanguage = "English";
    private String forecastcheck = "true";
    /**
     * Set to this activity in onCreate. Listeners and location callbacks use it to build dialogs
     * and toasts and to reach runOnUiThread.
     */
    private Context context = null;
    /**
     * Name of the preferences file read in onCreate and written by both the add button and the
     * lookup task, so all three must use the same keys.
     */
    private String SharedPreference = "WDATAC";
    private String LayoutName = "clock";
    private String News = "com.norrovio.www.ShowNews";
    /**
     * Resolved with Class.forName when the settings are saved, and then started as a service.
     */
    private String UpdateClass = "com.norrovio.www.weatherclock.UpdateServiceClock";
    /**
     * Resolved to a layout id at run time through getIdentifier. onCreate swaps in the "_ar"
     * variant for Arabic and Persian locales.
     */
    private String ConfigLayout = "clock_configuration";
    /**
     * Layout name for the city search dialog, also resolved through getIdentifier.
     */
    private String cityLayout="city";

    private String appKey = "YOUR_APPODEAL_APP_KEY";
    /**
     * Request code for a tap on a GPS view. A grant under this code starts a location lookup in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 0;
    /**
     * Request code used when the auto-GPS box is checked. No case in onRequestPermissionsResult
     * matches it, so a grant under it starts no lookup.
     */
    private final int MY_PERMISSIONS_REQUEST_AUTO_GPS = 1;
    // country name -> ISO country code used for the flag
    private HashMap<String, String> hashMap = new HashMap<String, String>();
    /**
     * Spinner entries in the order they are added. Each entry is also a key in hashMap, so the
     * chosen name maps back to its code when the settings are saved.
     */
    private List<String> listItem = new ArrayList<String>();

    /**
     * Builds the screen, restores saved choices into each control and reads the widget id. The
     * result is set to RESULT_CANCELED before the id is checked, so leaving early cancels the
     * widget.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        SharedPreferences sharedPref = getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        Appodeal.disableNetwork(this, "cheetah");
        Appodeal.initialize(this, appKey, Appodeal.BANNER_VIEW);

        // Arabic and Persian use a separate configuration layout. Every other language uses the
        // default one.
        if (Locale.getDefault().getLanguage().equals("ar") || Locale.getDefault().getLanguage().equals("fa")) {
            ConfigLayout = "clock_configuration_ar";
        }
        // The full "package:layout/name" form carries both type and package, so the last two
        // getIdentifier arguments can be null.
        int configView = getResources().getIdentifier("com.norrovio.www.weatherclock:layout/" + ConfigLayout, null, null);
        setContentView(configView);
        // Called after setContentView, so the view with id appodealBannerView is in the hierarchy
        // when the banner is shown.
        Appodeal.show(this, Appodeal.BANNER_VIEW);

        editor.commit();
        context = this;
        // Both text and CityCountry point at this view. It starts with the City_Country
        // placeholder, and the add button compares the label with that placeholder to see whether
        // a city was chosen.
        text = (TextView) findViewById(R.id.CityCountry);
        text.setText(getApplication().getResources().getString(R.string.City_Country));
        // Each country needs two calls: put gives the code and add gives the spinner entry. If a
        // name is edited in one call but not the other, the code saved for that flag comes back
        // null.
        hashMap.put("Afghanistan", "AF");
        listItem.add("Afghanistan");
        hashMap.put("\u00c3lnd Islands", "AX");
        listItem.add("\u00c3lnd Islands");
        hashMap.put("Algeria", "DZ");
        listItem.add("Algeria");
        hashMap.put("American Samoa", "AS");
        listItem.add("American Samoa");
        hashMap.put("Andorra", "AD");
        listItem.add("Andorra");
        hashMap.put("Angola", "AO");
        listItem.add("Angola");
        hashMap.put("Anguilla", "AI");
        listItem.add("Anguilla");
        hashMap.put("Antarctica", "AQ");
        listItem.add("Antarctica");
        hashMap.put("Antigua and Barbuda", "AG");
        listItem.add("Antigua and Barbuda");
        hashMap.put("Argentina", "AR");
        listItem.add("Argentina");
        hashMap.put("Armenia", "AM");
        listItem.add("Armenia");
        hashMap.put("Aruba", "AW");
        listItem.add("Aruba");
        hashMap.put("Australia", "AU");
        listItem.add("Australia");
        hashMap.put("Austria", "AT");
        listItem.add("Austria");
        hashMap.put("Azerbaijan", "AZ");
        listItem.add("Azerbaijan");
        hashMap.put("Bahamas", "BS");
        listItem.add("Bahamas");
        hashMap.put("Bahrain", "BH");
        listItem.add("Bahrain");
        hashMap.put("Bangladesh", "BD");
        listItem.add("Bangladesh");
        hashMap.put("Barbados", "BB");
        listItem.add("Barbados");
        hashMap.put("Belarus", "BY");
        listItem.add("Belarus");
        hashMap.put("Belgium", "BE");
        listItem.add("Belgium");
        hashMap.put("Belize", "BZ");
        listItem.add("Belize");
        hashMap.put("Benin", "BJ");
        listItem.add("Benin");
        hashMap.put("Bermuda", "BM");
        listItem.add("Bermuda");
        hashMap.put("Bhutan", "BT");
        listItem.add("Bhutan");
        hashMap.put("Plurinational State of Bolivia", "BO");
        listItem.add("Plurinational State of Bolivia");
        hashMap.put("Sint Eustatius and Saba Bonaire", "BQ");
        listItem.add("Sint Eustatius and Saba Bonaire");
        hashMap.put("Bosnia and Herzegovina", "BA");
        listItem.add("Bosnia and Herzegovina");
        hashMap.put("Botswana", "BW");
        listItem.add("Botswana");
        hashMap.put("Bouvet Island", "BV");
        listItem.add("Bouvet Island");
        hashMap.put("Brazil", "BR");
        listItem.add("Brazil");
        hashMap.put("British Indian Ocean Territory", "IO");
        listItem.add("British Indian Ocean Territory");
        hashMap.put("Brunei Darussalam", "BN");
        listItem.add("Brunei Darussalam");
        hashMap.put("Bulgaria", "BG");
        listItem.add("Bulgaria");
        hashMap.put("Burkina Faso", "BF");
        listItem.add("Burkina Faso");
        hashMap.put("Burundi", "BI");
        listItem.add("Burundi");
        hashMap.put("Cambodia", "KH");
        listItem.add("Cambodia");
        hashMap.put("Cameroon", "CM");
        listItem.add("Cameroon");
        hashMap.put("Canada", "CA");
        listItem.add("Canada");
        hashMap.put("Cape Verde", "CV");
        listItem.add("Cape Verde");
        hashMap.put("Cayman Islands", "KY");
        listItem.add("Cayman Islands");
        hashMap.put("Central African Republic", "CF");
        listItem.add("Central African Republic");
        hashMap.put("Chad", "TD");
        listItem.add("Chad");
        hashMap.put("Chile", "CL");
        listItem.add("Chile");
        hashMap.put("China", "CN");
        listItem.add("China");
        hashMap.put("Christmas Island", "CX");
        listItem.add("Christmas Island");
        hashMap.put("Cocos (Keeling) Islands", "CC");
        listItem.add("Cocos (Keeling) Islands");
        hashMap.put("Colombia", "CO");
        listItem.add("Colombia");
        hashMap.put("Comoros", "KM");
        listItem.add("Comoros");
        hashMap.put("Congo", "CG");
        listItem.add("Congo");
        hashMap.put("The Democratic Republic of the Congo", "CD");
        listItem.add("The Democratic Republic of the Congo");
        hashMap.put("Cook Islands", "CK");
        listItem.add("Cook Islands");
        hashMap.put("Costa Rica", "CR");
        listItem.add("Costa Rica");
        hashMap.put("C\u00c3\u00b4d'Ivoire", "CI");
        listItem.add("C\u00c3\u00b4d'Ivoire");
        hashMap.put("Croatia", "HR");
        listItem.add("Croatia");
        hashMap.put("Cuba", "CU");
        listItem.add("Cuba");
        hashMap.put("Cura\u00c3\u00a7", "CW");
        listItem.add("Cura\u00c3\u00a7");
        hashMap.put("Cyprus", "CY");
        listItem.add("Cyprus");
        hashMap.put("Czech Republic", "CZ");
        listItem.add("Czech Republic");
        hashMap.put("Denmark", "DK");
        listItem.add("Denmark");
        hashMap.put("Djibouti", "DJ");
        listItem.add("Djibouti");
        hashMap.put("Dominica", "DM");
        listItem.add("Dominica");
        hashMap.put("Dominican Republic", "DO");
        listItem.add("Dominican Republic");
        hashMap.put("Ecuador", "EC");
        listItem.add("Ecuador");
        hashMap.put("Egypt", "EG");
        listItem.add("Egypt");
        hashMap.put("El Salvador", "SV");
        listItem.add("El Salvador");
        hashMap.put("Equatorial Guinea", "GQ");
        listItem.add("Equatorial Guinea");
        hashMap.put("Eritrea", "ER");
        listItem.add("Eritrea");
        hashMap.put("Estonia", "EE");
        listItem.add("Estonia");
        hashMap.put("Ethiopia", "ET");
        listItem.add("Ethiopia");
        hashMap.put("Falkland Islands (Malvinas)", "FK");
        listItem.add("Falkland Islands (Malvinas)");
        hashMap.put("Faroe Islands", "FO");
        listItem.add("Faroe Islands");
        hashMap.put("Fiji", "FJ");
        listItem.add("Fiji");
        hashMap.put("Finland", "FI");
        listItem.add("Finland");
        hashMap.put("France", "FR");
        listItem.add("France");
        hashMap.put("French Guiana", "GF");
        listItem.add("French Guiana");
        hashMap.put("French Polynesia", "PF");
        listItem.add("French Polynesia");
        hashMap.put("French Southern Territories", "TF");
        listItem.add("French Southern Territories");
        hashMap.put("Gabon", "GA");
        listItem.add("Gabon");
        hashMap.put("Gambia", "GM");
        listItem.add("Gambia");
        hashMap.put("Georgia", "GE");
        listItem.add("Georgia");
        hashMap.put("Germany", "DE");
        listItem.add("Germany");
        hashMap.put("Ghana", "GH");
        listItem.add("Ghana");
        hashMap.put("Gibraltar", "GI");
        listItem.add("Gibraltar");
        hashMap.put("Greece", "GR");
        listItem.add("Greece");
        hashMap.put("Greenland", "GL");
        listItem.add("Greenland");
        hashMap.put("Grenada", "GD");
        listItem.add("Grenada");
        hashMap.put("Guadeloupe", "GP");
        listItem.add("Guadeloupe");
        hashMap.put("Guam", "GU");
        listItem.add("Guam");
        hashMap.put("Guatemala", "GT");
        listItem.add("Guatemala");
        hashMap.put("Guernsey", "GG");
        listItem.add("Guernsey");
        hashMap.put("Guinea", "GN");
        listItem.add("Guinea");
        hashMap.put("Guinea-Bissau", "GW");
        listItem.add("Guinea-Bissau");
        hashMap.put("Guyana", "GY");
        listItem.add("Guyana");
        hashMap.put("Haiti", "HT");
        listItem.add("Haiti");
        hashMap.put("Heard Island and McDonald Islands", "HM");
        listItem.add("Heard Island and McDonald Islands");
        hashMap.put("Holy See (Vatican City State)", "VA");
        listItem.add("Holy See (Vatican City State)");
        hashMap.put("Honduras", "HN");
        listItem.add("Honduras");
        hashMap.put("Hong Kong", "HK");
        listItem.add("Hong Kong");
        hashMap.put("Hungary", "HU");
        listItem.add("Hungary");
        hashMap.put("Iceland", "IS");
        listItem.add("Iceland");
        hashMap.put("India", "IN");
        listItem.add("India");
        hashMap.put("Indonesia", "ID");
        listItem.add("Indonesia");
        hashMap.put("Islamic Republic of Iran", "IR");
        listItem.add("Islamic Republic of Iran");
        hashMap.put("Iraq", "IQ");
        listItem.add("Iraq");
        hashMap.put("Ireland", "IE");
        listItem.add("Ireland");
        hashMap.put("Isle of Man", "IM");
        listItem.add("Isle of Man");
        hashMap.put("Israel", "IL");
        listItem.add("Israel");
        hashMap.put("Italy", "IT");
        listItem.add("Italy");
        hashMap.put("Jamaica", "JM");
        listItem.add("Jamaica");
        hashMap.put("Japan", "JP");
        listItem.add("Japan");
        hashMap.put("Jersey", "JE");
        listItem.add("Jersey");
        hashMap.put("Jordan", "JO");
        listItem.add("Jordan");
        hashMap.put("Kazakhstan", "KZ");
        listItem.add("Kazakhstan");
        hashMap.put("Kenya", "KE");
        listItem.add("Kenya");
        hashMap.put("Kiribati", "KI");
        listItem.add("Kiribati");
        hashMap.put("Democratic People's Republic of Korea", "KP");
        listItem.add("Democratic People's Republic of Korea");
        hashMap.put("Republic of Korea", "KR");
        listItem.add("Republic of Korea");
        hashMap.put("Kuwait", "KW");
        listItem.add("Kuwait");
        hashMap.put("Kyrgyzstan", "KG");
        listItem.add("Kyrgyzstan");
        hashMap.put("Lao People's Democratic Republic", "LA");
        listItem.add("Lao People's Democratic Republic");
        hashMap.put("Latvia", "LV");
        listItem.add("Latvia");
        hashMap.put("Lebanon", "LB");
        listItem.add("Lebanon");
        hashMap.put("Lesotho", "LS");
        listItem.add("Lesotho");
        hashMap.put("Liberia", "LR");
        listItem.add("Liberia");
        hashMap.put("Libya", "LY");
        listItem.add("Libya");
        hashMap.put("Liechtenstein", "LI");
        listItem.add("Liechtenstein");
        hashMap.put("Lithuania", "LT");
        listItem.add("Lithuania");
        hashMap.put("Luxembourg", "LU");
        listItem.add("Luxembourg");
        hashMap.put("Macao", "MO");
        listItem.add("Macao");
        hashMap.put("The Former Yugoslav Republic of Macedonia", "MK");
        listItem.add("The Former Yugoslav Republic of Macedonia");
        hashMap.put("Madagascar", "MG");
        listItem.add("Madagascar");
        hashMap.put("Malawi", "MW");
        listItem.add("Malawi");
        hashMap.put("Malaysia", "MY");
        listItem.add("Malaysia");
        hashMap.put("Maldives", "MV");
        listItem.add("Maldives");
        hashMap.put("Mali", "ML");
        listItem.add("Mali");
        hashMap.put("Malta", "MT");
        listItem.add("Malta");
        hashMap.put("Marshall Islands", "MH");
        listItem.add("Marshall Islands");
        hashMap.put("Martinique", "MQ");
        listItem.add("Martinique");
        hashMap.put("Mauritania", "MR");
        listItem.add("Mauritania");
        hashMap.put("Mauritius", "MU");
        listItem.add("Mauritius");
        hashMap.put("Mayotte", "YT");
        listItem.add("Mayotte");
        hashMap.put("Mexico", "MX");
        listItem.add("Mexico");
        hashMap.put("Federated States of Micronesia", "FM");
        listItem.add("Federated States of Micronesia");
        hashMap.put("Republic of Moldova", "MD");
        listItem.add("Republic of Moldova");
        hashMap.put("Monaco", "MC");
        listItem.add("Monaco");
        hashMap.put("Mongolia", "MN");
        listItem.add("Mongolia");
        hashMap.put("Montenegro", "ME");
        listItem.add("Montenegro");
        hashMap.put("Montserrat", "MS");
        listItem.add("Montserrat");
        hashMap.put("Morocco", "MA");
        listItem.add("Morocco");
        hashMap.put("Mozambique", "MZ");
        listItem.add("Mozambique");
        hashMap.put("Myanmar", "MM");
        listItem.add("Myanmar");
        hashMap.put("Namibia", "NA");
        listItem.add("Namibia");
        hashMap.put("Nauru", "NR");
        listItem.add("Nauru");
        hashMap.put("Nepal", "NP");
        listItem.add("Nepal");
        hashMap.put("Netherlands", "NL");
        listItem.add("Netherlands");
        hashMap.put("New Caledonia", "NC");
        listItem.add("New Caledonia");
        hashMap.put("New Zealand", "NZ");
        listItem.add("New Zealand");
        hashMap.put("Nicaragua", "NI");
        listItem.add("Nicaragua");
        hashMap.put("Niger", "NE");
        listItem.add("Niger");
        hashMap.put("Nigeria", "NG");
        listItem.add("Nigeria");
        hashMap.put("Niue", "NU");
        listItem.add("Niue");
        hashMap.put("Norfolk Island", "NF");
        listItem.add("Norfolk Island");
        hashMap.put("Northern Mariana Islands", "MP");
        listItem.add("Northern Mariana Islands");
        hashMap.put("Norway", "NO");
        listItem.add("Norway");
        hashMap.put("Oman", "OM");
        listItem.add("Oman");
        hashMap.put("Pakistan", "PK");
        listItem.add("Pakistan");
        hashMap.put("Palau", "PW");
        listItem.add("Palau");
        hashMap.put("State of Palestine", "PS");
        listItem.add("State of Palestine");
        hashMap.put("Panama", "PA");
        listItem.add("Panama");
        hashMap.put("Papua New Guinea", "PG");
        listItem.add("Papua New Guinea");
        hashMap.put("Paraguay", "PY");
        listItem.add("Paraguay");
        hashMap.put("Peru", "PE");
        listItem.add("Peru");
        hashMap.put("Philippines", "PH");
        listItem.add("Philippines");
        hashMap.put("Pitcairn", "PN");
        listItem.add("Pitcairn");
        hashMap.put("Poland", "PL");
        listItem.add("Poland");
        hashMap.put("Portugal", "PT");
        listItem.add("Portugal");
        hashMap.put("Puerto Rico", "PR");
        listItem.add("Puerto Rico");
        hashMap.put("Qatar", "QA");
        listItem.add("Qatar");
        hashMap.put("R\u00c3\u00a9ion", "RE");
        listItem.add("R\u00c3\u00a9ion");
        hashMap.put("Romania", "RO");
        listItem.add("Romania");
        hashMap.put("Russian Federation", "RU");
        listItem.add("Russian Federation");
        hashMap.put("Rwanda", "RW");
        listItem.add("Rwanda");
        hashMap.put("Saint Barth\u00c3\u00a9my", "BL");
        listItem.add("Saint Barth\u00c3\u00a9my");
        hashMap.put("Saint Helena _ Ascension and Tristan da Cunha", "SH");
        listItem.add("Saint Helena _ Ascension and Tristan da Cunha");
        hashMap.put("Saint Kitts and Nevis", "KN");
        listItem.add("Saint Kitts and Nevis");
        hashMap.put("Saint Lucia", "LC");
        listItem.add("Saint Lucia");
        hashMap.put("Saint Martin (French part)", "MF");
        listItem.add("Saint Martin (French part)");
        hashMap.put("Saint Pierre and Miquelon", "PM");
        listItem.add("Saint Pierre and Miquelon");
        hashMap.put("Saint Vincent and the Grenadines", "VC");
        listItem.add("Saint Vincent and the Grenadines");
        hashMap.put("Samoa", "WS");
        listItem.add("Samoa");
        hashMap.put("San Marino", "SM");
        listItem.add("San Marino");
        hashMap.put("Sao Tome and Principe", "ST");
        listItem.add("Sao Tome and Principe");
        hashMap.put("Saudi Arabia", "SA");
        listItem.add("Saudi Arabia");
        hashMap.put("Senegal", "SN");
        listItem.add("Senegal");
        hashMap.put("Serbia", "RS");
        listItem.add("Serbia");
        hashMap.put("Seychelles", "SC");
        listItem.add("Seychelles");
        hashMap.put("Sierra Leone", "SL");
        listItem.add("Sierra Leone");
        hashMap.put("Singapore", "SG");
        listItem.add("Singapore");
        hashMap.put("Sint Maarten (Dutch part)", "SX");
        listItem.add("Sint Maarten (Dutch part)");
        hashMap.put("Slovakia", "SK");
        listItem.add("Slovakia");
        hashMap.put("Slovenia", "SI");
        listItem.add("Slovenia");
        hashMap.put("Solomon Islands", "SB");
        listItem.add("Solomon Islands");
        hashMap.put("Somalia", "SO");
        listItem.add("Somalia");
        hashMap.put("South Africa", "ZA");
        listItem.add("South Africa");
        hashMap.put("South Georgia and the South Sandwich Islands", "GS");
        listItem.add("South Georgia and the South Sandwich Islands");
        hashMap.put("South Sudan", "SS");
        listItem.add("South Sudan");
        hashMap.put("Spain", "ES");
        listItem.add("Spain");
        hashMap.put("Sri Lanka", "LK");
        listItem.add("Sri Lanka");
        hashMap.put("Sudan", "SD");
        listItem.add("Sudan");
        hashMap.put("Suriname", "SR");
        listItem.add("Suriname");
        hashMap.put("Svalbard and Jan Mayen", "SJ");
        listItem.add("Svalbard and Jan Mayen");
        hashMap.put("Swaziland", "SZ");
        listItem.add("Swaziland");
        hashMap.put("Sweden", "SE");
        listItem.add("Sweden");
        hashMap.put("Switzerland", "CH");
        listItem.add("Switzerland");
        hashMap.put("Syrian Arab Republic", "SY");
        listItem.add("Syrian Arab Republic");
        hashMap.put("Taiwan", "TW");
        listItem.add("Taiwan");
        hashMap.put("Tajikistan", "TJ");
        listItem.add("Tajikistan");
        hashMap.put("United Republic of Tanzania", "TZ");
        listItem.add("United Republic of Tanzania");
        hashMap.put("Thailand", "TH");
        listItem.add("Thailand");
        hashMap.put("Timor-Leste", "TL");
        listItem.add("Timor-Leste");
        hashMap.put("Togo", "TG");
        listItem.add("Togo");
        hashMap.put("Tokelau", "TK");
        listItem.add("Tokelau");
        hashMap.put("Tonga", "TO");
        listItem.add("Tonga");
        hashMap.put("Trinidad and Tobago", "TT");
        listItem.add("Trinidad and Tobago");
        hashMap.put("Tunisia", "TN");
        listItem.add("Tunisia");
        hashMap.put("Turkey", "TR");
        listItem.add("Turkey");
        hashMap.put("Turkmenistan", "TM");
        listItem.add("Turkmenistan");
        hashMap.put("Turks and Caicos Islands", "TC");
        listItem.add("Turks and Caicos Islands");
        hashMap.put("Tuvalu", "TV");
        listItem.add("Tuvalu");
        hashMap.put("Uganda", "UG");
        listItem.add("Uganda");
        hashMap.put("Ukraine", "UA");
        listItem.add("Ukraine");
        hashMap.put("United Arab Emirates", "AE");
        listItem.add("United Arab Emirates");
        hashMap.put("United Kingdom", "GB");
        listItem.add("United Kingdom");
        hashMap.put("United States", "US");
        listItem.add("United States");
        hashMap.put("United States Minor Outlying Islands", "UM");
        listItem.add("United States Minor Outlying Islands");
        hashMap.put("Uruguay", "UY");
        listItem.add("Uruguay");
        hashMap.put("Uzbekistan", "UZ");
        listItem.add("Uzbekistan");
        hashMap.put("Vanuatu", "VU");
        listItem.add("Vanuatu");
        hashMap.put("Bolivarian Republic of Venezuela", "VE");
        listItem.add("Bolivarian Republic of Venezuela");
        hashMap.put("Viet Nam", "VN");
        listItem.add("Viet Nam");
        hashMap.put("British Virgin Islands", "VG");
        listItem.add("British Virgin Islands");
        hashMap.put("U.S. Virgin Islands", "VI");
        listItem.add("U.S. Virgin Islands");
        hashMap.put("Wallis and Futuna", "WF");
        listItem.add("Wallis and Futuna");
        hashMap.put("Western Sahara", "EH");
        listItem.add("Western Sahara");
        hashMap.put("Yemen", "YE");
        listItem.add("Yemen");
        hashMap.put("Zambia", "ZM");
        listItem.add("Zambia");
        hashMap.put("Zimbabwe", "ZW");
        listItem.add("Zimbabwe");

        // The flag spinner shows listItem in insertion order. The saved "Flag" value is matched
        // back against these exact names.
        Flagarray = (Spinner) findViewById(R.id.Flag);
        final ArrayAdapter<String> flagsadapter = new ArrayAdapter<String>(this, R.layout.spinneritems, listItem);

        Flagarray.setAdapter(flagsadapter);

        // Created once and reused. open() shows it, and the lookup results, failures and lifecycle
        // callbacks dismiss it.
        progress = new ProgressDialog(ClockWidgetConfigureActivity.this);
        // Setting RESULT_CANCELED first means that backing out, or finishing because the id is
        // invalid, tells the host not to keep the widget. Only the add button replaces this result
        // with RESULT_OK.
        setResult(RESULT_CANCELED);
        AutoGPSLocation = (CheckBox) findViewById(R.id.AutoGPSCheck);
        wifi = (CheckBox) findViewById(R.id.WiFiUpdatesBox);
        ShowSun = (CheckBox) findViewById(R.id.ShowSun);
        ShowMoon = (CheckBox) findViewById(R.id.ShowMoon);
        FlagCheckBox = (CheckBox) findViewById(R.id.FlagEnabled);

        interval1 = (Spinner) findViewById(R.id.UpdateIntervalResult);
        // The interval labels come from resources, so the saved "Interval" text matches only while
        // the labels are unchanged.
        String[] interval = getApplication().getResources().getStringArray(R.array.DataRetrivalInterval);
        final ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.spinneritems, interval);
        interval1.setAdapter(adapter1);

        degree = (Spinner) findViewById(R.id.DegreeType);
        // Celsius and Fahrenheit signs, each with a leading space. These exact strings are saved
        // as "DegreeType" and found again with getPosition, so editing a label stops older saved
        // values from restoring.
        String[] degreetype = new String[]{" \u2103", " \u2109"};
        final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinneritems, degreetype);
        degree.setAdapter(adapter2);

        layout = (Spinner) findViewById(R.id.WidgetSize);
        // Size labels keep their leading space and brackets. The saved "Layout" value and the
        // default lookup below must match them character for character.
        String[] layoutsize = new String[]{" [2x2]", " [3x3]", " [4x4]", " [5x5]", " [8x8]"};
        final ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, R.layout.spinneritems, layoutsize);
        layout.setAdapter(adapter3);

        unitofmeasure = (Spinner) findViewById(R.id.VisibilityUnit);
        // Visibility units and wind units are localized arrays. A saved value from another
        // language finds no position and leaves the first entry selected.
        String[] units = getApplication().getResources().getStringArray(R.array.Unit);
        final ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this, R.layout.spinneritems, units);
        unitofmeasure.setAdapter(adapter4);

        windspeedunit = (Spinner) findViewById(R.id.WindSpeedUnit);
        String[] windunits = getApplication().getResources().getStringArray(R.array.WindUnit);
        final ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(this, R.layout.spinneritems, windunits);
        windspeedunit.setAdapter(adapter5);

        mAppWidgetText = (TextView) findViewById(R.id.CurrentTemp);
        // The add button validates the city, saves all settings and finishes. Its listener is
        // shown further down.
        findViewById(R.id.add_button).setOnClickListener(mOnClickListener);
        CityCountry = (TextView) findViewById(R.id.CityCountry);

        // An empty value means no city has been found yet, and the placeholder label stays.
        city = sharedPref.getString("CityName", "");

        // The saved flag name is looked up by exact text in the adapter built from listItem.
        if (!sharedPref.getString("Flag", "").isEmpty()) {
            Flagarray.setSelection(flagsadapter.getPosition(sharedPref.getString("Flag", "")));
        }

        // Any non-empty value checks the box. The save path writes either "true" or an empty
        // string.
        if (!sharedPref.getString("FlagChecked", "").isEmpty()) {
            FlagCheckBox.setChecked(true);
        }

        // A saved label replaces the placeholder, and findCity picks up the last returned name
        // from "City".
        if (!city.isEmpty()) {
            CityCountry.setText(city);
            findCity = sharedPref.getString("City", "");
        }

        // The save path writes "yes" or an empty string, so only "yes" reaches here and checks the
        // box.
        if (!sharedPref.getString("AutoGPS", "").isEmpty()) {
            AutoGPSLocation.setChecked(true);
        }
        // Checking the box only asks for the location permission. Whether the box is checked is
        // stored by the add button.
        findViewById(R.id.AutoGPSCheck).setOnClickListener(GPSPermission);

        // An empty or unknown saved value keeps the first unit.
        degree.setSelection(Math.max(0, adapter2.getPosition(sharedPref.getString("DegreeType", ""))));
        if (!sharedPref.getString("DegreeType", "").isEmpty()) {
            degree.setSelection(adapter2.getPosition(sharedPref.getString("DegreeType", "")));
        }

        // With no saved interval, or one that is not in the array, the second entry of the
        // interval array is the default, so the array needs at least two items.
        if (adapter1.getPosition(sharedPref.getString("Interval", "")) >= 0) {
            interval1.setSelection(adapter1.getPosition(sharedPref.getString("Interval", "")));
        } else
            interval1.setSelection(1);

        // The default size is found by its exact label, including the leading space used in
        // layoutsize.
        if (!sharedPref.getString("Layout", "").isEmpty()) {
            layout.setSelection(adapter3.getPosition(sharedPref.getString("Layout", "")));
        } else
            layout.setSelection(adapter3.getPosition(" [3x3]"));


        // Only the exact value "yes" checks the Wi-Fi box. "no", or a missing value, leaves it as
        // the layout defines it.
        if (sharedPref.getString("WIFI", "").equals("yes")) {
            wifi.setChecked(true);
        }


        // Both unit spinners restore only when the saved label is found. Otherwise position 0
        // stays selected.
        if (adapter4.getPosition(sharedPref.getString("UnitOfMeasure", "")) >= 0) {
            unitofmeasure.setSelection(adapter4.getPosition(sharedPref.getString("UnitOfMeasure", "")));
        }

        if (adapter5.getPosition(sharedPref.getString("WindSpeedUnit", "")) >= 0) {
            windspeedunit.setSelection(adapter5.getPosition(sharedPref.getString("WindSpeedUnit", "")));
        }

        // An empty value means the setting was never saved, so the box keeps its layout default.
        // After a save it is always "yes" or "no", which sets it explicitly.
        if (!sharedPref.getString("ShowSun", "").isEmpty()) {

            if (sharedPref.getString("ShowSun", "").equals("yes")) {
                ShowSun.setChecked(true);
            } else {
                ShowSun.setChecked(false);
            }
        }
        if (!sharedPref.getString("ShowMoon", "").isEmpty()) {

            if (sharedPref.getString("ShowMoon", "").equals("yes")) {
                ShowMoon.setChecked(true);
            } else {
                ShowMoon.setChecked(false);
            }
        }


        // Tapping either the city label or its caption opens the same search dialog. Each of the
        // two GPS views starts a location lookup.
        findViewById(R.id.CityCountry).setOnClickListener(CitySearch);
        findViewById(R.id.CityCountryLable).setOnClickListener(CitySearch);
        findViewById(R.id.GPSL).setOnClickListener(GPSLocation);
        findViewById(R.id.GPSLM).setOnClickListener(GPSLocation);

        // The widget id is read last, so every control is already set up even when the screen is
        // about to close.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // finish() does not stop the rest of onCreate. The result is already RESULT_CANCELED, so
        // the host drops the widget.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * Handles the answer to a location permission request. Only
     * MY_PERMISSIONS_REQUEST_FINE_LOCATION starts a lookup, and it uses the same callback logic as
     * the GPS listener. Other codes match no case and do nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // An empty grantResults array comes back when the request was interrupted, so it
                // is treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Called with the device location, or with null when none could be had. A
                    // location starts a coordinate-based city lookup.
                    GeoLocation.LocationResult locationResult = new GeoLocation.LocationResult() {
                        @Override
                        public void gotLocation(Location location) {
                            try {
                                if (location != null) {
                                    updateCityData tasks = new updateCityData();
                                    // The name slot is empty and the coordinates go in as strings.
                                    // For example, 51.5 and -0.12 give {"", "51.5", "-0.12"} for
                                    // getCity.
                                    tasks.execute(new String[]{"", location.getLatitude() + "", location.getLongitude() + ""});
                                } else {
                                    // The spinner was opened by GPSLocation before the permission
                                    // prompt, so it is closed here when no location came back. The
                                    // toast is posted through runOnUiThread so it appears on the
                                    // main thread whichever thread runs gotLocation.
                                    progress.dismiss();
                                    Activity a = (Activity) context;
                                    a.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, getApplication().getResources().getString(R.string.GPS_Sorry), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (Throwable E) {
                                // Any failure while starting the task closes the spinner and
                                // clears the flag, so the user can try again.
                                E.printStackTrace();
                                progress.dismiss();
                                dialogShown = false;
                            }
                        }
                    };
                    GeoLocation myLocation = new GeoLocation();
                    // When getLocation returns false no callback is expected, so the spinner
                    // closes here. Unlike the GPS listener, no dialog is shown in this path.
                    if (!myLocation.getLocation(context, locationResult)) {
                        progress.dismiss();
                        dialogShown = false;
                    }

                } else {
                    System.out.println("GPS LOCATION PERMISSION NOT GRANTED");
                }
                return;
            }
        }
    }

    /**
     * Runs after each tap on the auto-GPS box. It asks for fine location only when the box is now
     * checked and the permission is missing.
     */
    View.OnClickListener GPSPermission = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (AutoGPSLocation.isChecked()) {
                if (ContextCompat.checkSelfPermission(ClockWidgetConfigureActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // When the system says a rationale should be shown, no request is made, and
                    // the box stays checked without the permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(ClockWidgetConfigureActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(ClockWidgetConfigureActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_AUTO_GPS);
                    }
                }
            }

        }
    };

    /**
     * Starts a city lookup from the device location. It opens the spinner, asks for the permission
     * when needed, and otherwise starts the location request at once.
     */
    View.OnClickListener GPSLocation = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This builder is shown when no location provider is on.
            AlertDialog.Builder dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
            dialog.setTitle(getApplication().getResources().getString(R.string.GPS_Location));
            dialog.setMessage("The GPS is disabled. Please enable the GPS from settings");
            dialog.setNegativeButton("OK", null);

            // The spinner opens only when no other dialog is up. Setting the flag here stops the
            // city dialog from opening while the lookup runs.
            if (!dialogShown) {
                open(view);
                dialogShown = true;
            }


            // When permission is missing, the lookup is not started here. It starts in
            // onRequestPermissionsResult after a grant. The permission is asked again after an
            // earlier denial.
            if (ContextCompat.checkSelfPermission(ClockWidgetConfigureActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ClockWidgetConfigureActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            } else {
                // Same handling as in onRequestPermissionsResult. A location goes to
                // updateCityData as coordinates, and null closes the spinner and shows the
                // GPS_Sorry toast.
                GeoLocation.LocationResult locationResult = new GeoLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location location) {
                        try {
                            if (location != null) {
                                updateCityData tasks = new updateCityData();
                                // Coordinates only, so doInBackground gets an empty name and the
                                // latitude and longitude as text.
                                tasks.execute(new String[]{"", location.getLatitude() + "", location.getLongitude() + ""});
                            } else {
                                progress.dismiss();
                                Activity a = (Activity) context;
                                a.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, getApplication().getResources().getString(R.string.GPS_Sorry), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Throwable E) {
                            E.printStackTrace();
                            progress.dismiss();
                            dialogShown = false;
                        }
                    }
                };
                GeoLocation myLocation = new GeoLocation();
                // A false result means no location request is running. The spinner and flag are
                // reset, and the prepared dialog asks the user to turn on location.
                if (!myLocation.getLocation(context, locationResult)) {
                    progress.dismiss();
                    dialogShown = false;
                    dialog.show();
                }

            }


        }
    };

    /**
     * Opens a fresh dialog for typing a city name on each tap. Confirming it starts a lookup by
     * name.
     */
    View.OnClickListener CitySearch = new View.OnClickListener() {
        public void onClick(final View view) {

            // Built anew on every tap, so each dialog has its own buttons and listeners.
            final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog_MinWidth);

            // Resolved by name at run time like the main layout. The City, cancelcity and findCity
            // views must exist in it.
            int configView = context.getResources().getIdentifier("com.norrovio.www.weatherclock:layout/"+cityLayout, null, null);
            dialog.setContentView(configView);
            dialog.setTitle(getApplication().getResources().getString(R.string.Enter_City));
            TextView city = (TextView) dialog.findViewById(R.id.City);
            city.requestFocus();
            Button cancel = (Button) dialog.findViewById(R.id.cancelcity);
            cancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View ve) {
                    dialogShown = false;
                    dialog.dismiss();
                }
            });
            // Confirming closes the dialog, opens the spinner and starts a lookup by name with
            // empty coordinates.
            Button ok = (Button) dialog.findViewById(R.id.findCity);
            ok.setOnClickListener(new View.OnClickListener() {

                // The dialog is dismissed before open() is called, so the spinner is not hidden
                // behind it. findCity is set before the task starts, and the task later replaces
                // it with the returned name.
                public void onClick(View v) {
                    EditText city = (EditText) dialog.findViewById(R.id.City);
                    dialogShown = false;
                    dialog.dismiss();
                    open(view);
                    updateCityData Tasks = new updateCityData();
                    findCity = city.getText().toString();
                    Tasks.execute(new String[]{city.getText().toString(), "", ""});
                }
            });
            // When another dialog is up, this one is built but never shown.
            if (!dialogShown) {
                dialog.show();
                dialogShown = true;
            }

            // Covers the back key and taps outside the dialog as well as the buttons, so the flag
            // cannot stay set after the dialog closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    dialogShown = false;
                }
            });

        }
    };

    /**
     * Saves the settings and finishes, but only when a city label is shown. It detects a missing
     * city by comparing the label with the placeholder and with the not-found message.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Both strings are checked: the first means no lookup has succeeded yet, and the
            // second means the last lookup failed.
            if (text.getText().toString().equals(getApplication().getResources().getString(R.string.City_Country)) || text.getText().toString().equals(getApplication().getResources().getString(R.string.Could_not_find_the_city))) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
                dialog.setTitle(getApplication().getResources().getString(R.string.City_Information));
                dialog.setMessage(getApplication().getResources().getString(R.string.Add_City_Message));
                dialog.setNegativeButton("OK", null);
                dialog.show();
            } else {
                // Writes to the same file that onCreate reads, so each value saved here comes back
                // as the control state next time.
                SharedPreferences sharedPref = ClockWidgetConfigureActivity.this.getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("StartService", "true");
                // Spinners are saved as their display labels, not positions. onCreate finds them
                // again with getPosition.
                editor.putString("DegreeType", degree.getSelectedItem().toString());
                editor.putString("Interval", interval1.getSelectedItem().toString());
                editor.putString("Layout", layout.getSelectedItem().toString());

                if (wifi.isChecked()) {
                    editor.putString("WIFI", "yes");
                } else {
                    editor.putString("WIFI", "no");
                }

                // Unchecked is saved as an empty string, not "no", because onCreate checks the box
                // for any non-empty value.
                if (AutoGPSLocation.isChecked()) {
                    editor.putString("AutoGPS", "yes");
                } else {
                    editor.putString("AutoGPS", "");
                }

                editor.putString("UnitOfMeasure", unitofmeasure.getSelectedItem().toString());
                editor.putString("WindSpeedUnit", windspeedunit.getSelectedItem().toString());
                editor.putString("ForecastProvider", "true");


                // Sun and moon are always saved as "yes" or "no", so after the first save onCreate
                // always overrides the layout default.
                if (ShowSun.isChecked()) {
                    editor.putString("ShowSun", "yes");
                } else {
                    editor.putString("ShowSun", "no");
                }

                if (ShowMoon.isChecked()) {
                    editor.putString("ShowMoon", "yes");
                } else {
                    editor.putString("ShowMoon", "no");
                }

                // With the flag enabled, the name, its code from hashMap and a "true" marker are
                // saved. Disabled clears all three to empty strings, which onCreate reads as
                // unset.
                if (FlagCheckBox.isChecked()) {
                    editor.putString("Flag", Flagarray.getSelectedItem().toString());
                    // The code comes from the pair added in onCreate. A name with no entry in
                    // hashMap gives null here.
                    editor.putString("FlagCode", hashMap.get(Flagarray.getSelectedItem().toString()));
                    editor.putString("FlagChecked", "true");
                } else {
                    editor.putString("Flag", "");
                    editor.putString("FlagCode", "");
                    editor.putString("FlagChecked", "");
                }

                // commit writes synchronously, so the values are stored before update_widget runs
                // just below.
                editor.commit();

                // A new ClockWidget instance is used only to call update_widget for this widget
                // id.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                new ClockWidget().update_widget(context, appWidgetManager, mAppWidgetId);

                // The host needs the same widget id in the RESULT_OK intent to accept the
                // configured widget.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                // The service class is looked up by its name string from UpdateClass.
                Class<?> d = null;
                try {
                    d = Class.forName(UpdateClass);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // The update service starts after the result is set and the widget drawn, and just
                // before the screen closes.
                startService(new Intent(context, d));

                finish();

            }
        }
    };

    /**
     * Stores a title per widget under the prefixed key in the PREFS_NAME file, separate from the
     * settings file.
     */
    void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.commit();
    }

    /**
     * Returns the stored title for this widget, or the CurrentTempTextText string when none was
     * saved.
     */
    String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return context.getString(R.string.CurrentTempTextText);
        }
    }

    /**
     * Static so it can run without an activity instance. It removes the per-widget key and leaves
     * other widgets' titles in place.
     */
    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();
    }

    /**
     * Shows the shared spinner with the Please_Wait message and starts a thread that counts its
     * progress. It never dismisses the spinner; the lookup results, failures and lifecycle code do
     * that.
     */
    public void open(View view) {
        progress.setMessage(getApplication().getResources().getString(R.string.Please_Wait));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
        // Closing the spinner by any route clears dialogShown, so the city dialog and GPS spinner
        // can open again.
        progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialogShown = false;
            }
        });
        // Raises the progress value by 5 every 200 ms and stops at 100, which takes 20 steps,
        // about 4 seconds. It runs to the end even after the spinner has closed.
        final Thread t = new Thread() {
            public void run() {
                int jumpTime = 0;
                while (jumpTime < 100) {
                    try {
                        sleep(200);
                        jumpTime += 5;
                        progress.setProgress(jumpTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Resumes the ad banner each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        Appodeal.onResume(this, Appodeal.BANNER);
    }

    /**
     * Closes the spinner and clears the flag whenever the screen leaves the foreground, so no
     * stale spinner blocks new dialogs on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        progress.dismiss();
        dialogShown = false;
    }

    /**
     * Repeats the onPause reset for when the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        progress.dismiss();
        dialogShown = false;
    }

    /**
     * MultiDex.install runs in attachBaseContext so classes in secondary dex files load before
     * onCreate runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Looks up a city off the main thread. It takes three strings, a name, a latitude and a
     * longitude, with either the name or the two coordinates left empty. The result goes to
     * onPostExecute on the main thread.
     */
    private class updateCityData extends AsyncTask<Object, Void, CityData> {

        /**
         * Fetches the raw response with getCity and parses it into CityData. No UI is touched
         * here.
         */
        @Override
        protected CityData doInBackground(Object... params) {
            // When parsing throws JSONException, this new CityData is returned instead, and
            // onPostExecute judges its contents.
            CityData citydata = new CityData();
            data = ((new WeatherHttpClient()).getCity((String) params[0], (String) params[1], (String) params[2]));
            try {
                citydata = JSONWeatherParser.getCityJson(data);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return citydata;
        }

        /**
         * Shows the found city and saves its details. On any failure it shows the not-found
         * message, which makes the add button refuse to save.
         */
        @Override
        protected void onPostExecute(CityData cityData) {
            text = (TextView) findViewById(R.id.CityCountry);
            // Pattern "d" gives the day of the month without a leading zero, for example "5" on
            // the 5th and "23" on the 23rd. It is saved as "ForcastDay".
            DateFormat df = new SimpleDateFormat("d");

            String currentTime = df.format(Calendar.getInstance().getTime());

            super.onPostExecute(cityData);
            try {
                // findCity takes the returned name before the null check, so a lookup that finds
                // nothing leaves findCity null.
                String foundCity = cityData.citydata.CityName;
                findCity = foundCity;
                // A null name leaves the label and the preferences as they were.
                if (foundCity != null) {
                    text.setText(foundCity + ", " + cityData.citydata.Country);
                    SharedPreferences sharedPref = ClockWidgetConfigureActivity.this.getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The saved label has the same "City, Country" form as the display, for
                    // example "Paris, FR". onCreate shows it as is.
                    editor.putString("CityName", foundCity + ", " + cityData.citydata.Country);
                    editor.putString("City", findCity);
                    editor.putString("Day", "1");
                    editor.putString("type", "1");
                    editor.putString("ForcastDay", currentTime);
                    // Coordinates and time zone come from the lookup, not from the device, so a
                    // typed city also gets its own position and zone.
                    editor.putString("lat", cityData.citydata.lat);
                    editor.putString("long", cityData.citydata.lng);
                    editor.putString("GMT1", cityData.citydata.GMT + "");
                    editor.putString("TimeZone", cityData.citydata.TimeZone);
                    // UpdateTime goes back to 0 whenever a new city is saved.
                    editor.putLong("UpdateTime", 0);
                    editor.commit();
                }
            } catch (Throwable E) {
                E.printStackTrace();
                text.setText(getApplication().getResources().getString(R.string.Could_not_find_the_city));
            }
            // Runs on every path, found, not found or failed, so the spinner always closes and
            // dialogs can open again.
            progress.dismiss();
            dialogShown = false;
        }
    }
}
