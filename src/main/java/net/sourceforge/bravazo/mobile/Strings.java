/*
 * Loads the user-interface texts from classpath resources and copies them into public static
 * fields. init reads the language index into two parallel vectors, loads the texts of language 0
 * into the shared texts table, and calls reload to fill the fields. setLanguage only replaces the
 * table, so reload must follow it before the fields change. loadNames reads the POI type names
 * from the current table or, on request, from the default language's file. Every read goes through
 * read, which fails with CodedError code 1 for a missing resource and code 2 for an unreadable or
 * malformed one.
 */
package net.sourceforge.bravazo.mobile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Texts of the user interface. Each language is a UTF-8 resource /lang/<code>.txt of
 * "key=text" lines; /lang/languages.txt lists "index=code,name" lines, index 0 being the default.
 */
public final class Strings {
	/**
	 * All of these are null until reload first runs. After that, each holds the text whose key is
	 * the field's own name, or that key itself when the language file lacks it.
	 */
	public static String CATEGORY_1, CATEGORY_2, CATEGORY_3, CATEGORY_4, CATEGORY_5, CATEGORY_6,
		CATEGORY_7, CATEGORY_8, CATEGORY_TYPE_2, CATEGORY_TYPE_3, CMD_BACK, CMD_DETAILS, CMD_SEARCH,
		DEFAULT_NAME, ERROR_CODE_1, ERROR_CODE_2, ERROR_CODE_3, ERROR_GENERIC, ERROR_UNKNOWN,
		infoSpeed, infoAltitude, LABEL_CATEGORIES, LABEL_DISTANCE, LABEL_FILTER_TOGGLE, LABEL_LAT,
		LABEL_LON, LABEL_NAME, MSG_DISTANCE_LIMIT, MSG_NO_DATA, MSG_NO_SELECTION, OPTION_ALL,
		TITLE_DISTANCE, TITLE_ERROR, TITLE_INFO, TITLE_NOTICE, TITLE_POI_LIST, TITLE_PROGRESS,
		TITLE_SEARCH, infoHeading, infoTrackLength, infoBearing, infoTargetDistance, degreeSign,
		back, backLabel, cancelLabel, confirmationText, connectOnStartupLabel, searchingTicker,
		coordXLabel, coordYLabel, coordinatesHeader, trackErrorGeneric, searchDoneTicker,
		displayModeFirst, displayModeSecond, displayModeTitle, distanceTooLarge, distanceUnitsTitle,
		doneLabel, trackErrorExists, trackErrorRecording, trackErrorStore, trackErrorData,
		trackErrorNoTrack, gpsErrorConnect, gpsErrorUnsupported, gpsErrorNoSerialPort,
		gpsErrorNoLocation, gpsErrorNoBluetooth, elevationFeet, elevationTitle, errorCode0Text,
		errorCode1Text, errorCode2Text, errorCode3Text, errorCode4Text, errorPrefix, errorTitle,
		bluetoothGpsLost, messageOkLabel, failurePrefix, failureText, fontLarge, fontMedium,
		fontSizeTitle, fontSmall, gpsTitle, gpsTypeInternal, gpsTypeManual, gpsTypeSimulator,
		gpsTypeSerial, gpsTypeBluetooth, gpsTypeTitle, intervalLabel, invalidValue, labelBottom,
		labelLeft, labelRight, labelTop, languageChangedText, languageChangedTitle, languageTitle,
		latitudeSign, listErrorPrefix, loadErrorPrefix, loginLabel, longitudeSign, mapDisplayTitle,
		mapStyleTitle, messageLine1, messageLine2, noItemsText, noValue, okLabel,
		parkingActualPositionLabel, parkingEnabledLabel, parkingLagLabel, parkingPasswordLabel,
		parkingTitle, parkingTriggerLabel, passwordLabel, poiCategory0, poiCategory1, poiCategory2,
		poiCategory3, poiCategory4, poiCategory5, poiCategory6, poisTitle, polygonFill,
		polygonOutline, polygonTitle, polylineDashed, polylineSolid, polylineTitle, positionDegMin,
		positionDegMinSec, positionDegrees, positionTitle, radiusTooLarge, rangeHemisphere,
		rangeSigned, rangeTitle, reportDonePrefix, requestWaitText, sendInfoLabel, serialPortLabel,
		serverNameLabel, serverPortLabel, serverTitle, simulatorRadiusLabel, simulatorTitle,
		speedOption0, speedOption1, speedOption2, speedOption3, speedUnitsTitle, startupWaitText,
		streetLabels, sunrise, sunset, unitFeet, unitMeters, unitsTitle, unknownError,
		lookupNotFound, lookupExists, lookupStoreFull, lookupWriteFailed, lookupReadFailed, menuMap,
		menuSearchName, menuSearchNearby, menuSunMoon, menuTrackRecording, menuTracks,
		menuWaypoints, menuServer, menuPcSync, menuSettings, menuExit, selectLabel, trackStart,
		trackStop, trackResume, trackSave, serverConnect, serverDisconnect, serverFollow,
		serverUnfollow, showLabel, deleteLabel, goToLabel, saveHereLabel, trackNameTitle,
		waypointNameTitle, userIdTitle, statusConnecting, statusConnected, statusDisconnected,
		statusLoginRefused, statusConnectFailed, statusNoReply, statusTransferError, parkingOn,
		parkingTimed, parkingOff, MSG_NOT_FOUND, latitudeOutOfRange, longitudeOutOfRange,
		syncReceived, syncDeleted, syncSent, trackStartedText, trackStoppedText, trackResumedText,
		trackSavedText, requestAcceptedText;

	/** Names of the languages, in the order of their indices */
	public static Vector languageNames = new Vector();
	/**
	 * Parallel to languageNames. Entry i of both comes from the index line "i=code,name", and the
	 * code names the resource /lang/<code>.txt.
	 */
	private static Vector languageCodes = new Vector();
	/**
	 * The key-to-text table of the language last set. setLanguage replaces it as a whole, and it
	 * starts empty, so a reload before init fills every field with its own key.
	 */
	private static Hashtable texts = new Hashtable();

	/**
	 * Reads the list of languages and the texts of the default language.
	 */
	public static void init() throws CodedError {
		// Fails with code 1 if the index resource is absent, leaving both vectors as they were.
		Hashtable index = read( "/lang/languages.txt" );
		// Clearing first keeps a second call to init from appending a duplicate of each language.
		languageNames.removeAllElements();
		languageCodes.removeAllElements();
		// Indices are read from 0 upward and stop at the first one missing. With entries 0, 1 and
		// 3, only 0 and 1 are taken. Without an entry 0 both vectors stay empty and setLanguage(0)
		// below fails with code 1.
		for ( int i = 0; index.containsKey( "" + i ); i++ ) {
			String line = ( String ) index.get( "" + i );
			// The split is at the first comma, so the name may itself contain commas. For example,
			// "de,Deutsch, Schweiz" gives code "de" and name "Deutsch, Schweiz".
			languageCodes.addElement( line.substring( 0, line.indexOf( ',' ) ) );
			languageNames.addElement( line.substring( line.indexOf( ',' ) + 1 ) );
		}
		// This only loads the table, and reload then copies it into the fields. If the default
		// file fails, init throws before any field is set.
		setLanguage( 0 );
		reload();
	}

	/**
	 * Loads the texts of the given language; reload() puts them in the fields.
	 */
	public static void setLanguage( int index ) throws CodedError {
		// Rejects indices outside the list read by init, with the same code 1 that read uses for a
		// missing file. Before init the list is empty, so every index fails here.
		if ( index < 0 || index >= languageCodes.size() ) {
			throw new CodedError( 1 );
		}
		// read either returns a complete table or throws, so on failure the previous language's
		// texts stay in place.
		texts = read( "/lang/" + languageCodes.elementAt( index ) + ".txt" );
	}

	/**
	 * The names of the POI types (keys poi.0, poi.1, ...), in the order of IconAtlas.iconCodes;
	 * code 3 when the language file has none.
	 */
	public static Vector loadNames( boolean useDefault ) throws CodedError {
		// With useDefault, the file of index 0 is read afresh and the shared table is left
		// untouched. Otherwise the texts of the current language are used, even if reload has not
		// yet been called for them.
		Hashtable table = useDefault ? read( "/lang/" + languageCodes.elementAt( 0 ) + ".txt" ) : texts;
		Vector names = new Vector();
		// Keys must run poi.0, poi.1, … without a gap. The first missing number ends the list, so
		// the vector's positions match the key numbers.
		for ( int i = 0; table.containsKey( "poi." + i ); i++ ) {
			names.addElement( table.get( "poi." + i ) );
		}
		// A language file without poi.0 yields an empty list, which is reported as code 3 instead
		// of being returned.
		if ( names.isEmpty() ) {
			throw new CodedError( 3 );
		}
		return names;
	}

	/**
	 * Reads "key=text" lines; code 1 when the file is missing, 2 when it cannot be read.
	 */
	private static Hashtable read( String name ) throws CodedError {
		// getResourceAsStream yields null rather than throwing when the resource does not exist.
		InputStream in = Strings.class.getResourceAsStream( name );
		if ( in == null ) {
			throw new CodedError( 1 );
		}
		Hashtable table = new Hashtable();
		try {
			// An encoding the platform lacks raises UnsupportedEncodingException, an IOException,
			// which ends up as code 2 below.
			InputStreamReader reader = new InputStreamReader( in, "UTF-8" );
			StringBuffer line = new StringBuffer();
			// Reads one character at a time. A line ends at '\n' or at the end of the stream, and
			// the loop leaves only through the break below or an exception.
			for ( int c = reader.read(); ; c = reader.read() ) {
				if ( c == -1 || c == '\n' ) {
					// trim also drops a '\r' before the '\n', so files with CRLF line ends give
					// the same keys and texts.
					String text = line.toString().trim();
					// Only the whole line is trimmed, not each side of the '='. So "ok = Yes"
					// stores key "ok " with text " Yes", and lookups for "ok" would miss it.
					int eq = text.indexOf( '=' );
					// eq > 0 requires a non-empty key. The split is at the first '=', so "a=b=c"
					// stores "b=c" under "a". A repeated key replaces the earlier text.
					if ( eq > 0 ) {
						table.put( text.substring( 0, eq ), text.substring( eq + 1 ) );
					} else if ( text.length() > 0 && text.charAt( 0 ) != '#' ) {
						throw new CodedError( 2 );
					}
					// Empties the buffer so the next line starts fresh; the same buffer is reused
					// for every line.
					line.setLength( 0 );
					// The break comes after the line is handled, so a last line without a closing
					// '\n' is still stored.
					if ( c == -1 ) break;
				} else {
					// Each value read is one UTF-16 unit, so a character outside the Basic
					// Multilingual Plane arrives as two reads and is appended as its surrogate
					// pair.
					line.append( ( char ) c );
				}
			}
			reader.close();
		} catch ( java.io.IOException e ) {
			// Any read or close failure is reported as code 2, the same code as a malformed line.
			throw new CodedError( 2 );
		}
		return table;
	}

	/**
	 * Returns the key itself when the current table has no entry, so a missing translation shows
	 * up on screen as its key rather than as null.
	 */
	private static String text( String key ) {
		String value = ( String ) texts.get( key );
		return value == null ? key : value;
	}

	/**
	 * Puts the texts of the language last set into the fields.
	 */
	public static void reload() {
		// Each field is set from the key equal to its own name. A new text needs both a
		// declaration above and an assignment here, or it stays null. Lookups cannot throw, so
		// reload always completes, whatever the file contains.
		CATEGORY_1 = text( "CATEGORY_1" );
		CATEGORY_2 = text( "CATEGORY_2" );
		CATEGORY_3 = text( "CATEGORY_3" );
		CATEGORY_4 = text( "CATEGORY_4" );
		CATEGORY_5 = text( "CATEGORY_5" );
		CATEGORY_6 = text( "CATEGORY_6" );
		CATEGORY_7 = text( "CATEGORY_7" );
		CATEGORY_8 = text( "CATEGORY_8" );
		CATEGORY_TYPE_2 = text( "CATEGORY_TYPE_2" );
		CATEGORY_TYPE_3 = text( "CATEGORY_TYPE_3" );
		CMD_BACK = text( "CMD_BACK" );
		CMD_DETAILS = text( "CMD_DETAILS" );
		CMD_SEARCH = text( "CMD_SEARCH" );
		DEFAULT_NAME = text( "DEFAULT_NAME" );
		ERROR_CODE_1 = text( "ERROR_CODE_1" );
		ERROR_CODE_2 = text( "ERROR_CODE_2" );
		ERROR_CODE_3 = text( "ERROR_CODE_3" );
		ERROR_GENERIC = text( "ERROR_GENERIC" );
		ERROR_UNKNOWN = text( "ERROR_UNKNOWN" );
		infoSpeed = text( "infoSpeed" );
		infoAltitude = text( "infoAltitude" );
		LABEL_CATEGORIES = text( "LABEL_CATEGORIES" );
		LABEL_DISTANCE = text( "LABEL_DISTANCE" );
		LABEL_FILTER_TOGGLE = text( "LABEL_FILTER_TOGGLE" );
		LABEL_LAT = text( "LABEL_LAT" );
		LABEL_LON = text( "LABEL_LON" );
		LABEL_NAME = text( "LABEL_NAME" );
		MSG_DISTANCE_LIMIT = text( "MSG_DISTANCE_LIMIT" );
		MSG_NO_DATA = text( "MSG_NO_DATA" );
		MSG_NO_SELECTION = text( "MSG_NO_SELECTION" );
		OPTION_ALL = text( "OPTION_ALL" );
		TITLE_DISTANCE = text( "TITLE_DISTANCE" );
		TITLE_ERROR = text( "TITLE_ERROR" );
		TITLE_INFO = text( "TITLE_INFO" );
		TITLE_NOTICE = text( "TITLE_NOTICE" );
		TITLE_POI_LIST = text( "TITLE_POI_LIST" );
		TITLE_PROGRESS = text( "TITLE_PROGRESS" );
		TITLE_SEARCH = text( "TITLE_SEARCH" );
		infoHeading = text( "infoHeading" );
		infoTrackLength = text( "infoTrackLength" );
		infoBearing = text( "infoBearing" );
		infoTargetDistance = text( "infoTargetDistance" );
		degreeSign = text( "degreeSign" );
		back = text( "back" );
		backLabel = text( "backLabel" );
		cancelLabel = text( "cancelLabel" );
		confirmationText = text( "confirmationText" );
		connectOnStartupLabel = text( "connectOnStartupLabel" );
		searchingTicker = text( "searchingTicker" );
		coordXLabel = text( "coordXLabel" );
		coordYLabel = text( "coordYLabel" );
		coordinatesHeader = text( "coordinatesHeader" );
		trackErrorGeneric = text( "trackErrorGeneric" );
		searchDoneTicker = text( "searchDoneTicker" );
		displayModeFirst = text( "displayModeFirst" );
		displayModeSecond = text( "displayModeSecond" );
		displayModeTitle = text( "displayModeTitle" );
		distanceTooLarge = text( "distanceTooLarge" );
		distanceUnitsTitle = text( "distanceUnitsTitle" );
		doneLabel = text( "doneLabel" );
		trackErrorExists = text( "trackErrorExists" );
		trackErrorRecording = text( "trackErrorRecording" );
		trackErrorStore = text( "trackErrorStore" );
		trackErrorData = text( "trackErrorData" );
		trackErrorNoTrack = text( "trackErrorNoTrack" );
		gpsErrorConnect = text( "gpsErrorConnect" );
		gpsErrorUnsupported = text( "gpsErrorUnsupported" );
		gpsErrorNoSerialPort = text( "gpsErrorNoSerialPort" );
		gpsErrorNoLocation = text( "gpsErrorNoLocation" );
		gpsErrorNoBluetooth = text( "gpsErrorNoBluetooth" );
		elevationFeet = text( "elevationFeet" );
		elevationTitle = text( "elevationTitle" );
		// The texts for error codes 0 to 4 are separate keys. Any of them missing in a language
		// shows its key name, like every other field.
		errorCode0Text = text( "errorCode0Text" );
		errorCode1Text = text( "errorCode1Text" );
		errorCode2Text = text( "errorCode2Text" );
		errorCode3Text = text( "errorCode3Text" );
		errorCode4Text = text( "errorCode4Text" );
		errorPrefix = text( "errorPrefix" );
		errorTitle = text( "errorTitle" );
		bluetoothGpsLost = text( "bluetoothGpsLost" );
		messageOkLabel = text( "messageOkLabel" );
		failurePrefix = text( "failurePrefix" );
		failureText = text( "failureText" );
		fontLarge = text( "fontLarge" );
		fontMedium = text( "fontMedium" );
		fontSizeTitle = text( "fontSizeTitle" );
		fontSmall = text( "fontSmall" );
		gpsTitle = text( "gpsTitle" );
		gpsTypeInternal = text( "gpsTypeInternal" );
		gpsTypeManual = text( "gpsTypeManual" );
		gpsTypeSimulator = text( "gpsTypeSimulator" );
		gpsTypeSerial = text( "gpsTypeSerial" );
		gpsTypeBluetooth = text( "gpsTypeBluetooth" );
		gpsTypeTitle = text( "gpsTypeTitle" );
		intervalLabel = text( "intervalLabel" );
		invalidValue = text( "invalidValue" );
		labelBottom = text( "labelBottom" );
		labelLeft = text( "labelLeft" );
		labelRight = text( "labelRight" );
		labelTop = text( "labelTop" );
		languageChangedText = text( "languageChangedText" );
		languageChangedTitle = text( "languageChangedTitle" );
		languageTitle = text( "languageTitle" );
		latitudeSign = text( "latitudeSign" );
		listErrorPrefix = text( "listErrorPrefix" );
		loadErrorPrefix = text( "loadErrorPrefix" );
		loginLabel = text( "loginLabel" );
		longitudeSign = text( "longitudeSign" );
		mapDisplayTitle = text( "mapDisplayTitle" );
		mapStyleTitle = text( "mapStyleTitle" );
		messageLine1 = text( "messageLine1" );
		messageLine2 = text( "messageLine2" );
		noItemsText = text( "noItemsText" );
		noValue = text( "noValue" );
		okLabel = text( "okLabel" );
		parkingActualPositionLabel = text( "parkingActualPositionLabel" );
		parkingEnabledLabel = text( "parkingEnabledLabel" );
		parkingLagLabel = text( "parkingLagLabel" );
		parkingPasswordLabel = text( "parkingPasswordLabel" );
		parkingTitle = text( "parkingTitle" );
		parkingTriggerLabel = text( "parkingTriggerLabel" );
		passwordLabel = text( "passwordLabel" );
		poiCategory0 = text( "poiCategory0" );
		poiCategory1 = text( "poiCategory1" );
		poiCategory2 = text( "poiCategory2" );
		poiCategory3 = text( "poiCategory3" );
		poiCategory4 = text( "poiCategory4" );
		poiCategory5 = text( "poiCategory5" );
		poiCategory6 = text( "poiCategory6" );
		poisTitle = text( "poisTitle" );
		polygonFill = text( "polygonFill" );
		polygonOutline = text( "polygonOutline" );
		polygonTitle = text( "polygonTitle" );
		polylineDashed = text( "polylineDashed" );
		polylineSolid = text( "polylineSolid" );
		polylineTitle = text( "polylineTitle" );
		positionDegMin = text( "positionDegMin" );
		positionDegMinSec = text( "positionDegMinSec" );
		positionDegrees = text( "positionDegrees" );
		positionTitle = text( "positionTitle" );
		radiusTooLarge = text( "radiusTooLarge" );
		rangeHemisphere = text( "rangeHemisphere" );
		rangeSigned = text( "rangeSigned" );
		rangeTitle = text( "rangeTitle" );
		reportDonePrefix = text( "reportDonePrefix" );
		requestWaitText = text( "requestWaitText" );
		sendInfoLabel = text( "sendInfoLabel" );
		serialPortLabel = text( "serialPortLabel" );
		serverNameLabel = text( "serverNameLabel" );
		serverPortLabel = text( "serverPortLabel" );
		serverTitle = text( "serverTitle" );
		simulatorRadiusLabel = text( "simulatorRadiusLabel" );
		simulatorTitle = text( "simulatorTitle" );
		// The four speed options are distinct keys, looked up independently, so a file may supply
		// some and omit others.
		speedOption0 = text( "speedOption0" );
		speedOption1 = text( "speedOption1" );
		speedOption2 = text( "speedOption2" );
		speedOption3 = text( "speedOption3" );
		speedUnitsTitle = text( "speedUnitsTitle" );
		startupWaitText = text( "startupWaitText" );
		streetLabels = text( "streetLabels" );
		sunrise = text( "sunrise" );
		sunset = text( "sunset" );
		unitFeet = text( "unitFeet" );
		unitMeters = text( "unitMeters" );
		unitsTitle = text( "unitsTitle" );
		unknownError = text( "unknownError" );
		lookupNotFound = text( "lookupNotFound" );
		lookupExists = text( "lookupExists" );
		lookupStoreFull = text( "lookupStoreFull" );
		lookupWriteFailed = text( "lookupWriteFailed" );
		lookupReadFailed = text( "lookupReadFailed" );
		menuMap = text( "menuMap" );
		menuSearchName = text( "menuSearchName" );
		menuSearchNearby = text( "menuSearchNearby" );
		menuSunMoon = text( "menuSunMoon" );
		menuTrackRecording = text( "menuTrackRecording" );
		menuTracks = text( "menuTracks" );
		menuWaypoints = text( "menuWaypoints" );
		menuServer = text( "menuServer" );
		menuPcSync = text( "menuPcSync" );
		menuSettings = text( "menuSettings" );
		menuExit = text( "menuExit" );
		selectLabel = text( "selectLabel" );
		trackStart = text( "trackStart" );
		trackStop = text( "trackStop" );
		trackResume = text( "trackResume" );
		trackSave = text( "trackSave" );
		serverConnect = text( "serverConnect" );
		serverDisconnect = text( "serverDisconnect" );
		serverFollow = text( "serverFollow" );
		serverUnfollow = text( "serverUnfollow" );
		showLabel = text( "showLabel" );
		deleteLabel = text( "deleteLabel" );
		goToLabel = text( "goToLabel" );
		saveHereLabel = text( "saveHereLabel" );
		trackNameTitle = text( "trackNameTitle" );
		waypointNameTitle = text( "waypointNameTitle" );
		userIdTitle = text( "userIdTitle" );
		statusConnecting = text( "statusConnecting" );
		statusConnected = text( "statusConnected" );
		statusDisconnected = text( "statusDisconnected" );
		statusLoginRefused = text( "statusLoginRefused" );
		statusConnectFailed = text( "statusConnectFailed" );
		statusNoReply = text( "statusNoReply" );
		statusTransferError = text( "statusTransferError" );
		parkingOn = text( "parkingOn" );
		parkingTimed = text( "parkingTimed" );
		parkingOff = text( "parkingOff" );
		// The lookup key is the field name exactly as written, so renaming a field without
		// renaming the key in every language file makes it show the new name instead.
		MSG_NOT_FOUND = text( "MSG_NOT_FOUND" );
		latitudeOutOfRange = text( "latitudeOutOfRange" );
		longitudeOutOfRange = text( "longitudeOutOfRange" );
		syncReceived = text( "syncReceived" );
		syncDeleted = text( "syncDeleted" );
		syncSent = text( "syncSent" );
		trackStartedText = text( "trackStartedText" );
		trackStoppedText = text( "trackStoppedText" );
		trackResumedText = text( "trackResumedText" );
		trackSavedText = text( "trackSavedText" );
		// Fields are reassigned rather than changed in place. Any object that took a text from an
		// earlier reload keeps that older String until it reads the field again.
		requestAcceptedText = text( "requestAcceptedText" );
	}
}
