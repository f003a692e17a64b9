package net.sourceforge.bravazo.mobile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Класс описывает типовое исключение, используемое внутри приложения. 
 *
 */
public abstract class BravazoException extends RuntimeException {
	/** Описывает код исключения */
	protected int code;
	
	/**
	 * Конструктор исключения. Устанавливает переданный код.
	 * @param code код возникшего исключения 
	 */
	public BravazoException (int code) {
		this.code = code;
	}
	
	/**
	 * Возвращает код исключения.
	 * @return код исключения, целочисленное значение
	 */
	public final int getCode() {
		return code;
	}
	
	/**
	 * Создает объект, содержащий сообщение, соответствующее коду исключения.
	 * @return Соответствующее коду исключения сообщение
	 * @throws DefaultError Возможно возникновение ошибки при создании сообщения.
	 */
	public abstract String getErrorText() throws DefaultError;
	
	/** 
	 * Выводи соответствующее исключению сообщение на экран пользователя.
	 */
	public final void showError() {
		String errorText;
		try {
			// If the subclass has no text for its code, the DefaultError's text is used instead.
			errorText = getErrorText();
		} catch (DefaultError e) {
			errorText = e.getErrorText();
		}
		
		Alert alert = new Alert(Strings.TITLE_ERROR, errorText, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		
		// Relies on startApp having set the instance and its display. Unlike Bravazo.showAlert, this
		// returns at once without waiting for the alert to be dismissed.
		Bravazo.getInstance().display.setCurrent(alert);
	}
}
