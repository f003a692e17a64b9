package net.sourceforge.bravazo.mobile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.SettingsScreens;
import unnamed.IconAtlas;
import unnamed.ServerLink;
import unnamed.VariableStore;
import unnamed.StartupService;
import unnamed.MainMenu;
import unnamed.SplashCanvas;
import unnamed.LookupException;

/**
 * Основной класс приложения. Производит первичную инициализацию значений,
 * вывод на экран системных уведомлений и ошибок, переключение, при 
 * необходимости, на основное меню приложения. 
 *
 */
public class Bravazo extends MIDlet {
	/** Отладочный флаг */
	public static final boolean EMU_DEBUG = false;

	public static final String VS_PREFIX = "Bravazo";
	/** Ключи единиц измерения */
	public static final String VS_DISTANCEUNITS = "distanceUnits";
	public static final String VS_SPEEDUNITS = "speedUnits"; 
	public static final String VS_ELEVATIONUNITS = "elevationUnits";
	public static final String VS_POSITIONUNITS = "positionUnits";
	/** Язык */
	public static final String VS_LANGUAGE = "language";
	/** Параметр, указывающий, что не было произведено первичных установок */
	public static final String VS_FIRST = "first";
	
	/** Дисплей */
	public Display display;
	/** Ссылка на екземлпяр класса */
	private static Bravazo instance;
	
	
	/**
	 * Конструктор класса.
	 */
	public Bravazo() {
		
	}
	
	/** Производит основную инициализацию приложения.
	 * Повторный вызов после первого запуска ничего не делает. Если программа
	 * запущена впервые (т.е. значение переменной VS_FIRST является пустой строкой), то 
	 * показывается форма настроек и записываются начальные значения параметров.
	 * Затем происходит переключение на основное меню программы.
	 *
	 */
	public void startApp() {
		// The platform calls startApp again when resuming after pauseApp. Once the first call has
		// set the instance, every later call returns at once.
		if (instance != null) return;
		instance = this;
		/* Получаем текущий Display */
		display = Display.getDisplay(this);
		
		/*
		 * Выводим на экран экран-заставку, который будет работать и
		 * продолжать прогрессировать в процессе инициализации.
		 */
		SplashCanvas splash = new SplashCanvas(5);
		display.setCurrent(splash);
		
		/* Загружаем языковые строки.
		 * Если появилась ошибка - прекращаем запуск, и выводим об этом 
		 * соответствующее уведомление
		 */
		/* TODO translate message too */
		try {
			Strings.init();
		} catch (Exception e) {
			// Startup stops here, and the alert's exit flag ends the application.
			showAlert("Language file is damaged.", true);
			return;
		}
		
		splash.advance();

		
		/*
		 * Проверяем, является ли запуск первичным (т.е. запускалось ли приложение
		 * до данного момента. Выполняем инициализацию.
		 */
		try {
			VariableStore vs = VariableStore.getInstance();
			// An empty value marks the first launch. The flag is written before the settings form
			// is shown, so a launch interrupted after this point is not treated as the first one
			// again.
			if (vs.getString(VS_PREFIX, VS_FIRST).equals("")) {
				/*
				 * После первого включения устанавливаем, что последующий запуск
				 * не будет считаться первичным.
				 */
				vs.setString(VS_PREFIX, VS_FIRST, "No");

				/*
				 * Показываем пользователю форму установок.  
				 */
				SettingsScreens settings = SettingsScreens.getInstance(splash); 
				Form settingsDialog = settings.createLanguageForm();	
				// Without the back command, the first-run form can only be left through its
				// remaining commands.
				settingsDialog.removeCommand(settings.backCommand);
				
				// The settings form was handed the splash screen and gives the display back to it
				// when done. The two spin loops below wait first for the splash to disappear and
				// then for it to reappear, which blocks startApp until the user leaves the form.
				display.setCurrent(settingsDialog);
				
				/*
				 * Ожидаем, пока пользователь не завершит работу с формой настроек.
				 */
				while (splash.isShown()) Thread.yield();
				while (!splash.isShown()) Thread.yield();
				
				/*
				 * Возвращаем себе display.
				 */
				display.setCurrent(splash);
				splash.advance();
								
				/*
				 * Включаем показ всех категорий точек интереса.
				 */
				boolean[] poiDisplayChoices;
				// There is one flag per icon category and all are set, so every category is shown
				// by default.
				poiDisplayChoices = new boolean[IconAtlas.getInstance().iconCodes.length];
				for (int i = 0; i< poiDisplayChoices.length; i++) poiDisplayChoices[i] = true;

				vs.setBooleanArray("MapManager", "displayingPois", poiDisplayChoices);
				
				/*
				 * Включаем опцию показа подписей к улицам.
				 */
				vs.setInt("MapManager", "displayStreetLabels", 1);
				
				/*
				 * Устанавливаем радиус и скорость движения в эмуляторе GPS.
				 */
				vs.setInt("GPSProvider", "simulatorRadius", 100000);
				vs.setInt("GPSProvider", "simulatorSpeed", 3000);
				splash.advance();
	
				/*
				 * Устанавливаем единицу измерения расстояния.
				 */
				vs.setInt(Bravazo.VS_PREFIX, Bravazo.VS_DISTANCEUNITS, 2);
			
				/*
				 * Устанавливаем единицу измерения скорости. 
				 */
				vs.setInt(Bravazo.VS_PREFIX, Bravazo.VS_SPEEDUNITS, 4);
				
				/*
				 * Устанавливаем единицу изменения высоты.
				 */
				vs.setInt(Bravazo.VS_PREFIX, Bravazo.VS_ELEVATIONUNITS, 2);
	
				/*
				 * Устанавливаем единицу представления координаты. 
				 */
				vs.setInt(Bravazo.VS_PREFIX, Bravazo.VS_POSITIONUNITS, 4);
	
				
				/*
				 * Устанавливаем радиус поиска. 
				 */
				vs.setInt("SearchManager", "distance", 300000);
				
				/*
				 * Устанавливаем значение для окна 0.
				 */
				vs.setInt("MapWindows", "window_0", 0);
				
				/*
				 * Устанавливаем значение для окна 1. 
				 */
				vs.setInt("MapWindows", "window_1", 1);
	
				/*
				 * Устанавливаем порт сервера.
				 */
				vs.setInt("ServerConnection", "serverPort", 7232);
				
			}			
		} catch (LookupException e) {
			// If building the error text fails, the exception's own message is shown instead. Both
			// alerts end the application.
			try {
				showAlert(e.getErrorText(), true);
				return;					
			} catch (Exception ex) {
				showAlert(ex.getMessage(), true);
				return;
			}
		}
		
		splash.advance();
		
		/*
		 * Устанавлвиаем язык исходя из настроек. 
		 */
		try {
			// Any failure here is ignored, and the strings loaded by Strings.init stay in use.
			Strings.setLanguage(VariableStore.getInstance().getInt(Bravazo.VS_PREFIX, Bravazo.VS_LANGUAGE));
			Strings.reload();
		} catch (Exception e) {
		}
		// Runs after the reload, so anything it reads from Strings is in the selected language.
		SettingsScreens.getInstance(null).resetCommands();
		splash.advance();

		/*
		 * Если в установках указано, что необходимо установить соединение с
		 * с сервером при запуске приложения, делаем это.
		 */
		try {
			if (
					VariableStore.getInstance().getInt("ServerConnection", "connectOnStartup") == 1
				) {	
				/*
				 * Пытаемся установить соединение. 
				 */
				if (!ServerLink.getInstance().isConnected()) {
					MainMenu.getInstance().setConnecting(true);
				}
				ServerLink.getInstance().startSession();
			}
		} catch (BravazoException me) {
			// Connection errors do not stop startup. If the error text cannot be built, a generic
			// message is shown.
			try {
				showAlert(me.getErrorText(), false);
			} catch (DefaultError e) {
				showAlert(Strings.ERROR_UNKNOWN, false);
			}
		} 
		
		/*
		 * Переключаем управление на основное меню.
		 */
		
		display.setCurrent(MainMenu.getInstance());
		
		// These are created only after the main menu has become current.
		AppState.getInstance();
		StartupService.getInstance();

		splash.advance();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Ends the MIDlet whatever the value of unconditional.
		notifyDestroyed();
	}
	
	/**
	 * Возвращает ссылку на екземпляр приложения.
	 * @return Экземпляр класса
	 */
	public static Bravazo getInstance() {
		// Null until startApp has run.
		return instance;
	}
	
	/**
	 * Выводит на дисплей стандартное уведомление об ошибке.
	 * @param errorMsg Сообщение об ошибке
	 * @param exit Флаг указывает на необходимость завершения работы приложения.
	 */
	private void showAlert(String errorMsg, boolean exit) {
		// A FOREVER timeout keeps the alert up until the user dismisses it. The spin loops wait
		// for it to appear and then to go away, so the caller stays blocked until it is dismissed.
		Alert alert = new Alert(Strings.TITLE_ERROR);
		alert.setTimeout(Alert.FOREVER);
		alert.setString(errorMsg);
		display.setCurrent(alert);
		while (!alert.isShown()) {
			Thread.yield();
		}
		while (alert.isShown()) {
			Thread.yield();
		}
		if (exit) {
			destroyApp(true);
			notifyDestroyed();
		}
	}
	
}
