/*
 * Builds the settings forms for language, POIs, map display, map style, units, server, GPS and
 * simulator, and applies what the user confirms on them. The create methods fill a Form from
 * VariableStore values, attach the shared back and OK commands and register this singleton as
 * listener; when a stored value can't be read they put the error text at the top and leave out OK.
 * commandAction picks the branch by comparing the form's title with the current Strings titles and
 * reads items by fixed index. It writes the values to VariableStore, pushes them to AppState,
 * NavInfoPanel, IconAtlas, ServerLink or Engine, and then returns to the screen given at the
 * latest getInstance call. itemStateChanged adds and removes items on the server and GPS forms, so
 * the positions it leaves must match the indexes the OK handler reads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import net.sourceforge.bravazo.mobile.CodedError;
import net.sourceforge.bravazo.mobile.DefaultError;
import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.BravazoException;
import net.sourceforge.bravazo.mobile.Strings;

/**
 * SettingsScreens - singleton class holding screens for editing user settings.
 */
public final class SettingsScreens implements CommandListener, ItemStateListener {
	/**
	 * Matched by reference in commandAction; pressing it always leads to the main menu, not to
	 * previousScreen. resetCommands replaces it, so forms built before a reset still hold the old
	 * object.
	 */
	public Command backCommand;
	/**
	 * Shared by every form built here and left off any form whose stored values could not all be
	 * read, so the OK branch runs only for forms that loaded without a lookup error.
	 */
	private Command okCommand;
	private Display display;
	/**
	 * Screen shown after a successful OK; overwritten on each getInstance call. It may be null,
	 * which only the language branch treats specially.
	 */
	private Displayable previousScreen;
	private static SettingsScreens instance;

	/**
	 * Reads the Display from Bravazo.getInstance() once; every screen change in this class goes
	 * through that object.
	 */
	private SettingsScreens( Displayable previousScreen ) {
		this.display = Bravazo.getInstance().display;
		this.previousScreen = previousScreen;
		backCommand = new Command( Strings.backLabel, Command.EXIT, 0 );
		okCommand = new Command( Strings.okLabel, Command.OK, 0 );
	}

	/**
	 * Creates the singleton on the first call, then replaces previousScreen on every call, so the
	 * most recent caller decides where OK returns; passing null makes a language change end at the
	 * main menu.
	 */
	public static SettingsScreens getInstance( Displayable previousScreen ) {
		if ( instance == null ) {
			instance = new SettingsScreens( previousScreen );
		} //if instance == null

		instance.previousScreen = previousScreen;
		return instance;
	} //getInstance

	/**
	 * Rebuilds both commands from the current Strings labels. commandAction compares commands by
	 * reference, so buttons on forms built before this call no longer match and such forms have to
	 * be created again.
	 */
	public final void resetCommands() {
		backCommand = new Command( Strings.backLabel, Command.EXIT, 0 );
		okCommand = new Command( Strings.okLabel, Command.OK, 0 );
	} //resetCommands

	/**
	 * Back goes straight to the main menu. OK dispatches on the form title, reads the items by
	 * position, stores the values and pushes them to the running components; on a failure it shows
	 * an error and keeps the form, otherwise it shows previousScreen.
	 */
	public final void commandAction( Command command, Displayable displayable ) {
		if ( command == backCommand ) {
			display.setCurrent( MainMenu.getInstance() );
		}

		if ( command == okCommand ) {
			// The language form holds only the exclusive group at index 0; its selected index is
			// both the argument to setLanguage and the value stored under "language".
			if ( ( ( Form ) displayable ).getTitle().equals( Strings.languageTitle ) ) {
				int languageIndex = ( ( ChoiceGroup ) ( ( Form ) displayable ).get( 0 ) ).getSelectedIndex();

				//set the language and store its index in the variable store; without a previous screen
				//the user is sent to the main menu
				try {
					Strings.setLanguage( languageIndex );
					if ( previousScreen == null ) {
						// Reached only after setLanguage returned; if it throws, the stored
						// language stays unchanged.
						VariableStore.getInstance().setInt( "Bravazo", "language", languageIndex );
						// The alert is shown first and then the main menu; this path returns
						// before Strings.reload, resetCommands and the info list rebuild.
						display.setCurrent( new Alert( Strings.languageChangedTitle,
								Strings.languageChangedText, null, AlertType.WARNING ), MainMenu.getInstance() );
						return;
					}

					VariableStore.getInstance().setInt( "Bravazo", "language", languageIndex );
				} catch ( CodedError codedError ) {
					String errorText;

					//show alert
					try {
						// getErrorText can itself throw DefaultError, so the generic unknown-error
						// text is the fallback.
						errorText = codedError.getErrorText();
					} catch ( DefaultError defError ) {
						errorText = Strings.unknownError;
					}

					display.setCurrent( createErrorAlert( Strings.errorPrefix + " (" + errorText + ")" ) );
					return;
				} catch ( LookupException lookupError ) {
					String errorText;

					//show alert
					try {
						// Same fallback as the CodedError case, here for a failed VariableStore
						// write.
						errorText = lookupError.getErrorText();
					} catch ( DefaultError defError ) {
						errorText = Strings.unknownError;
					}

					display.setCurrent( createErrorAlert( Strings.errorPrefix + " (" + errorText + ")" ) );
					return;
				} //Strings.setLanguage				

				//reload strings and hide selection form
				Strings.reload();
				// the commands and the info bar's names hold the old texts
				resetCommands();
				// Array order is altitude, speed, heading, bearing, target distance, track length,
				// all taken from the reloaded strings.
				NavInfoPanel.listItems = new String[] { Strings.infoAltitude, Strings.infoSpeed, Strings.infoHeading,
					Strings.infoBearing, Strings.infoTargetDistance, Strings.infoTrackLength };
				// Reached only after strings and commands were refreshed; previousScreen itself
				// was built while the old language was active.
				display.setCurrent( previousScreen );
			} else if ( ( ( Form ) displayable ).getTitle().equals( Strings.poisTitle ) ) {
				//get information what POI have been selected to display
				boolean[] selectedFlags = new boolean[ IconAtlas.getInstance().iconCodes.length ];
				( ( ChoiceGroup ) ( ( Form ) displayable ).get( 0 ) ).getSelectedFlags( selectedFlags );

				//store selected POI options in VariableStore
				try {
					// One flag per icon code, in the order the selection form appended its
					// entries, replaces the stored displayingPois array.
					VariableStore.getInstance().setBooleanArray( "MapManager", "displayingPois",
							selectedFlags );
				} catch ( LookupException lookupError ) {
					// showError reports the failure; returning keeps the form open so the user can
					// retry or go back.
					lookupError.showError();
					return;
				}

				//hide POI selection form
				display.setCurrent( previousScreen );
			} else if ( ( ( Form ) displayable ).getTitle().equals( Strings.mapDisplayTitle ) ) {
				IconAtlas iconAtlas = IconAtlas.getInstance();
				boolean[] categoryFlags;
				boolean[] showStreetLabels;
				VariableStore vstore;

				try {
					vstore = VariableStore.getInstance();

					//get flags which designate which of the icons are visible
					boolean[] displayingPois = vstore.getBooleanArray( "MapManager", "displayingPois" );

					//get selected categories and clear POI flags
					categoryFlags = new boolean[ 7 ];
					( ( ChoiceGroup ) ( ( Form ) displayable ).get( 0 ) ).getSelectedFlags( categoryFlags );
					// The stored array is reused as the result: it keeps its length, but every
					// entry is cleared first, so POIs of unchecked categories end up hidden.
					for ( int i = 0; i < displayingPois.length; i++ ) {
						displayingPois[ i ] = false;
					}

					//set all POI flags so that they make up a superset of flags - OR('es) the result with
					//the flags belonging to enabled POI categories
					for ( int i = 0; i < 7; i++ ) {
						// Example: with only category 2 checked and categoryFlags[2] true for
						// icons 3 and 5, displayingPois ends with just entries 3 and 5 true; an
						// icon in several checked categories is set if any of them marks it.
						if ( categoryFlags[ i ] ) {
							for ( int j = 0; j < displayingPois.length; j++ ) {
								displayingPois[ j ] |= iconAtlas.categoryFlags[ i ][ j ];
							}
						}
					} //for i in categoryFlags

					// Stored before the street-label flag, so a later lookup failure leaves the
					// new POI flags stored but not applied to AppState.
					vstore.setBooleanArray( "MapManager", "displayingPois", displayingPois );

					showStreetLabels = new boolean[ 1 ];
					( ( ChoiceGroup ) ( ( Form ) displayable ).get( 1 ) ).getSelectedFlags( showStreetLabels );
					// Stored as 1 or 0; createMapDisplayForm treats any non-zero value as checked.
					if ( showStreetLabels[ 0 ] ) {
						vstore.setInt( "MapManager", "displayStreetLabels", 1 );
					} else {
						vstore.setInt( "MapManager", "displayStreetLabels", 0 );
					}

					//set requested POI filter options on the map display
					AppState.getInstance().setPoiFilter( displayingPois, showStreetLabels[ 0 ] );
				} catch ( LookupException lookupError ) {
					//show a suitable message
					lookupError.showError();
					return;
				} //try

				display.setCurrent( previousScreen );
			} else if ( ( ( Form ) displayable ).getTitle().equals( Strings.mapStyleTitle ) ) {
				// Maps the three font choices to stored sizes 0, 8 and 16; createMapStyleForm
				// reverses this by dividing by 8, e.g. 16 / 8 selects index 2.
				int selectedIndex = ( ( ChoiceGroup ) ( ( Form ) displayable ).get( 0 ) ).getSelectedIndex();
				int fontSize;

				switch ( selectedIndex ) {
				case 0:
					fontSize = 0;
					break;
				case 1:
					fontSize = 8;
					break;
				case 2:
					fontSize = 16;
					break;
				default:
					fontSize = selectedIndex;
				}

				// Polygon, polyline and display modes are stored as the raw selected indexes and
				// read back unchanged by createMapStyleForm.
				int polygonMode = ( ( ChoiceGroup ) ( ( Form ) displayable ).get( 1 ) ).getSelectedIndex();
				int polylineMode = ( ( ChoiceGroup ) ( ( Form ) displayable ).get( 2 ) ).getSelectedIndex();
				int displayMode = ( ( ChoiceGroup ) ( ( Form ) displayable ).get( 3 ) ).getSelectedIndex();

				try {
					// All four values are stored before any is applied; a LookupException partway
					// leaves the earlier ones stored but none applied.
					VariableStore.getInstance().setInt( "MapManager", "fontSize", fontSize );
					VariableStore.getInstance().setInt( "MapManager", "polygonMode", polygonMode );
					VariableStore.getInstance().setInt( "MapManager", "polylineMode", polylineMode );
					VariableStore.getInstance().setInt( "MapManager", "displayMode", displayMode );

					//set new font size on the map display
					AppState.getInstance().setFontSize( fontSize );
					AppState.getInstance().setPolygonMode( polygonMode );
					AppState.getInstance().setPolylineMode( polylineMode );
					AppState.getInstance().setDisplayMode( displayMode );

					// The display mode index also selects the theme of NavInfoPanel and IconAtlas,
					// so all three follow the same value.
					NavInfoPanel.getInstance().setTheme( displayMode );
					IconAtlas.getInstance().setTheme( displayMode );
				} catch ( LookupException lookupError ) {
					lookupError.showError();
					return;
				}

				display.setCurrent( previousScreen );
			} else if ( ( ( Form ) displayable ).getTitle().equals( Strings.unitsTitle ) ) {
				int distanceUnits, speedUnits, elevationUnits, positionUnits;
				int index;

				//read distance units
				index = ( ( ChoiceGroup ) ( ( Form ) displayable ).get( 0 ) ).getSelectedIndex();
				// Distance choice 0 stores 2 and choice 1 stores 10; createUnitsForm recovers the
				// index with >> 3 (2 >> 3 = 0, 10 >> 3 = 1).
				switch ( index ) {
				case 0:
					distanceUnits = 2;
					break;
				case 1:
					distanceUnits = 10;
					break;
				default:
					distanceUnits = index;
				} //switch index

				//read speed units
				index = ( ( ChoiceGroup ) ( ( Form ) displayable ).get( 1 ) ).getSelectedIndex();
				// Speed choices 0 to 3 store 2, 4, 6 and 8; createUnitsForm shifts right by 1 and
				// subtracts 1, e.g. 6 >> 1 = 3, minus 1 gives index 2. The simulator branch picks
				// its speed conversion by the same codes.
				switch ( index ) {
				case 0:
					speedUnits = 2;
					break;
				case 1:
					speedUnits = 4;
					break;
				case 2:
					speedUnits = 6;
					break;
				case 3:
					speedUnits = 8;
					break;
				default:
					speedUnits = index;
				} //switch index

				//read elevation units
				index = ( ( ChoiceGroup ) ( ( Form ) displayable ).get( 2 ) ).getSelectedIndex();
				// Elevation choice 0 stores 2 and choice 1 stores 12; >> 3 turns them back into 0
				// and 1.
				switch ( index ) {
				case 0:
					elevationUnits = 2;
					break;
				case 1:
					elevationUnits = 12;
					break;
				default:
					elevationUnits = index;
				} //switch index

				//read position units
				index = ( ( ChoiceGroup ) ( ( Form ) displayable ).get( 3 ) ).getSelectedIndex();
				// Position format choices store 0, 8 and 16, keeping the low bits free; bit 4 is
				// added below for the range choice.
				switch ( index ) {
				case 0:
					positionUnits = 0;
					break;
				case 1:
					positionUnits = 8;
					break;
				case 2:
					positionUnits = 16;
					break;
				default:
					positionUnits = index;
				} //switch index

				//read range
				index = ( ( ChoiceGroup ) ( ( Form ) displayable ).get( 4 ) ).getSelectedIndex();
				// Choice 1 sets bit 4 on positionUnits, choice 0 leaves it clear. Example: degrees
				// and minutes (8) with the second range gives 12, which createUnitsForm splits
				// back as 12 >> 3 = 1 and (12 & 4) >> 2 = 1.
				switch ( index ) {
				case 0:
					break;
				case 1:
					positionUnits |= 4;
					break;
				default:
					break;
				} //switch index

				try {
					// Range has no key of its own; it travels inside positionUnits.
					VariableStore.getInstance().setInt( "Bravazo", "distanceUnits", distanceUnits );
					VariableStore.getInstance().setInt( "Bravazo", "speedUnits", speedUnits );
					VariableStore.getInstance().setInt( "Bravazo", "positionUnits", positionUnits );
					VariableStore.getInstance().setInt( "Bravazo", "elevationUnits", elevationUnits );

					//inform NavInfoPanel about new units
					NavInfoPanel.getInstance().setUnits( distanceUnits, speedUnits, elevationUnits, positionUnits );
					AppState.getInstance().setUnits( distanceUnits, speedUnits, elevationUnits, positionUnits );
				} catch ( LookupException lookupError ) {
					lookupError.showError();
					return;
				}

				display.setCurrent( previousScreen );
			} else if ( ( ( Form ) displayable ).getTitle().equals( Strings.serverTitle ) ) {
				int connectOnStartup, sendInformation;
				String login, password, interval, serverName, serverPort;
				Form form = ( Form ) displayable;

				// Server form layout: 0 options group, 1 login, 2 password, 3 interval, 4 server
				// name, 5 port, 6 parking checkbox, then the parking items from 7 on that
				// createServerForm and itemStateChanged add.
				connectOnStartup = ( ( ChoiceGroup ) form.get( 0 ) ).isSelected( 0 ) ? 1 : 0;
				sendInformation = ( ( ChoiceGroup ) form.get( 0 ) ).isSelected( 1 ) ? 1 : 0;
				login = ( ( TextField ) form.get( 1 ) ).getString();
				password = ( ( TextField ) form.get( 2 ) ).getString();
				interval = ( ( TextField ) form.get( 3 ) ).getString();
				serverName = ( ( TextField ) form.get( 4 ) ).getString();
				serverPort = ( ( TextField ) form.get( 5 ) ).getString();
				boolean parkingTracking = false;
				boolean parkingActualPosition = false;
				// Parking is taken from the checkbox at index 6, not from the stored value, so
				// toggling it in itemStateChanged decides what is read below.
				if ( ( ( ChoiceGroup ) form.get( 6 ) ).isSelected( 0 ) ) {
					parkingTracking = true;
				}

				try {
					VariableStore vs = VariableStore.getInstance();
					// Values are written in order; Integer.parseInt on interval or port throws
					// NumberFormatException, caught by the IllegalArgumentException handler below,
					// after the settings written before it have already been stored.
					vs.setInt( "ServerConnection", "connectOnStartup", connectOnStartup );
					vs.setInt( "ServerConnection", "sendInformation", sendInformation );
					vs.setString( "ServerConnection", "login", login );
					vs.setString( "ServerConnection", "password", password );
					vs.setInt( "ServerConnection", "interval", Integer.parseInt( interval ) );
					vs.setString( "ServerConnection", "serverName", serverName );
					vs.setInt( "ServerConnection", "serverPort", Integer.parseInt( serverPort ) );
					vs.setInt( "ServerConnection", "parkingTracking", parkingTracking ? 1 : 0 );

					// ServerLink fields are set only after all of its VariableStore writes
					// succeeded; interval and port are parsed again from the same text.
					ServerLink.getInstance().sendInformation = sendInformation == 1;
					ServerLink.getInstance().login = login;
					ServerLink.getInstance().password = password;
					ServerLink.getInstance().interval = Integer.parseInt( interval );
					ServerLink.getInstance().serverName = serverName;
					ServerLink.getInstance().serverPort = Integer.parseInt( serverPort );

					// With parking off none of the parking items are read, but setParking(false)
					// below is still called.
					if ( parkingTracking ) {
						//get new values
						if ( ( ( ChoiceGroup ) form.get( 7 ) ).isSelected( 0 ) ) {
							parkingActualPosition = true;
						}
						int parkingPositionY, parkingPositionX, parkingTrigger;
						vs.setInt( "ServerConnection", "parkingActualPosition", parkingActualPosition ? 1 : 0 );
						// Index of the parking password: 8, right after the actual-position group
						// at 7, or 10 when Y and X fields sit at 8 and 9. Password, trigger and
						// lag follow in that order.
						int posSelection = 8;
						if ( parkingActualPosition == false ) {
							//get coordinates
							posSelection += 2;
							try {
								// Y is parsed with true and X with false, matching the forms,
								// which format Y with bit 2 added to the units. A parse failure
								// shows invalidValue and returns before password, trigger and lag
								// are stored.
								parkingPositionY = NumberParser.parse(
										( ( TextField ) form.get( 8 ) ).getString(), true );
								parkingPositionX = NumberParser.parse(
										( ( TextField ) form.get( 9 ) ).getString(), false );

								//store them in the variable store
								vs.setInt( "ServerConnection", "parkingPositionY", parkingPositionY );
								vs.setInt( "ServerConnection", "parkingPositionX", parkingPositionX );

								//store them in the server manager
								ServerLink.getInstance().parkingPosition = new GeoPoint( parkingPositionX,
										parkingPositionY, 0 );
							} catch ( IllegalArgumentException typeError ) {
								display.setCurrent( new Alert( Strings.errorTitle, Strings.invalidValue, null,
										AlertType.ERROR ) );
								return;
							}
						} else //get coordinates from engine
						{
							// The parking position is copied from the GPSProvider coordY and
							// coordX values; GeoPoint takes X before Y.
							vs.setInt( "ServerConnection", "parkingPositionY",
									vs.getInt( "GPSProvider", "coordY" ) );
							vs.setInt( "ServerConnection", "parkingPositionX",
									vs.getInt( "GPSProvider", "coordX" ) );
							ServerLink.getInstance().parkingPosition = new GeoPoint(
									vs.getInt( "GPSProvider", "coordX" ), vs.getInt( "GPSProvider", "coordY" ), 0 );
						}

						String parkingPassword = ( ( TextField ) form.get( posSelection++ ) ).getString();
						String parkingTriggerText = ( ( TextField ) form.get( posSelection++ ) ).getString();
						String parkingLagText = ( ( TextField ) form.get( posSelection ) ).getString();

						//check boundaries of the parking trigger distance
						int distUnits = vs.getInt( "Bravazo", "distanceUnits" );
						parkingTrigger = NumberParser.parse( parkingTriggerText, distUnits );
						final int maxDist = 10000;
						// Example: a parsed value of 12000 is above 10000, so distanceTooLarge is
						// shown with the limit formatted in the user's units, and nothing after
						// this point is stored.
						if ( parkingTrigger > maxDist ) {
							display.setCurrent( createErrorAlert( Strings.distanceTooLarge + " "
									+ GeoUtils.formatDistance( maxDist, distUnits ) ) );
							return;
						}

						//all ok, set the parking parameters
						vs.setString( "ServerConnection", "parkingPassword", parkingPassword );
						// Parsed again from the same text, yielding the value checked above.
						parkingTrigger = NumberParser.parse( parkingTriggerText, distUnits );
						vs.setInt( "ServerConnection", "parkingTriggerDistance", parkingTrigger );
						// Integer.parseInt on the lag text can still throw here, after password
						// and trigger were stored; the outer handler then shows invalidValue.
						vs.setInt( "ServerConnection", "parkingLag", Integer.parseInt( parkingLagText ) );

						ServerLink.getInstance().parkingPassword = parkingPassword;
						ServerLink.getInstance().parkingTriggerDistance = parkingTrigger;
						ServerLink.getInstance().parkingLag = Integer.parseInt( parkingLagText );
					} //if parking enabled
					// Called whether parking is on or off, so turning it off also reaches
					// ServerLink.
					ServerLink.getInstance().setParking( parkingTracking );
				} catch ( LookupException lookupError ) {
					lookupError.showError();
					return;
				} catch ( ErrorStrings errorStrings ) {
					errorStrings.showError();
					return;
				} catch ( IllegalArgumentException typeError ) {
					display.setCurrent( new Alert( Strings.errorTitle, Strings.invalidValue, null, AlertType.ERROR ) );
					return;
				} //try VariableStore

				display.setCurrent( previousScreen );
			} else if ( ( ( Form ) displayable ).getTitle().equals( Strings.gpsTitle ) ) {
				boolean goToMap = false;
				Form form = ( Form ) displayable;
				// The type is the index in the exclusive group: 0 manual, 1 internal, 2 serial, 3
				// Bluetooth, 4 simulator, in the order createGpsForm appends them.
				int gpsType = ( ( ChoiceGroup ) form.get( 0 ) ).getSelectedIndex();

				try {
					VariableStore vs = VariableStore.getInstance();
					switch ( gpsType ) {
					case 0:
						String cX, cY;
						int coordY, coordX;
						// The manual layout puts a header text at index 1, so Y is at 2 and X at
						// 3; createGpsForm and itemStateChanged append in this order too.
						cY = ( ( TextField ) form.get( 2 ) ).getString();
						cX = ( ( TextField ) form.get( 3 ) ).getString();

						//check if input values are parseable
						try {
							coordY = NumberParser.parse( cY, true );
							coordX = NumberParser.parse( cX, false );
						} catch ( IllegalArgumentException typeError ) {
							display.setCurrent( new Alert( Strings.errorTitle, Strings.invalidValue, null,
									AlertType.ERROR ) );
							return;
						}

						vs.setInt( "GPSProvider", "coordY", coordY );
						vs.setInt( "GPSProvider", "coordX", coordX );
						break;
					case 2:
						// For type 2 the port field is the only item after the group, at index 1.
						vs.setInt( "GPSProvider", "serialPortNum",
								Integer.parseInt( ( ( TextField ) form.get( 1 ) ).getString() ) );
						break;
					case 3:
						// Type 3 opens navigation and sets goToMap, which blocks the return to
						// previousScreen below; types 1 and 4 store nothing besides the type.
						goToMap = true;
						NavigationController.getInstance().open( 0 );
						break;
					default:
						break;
					} //switch gpsType

					// The type is stored after any type-specific values and before Engine.reload
					// and the AppState update.
					vs.setInt( "GPSProvider", "type", gpsType );
					Engine.getInstance().reload();
					AppState.getInstance().setGpsType( gpsType );
				} //try VariableStore
				catch ( LookupException lookupError ) {
					lookupError.showError();
					return;
				} catch ( BravazoException e ) {
					e.showError();
					return;
				}

				// Goes back only if this form is still the current screen and navigation was not
				// opened; if open or reload changed the screen already, it is left alone.
				if ( display.getCurrent() == displayable && !goToMap ) {
					display.setCurrent( previousScreen );
				}
			} else if ( ( ( Form ) displayable ).getTitle().equals( Strings.simulatorTitle ) ) {
				int centerY = 0, centerX = 0, simRadius = 0, simSpeed = 0;
				int distanceUnits = 0, speedUnits = 0;
				Form form = ( Form ) displayable;
				VariableStore vs = null;

				try {
					vs = VariableStore.getInstance();
					// Units are read first because the radius and speed text is interpreted in
					// them; a failure here returns before any field is read.
					distanceUnits = vs.getInt( "Bravazo", "distanceUnits" );
					speedUnits = vs.getInt( "Bravazo", "speedUnits" );
				} //try VariableStore
				catch ( LookupException lookupError ) {
					lookupError.showError();
					return;
				}

				String cY, cX, radius, speed;
				try {
					cY = ( ( TextField ) form.get( 0 ) ).getString();
					cX = ( ( TextField ) form.get( 1 ) ).getString();
					radius = ( ( TextField ) form.get( 2 ) ).getString();
					speed = ( ( TextField ) form.get( 3 ) ).getString();

					centerY = NumberParser.parse( cY, true );
					centerX = NumberParser.parse( cX, false );
					simRadius = NumberParser.parse( radius, distanceUnits );
					// A leading minus is rejected with invalidValue as the message, which the
					// handler below puts on the alert.
					if ( speed.startsWith( "-" ) ) {
						throw new IllegalArgumentException( Strings.invalidValue );
					}

					// Converts the entered integer by speed code; example for code 4: 36 gives
					// 27.78 × 36 = 1000.08, truncated to 1000. Any other code leaves simSpeed at
					// 0. Non-numeric text makes Integer.parseInt throw NumberFormatException,
					// whose message the handler shows.
					switch ( speedUnits ) {
					case 2:
						simSpeed = Integer.parseInt( speed ) * 100;
						break;
					case 4:
						simSpeed = ( int ) ( 27.78 * Integer.parseInt( speed ) ); //convert km/h to cm/s
						break;
					case 6:
						simSpeed = ( int ) ( 44.704 * Integer.parseInt( speed ) ); //convert mph to cm/s
						break;
					case 8:
						simSpeed = ( int ) ( 51.444444 * Integer.parseInt( speed ) ); //convert knots to cm/s
						break;
					}
				} catch ( IllegalArgumentException typeError ) {
					display.setCurrent( new Alert( Strings.errorTitle, typeError.getMessage(), null,
							AlertType.ERROR ) );
					return;
				}

				//check if location is not too close to poles
				if ( centerY > 0 ) {
					// The sign of centerY picks (0, 9000000) or (0, -9000000) as the far point,
					// and the radius may not exceed the great-circle distance from the centre to
					// it, so a centre close to that point allows only a small radius. A centerY of
					// exactly 0 takes the negative branch.
					if ( simRadius > GeoUtils.greatCircleDistance( centerX, centerY, 0, 9000000 ) ) {
						display.setCurrent( new Alert( Strings.errorTitle, Strings.radiusTooLarge, null,
								AlertType.ERROR ) );
						return;
					}
				} else {
					if ( simRadius > GeoUtils.greatCircleDistance( centerX, centerY, 0, -9000000 ) ) {
						display.setCurrent( new Alert( Strings.errorTitle, Strings.radiusTooLarge, null,
								AlertType.ERROR ) );
						return;
					}
				}

				try {
					// Written only after every check passed, so a rejected entry leaves the old
					// simulator settings intact.
					vs.setInt( "GPSProvider", "simulatorCenterY", centerY );
					vs.setInt( "GPSProvider", "simulatorCenterX", centerX );
					vs.setInt( "GPSProvider", "simulatorRadius", simRadius );
					vs.setInt( "GPSProvider", "simulatorSpeed", simSpeed );

					//reload the engine if it's running
					if ( Engine.isRunning() ) {
						Engine.getInstance().reload();
					}
				} //try VariableStore
				catch ( LookupException lookupError ) {
					lookupError.showError();
					return;
				} catch ( BravazoException e ) {
					e.showError();
					return;
				}

				display.setCurrent( previousScreen );
			} //if displayable equals simulatorTab
		} //if command == okCommand
	} //commandAction

	//------------------------------------------------------------------------------------------------------

	public final Displayable createPoiSelectionForm() {
		// Returns a Form normally, but an Alert when neither the current nor the default POI names
		// load, hence the Displayable return type. hasError drops the OK command when the stored
		// flags cannot be read.
		boolean hasError = false;
		Form difMenu = new Form( Strings.poisTitle );

		//add POI categories
		ChoiceGroup centersSelection = new ChoiceGroup( "", Choice.MULTIPLE );

		//read POI labels from the language file
		Vector poiLabels;
		// Current-language names come first; if they fail, the default names are loaded and the
		// form opens with a load error line, so the user still gets a list.
		try {
			//read POI names in the current language
			poiLabels = Strings.loadNames( false );
		} catch ( CodedError languageError ) {
			//try to read default Strings
			try {
				poiLabels = Strings.loadNames( true );
				String errorText;
				try {
					// The error reported is the one from the current language, with the
					// DefaultError's own text as fallback.
					errorText = languageError.getErrorText();
				} catch ( DefaultError defaultError ) {
					errorText = defaultError.getErrorText();
				}

				difMenu.append( Strings.loadErrorPrefix + " " + errorText );
			} catch ( CodedError defaultError ) {
				//alas, all is lost
				String errorText;
				try {
					// Even in this branch the text shown comes from the first, current-language
					// failure, not from the default load.
					errorText = languageError.getErrorText();
				} catch ( DefaultError defaultEr ) {
					errorText = defaultEr.getErrorText();
				}

				//show alert instead of form
				return createErrorAlert( errorText );
			}
		} //try loadNames

		//add POIs
		IconAtlas iconAtlas = IconAtlas.getInstance();
		// Entry i pairs label i with icon code i, so the labels have to be in icon-code order and
		// no more numerous than iconCodes.
		for ( int i = 0; i < poiLabels.size(); i++ ) {
			//add POI name and icon
			centersSelection.append( ( String ) poiLabels.elementAt( i ),
					iconAtlas.getIcon( iconAtlas.iconCodes[ i ], true ) );
		}

		try {
			VariableStore vStore = VariableStore.getInstance();

			//mark which of the options are selected
			boolean[] displayingPois = vStore.getBooleanArray( "MapManager", "displayingPois" );
			// The stored flag at each index checks the matching POI entry.
			centersSelection.setSelectedFlags( displayingPois );
		} catch ( LookupException lookupError ) {
			//don't close the form, but explain what happened and leave out OK command
			difMenu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		} //try VariableStore		

		// The group is appended even after a read failure, so the list appears below the error
		// text with nothing checked.
		difMenu.append( centersSelection );

		//add commands
		difMenu.addCommand( backCommand );
		if ( !hasError ) {
			difMenu.addCommand( okCommand );
		}
		difMenu.setCommandListener( this );
		return difMenu;
	} //createPoiSelectionForm
	
	//------------------------------------------------------------------------------------------------------

	public final Form createMapDisplayForm() {
		boolean hasError = false;
		Form difMenu = new Form( Strings.mapDisplayTitle );

		//add POI categories
		ChoiceGroup centersSelection = new ChoiceGroup( "", Choice.MULTIPLE );
		// Seven fixed categories, matching the first index of iconAtlas.categoryFlags and the
		// seven flags commandAction reads back.
		centersSelection.append( Strings.poiCategory0, null );
		centersSelection.append( Strings.poiCategory1, null );
		centersSelection.append( Strings.poiCategory2, null );
		centersSelection.append( Strings.poiCategory3, null );
		centersSelection.append( Strings.poiCategory4, null );
		centersSelection.append( Strings.poiCategory5, null );
		centersSelection.append( Strings.poiCategory6, null );

		IconAtlas iconAtlas = IconAtlas.getInstance();
		VariableStore vStore;

		try {
			vStore = VariableStore.getInstance();

			//get current POI selection
			boolean[] displayingPois = vStore.getBooleanArray( "MapManager", "displayingPois" );

			//for each of the POI categories
			for ( int i = 0; i < 7; i++ ) {
				//assume that this category is checked
				boolean catSelected = true;

				//check every POI in category, and if it is among currently displayed POIs 
				for ( int j = 0; j < iconAtlas.iconCodes.length; j++ ) {
					// Example: if category 1 marks icons 2 and 4 and only icon 2 is displayed, the
					// check stops at icon 4 and the category shows unchecked. A category that
					// marks no icons stays checked.
					if ( iconAtlas.categoryFlags[ i ][ j ] ) {
						if ( displayingPois[ j ] == false ) {
							//this POI is not displayed - set catSelected to false and don't check further
							catSelected = false;
							break;
						} //if displayingPois[ j ] == false
					} //if iconAtlas.categoryFlags[ i ][ j ]
				} //for j in iconCodes
				centersSelection.setSelectedIndex( i, catSelected );
			} //for i in categories

			// Both groups are appended inside the try, so after a lookup failure only the error
			// text and Back remain.
			difMenu.append( centersSelection );

			ChoiceGroup decorationSelection = new ChoiceGroup( "", Choice.MULTIPLE );
			decorationSelection.append( Strings.streetLabels, null );
			boolean showStreetLabels = ( 0 != vStore.getInt( "MapManager", "displayStreetLabels" ) );
			decorationSelection.setSelectedIndex( 0, showStreetLabels );
			difMenu.append( decorationSelection );
		} catch ( LookupException lookupError ) {
			//don't close the form, but explain what happened and leave out OK command
			difMenu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		} //try VariableStore		

		//add commands
		difMenu.addCommand( backCommand );
		if ( !hasError ) {
			difMenu.addCommand( okCommand );
		}
		difMenu.setCommandListener( this );
		return difMenu;
	} //createMapDisplayForm

	//------------------------------------------------------------------------------------------------------

	public final Form createLanguageForm() {
		boolean hasError = false;
		Form languageForm = new Form( Strings.languageTitle );
		VariableStore vStore;
		ChoiceGroup languageGroup;

		languageGroup = new ChoiceGroup( "", Choice.EXCLUSIVE );

		// Loaded before the loop; a null entry leaves that language as text without a flag.
		Image[] flags = loadFlagImages();

		//add language option to languagePicker		
		for ( int i = 0; i < Strings.languageNames.size(); i++ ) {
			languageGroup.append( ( String ) Strings.languageNames.elementAt( i ), flags[ i ] );
		}

		try {
			vStore = VariableStore.getInstance();

			int language = vStore.getInt( "Bravazo", "language" );
			// The stored language number is used directly as the selected index.
			languageGroup.setSelectedIndex( language, true );
		} catch ( LookupException lookupError ) {
			languageForm.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		} //try VariableStore		

		languageForm.append( languageGroup );

		languageForm.addCommand( backCommand );
		if ( !hasError ) {
			languageForm.addCommand( okCommand );
		}

		languageForm.setCommandListener( this );
		return languageForm;
	} //createLanguageForm

	//------------------------------------------------------------------------------------------------------

	private Image[] loadFlagImages() {
		Image multimage;
		try {
			// One image holds all flags side by side, each 20 × 12 pixels.
			multimage = Image.createImage( "/icons/flags_20x12.png" );
		} catch ( Exception error ) {
			// On a load failure an error alert is shown and an all-null array returned, so the
			// form still builds with text only.
			display.setCurrent( createErrorAlert( error.getMessage() ) );
			return new Image[ Strings.languageNames.size() ];
		}

		// Example: a 140-pixel-wide image holds 7 flags; with 5 languages only 5 are cut, with 9
		// languages entries 7 and 8 stay null.
		int imageCount = multimage.getWidth() / 20;
		Image flags[] = new Image[ Strings.languageNames.size() ];

		if ( Strings.languageNames.size() < imageCount ) {
			imageCount = Strings.languageNames.size();
		}

		for ( int i = 0; i < imageCount; i++ ) {
			// Flag i is cut from x = i × 20, y = 0.
			flags[ i ] = Image.createImage( multimage, i * 20, 0, 20, 12, Sprite.TRANS_NONE );
		}

		return flags;
	} //loadFlagImages

	//------------------------------------------------------------------------------------------------------

	public final Form createMapStyleForm() {
		boolean hasError = false;
		Form mapMenu = new Form( Strings.mapStyleTitle );

		VariableStore vStore;
		ChoiceGroup fontSizeGroup, polygonModeGroup, polylineModeGroup, displayModeGroup;

		//add font size setting
		fontSizeGroup = new ChoiceGroup( Strings.fontSizeTitle, Choice.EXCLUSIVE );
		fontSizeGroup.append( Strings.fontSmall, null );
		fontSizeGroup.append( Strings.fontMedium, null );
		fontSizeGroup.append( Strings.fontLarge, null );
		try {
			vStore = VariableStore.getInstance();
			// Stored sizes 0, 8 and 16 divide by 8 to indexes 0, 1 and 2.
			int selectedFont = vStore.getInt( "MapManager", "fontSize" ) / 8;
			fontSizeGroup.setSelectedIndex( selectedFont, true );
		} catch ( LookupException lookupError ) {
			mapMenu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}
		mapMenu.append( fontSizeGroup );

		//add polygon mode setting
		polygonModeGroup = new ChoiceGroup( Strings.polygonTitle, Choice.EXCLUSIVE );
		polygonModeGroup.append( Strings.polygonFill, null );
		polygonModeGroup.append( Strings.polygonOutline, null );
		// Each group has its own try, so one unreadable value adds an error line while the other
		// groups still get their stored selection; any failure removes OK.
		try {
			vStore = VariableStore.getInstance();
			int selectedMode = vStore.getInt( "MapManager", "polygonMode" );
			polygonModeGroup.setSelectedIndex( selectedMode, true );
		} catch ( LookupException lookupError ) {
			mapMenu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}
		mapMenu.append( polygonModeGroup );

		//add polyline mode setting
		polylineModeGroup = new ChoiceGroup( Strings.polylineTitle, Choice.EXCLUSIVE );
		polylineModeGroup.append( Strings.polylineSolid, null );
		polylineModeGroup.append( Strings.polylineDashed, null );
		try {
			vStore = VariableStore.getInstance();
			int selectedMode = vStore.getInt( "MapManager", "polylineMode" );
			polylineModeGroup.setSelectedIndex( selectedMode, true );
		} catch ( LookupException lookupError ) {
			mapMenu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}
		mapMenu.append( polylineModeGroup );

		//add display mode setting
		displayModeGroup = new ChoiceGroup( Strings.displayModeTitle, Choice.EXCLUSIVE );
		displayModeGroup.append( Strings.displayModeFirst, null );
		displayModeGroup.append( Strings.displayModeSecond, null );
		try {
			vStore = VariableStore.getInstance();
			int selectedMode = vStore.getInt( "MapManager", "displayMode" );
			displayModeGroup.setSelectedIndex( selectedMode, true );
		} catch ( LookupException lookupError ) {
			mapMenu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}
		mapMenu.append( displayModeGroup );

		//add commands
		mapMenu.addCommand( backCommand );
		if ( !hasError ) {
			mapMenu.addCommand( okCommand );
		}
		mapMenu.setCommandListener( this );
		return mapMenu;
	} //createMapStyleForm

	//------------------------------------------------------------------------------------------------------

	public final Form createUnitsForm() {
		Form menu = new Form( Strings.unitsTitle );
		boolean hasError = false;
		ChoiceGroup distanceUnits, speedUnits, elevationUnits, positionUnits, range;

		//distance units menu
		distanceUnits = new ChoiceGroup( Strings.distanceUnitsTitle, Choice.POPUP );
		distanceUnits.append( Strings.unitMeters, null );
		distanceUnits.append( Strings.unitFeet, null );
		try {
			VariableStore vStore = VariableStore.getInstance();
			// Stored distance codes 2 and 10 shift to 0 and 1; a result past the list falls back
			// to the first entry.
			int selectedUnits = vStore.getInt( "Bravazo", "distanceUnits" ) >> 3;
			if ( selectedUnits < distanceUnits.size() ) {
				distanceUnits.setSelectedIndex( selectedUnits, true );
			} else {
				distanceUnits.setSelectedIndex( 0, true );
			}
		} catch ( LookupException lookupError ) {
			menu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}
		menu.append( distanceUnits );

		//speed units menu
		speedUnits = new ChoiceGroup( Strings.speedUnitsTitle, Choice.POPUP );
		speedUnits.append( Strings.speedOption0, null );
		speedUnits.append( Strings.speedOption1, null );
		speedUnits.append( Strings.speedOption2, null );
		speedUnits.append( Strings.speedOption3, null );
		try {
			VariableStore vStore = VariableStore.getInstance();
			// Speed codes 2, 4, 6 and 8 shift to 1 to 4 and become indexes 0 to 3 after
			// subtracting 1.
			int selectedUnits = vStore.getInt( "Bravazo", "speedUnits" ) >> 1;
			if ( selectedUnits < speedUnits.size() + 1 ) {
				speedUnits.setSelectedIndex( selectedUnits - 1, true );
			} else {
				speedUnits.setSelectedIndex( 0, true );
			}
		} catch ( LookupException lookupError ) {
			menu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}
		menu.append( speedUnits );

		//altitude units menu
		elevationUnits = new ChoiceGroup( Strings.elevationTitle, Choice.POPUP );
		elevationUnits.append( Strings.unitMeters, null );
		elevationUnits.append( Strings.elevationFeet, null );
		try {
			VariableStore vStore = VariableStore.getInstance();
			// Elevation codes 2 and 12 shift to 0 and 1.
			int selectedUnits = vStore.getInt( "Bravazo", "elevationUnits" ) >> 3;
			if ( selectedUnits < elevationUnits.size() ) {
				elevationUnits.setSelectedIndex( selectedUnits, true );
			} else {
				elevationUnits.setSelectedIndex( 0, true );
			}
		} catch ( LookupException lookupError ) {
			menu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}
		menu.append( elevationUnits );

		//coordinates menu
		positionUnits = new ChoiceGroup( Strings.positionTitle, Choice.POPUP );
		positionUnits.append( Strings.positionDegrees + " (11.1234\u00b0)", null );
		positionUnits.append( Strings.positionDegMin + " (11\u00b007.407')", null );
		positionUnits.append( Strings.positionDegMinSec + " (11\u00b007'24.42\")", null );
		try {
			VariableStore vStore = VariableStore.getInstance();
			// Shifting by 3 drops the range bit 4, e.g. 12 >> 3 = 1 selects degrees and minutes.
			int selectedUnits = vStore.getInt( "Bravazo", "positionUnits" ) >> 3;
			if ( selectedUnits < positionUnits.size() ) {
				positionUnits.setSelectedIndex( selectedUnits, true );
			} else {
				positionUnits.setSelectedIndex( 0, true );
			}
		} catch ( LookupException lookupError ) {
			menu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}
		menu.append( positionUnits );

		//range menu
		range = new ChoiceGroup( Strings.rangeTitle, Choice.POPUP );
		range.append( Strings.rangeSigned + " (-11.0\u00b0, 11.0\u00b0)", null );
		range.append( Strings.rangeHemisphere + " (" + Strings.latitudeSign + "11.0\u00b0, " + Strings.longitudeSign
				+ "11.0\u00b0)", null );
		try {
			VariableStore vStore = VariableStore.getInstance();
			// Isolates bit 4: (12 & 4) >> 2 = 1 selects the hemisphere range, while 8 gives 0.
			int selectedRange = ( vStore.getInt( "Bravazo", "positionUnits" ) & 4 ) >> 2;

			if ( selectedRange < range.size() ) {
				range.setSelectedIndex( selectedRange, true );
			} else {
				range.setSelectedIndex( 0, true );
			}
		} catch ( LookupException lookupError ) {
			menu.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}

		menu.append( range );

		//add commands
		menu.addCommand( backCommand );
		if ( !hasError ) {
			menu.addCommand( okCommand );
		}
		menu.setCommandListener( this );
		return menu;
	} //createUnitsForm

	//------------------------------------------------------------------------------------------------------

	public final Form createServerForm() {
		Form form = new Form( Strings.serverTitle );
		boolean hasError = false;
		ChoiceGroup sendLocation, parkingEnabled, parkingNow;
		TextField parkingPassword, parkingTrigger, parkingLag;

		// The form listens for item changes so the parking checkboxes can add and remove items;
		// itemStateChanged relies on the positions set up here.
		form.setItemStateListener( this );

		VariableStore vs;

		try {
			vs = VariableStore.getInstance();

			//add "send information" options group
			sendLocation = new ChoiceGroup( "", Choice.MULTIPLE );
			sendLocation.append( Strings.connectOnStartupLabel, null );
			sendLocation.append( Strings.sendInfoLabel, null );
			// Entry 0 is connect-on-startup and entry 1 send-information, each checked when its
			// stored value is 1.
			sendLocation.setSelectedIndex( 0, vs.getInt( "ServerConnection", "connectOnStartup" ) == 1 );
			sendLocation.setSelectedIndex( 1, vs.getInt( "ServerConnection", "sendInformation" ) == 1 );

			form.append( sendLocation );

			//add login and password
			form.append( new TextField( Strings.loginLabel,
					vs.getString( "ServerConnection", "login" ), 15, TextField.ANY ) );
			form.append( new TextField( Strings.passwordLabel, vs.getString( "ServerConnection",
					"password" ), 10, TextField.PASSWORD ) );

			//add interval
			form.append( new TextField( Strings.intervalLabel, vs.getInt( "ServerConnection", "interval" ) + "", 3,
					TextField.DECIMAL ) );

			//add server options
			form.append( new TextField( Strings.serverNameLabel, vs.getString( "ServerConnection",
					"serverName" ), 20, TextField.ANY ) );
			// Numeric settings are shown as decimal text and parsed back with Integer.parseInt on
			// OK.
			form.append( new TextField( Strings.serverPortLabel, vs.getInt( "ServerConnection", "serverPort" )
					+ "", 4, TextField.DECIMAL ) );

			//add parking options
			parkingEnabled = new ChoiceGroup( Strings.parkingTitle, Choice.MULTIPLE );
			parkingEnabled.append( Strings.parkingEnabledLabel, null );
			form.append( parkingEnabled );

			// Parking items are added only when tracking is stored as on; they start at index 7,
			// after the checkbox at 6.
			if ( vs.getInt( "ServerConnection", "parkingTracking" ) == 1 ) {
				//mark parking as enabled
				parkingEnabled.setSelectedIndex( 0, true );

				//add "use current position" checkBox
				parkingNow = new ChoiceGroup( Strings.parkingActualPositionLabel, Choice.MULTIPLE );
				// The group's title equals its only entry's text; itemStateChanged recognises this
				// group by that label.
				parkingNow.append( Strings.parkingActualPositionLabel, null );
				if ( vs.getInt( "ServerConnection", "parkingActualPosition" ) == 1 ) {
					parkingNow.setSelectedIndex( 0, true );
				}
				form.append( parkingNow );

				//add coordinates
				if ( vs.getInt( "ServerConnection", "parkingActualPosition" ) == 0 ) {
					// Coordinate fields appear only when the stored actual-position flag is 0, at
					// indexes 8 and 9; Y gets bit 2 added to the units.
					int selectedUnits = VariableStore.getInstance().getInt( "Bravazo", "positionUnits" );
					int x = vs.getInt( "ServerConnection", "parkingPositionX" );
					int y = vs.getInt( "ServerConnection", "parkingPositionY" );

					form.append( new TextField( Strings.coordYLabel, GeoUtils.formatCoordinate( y,
							selectedUnits | 2 ), 20, TextField.ANY ) );
					form.append( new TextField( Strings.coordXLabel, GeoUtils.formatCoordinate( x, selectedUnits ),
							20, TextField.ANY ) );
				} //if !parkingNow

				//add parking password
				parkingPassword = new TextField( Strings.parkingPasswordLabel, vs.getString( "ServerConnection",
						"parkingPassword" ), 10, TextField.PASSWORD );
				form.append( parkingPassword );

				//add triggerDistance
				parkingTrigger = new TextField( Strings.parkingTriggerLabel + " (" + GeoUtils.distanceUnit(
						0, vs.getInt( "Bravazo", "distanceUnits" ) ) + ")", GeoUtils
						.formatDistance( vs.getInt( "ServerConnection", "parkingTriggerDistance" ),
								vs.getInt( "Bravazo", "distanceUnits" )
										| 0x10 ), 10, TextField.DECIMAL );
				// The label carries the distance unit name from GeoUtils.distanceUnit;
				// itemStateChanged builds the same field without that suffix.
				form.append( parkingTrigger );

				//add parking lag
				parkingLag = new TextField( Strings.parkingLagLabel, vs.getInt( "ServerConnection",
						"parkingLag" )
						+ "", 4, TextField.ANY );
				form.append( parkingLag );
			} //if parking == 1
		} //try VariableStore
		catch ( LookupException lookupError ) {
			// A lookup failure stops building at the failing read; the error text goes above all
			// other items.
			form.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}

		//add commands
		form.addCommand( backCommand );
		if ( !hasError ) {
			form.addCommand( okCommand );
		}
		form.setCommandListener( this );

		return form;
	} //createServerForm

	//------------------------------------------------------------------------------------------------------

	public final Form createGpsForm() {
		Form form = new Form( Strings.gpsTitle );
		boolean hasError = false;
		// Listens for changes so that choosing another provider type swaps the fields below the
		// group.
		form.setItemStateListener( this );

		VariableStore vs;
		ChoiceGroup type;
		TextField serialPortField;
		TextField cX, cY; //coordinates

		try {
			vs = VariableStore.getInstance();

			//provider type
			type = new ChoiceGroup( Strings.gpsTypeTitle, ChoiceGroup.EXCLUSIVE );
			type.append( Strings.gpsTypeManual, null );
			type.append( Strings.gpsTypeInternal, null );
			type.append( Strings.gpsTypeSerial, null );
			type.append( Strings.gpsTypeBluetooth, null );
			type.append( Strings.gpsTypeSimulator, null );

			// The stored type is used directly as the selected index.
			int gpsType = vs.getInt( "GPSProvider", "type" );
			type.setSelectedIndex( gpsType, true );
			form.append( type );

			switch ( gpsType ) {
			case 0:
				// The header text takes index 1, placing Y at 2 and X at 3 where the OK handler
				// reads them.
				form.append( Strings.coordinatesHeader + ":" );

				int y = vs.getInt( "GPSProvider", "coordY" );
				int x = vs.getInt( "GPSProvider", "coordX" );

				//coordinates are always shown in degrees
				cY = new TextField( Strings.coordYLabel, GeoUtils.formatCoordinate( y, 0 ),
						20, TextField.ANY );
				cX = new TextField( Strings.coordXLabel, GeoUtils.formatCoordinate( x, 0 ),
						20, TextField.ANY );
				form.append( cY );
				form.append( cX );
				break;
			case 2:
				//serial port number
				serialPortField = new TextField( Strings.serialPortLabel, vs.getInt( "GPSProvider", "serialPortNum" )
						+ "", 6, TextField.DECIMAL );
				// For type 2 the port field is the only item after the group, at index 1.
				form.append( serialPortField );
				break;
			// Other types add no fields, so the form holds only the type group.
			default:
				break;
			} //switch gpsType
		} //try VariableStore
		catch ( LookupException lookupError ) {
			form.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}

		form.addCommand( backCommand );
		if ( !hasError ) {
			form.addCommand( okCommand );
		}
		form.setCommandListener( this );
		return form;
	} //createGpsForm

	//------------------------------------------------------------------------------------------------------

	public final Form createSimulatorForm() {
		Form form = new Form( Strings.simulatorTitle );
		boolean hasError = false;
		TextField cX, cY, simRadius, simSpeed;
		VariableStore vs;

		try {
			vs = VariableStore.getInstance();
			// Y is formatted with bit 2 added to positionUnits and X with the plain value, as for
			// the parking fields.
			int selectedUnits = VariableStore.getInstance().getInt( "Bravazo", "positionUnits" );
			int y = vs.getInt( "GPSProvider", "simulatorCenterY" );
			int x = vs.getInt( "GPSProvider", "simulatorCenterX" );

			//add Y coordinate
			cY = new TextField( Strings.coordYLabel, GeoUtils.formatCoordinate( y, selectedUnits
					| 2 ), 20, TextField.ANY );
			form.append( cY );

			//add X coordinate
			cX = new TextField( Strings.coordXLabel, GeoUtils.formatCoordinate( x, selectedUnits ), 20,
					TextField.ANY );
			form.append( cX );

			// Radius and speed are stored values shown in the user's units; the OK handler
			// converts the entered text back.
			int radius = vs.getInt( "GPSProvider", "simulatorRadius" );
			int speed = vs.getInt( "GPSProvider", "simulatorSpeed" );
			int distanceUnits = vs.getInt( "Bravazo", "distanceUnits" );
			int speedUnits = vs.getInt( "Bravazo", "speedUnits" );

			//add simulation zone radius
			simRadius = new TextField( Strings.simulatorRadiusLabel + "("
					+ GeoUtils.distanceUnit( radius, distanceUnits ) + ")", GeoUtils.formatDistance( radius,
					distanceUnits | 0x10 | 1 ) + "", 15,
					TextField.NUMERIC );
			form.append( simRadius );

			//add simulation speed (recall: speed is always stored as cm/s)
			simSpeed = new TextField( Strings.speedUnitsTitle + "(" + GeoUtils.speedUnit( speedUnits ) + ")",
					GeoUtils.formatSpeed( speed, speedUnits | 0x10
							| 1 )
							+ "", 15, TextField.NUMERIC );
			form.append( simSpeed );
		} //try VariableStore
		catch ( LookupException lookupError ) {
			form.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
			hasError = true;
		}

		//add commands
		form.addCommand( backCommand );
		if ( !hasError ) {
			form.addCommand( okCommand );
		}
		form.setCommandListener( this );
		return form;
	} //createSimulatorForm

	//------------------------------------------------------------------------------------------------------

	private static Alert createErrorAlert( String errorText ) {
		Alert alert = new Alert( Strings.errorTitle );
		// With FOREVER the alert stays until the user dismisses it.
		alert.setTimeout( Alert.FOREVER );
		alert.setString( errorText );
		return alert;
	} //createErrorAlert

	/**
	 * getErrorText may throw DefaultError; that exception's own text is the fallback.
	 */
	private static String getErrorMessage( BravazoException me ) {
		String errorText;

		try {
			errorText = me.getErrorText();
		} catch ( DefaultError de ) {
			errorText = de.getErrorText();
		}

		return errorText;
	} //getErrorMessage

	//------------------------------------------------------------------------------------------------------

	public final void itemStateChanged( Item item ) {
		// Takes the current screen as the form holding the changed item; new items are appended to
		// it.
		Form form = ( Form ) display.getCurrent();

		// The parking checkbox of the server form, recognised by its label.
		if ( item.getLabel().equals( Strings.parkingTitle ) ) {
			boolean flag[] = new boolean[ 1 ];
			( ( ChoiceGroup ) item ).getSelectedFlags( flag );

			//if the parking changed to enabled, display suitable options
			if ( flag[ 0 ] == true ) {
				// Enabling appends the parking items after index 6 in the layout createServerForm
				// uses: actual-position group at 7, optional Y and X, then password, trigger and
				// lag.
				ChoiceGroup parkingNow;
				TextField parkingPasswd, parkingPositionX, parkingPositionY, parkingTrigger, parkingLag;

				try {
					VariableStore vs = VariableStore.getInstance();
					parkingNow = new ChoiceGroup( Strings.parkingActualPositionLabel, Choice.MULTIPLE );
					parkingNow.append( Strings.parkingActualPositionLabel, null );
					form.append( parkingNow );

					// If the stored flag says to use the actual position, the group is pre-checked
					// and no coordinate fields are added.
					if ( vs.getInt( "ServerConnection", "parkingActualPosition" ) == 0 ) {
						int selectedUnits = VariableStore.getInstance().getInt( "Bravazo", "positionUnits" );
						int x = vs.getInt( "ServerConnection", "parkingPositionX" );
						int y = vs.getInt( "ServerConnection", "parkingPositionY" );

						parkingPositionY = new TextField( Strings.coordYLabel, GeoUtils.formatCoordinate( y,
								selectedUnits | 2 ), 20, TextField.ANY );
						parkingPositionX = new TextField( Strings.coordXLabel, GeoUtils.formatCoordinate( x,
								selectedUnits ), 20, TextField.ANY );
						form.append( parkingPositionY );
						form.append( parkingPositionX );
					} //if !parkingNow
					else {
						parkingNow.setSelectedIndex( 0, true );
					} //else parkingNow

					//add parking password
					parkingPasswd = new TextField( Strings.parkingPasswordLabel, vs.getString(
							"ServerConnection", "parkingPassword" ), 10, TextField.PASSWORD );
					form.append( parkingPasswd );

					//add triggerDistance
					parkingTrigger = new TextField( Strings.parkingTriggerLabel, GeoUtils.formatDistance( vs
							.getInt( "ServerConnection", "parkingTriggerDistance" ), vs.getInt( "Bravazo",
							"distanceUnits" )
							| 0x10 ), 10, TextField.DECIMAL );
					form.append( parkingTrigger );

					//add parking lag
					parkingLag = new TextField( Strings.parkingLagLabel, vs.getInt( "ServerConnection",
							"parkingLag" )
							+ "", 4, TextField.ANY );
					form.append( parkingLag );
				} //try VariableStore
				catch ( LookupException lookupError ) {
					form.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
					// OK is removed so a half-built form cannot be submitted; Back still works.
					form.removeCommand( okCommand );
				}
			} //if parking == 1
			else //remove all created options
			{
				// Disabling removes every item from index 7 on, leaving the seven base items of
				// the server form.
				while ( form.size() > 7 ) {
					form.delete( 7 );
				}
			}
		} //if label == PARKING
		else if ( item.getLabel().equals( Strings.parkingActualPositionLabel ) ) {
			boolean[] selection = new boolean[ 1 ];
			( ( ChoiceGroup ) item ).getSelectedFlags( selection );

			//if not selected
			if ( !( selection[ 0 ] ) ) {
				try {
					VariableStore vs = VariableStore.getInstance();
					// Y goes to index 8 and X to index 9, right after the checkbox at 7, which is
					// where the OK handler reads them.
					int selectedUnits = vs.getInt( "Bravazo", "positionUnits" );
					form.insert( 8, new TextField( Strings.coordYLabel, GeoUtils.formatCoordinate( vs.getInt(
							"ServerConnection", "parkingPositionY" ), selectedUnits | 2 ), 20, TextField.ANY ) );
					form.insert( 9, new TextField( Strings.coordXLabel, GeoUtils.formatCoordinate( vs.getInt(
							"ServerConnection", "parkingPositionX" ), selectedUnits ), 20, TextField.ANY ) );
				} //try VariableStore
				catch ( LookupException lookupError ) {
					form.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
					form.removeCommand( okCommand );
				}
			} //if !selection[ 0 ]
			else //remove x and y coordinates
			{
				// Index 9 is deleted first so that index 8 still points at the Y field when it is
				// removed.
				form.delete( 9 );
				form.delete( 8 );
			}
		} //if label == parkingActualPosition
		else if ( item.getLabel().equals( Strings.gpsTypeTitle ) ) {
			int gpsType = ( ( ChoiceGroup ) item ).getSelectedIndex();

			// Everything after the group at index 0 is removed before the fields for the new type
			// are added.
			while ( form.size() > 1 ) { //remove all appended choice texts
				form.delete( 1 );
			}

			//change gps type
			ChoiceGroup gpsTypeGroup = ( ChoiceGroup ) item;

			// The type is recognised by comparing the entry text with the Strings label rather
			// than by its index.
			if ( gpsTypeGroup.getString( gpsType ).equals( Strings.gpsTypeManual ) ) {
				VariableStore vs;
				int cY = 0;
				int cX = 0;

				try {
					vs = VariableStore.getInstance();
					cY = vs.getInt( "GPSProvider", "coordY" );
					cX = vs.getInt( "GPSProvider", "coordX" );
				} //try VariableStore
				catch ( LookupException lookupError ) {
					// On a read failure the coordinates stay 0 and are still shown, with OK
					// removed.
					form.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
					form.removeCommand( okCommand );
				}

				//add manual coordinates
				form.append( Strings.coordinatesHeader + ":" );

				//coordinates are always shown in degrees
				TextField coordinateY = new TextField( Strings.coordYLabel, GeoUtils.formatCoordinate( cY,
						0 ), 20, TextField.ANY );
				form.append( coordinateY );
				TextField coordinateX = new TextField( Strings.coordXLabel, GeoUtils.formatCoordinate( cX,
						0 ), 20, TextField.ANY );
				form.append( coordinateX );
			} //if manual provider
			else if ( gpsTypeGroup.getString( gpsType ).equals( Strings.gpsTypeSerial ) ) {
				VariableStore vs;
				int deviceNumber = 0;
				try {
					vs = VariableStore.getInstance();
					deviceNumber = vs.getInt( "GPSProvider", "serialPortNum" );
				} //try VariableStore
				catch ( LookupException lookupError ) {
					// On a read failure the field shows port 0 and OK is removed.
					form.insert( 0, new StringItem( "", getErrorMessage( lookupError ) ) );
					form.removeCommand( okCommand );
				}

				//add serial port
				TextField port = new TextField( Strings.serialPortLabel, deviceNumber + "", 6,
						TextField.DECIMAL );
				form.append( port );
			} //if serial provider
		} //if label == gpsTypeTitle
	} //itemStateChanged
} //SettingsScreens
